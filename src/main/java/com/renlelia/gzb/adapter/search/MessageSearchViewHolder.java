/*
 * Binds a message search hit into a row with an icon, the conversation name, a timestamp, a
 * description that highlights the match, and an optional selection checkbox. File messages show
 * the file name, a file-type icon and the result's highlight text. Other messages get a circular
 * avatar chosen by conversation type and a red-highlighted excerpt. In selection mode a row tap
 * hands the result's key back to the adapter. Otherwise the tap opens the chat after fetching the
 * conversation off the main thread.
 */
package com.renlelia.gzb.adapter.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.search2.HighlightUtils;
import com.renlelia.gzb.search2.MessageSearchEngine.MessageSearchResult;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.time.MessageDateFormat;

public class MessageSearchViewHolder extends SearchViewHolder<MessageSearchResult> {


    /**
     * Log tag used when starting the chat activity fails.
     */
    private static String TAG = "MsgSearchUpshotVH";
    private ImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;
    private CheckBox checkBox;

    protected MessageSearchViewHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) ViewUtils.findViewById(itemView, android.R.id.icon);
        titleView = (TextView) ViewUtils.findViewById(itemView, android.R.id.title);
        subTitleView = (TextView) ViewUtils.findViewById(itemView, R.id.sub_title);
        descriptionView = (TextView) ViewUtils.findViewById(itemView, R.id.description_text);
        checkBox = (CheckBox) ViewUtils.findViewById(itemView, R.id.multi_selected);
    }

    public static MessageSearchViewHolder create(ViewGroup parent) {
        final View itemView = ViewUtils.inflate(parent.getContext(), R.layout.list_item_search_result_message, parent, false);
        return new MessageSearchViewHolder(itemView);
    }

    @Override
    public void unbind(SearchResultAdapter adapter) {
        GlideImageLoader.clear(iconView);
        titleView.setText(null);
        subTitleView.setText(null);
        descriptionView.setText(null);
        itemView.setOnClickListener(null);

        // The message layout may lack the checkbox, so it is null-checked here and in bind.
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(null);
        }
    }

    @Override
    public void bind(final MessageSearchResult item, int position, final SearchResultAdapter adapter) {
        final Context context = itemView.getContext();
        final GzbId gzbId = item.getChatWithId();
        // Stays null for conversation types other than the four handled below, so no default
        // drawable reaches the image loader in that case.
        Drawable defaultDrawable = null;
        if (BaseMessage.MessageType.FILE.equals(item.getMessageType())) {
            titleView.setText(item.getName());
            descriptionView.setText(item.getHighlight());
            // R.drawable.file is passed as the default icon resource for the file-type lookup.
            int icon = FileSizeUtils.getFileIconRes(context, item.getSource(), R.drawable.file);
            iconView.setImageResource(icon);
        } else {
            if (GzbIdType.PRIVATE.equals(gzbId.getGzbIdType())) {
                defaultDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
            } else if (GzbIdType.CHATROOM.equals(gzbId.getGzbIdType())) {
                defaultDrawable = GzbAvatarUtils.getDefaultChatRoomCircleDrawable(context);

                // Room hits get a prefix before the excerpt: the announcement label for
                // multi-content messages, otherwise the snippet, then a colon. append works only
                // because unbind set the description to null; without that, text from the row's
                // previous result would pile up.
                if (BaseMessage.MessageType.MULTI_CONTENT.equals(item.getMessageType())) {
                    descriptionView.append(context.getString(R.string.remind_announcement));
                } else {
                    descriptionView.append(item.getSnippet());
                }
                descriptionView.append(":");
            } else if (GzbIdType.PUBLIC.equals(gzbId.getGzbIdType())) {
                defaultDrawable = GzbAvatarUtils.getDefaultPublicAccountCircleDrawable(context);
            } else if (GzbIdType.WEB_APP.equals(gzbId.getGzbIdType())) {
                defaultDrawable = GzbAvatarUtils.getDefaultWebAppCircleDrawable(context);
            }
            GlideImageLoader.loadCircleImage(context, iconView, defaultDrawable, item.getIconUrl());
            titleView.setText(item.getName());
            // The source is cast to CharSequence for non-file messages, and the matched text
            // inside it is marked red.
            descriptionView.append(HighlightUtils.highlightWithEllipsis((CharSequence) item.getSource(), item.getMatchedText(), Color.RED));
        }

        MessageDateFormat dateFormat = MessageDateFormat.getInstance();
        subTitleView.setText(String.valueOf(dateFormat.format(context, item.getTimestamp())));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection mode is checked at click time, so a mode change after binding still
                // applies.
                if (adapter.isSelectionMode()) {
                    // The key is stored on the adapter as the search keyword, and the screen is
                    // backed out of only when the row's context is an Activity.
                    adapter.searchKeyword = String.valueOf(item.getKey());
                    if (context instanceof Activity) {
                        ((Activity) context).onBackPressed();
                    }
                } else {
                    // The conversation lookup runs on a background executor. The activity is
                    // checked there because it may have been destroyed before the lookup finished.
                    ExecutorHelper.executeParallel(new Runnable() {
                        @Override
                        public void run() {
                            Conversation chatConversation = GzbIMClient.getInstance().conversationModule()
                                    .getOrCreateConversationBy(gzbId, gzbId.getGzbConversationType());

                            if (!ContextUtils.isActivityDestroyed(context)) {
                                try {
                                    // The intent carries the message key and the conversation,
                                    // plus the new_chat and FORCE_CREATE extras. A failure here is
                                    // logged and not rethrown, since it happens on the executor
                                    // thread.
                                    Intent intent = IntentUtils.openChat(context, ChatActivity.class, String.valueOf(item.getKey()), chatConversation);
                                    intent.putExtra("new_chat", true);
                                    intent.putExtra("FORCE_CREATE", true);
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    Logger.e(TAG, "can not start chat activity:" + e);
                                }
                            }
                        }
                    });
                }
            }
        });

        if (checkBox != null) {
            if (adapter.isSelectionMode()) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            // The checked state is restored from the adapter before the new listener is attached,
            // and unbind removed the old one, so this setChecked triggers neither select nor
            // deselect.
            checkBox.setChecked(adapter.updateSelection(item));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // When the user toggles the box, the adapter's selection is updated to match.
                    if (isChecked) {
                        adapter.select(item);
                    } else {
                        adapter.deselect(item);
                    }
                }
            });
        }
    }
}
