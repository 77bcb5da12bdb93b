/*
 * Lists friend applications and lets the user answer pending ones. bindHolder fills each row's
 * name, message and avatar, with fallbacks for empty values, then picks the layout from the apply
 * status. Accepted and refused rows show a status text, and pending rows show accept and refuse
 * buttons. Accepting calls the friends module; on success a worker records the accepted status and
 * gets or creates the conversation with the applicant. If the context is still alive, it then
 * opens the chat on the main thread and finishes the hosting activity. Refusing records the
 * refused status only. setApplies swaps in a new list and empties the old one.
 */
package com.renlelia.gzb.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.friends.FriendApplyData;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.ui.activity.StrangerNameCardActivity;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.IntentUtils;

import java.util.List;

public class ValidateMessageAdapter extends RecyclerView.Adapter<ValidateMessageAdapter.ValidateViewHolder> {
    private static final String TAG = ValidateMessageAdapter.class.getSimpleName();

    /**
     * Null until setApplies is called; getItemCount counts null as zero rows.
     */
    private List<FriendApplyData> applies;
    /**
     * Used for inflating, resources and starting activities; after an accept it is also finished
     * when it is an Activity.
     */
    private Context context;

    public ValidateMessageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(ValidateMessageAdapter.ValidateViewHolder holder, int position) {
        bindHolder(holder,position);
    }

    @Override
    public ValidateMessageAdapter.ValidateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    public ValidateViewHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.validate_message_item, null);
        return new ValidateViewHolder(view);
    }

    public void bindHolder(ValidateViewHolder holder, int position){
        // The final locals are captured by the click listeners below, which run long after this
        // bind has returned.
        final FriendApplyData apply = applies.get(position);
        FriendApplyMessage.ApplyStatus status = apply.getApplyStatus();
        String avatar = apply.getAvatarUrl();
        String text = apply.getApplyDesc();
        String name = apply.getVcardName();
        apply.getSex();
        final GzbId originatorId = apply.getOperatorId();
        holder.nameView.setText(TextUtils.isEmpty(name) ? context.getResources().getString(R.string.unknown_name) : name);
        // The applying_msg format's placeholder is filled with an empty string, giving the text
        // shown when the applicant left no message.
        String applyingMsg = String.format(context.getResources().getString(R.string.applying_msg), "");
        holder.msgView.setText(TextUtils.isEmpty(text) ? applyingMsg : text);
        Drawable circleDefaultAvatar = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
        GzbAvatarUtils.setCircleAvatar(context,holder.avatarView,circleDefaultAvatar,avatar);
        // A tap on the row opens the applicant's vCard, the stranger's card for one outside the
        // organization. This also runs for rows that are already accepted or refused.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(IntentUtils.openVCard(context,
                        GzbIMClient.getInstance().contactModule().inMyOrganization(originatorId.getId())
                                ? NameCardActivity.class : StrangerNameCardActivity.class, originatorId.getId()));
            }
        });
        // ACCEPT, APPLYING and REFUSE each set the visibility of both layouts because one holder
        // is reused for rows in different states.
        switch (status){
            case ACCEPT:
                holder.btnLayout.setVisibility(View.GONE);
                holder.stateLayout.setVisibility(View.VISIBLE);
                holder.statusView.setText(R.string.accept_apply);
                break;

            case APPLYING:
                holder.btnLayout.setVisibility(View.VISIBLE);
                holder.stateLayout.setVisibility(View.GONE);
                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The server-side accept comes first. The local status update and opening
                        // the chat follow only on success, and a failure is only logged.
                        GzbIMClient.getInstance().friendsModule().acceptFriend(originatorId.getId(), new IResult() {
                            @Override
                            public void onSuccess(Object o) {

                                // The status write and the conversation lookup are handed to
                                // ExecutorHelper instead of running inside the callback; only the
                                // UI step returns to the main thread.
                                ExecutorHelper.executeParallel(new Runnable() {
                                    @Override
                                    public void run() {
                                        GzbIMClient.getInstance().friendsModule().setApplyFriendStatus(originatorId.getId(),FriendApplyMessage.ApplyStatus.ACCEPT.getValue());
                                        final Conversation conversation = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(originatorId,originatorId.getGzbConversationType());
                                        // Checked on the worker before posting, so the chat opens
                                        // only while the context is not yet destroyed.
                                        if(!ContextUtils.isActivityDestroyed(context)){
                                            // startActivity and finish are posted to the main
                                            // looper because this runnable runs on a worker
                                            // thread.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    context.startActivity(IntentUtils.openChat(context, ChatActivity.class, conversation));
                                                    // Finishing the validation screen leaves the new
                                                    // chat on top; a context that is not an Activity
                                                    // only starts the chat.
                                                    if (context instanceof Activity) {
                                                        Activity activity = (Activity) context;
                                                        activity.finish();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Object o) {
                                Logger.i(TAG,o.toString());
                            }
                        });
                    }
                });
                holder.refuseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refusing updates only the stored status. Neither callback touches this
                        // row, so it shows the refused layout only after it is bound again with
                        // data whose status is REFUSE.
                        GzbIMClient.getInstance().friendsModule().refuseFriend(originatorId.getId(), new IResult() {
                            @Override
                            public void onSuccess(Object o) {
                                GzbIMClient.getInstance().friendsModule().setApplyFriendStatus(originatorId.getId(), FriendApplyMessage.ApplyStatus.REFUSE.getValue());
                            }

                            @Override
                            public void onError(Object o) {
                                Logger.i(TAG,o.toString());
                            }
                        });
                    }
                });
                break;

            case REFUSE:
                holder.btnLayout.setVisibility(View.GONE);
                holder.stateLayout.setVisibility(View.VISIBLE);
                holder.statusView.setText(R.string.refuse_apply);
                break;

            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return applies == null ? 0 : applies.size();
    }

    public void setApplies(List<FriendApplyData> applies) {
        // The old list is cleared after the new one is in place, so a caller must not keep using a
        // list it passed in earlier.
        List<FriendApplyData> olds = swapApplies(applies);
        if (olds != null) {
            olds.clear();
        }
    }

    private List<FriendApplyData> swapApplies(List<FriendApplyData> applies){
        List<FriendApplyData> olds = null;
        // Passing the same list object again does nothing: nothing is cleared and no refresh
        // happens, so edits made to that list in place need their own notify call.
        if(applies == this.applies){
            return olds;
        }else{
            olds = this.applies;
            this.applies = applies;
            // Setting null refreshes too, as the item count then drops to 0.
            notifyDataSetChanged();
        }
        return olds;
    }

    /**
     * Looks up the row's views once per inflated item so bindHolder can reach them directly on
     * each reuse.
     */
    class ValidateViewHolder extends RecyclerView.ViewHolder{
        ImageView avatarView;
        RelativeLayout btnLayout;
        RelativeLayout stateLayout;
        Button acceptButton;
        Button refuseButton;
        TextView nameView;
        TextView msgView;
        TextView timeView;
        TextView statusView;

        public ValidateViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.validate_avatar);
            btnLayout = (RelativeLayout) itemView.findViewById(R.id.validate_btn_lyt);
            stateLayout = (RelativeLayout) itemView.findViewById(R.id.validate_state_lyt);
            acceptButton = (Button) itemView.findViewById(R.id.validate_accept);
            refuseButton = (Button) itemView.findViewById(R.id.validate_refuse);
            nameView = (TextView) itemView.findViewById(R.id.validate_name);
            msgView = (TextView) itemView.findViewById(R.id.validate_msg);
            timeView = (TextView) itemView.findViewById(R.id.validate_timestamp);
            statusView = (TextView) itemView.findViewById(R.id.validate_status);

        }
    }
}
