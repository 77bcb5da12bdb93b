/*
 * Shows a list of SIP call log entries in a RecyclerView, one row per entry with its start date,
 * the number or a fixed label, a duration or status text and a type icon. replaceCallLogs swaps in
 * a new list, posts a full refresh to the main looper and empties the list it replaced. The count,
 * id and view-type methods all read the current list. Every row is inflated from one layout into a
 * CallDetailViewHolder, whose bind styles the row by CallType. It also wires a tap and a redial
 * button to the hosting CallDetailsActivity, and a long press to a menu that copies the shown
 * number.
 */
package com.renlelia.gzb.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.sipcall.calllogs.CallType;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.CallDetailsActivity;
import com.renlelia.gzb.utils.time.MessageDateFormat;
import com.renlelia.gzb.view.ActionItem;
import com.renlelia.gzb.view.QuickAction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CallDetailsListAdapter extends RecyclerView.Adapter {


    /**
     * Handed to every holder's bind; CallDetailViewHolder.bind passes it to the empty base bind
     * and uses it nowhere else.
     */
    private com.bumptech.glide.RequestManager requestManager;

    /**
     * Null until the first replaceCallLogs; every reader treats null as an empty list.
     */
    private List<SipCallLog> callLogs;

    public CallDetailsListAdapter(com.bumptech.glide.RequestManager requestManager) {
        this.requestManager = requestManager;
        // Stable ids come from each log's raw id via getItemId, so RecyclerView can match rows
        // across a full refresh.
        setHasStableIds(true);
    }

    /**
     * The adapter keeps the caller's list object itself, so the list it replaces is emptied in
     * place and anyone else holding that object sees it become empty. Passing the current instance
     * again changes nothing, because swapCallLogs returns null for it.
     */
    public void replaceCallLogs(List<SipCallLog> newCallLogs) {

        List<SipCallLog> callLogs = swapCallLogs(newCallLogs);
        if (callLogs != null) {
            callLogs.clear();
        }
    }

    /**
     * Returns null when the same instance is passed, otherwise the previous list. The field
     * changes at once, but notifyDataSetChanged is posted through a main-looper Handler, so this
     * can be called off the UI thread and the refresh runs later. No refresh is posted when the
     * new list is null.
     */
    private List<SipCallLog> swapCallLogs(List<SipCallLog> newconversations) {
        if (newconversations == callLogs) {
            return null;
        }

        List<SipCallLog> oldConversations = this.callLogs;
        this.callLogs = newconversations;
        if (newconversations != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        return oldConversations;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 only while no list is set, because the constructor always turns stable ids
        // on.
        long id = -1;
        if (hasStableIds() && callLogs != null) {
            id = callLogs.get(position).getRawId();
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return callLogs != null ? callLogs.size() : 0;
    }

    /**
     * 从{@link RecyclerView.Adapter}的重写这个方法，以支持使用多种类型的rows相同的数据集。
     */
    @Override
    public int getItemViewType(int position) {
        // The view type is the CallType's numeric value, but createHolder ignores viewType, so
        // every type gets the same layout and holder class.
        int type = 0;
        if (callLogs != null) {
            SipCallLog conversation = callLogs.get(position);
            type = conversation.getType().getValue();
        } else {
            // With no list, the base Adapter's default type of 0 is used.
            type = super.getItemViewType(position);
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseCallDetailViewHolder) holder, position);
    }


    /**
     * 创建 View Holder
     *
     */
    public BaseCallDetailViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The parent is passed only for layout params; attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = inflater.inflate(R.layout.call_user_multiple_details, parent, false);
        return new CallDetailViewHolder(view);
    }


    /**
     * 绑定 View Holders
     */
    public void bindHolder(BaseCallDetailViewHolder holder, int position) {
        // Assumes callLogs is non-null, which holds because rows are only bound while getItemCount
        // is above zero.
        holder.bind(callLogs.get(position), position, requestManager);
    }


    /**
     * Listener used to handle the user clicking on a row in the {@link RecyclerView}.
     */
    public static interface OnItemClickListener {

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
     * 通话记录 ViewHolder 的抽象基类。
     *
     * <p>
     * 子类需要实现{@link #bind(SipCallLog, int, com.bumptech.glide.RequestManager)}。
     * </p>
     *
     * @param <C> 这个ViewHolder支持的C类型
     */
    public static abstract class BaseCallDetailViewHolder<C extends SipCallLog> extends RecyclerView.ViewHolder implements View
            .OnClickListener {

        /**
         * 填充数据视图item的上下文.
         */
        protected Context context;
        /**
         * Set from CallDetailViewHolder.bind on each bind, replacing the previous row's listener.
         */
        private OnItemClickListener itemClickListener;

        /**
         * 从给定的布局创建一个新的{@link BaseCallDetailViewHolder}.
         *
         * @param itemView 创造视图
         */
        public BaseCallDetailViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
        }

        /**
         * 被数据点击时调用
         *
         * @param v 调用监听传递的视图
         */
        @Override
        public void onClick(View v) {
            // Both the position and the id arguments receive the adapter position, not the stable
            // raw id.
            if (itemClickListener != null)
                itemClickListener.onItemClick((ViewGroup) v.getParent(), v, getAdapterPosition(), getAdapterPosition());
        }

        /**
         * Set a listener that will be invoked whenever a child view in the item is clicked. View on
         * the item as a whole is passed to the listener.
         *
         * @param listener 在点击视图时应调用的侦听器.
         */
        public void setOnItemClickListener(OnItemClickListener listener) {
            // Set the listener on the item view itself
            if (listener != null) itemView.setOnClickListener(this);
            else itemView.setOnClickListener(null);

            this.itemClickListener = listener;
        }


        /**
         * No-op base implementation; CallDetailViewHolder overrides it and calls it first.
         */
        public void bind(SipCallLog conversation, int position, com.bumptech.glide.RequestManager requestManager) {

        }

    }

    /**
     * 映射通话记录到 {@link android.view.View}
     * 作为 {@link BaseCallDetailViewHolder}.
     */
    public class CallDetailViewHolder extends BaseCallDetailViewHolder<SipCallLog> {

        /**
         * 显示通话日期.
         */
        public TextView dateView;

        /**
         * 重拨按钮
         */
        public ImageView callButton;

        /**
         * 显示联系人号码
         */
        public TextView numberView;

        /**
         * 呼叫类型图标
         */
        public ImageView typeIcon;

        /**
         * Shows the duration, "cancelled", the rejection text or the ring time, depending on the
         * call type.
         */
        public TextView durationView;

        /**
         * Pinned to GMT in the constructor, so a millisecond count formats as elapsed time: 125000
         * ms becomes "02:05" and new Date(0) becomes "00:00".
         */
        private DateFormat minuteSecondFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        private DateFormat hourMinuteSecondFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

        /**
         * 从给定的布局创建一个新的{@link CallDetailViewHolder}示例
         *
         * @param itemView 要作为绑定通话细节的基础的布局.
         */
        public CallDetailViewHolder(View itemView) {
            super(itemView);

            dateView = (TextView) itemView.findViewById(R.id.call_date);
            numberView = (TextView) itemView.findViewById(R.id.call_forms);
            typeIcon = (ImageView) itemView.findViewById(R.id.call_type);
            callButton = (ImageView) itemView.findViewById(R.id.call_icon);
            durationView = (TextView) itemView.findViewById(R.id.call_len);
            minuteSecondFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }


        /**
         * 绑定通话记录视图
         *
         * @param callLog        通话记录
         * @param position       传递的位置
         * @param requestManager 图片加载请求管理
         */
        @Override
        public void bind(final SipCallLog callLog, final int position, com.bumptech.glide.RequestManager requestManager) {


            super.bind(callLog, position, requestManager);

            String startTime = callLog.getStartTime();
            CallType type = callLog.getType();
            String durationSecond = callLog.getCallDuration();


            // The start time is an epoch-millisecond string; a null or non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            Date date = new Date(Long.valueOf(startTime));
            dateView.setText(MessageDateFormat.getInstance().formatForChat(context, date.getTime()));


            String durationText;

            // Durations are milliseconds: an empty value shows "00:00", and 3,600,000 ms (one
            // hour) or more uses the hour format.
            if (TextUtils.isEmpty(durationSecond)) {
                durationText = minuteSecondFormat.format(new Date(0));
            } else if (Long.valueOf(durationSecond) >= 60 * 60 * 1000) {
                // Subtracting the raw offset cancels the local shift. In GMT+8, 3,725,000 −
                // 28,800,000 = −25,075,000 ms, which formats locally as 01:02:05.
                durationText = hourMinuteSecondFormat.format(new Date(Long.valueOf(durationSecond) - TimeZone.getDefault()
                        .getRawOffset()));
            } else {
                durationText = minuteSecondFormat.format(new Date(Long.valueOf(durationSecond)));
            }

            // Entries whose number attribute is "sipAccount" show a fixed string resource instead
            // of the number.
            if (!TextUtils.isEmpty(callLog.getCallNumber().getNumberAttrId())
                    && callLog.getCallNumber().getNumberAttrId().equals("sipAccount")) {
                numberView.setText(context.getResources().getString(R.string.qixin_call));
            } else {
                numberView.setText(callLog.getCallNumber().getShowCallNumber());
            }

            // Missed calls get red date and duration text; every other handled type sets both to
            // gray.
            switch (type) {
                case TYPE_CALL_CANCEL:
                    dateView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    durationView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    typeIcon.setBackgroundResource(R.drawable.icon_callout);
                    durationView.setText(context.getResources().getString(R.string.cancelled));
                    break;
                case TYPE_CALL_OUT:

                    dateView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    durationView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    typeIcon.setBackgroundResource(R.drawable.icon_callout);
                    // An outgoing call with no recorded duration is labelled cancelled, like
                    // TYPE_CALL_CANCEL.
                    if (TextUtils.isEmpty(durationSecond)) {
                        durationView.setText(context.getResources().getString(R.string.cancelled));
                    } else {
                        durationView.setText(String.format(context.getResources().getString(R.string.call_len), durationText));
                    }

                    break;
                case TYPE_CALL_IN:
                case TYPE_CALL_ANSWER:
                    dateView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    durationView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    typeIcon.setVisibility(View.INVISIBLE);
                    durationView.setText(String.format(context.getResources().getString(R.string.call_len), durationText));
                    break;
                case TYPE_OTHER_ANSWER:
                    dateView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    durationView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    typeIcon.setVisibility(View.INVISIBLE);
                    durationView.setText("");
                    break;
                case TYPE_REJECT_BY_CALLEE:
                    dateView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    durationView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                    durationView.setText(context.getResources().getString(R.string.gzb_call_reject));
                    typeIcon.setVisibility(View.INVISIBLE);
                    break;
                case TYPE_CALL_MISS:
                    dateView.setTextColor(context.getResources().getColor(R.color.red_ffa00000));
                    durationView.setTextColor(context.getResources().getColor(R.color.red_ffa00000));
                    typeIcon.setVisibility(View.INVISIBLE);
                    // For missed calls the duration field holds ring time in milliseconds. A value
                    // that fails to parse leaves 0, and integer division gives whole seconds, so
                    // "8500" shows as 8.
                    int ringDuration = 0;
                    try {
                        ringDuration = Integer.valueOf(durationSecond);
                    } catch (Exception e) {

                    }

                    String format = context.getResources().getString(R.string.gzb_call_ring);
                    durationView.setText(String.format(format, (ringDuration / 1000)));
                    break;
            }

            //重拨电话
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CallDetailsActivity) context).makeCall(callLog.getCallNumber());
                }
            });

            //重拨电话
            setOnItemClickListener(new OnItemClickListener() {
                // New listeners are created on every bind, so a recycled row always redials the
                // number of the log it currently shows. Both handlers cast the context to
                // CallDetailsActivity.
                @Override
                public void onItemClick(ViewGroup parent, View view, int position, long id) {
                    ((CallDetailsActivity) context).makeCall(callLog.getCallNumber());
                }
            });

            // The single menu item uses action id 0, which is the id that showCopyMenu's switch
            // handles as copy.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<ActionItem> menuItems = new ArrayList<>();
                    menuItems.add(new ActionItem(0,
                            context.getString(R.string.copy),
                            context.getResources().getDrawable(R.drawable.drawable_black_00000000
                            )));

                    showCopyMenu(context, v, menuItems);
                    // Returning true consumes the long press so no click follows.
                    return true;
                }

            };

            // Replaces any long-click listener left on this recycled row by an earlier bind.
            itemView.setOnLongClickListener(longClickListener);


        }


        /**
         * Builds a QuickAction popup from the given items and anchors it to the pressed row.
         * Because it copies numberView's text, a "sipAccount" row copies the fixed label rather
         * than a number.
         */
        private void showCopyMenu(final Context context, View itemView, List<ActionItem>
                menuItems) {
            QuickAction quickAction = new QuickAction(context, 0);
            quickAction.setAnimStyle(4);
            for (ActionItem menuItem : menuItems) {
                quickAction.addActionItem(menuItem);
            }

            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                    switch (actionId) {
                        case 0:
                            try {
                                ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                // A NullPointerException anywhere in this block is printed and the
                                // copy is skipped without a toast.
                                clip.setPrimaryClip(ClipData.newPlainText(null, numberView.getText()));
                                Toast.makeText(context, context.getString(R.string.copied_to_clipboard),
                                        Toast.LENGTH_SHORT).show();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                }
            });

            // The anchor is set before show, and both use the row that was long-pressed.
            quickAction.setAnchor(itemView);
            quickAction.show(itemView);
        }


    }


}
