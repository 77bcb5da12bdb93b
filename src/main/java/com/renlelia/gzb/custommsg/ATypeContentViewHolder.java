/*
 * Renders an ATypeContentMsg as a chat card with picture, title and description, plus send-state
 * indicators for outgoing messages and the sender name for incoming chat-room messages. The
 * constructor looks the views up once. bindMessage runs for each position the holder is reused at:
 * it sets the indicators and texts, loads the picture through GlideImageLoader, and installs click
 * handlers that capture the body bound at that moment. recycle cancels the image load and drops
 * the item click listener before reuse.
 */
package com.renlelia.gzb.custommsg;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.http.progress.listener.impl.UIProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.CustomMessageConfig;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.GzbChatAdapter;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

import java.util.List;

public class ATypeContentViewHolder extends CustomMessageConfig.CustomMessageViewHolder<ATypeContentMsg> {
    private LinearLayout container;
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;

    protected ImageView resendIcon;
    protected ProgressBar progressBar;
    private TextView senderView;

    /**
     * Looked up by CustomMessageConfig through reflection with exactly these parameter types. The
     * card views are the balloon with its picture, title and description; the send layout adds
     * the resend and sending indicators and the receive layout the sender name.
     */
    public ATypeContentViewHolder(View view, BaseMessage.MessageDirection direction, List<BaseMessage> messages,
                                  GzbChatAdapter.MessageItemClickListener clickListener, GzbConversationType conversationType,
                                  String chatWithId, GzbId chatWithGzbId, String chatWithName) {
        super(view, direction, messages, clickListener, conversationType, chatWithId, chatWithGzbId, chatWithName);
        container = (LinearLayout) ViewUtils.findView(itemView, R.id.balloon);
        imageView = (ImageView) ViewUtils.findView(itemView, R.id.pic_view);
        titleView = (TextView) ViewUtils.findView(itemView, R.id.title_text);
        contentView = (TextView) ViewUtils.findView(itemView, R.id.desc_text);
        resendIcon = (ImageView) ViewUtils.findView(itemView, R.id.send_fail);
        progressBar = (ProgressBar) ViewUtils.findView(itemView, R.id.sending);
        senderView = (TextView) ViewUtils.findView(itemView, R.id.participant_name);
    }

    @Override
    public void recycle() {
        super.recycle();
        // The picture view is guarded because GlideImageLoader.clear is only called when the
        // layout actually has it.
        if (imageView != null) {
            GlideImageLoader.clear(imageView);
        }
        // Only the item click listener is cleared here; the balloon's click and long-click
        // listeners are replaced on the next bind.
        itemView.setOnClickListener(null);
    }

    @Override
    public void bindMessage(final ATypeContentMsg message, int position) {
        super.bindMessage(message, position);

        // Each branch touches only the views its own layout carries: resend and progress for SEND,
        // sender name for RECEIVE, so the other direction's null views are never reached.
        if (message.getDirection() == BaseMessage.MessageDirection.SEND) {
            // Both indicators are hidden first so a holder reused from a sending message does not
            // keep its spinner; any status other than the three below leaves both hidden.
            resendIcon.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                resendIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                resendIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resends by the captured message id, so a tap always targets the message
                        // bound when the listener was set.
                        GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                    }
                });
            } else if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                resendIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else if (message.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                resendIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } else if (message.getDirection() == BaseMessage.MessageDirection.RECEIVE
                && message.getConversationType() == GzbConversationType.CHATROOM) {
            // Names are resolved from the contact module by sender id only in chat rooms; other
            // conversation types leave the sender view untouched.
            senderView.setText(GzbIMClient.getInstance().contactModule().getUserName(message.getSenderId().getId()));
        }

        final ATypeContentMsg.ATypeContentBody body = message.getContent();
        // The body is null when no content bytes were decoded; the two text views are then left as
        // they are.
        if (body != null) {
            titleView.setText(body.title);
            contentView.setText(body.text);
        }

        // The custom_msg_img drawable is the placeholder; a null body passes an empty URL. The
        // progress callbacks are empty, so loading shows no progress.
        GlideImageLoader.loadImage(context, imageView,
                context.getResources().getDrawable(com.renlelia.gzb.R.drawable.custom_msg_img),
                body == null ? "" : body.imageUrl,
                new UIProgressListener() {
                    @Override
                    public void onStart(long bytesRead, long contentLength, boolean done) {
                    }

                    @Override
                    public void onProgress(long bytesRead, long contentLength, boolean done) {

                    }

                    @Override
                    public void onFinish(long bytesRead, long contentLength, boolean done) {

                    }
                });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the link only when linkUrl is non-empty; otherwise it does nothing.
                if (body != null && !TextUtils.isEmpty(body.linkUrl)) {
                    context.startActivity(IntentUtils.openLink(body.linkUrl));
                }
            }
        });
        container.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (body != null) {
                    ToastUtils.showToastText(context, body.text, Toast.LENGTH_LONG);
                }
                // Returning true consumes the long press, so the balloon's click handler does not
                // also fire.
                return true;
            }
        });
    }
}
