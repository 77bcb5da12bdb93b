package com.renlelia.gzb.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.portal.IPortal;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.presenter.ConversationListPresenter;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.GzbMessageUtils;
import com.renlelia.gzb.utils.time.MessageDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the conversation list: conversations and the friend-application entry, pinned ones
 * first, then newest first (the order of {@link ConversationListPresenter.ConversationComparator}).
 * Each row shows an avatar, the title, the latest message (or the draft), its time and the unread
 * count.
 */
public class ConversationListAdapter extends RecyclerView.Adapter<ConversationListAdapter.PortalViewHolder> {

    private final Context mContext;
    private final ConversationListPresenter.ConversationComparator mComparator;
    private List<IPortal> mPortals = new ArrayList<>();
    private OnPortalClickListener mListener;

    public ConversationListAdapter(Context context) {
        mContext = context;
        mComparator = new ConversationListPresenter.ConversationComparator(context.getApplicationContext());
        setHasStableIds(false);
    }

    public void setOnPortalClickListener(OnPortalClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces all rows; the list is copied.
     */
    public void setPortals(List<IPortal> portals) {
        mPortals = portals != null ? new ArrayList<>(portals) : new ArrayList<IPortal>();
        notifyDataSetChanged();
    }

    public List<IPortal> getPortals() {
        return mPortals;
    }

    /**
     * Replaces the row of the same portal, or adds it, and keeps the order.
     */
    public void updatePortal(IPortal portal) {
        if (portal == null || portal.getContent() == null) {
            return;
        }
        int index = mPortals.indexOf(portal);
        if (index >= 0) {
            mPortals.set(index, portal);
        } else {
            mPortals.add(portal);
        }
        sort();
        notifyDataSetChanged();
    }

    public void removePortal(IPortal portal) {
        if (portal != null && mPortals.remove(portal)) {
            notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    private void sort() {
        try {
            Collections.sort(mPortals, mComparator);
        } catch (RuntimeException e) {
            // A portal without content can't be compared; the order is then left as it is.
        }
    }

    @Override
    public PortalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_conversation, parent, false);
        return new PortalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PortalViewHolder holder, int position) {
        final IPortal portal = mPortals.get(position);
        Object source = portal.getContent() != null ? portal.getContent().getSource() : null;
        if (source instanceof Conversation) {
            bindConversation(holder, (Conversation) source);
        } else if (source instanceof FriendApplyMessage) {
            bindFriendApply(holder, (FriendApplyMessage) source);
        } else {
            holder.titleView.setText("");
            holder.contentView.setText("");
            holder.timeView.setText("");
            holder.unreadView.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPortalClick(portal);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mListener != null && mListener.onPortalLongClick(portal);
            }
        });
    }

    @Override
    public void onViewRecycled(PortalViewHolder holder) {
        super.onViewRecycled(holder);
        GlideImageLoader.clear(holder.avatarView);
    }

    @Override
    public int getItemCount() {
        return mPortals.size();
    }

    private void bindConversation(PortalViewHolder holder, Conversation conversation) {
        String id = conversation.getChatWithId() != null ? conversation.getChatWithId().getId() : "";
        String title = conversation.getConversationTitle();
        if (TextUtils.isEmpty(title)) {
            title = id;
        }
        holder.titleView.setText(title);

        GzbConversationType type = conversation.getConversationType();
        if (type == GzbConversationType.CHATROOM) {
            GzbAvatarUtils.setChatRoomAvatar(mContext, holder.avatarView,
                    GzbAvatarUtils.getDefaultChatRoomCircleDrawable(mContext), conversation.getPortraitUrl());
        } else if (type == GzbConversationType.PUBLIC) {
            GzbAvatarUtils.setCircleAvatar(mContext, holder.avatarView,
                    GzbAvatarUtils.getDefaultPublicAccountCircleDrawable(mContext), conversation.getPortraitUrl());
        } else if (type == GzbConversationType.WEB_APP) {
            GzbAvatarUtils.setCircleAvatar(mContext, holder.avatarView,
                    GzbAvatarUtils.getDefaultWebAppCircleDrawable(mContext), conversation.getPortraitUrl());
        } else {
            GzbAvatarUtils.setCircleAvatar(mContext, holder.avatarView,
                    GzbAvatarUtils.getNameAvatarDrawable(mContext, title, id), conversation.getPortraitUrl());
        }

        BaseMessage latest = conversation.getLatestMessage();
        CharSequence content;
        if (!TextUtils.isEmpty(conversation.getDraft())) {
            // A draft shows in red before the text, e.g. "[Draft] see you".
            String prefix = mContext.getString(R.string.draft_prefix);
            SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
            builder.setSpan(new ForegroundColorSpan(0xFFE00000), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(conversation.getDraft());
            content = builder;
        } else if (latest == null) {
            content = "";
        } else if (type == GzbConversationType.CHATROOM) {
            CharSequence description = conversation.getExtraData(Conversation.EXTRA_CONTENT_DESCRIPTION, (CharSequence) null);
            content = description != null ? description : GzbMessageUtils.getGroupContentDescription(mContext, latest);
        } else {
            content = GzbMessageUtils.getContentDescription(mContext, latest);
        }
        holder.contentView.setText(content);

        long time = latest != null ? latest.getTimestamp() : conversation.getModifiedTimestamp();
        holder.timeView.setText(time > 0 ? MessageDateFormat.getInstance().format(mContext, time) : "");
        bindUnread(holder, (int) Math.min(Integer.MAX_VALUE, conversation.getUnreadMessageCount()));
        bindTop(holder, conversation.isTop());
    }

    private void bindFriendApply(PortalViewHolder holder, FriendApplyMessage message) {
        holder.titleView.setText(mContext.getString(R.string.friend_apply));
        GzbAvatarUtils.setCircleAvatar(mContext, holder.avatarView,
                GzbAvatarUtils.getDefaultFriendApplyMsgCircleDrawable(mContext), "");
        holder.contentView.setText(message.getApplyDesc());
        long time = message.getTimeStamp();
        holder.timeView.setText(time > 0 ? MessageDateFormat.getInstance().format(mContext, time) : "");
        bindUnread(holder, message.getUnreadMessageCount());
        bindTop(holder, message.isTop(mContext));
    }

    private void bindUnread(PortalViewHolder holder, int unread) {
        if (unread > 0) {
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
        } else {
            holder.unreadView.setVisibility(View.GONE);
        }
    }

    private void bindTop(PortalViewHolder holder, boolean isTop) {
        holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext,
                isTop ? R.color.conversation_top_bg : R.color.conversation_normal_bg));
    }

    public interface OnPortalClickListener {
        void onPortalClick(IPortal portal);

        /**
         * @return true when the long press was handled
         */
        boolean onPortalLongClick(IPortal portal);
    }

    static class PortalViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView titleView;
        final TextView contentView;
        final TextView timeView;
        final TextView unreadView;

        PortalViewHolder(View itemView) {
            super(itemView);
            avatarView = ViewUtils.findView(itemView, R.id.conversation_avatar);
            titleView = ViewUtils.findView(itemView, R.id.conversation_title);
            contentView = ViewUtils.findView(itemView, R.id.conversation_content);
            timeView = ViewUtils.findView(itemView, R.id.conversation_time);
            unreadView = ViewUtils.findView(itemView, R.id.conversation_unread);
        }
    }
}
