package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.Utils;

import java.util.List;

/**
 * Adapter for chat room rows with stable ids taken from each room's row id.
 */
public class ChatRoomListAdapter extends RecyclerView.Adapter {

    private List<ChatRoom> chatRooms;

    private Context context;

    private OnItemClickListener itemClickListener;

    public ChatRoomListAdapter(Context context) {
        this.context = context;
        setHasStableIds(true);
    }

    /**
     * After the swap the previous list is cleared, so a list passed in earlier, or one returned by
     * getChatRooms, becomes empty.
     */
    public void replaceChatRooms(final List<ChatRoom> newChatRooms) {

        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<ChatRoom> chatRooms = swapChatRooms(newChatRooms);
                if (chatRooms != null) {
                    chatRooms.clear();
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Returns null when the same instance is passed again. Must be called on the UI thread, as the
     * refresh is sent right away.
     */
    private List<ChatRoom> swapChatRooms(List<ChatRoom> newChatRooms) {
        if (newChatRooms == chatRooms) {
            return null;
        }

        List<ChatRoom> oldChatRooms = this.chatRooms;
        this.chatRooms = newChatRooms;
        notifyDataSetChanged();

        return oldChatRooms;
    }

    @Override
    public long getItemId(int position) {
        long id = -1;
        if (hasStableIds() && chatRooms != null) {
            id = chatRooms.get(position).getRowId();
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return chatRooms != null ? chatRooms.size() : 0;
    }

    /**
     * 从{@link RecyclerView.Adapter}的重写这个方法，以支持使用多种类型的rows相同的数据集。
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if (chatRooms != null) {
            ChatRoom conversation = chatRooms.get(position);
            type = conversation.getType().getValue();
        } else {
            type = super.getItemViewType(position);
        }
        return type;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ChatRoom> getChatRooms() {
        return this.chatRooms;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseChatRoomViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Each holder drops its avatar request and listener when recycled.
        recycleHolder((BaseChatRoomViewHolder) holder);
    }

    /**
     * 创建 View Holder
     *
     */
    public BaseChatRoomViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_chatroom, parent, false);
        return new ChatRoomViewHolder(view);
    }

    public void recycleHolder(BaseChatRoomViewHolder holder) {
        super.onViewRecycled(holder);

        holder.recycle();
    }

    /**
     * 绑定 View Holders
     */
    public void bindHolder(BaseChatRoomViewHolder holder, int position) {
        holder.bind(chatRooms.get(position), position);
        // The listener is reattached on every bind because recycle clears it.
        holder.setOnItemClickListener(itemClickListener);
    }

    /**
     * Listener used to handle the user clicking on a row in the {@link RecyclerView}.
     */
    public interface OnItemClickListener {

        /**
         * Invoked when a row in the {@link RecyclerView} is clicked by the user.
         *
         * @param parent   {@link RecyclerView} containing the row that was clicked.
         * @param view     {@link View} of the specific row that was selected.
         * @param position Position in the adapter of the row that was clicked.
         * @param id       ID of the row that was clicked.
         */
        void onItemClick(ViewGroup parent, View view, int position, long id);
    }


    /**
     * 聊天室 ViewHolder 的抽象基类。
     *
     * <p>
     * 子类需要实现{@link #getPlaceholderDrawable(ChatRoom)}，提供头像占位图。
     * </p>
     *
     * @param <C> 这个ViewHolder支持的C类型
     */
    public abstract static class BaseChatRoomViewHolder<C extends ChatRoom> extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * 显示聊天室主题及认证图标.
         */
        protected TextView subjectView;

        /**
         * 显示聊天室描述.
         */
        protected TextView descriptionView;

        /**
         * 用户点击时调用了侦听器.
         */
        private OnItemClickListener itemClickListener;

        /**
         * 填充数据视图item的上下文.
         */
        protected Context context;

        /**
         * 展示图像的头像
         */
        protected ImageView avatarView;

        /**
         * 从给定的布局创建一个新的{@link BaseChatRoomViewHolder}.
         *
         * @param itemView 创造视图
         */
        public BaseChatRoomViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            // Set the on-click listener for the view
            itemView.setOnClickListener(this);

            // Cache inflated views for easy reference later.
            avatarView = (ImageView) ViewUtils.findView(itemView, R.id.room_avatar);
            subjectView = (TextView) ViewUtils.findView(itemView, R.id.room_subject);
            descriptionView = (TextView) ViewUtils.findView(itemView, R.id.room_desc);
        }

        /**
         * 被数据点击时调用
         *
         * @param v 调用监听传递的视图
         */
        @Override
        public void onClick(View v) {
            if (itemClickListener != null)
                itemClickListener.onItemClick((ViewGroup) v.getParent(), v, getAdapterPosition(), getItemId());
        }

        /**
         * Set a listener that will be invoked whenever a child view in the item is clicked. View on
         * the item as a whole is passed to the listener.
         *
         * @param listener Listener that should be called when the view is clicked.
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        /**
         * 提供头像的占位图，当头像未加载或者不能加载时使用.
         *
         * @param binddedObject 绑定的聊天室
         * @return 占位图
         */
        protected abstract Drawable getPlaceholderDrawable(C binddedObject);

        /**
         * Clears the pending image load before resetting the drawable, so a late load cannot fill
         * a recycled row.
         */
        public void recycle() {
            // Remove any references to the on-click listener and value to aid with garbage collection
            GlideImageLoader.clear(avatarView);
            avatarView.setImageDrawable(null);
            setOnItemClickListener(null);
        }

        /**
         * 绑定聊天室视图
         *
         * @param bindedObject 绑定的聊天室
         * @param position     传递的位置
         */
        public void bind(final C bindedObject, int position) {
            //适配多端
            Drawable providePlaceholder = getPlaceholderDrawable(bindedObject);
            GzbAvatarUtils.setChatRoomAvatar(context, avatarView, providePlaceholder, bindedObject.getAvatarUrl());

            if (bindedObject.isCertified()) {
                Drawable drawableV = context.getResources().getDrawable(R.drawable.icon_v);
                // 这一步务必要有，否则不会显示。
                drawableV.setBounds(0, 0, drawableV.getMinimumWidth(), drawableV.getMinimumHeight());
                subjectView.setCompoundDrawables(drawableV, null, null, null);
                // The 6dp padding only applies while the certified icon is shown.
                subjectView.setCompoundDrawablePadding(DensityUtils.dip2px(context, 6.0F));
            } else {
                subjectView.setCompoundDrawables(null, null, null, null);
            }
            // String.valueOf shows a null subject or description as the text "null".
            subjectView.setText(String.valueOf(bindedObject.getSubject()));

            descriptionView.setText(String.valueOf(bindedObject.getDescription()));
        }

    }

    /**
     * 映射聊天室到 {@link android.view.View}
     * 作为 {@link BaseChatRoomViewHolder}.
     */
    public class ChatRoomViewHolder extends BaseChatRoomViewHolder<ChatRoom> {

        /**
         * 从给定的布局创建一个新的{@link ChatRoomViewHolder}示例
         *
         * @param itemView 创造的布局.
         */
        public ChatRoomViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * 返回默认的圆形聊天室头像作为占位图.
         *
         * @param binddedObject 绑定的聊天室
         * @return 默认聊天室头像
         */
        @Override
        protected Drawable getPlaceholderDrawable(ChatRoom binddedObject) {
            return GzbAvatarUtils.getDefaultChatRoomCircleDrawable(context);
        }

        @Override
        public void recycle() {
            super.recycle();
        }

        /**
         * 绑定聊天室视图
         *
         * @param bindedObject 绑定的聊天室
         * @param position     绑定的位置
         */
        @Override
        public void bind(final ChatRoom bindedObject, int position) {
            super.bind(bindedObject, position);
        }
    }

}
