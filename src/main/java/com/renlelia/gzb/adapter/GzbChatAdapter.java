/*
 * Drives a RecyclerView chat screen: it keeps one time-ordered message list, packs each message's
 * type, direction and custom-class index into a view type, and builds and binds a holder for each
 * kind of message. All holders share that list, the adapter's multi-select set and the
 * extension-menu items loaded in the background, and they report taps through the two listener
 * interfaces the host sets. Voice playback goes through a VoiceMsgAutoPlayer whose queue is
 * refreshed on list changes and whose callbacks repaint the affected row. The list starts null, so
 * resetMessages or mergeMessages must run before appendMessages, addMessage and similar calls.
 */
package com.renlelia.gzb.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.chatmessage.Article;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.CustomMessage;
import com.syvitec.sdk.chatmessage.CustomNotification;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.MultiContentMessage;
import com.syvitec.sdk.chatmessage.NotifyMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.chatmessage.RichContentMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.dba.chatmessage.VoiceMessageHelper;
import com.syvitec.sdk.emoji.EmojiItemMetaData;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.publicaccount.GzbPublicAccountModule;
import com.syvitec.sdk.smack.ext.redpacket.packet.RedPacketConfirmIQ;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.audio.AudioFocusHelper;
import com.syvitec.sdk.utils.audio.MusicFocusable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.message.VoiceMsgAutoPlayer;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.webapps.MsgExtItem;
import com.syvitec.uisdk.R;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.FilePathUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.UrlUtils;
import com.renlelia.gzb.CustomMessageConfig;
import com.renlelia.gzb.listener.DebouncedClickListener;
import com.renlelia.gzb.listener.DoubleClickListener;
import com.renlelia.gzb.thread.RequestHelper;
import com.renlelia.gzb.thread.core.Task;
import com.renlelia.gzb.thread.target.ResourceTarget;
import com.renlelia.gzb.thread.target.ViewTarget;
import com.renlelia.gzb.ui.dialog.GzbMaterialListDialog;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.GzbSmileUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.renlelia.gzb.utils.linkify.JeLinkify;
import com.renlelia.gzb.utils.linkify.JePatterns;
import com.renlelia.gzb.utils.redpacket.RedPacketAlipayUtil;
import com.renlelia.gzb.utils.time.ApacheDateUtils;
import com.renlelia.gzb.utils.time.MessageDateFormat;
import com.renlelia.gzb.view.CircleProgressBar;
import com.renlelia.gzb.view.GzbFixRatioImageView;
import com.renlelia.gzb.view.MaskImageView;
import com.renlelia.gzb.view.NumberProgressBar;
import com.renlelia.gzb.view.chat.CheckableLinearLayout;
import com.renlelia.gzb.view.chat.CheckableRelativeLayout;
import com.joanzapata.utils.Strings;
import com.ralnebex.redpacketui.utils.RPRedPacketUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Implements MusicFocusable so AudioFocusHelper can report focus changes,
 * OnEachVoicePlayStateListener so the voice player can report each clip's start, stop and error,
 * and OnLinkClickListener so JeLinkify can hand link taps back to this adapter through onUrlClick.
 */
public class GzbChatAdapter extends RecyclerView.Adapter implements
        MusicFocusable, VoiceMsgAutoPlayer.OnEachVoicePlayStateListener, JeLinkify.OnLinkClickListener {
    private static final String TAG = GzbChatAdapter.class.getSimpleName();

    /**
     * Backing list, kept ordered by MessageComparator. It is null until resetMessages or
     * mergeMessages installs a LinkedList copy, and clearMessages sets it back to null. Every bind
     * hands holders a reference to it so their date headers can read the previous item.
     */
    private List<BaseMessage> messages;

    /**
     * Conversation partner's id as a plain string; holders use it for avatar lookups, for the
     * partner id reported on avatar taps, and for the chatroom jid in red-packet confirmations.
     */
    private String chatWithId="";
    private String currentUserName="";
    /**
     * loadMsgExtMenu casts this to FragmentActivity for RequestHelper, so the adapter has to be
     * created with a FragmentActivity.
     */
    private Activity activity;
    private GzbConversationType conversationType;
    /**
     * Logged-in user's id, read once in the constructor. createMessageViewHolder passes it into
     * each built-in holder's chatWithGzbId slot, so sent rows use it for their avatar and avatar
     * tap.
     */
    private GzbId currentUserId;
    /**
     * Optional host listener; each player event is first applied to the rows here and then
     * forwarded to it.
     */
    private EachVoicePlayStateListener voicePlayStateListener;

    /**
     * Public so the host can reach the player directly; created in initVoicePlayer and freed with
     * releaseVoicePlayer.
     */
    public VoiceMsgAutoPlayer voiceMsgAutoPlayer;
    /**
     * One comparator instance shared by every list sort and by the ordered selection list.
     */
    private final MessageComparator<BaseMessage> messageComparator = new MessageComparator<>();
    /**
     * Extension actions shown after the built-in long-press entries. It stays an empty list until
     * the background load finishes, and getMsgExtMenuNames removes unavailable items from it in
     * place so list positions line up with menu positions.
     */
    private List<MsgExtItem> msgExtItems = new LinkedList<>();

    private AudioFocusHelper audioFocusHelper;

    /**
     * Upper bound in pixels for thumbnail edges; the constructor replaces this default with 120dp
     * converted by DensityUtils.
     */
    private int thumbnailSize = 300;
    /**
     * Lower bound for thumbnail edges; the constructor replaces it with a tenth of the screen
     * width, e.g. 108 px on a 1080 px wide display.
     */
    private int minImageSize = 100;

    /**
     * Read once in the constructor and used only by the video long-press menu; the file and image
     * holders read their own preview settings at bind or long-press time.
     */
    private final boolean onlinePreviewEnabled;

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is shown before the first reset and after
        // clearMessages.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // -1 is RecyclerView.NO_ID. With stable ids on, each row's id is the message's database
        // row id, which lets RecyclerView match rows across full refreshes such as sortMessages.
        long id = -1;
        if (hasStableIds() && messages!= null) {
            id = messages.get(position).getRowId();
        }
        return id;
    }

    public BaseMessage getMessageAt(int position) {
        // Returns null when no list is installed; an out-of-range position still throws from
        // List.get.
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // createMessageViewHolder only ever returns BaseViewHolder instances, so the cast holds
        // for every holder this adapter hands out.
        bindMessageViewHolder((BaseViewHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Delegates so the holder can drop its image loads and listeners and let go of the message
        // list.
        recycleViewHolder((BaseViewHolder)holder);
    }

    /**
     * Reads the current user's id and name and the online-preview flag once, so they stay fixed
     * for the adapter's life and every holder built later receives these same values. It then sets
     * up audio focus and the voice player, applies the optional link regex, derives thumbnail
     * bounds from screen metrics, turns on stable ids and starts the extension-menu load.
     */
    public GzbChatAdapter(Activity activity, String chatWithId, GzbConversationType conversationType) {
        onlinePreviewEnabled = SharePreHelper.isOnlinePreviewEnabled(activity);
        this.activity = activity;
        this.chatWithId = chatWithId;
        currentUserId = GzbIMClient.getInstance().getCurrentUserGzbId();
        this.conversationType = conversationType;
        this.currentUserName = GzbIMClient.getInstance().getCurrentUserName();

        // Built on the application context, with this adapter passed as the MusicFocusable
        // callback.
        audioFocusHelper = new AudioFocusHelper(this.activity.getApplicationContext(), this);
        initVoicePlayer();

        // An optional regex from the general config replaces JeLinkify's static web-URL pattern,
        // which affects every TextView linkified afterwards and not just this adapter's rows. An
        // empty value leaves the current pattern as it is; an invalid one is logged and
        // JePatterns.WEB_URL_ONLY_ENGLISH is installed instead.
        String urlRegex = SharePreHelper.getGeneralConfig(activity, "url.regex", "");
        if (!TextUtils.isEmpty(urlRegex)) {
            try {
                JeLinkify.WEB_URL_PATTERN = Pattern.compile(urlRegex);
            } catch (PatternSyntaxException e) {
                Logger.e(TAG, e.getMessage());
                JeLinkify.WEB_URL_PATTERN = JePatterns.WEB_URL_ONLY_ENGLISH;
            }
        }
        thumbnailSize = DensityUtils.dpToPx(activity, 120.0F);
        // A tenth of the display width in pixels; images smaller than this are scaled up in
        // resizeAndLoadThumbnail.
        minImageSize = this.activity.getResources().getDisplayMetrics().widthPixels/10;

        // The selection list is created here; the selection methods below dereference it without
        // null checks.
        selectedMessages = new LinkedList<>();

        // Stable ids must be enabled before the adapter is attached, because
        // RecyclerView.Adapter.setHasStableIds throws once observers are registered; getItemId
        // then returns row ids.
        setHasStableIds(true);
        // Starts the asynchronous extension-menu load; until it completes, long-press menus show
        // only their built-in entries.
        loadMsgExtMenu();
    }

    /**
     * Read directly by BaseViewHolder.bindMessage to decide whether rows show a checkbox and take
     * row taps.
     */
    private boolean multiSelectMode = false;
    private List<BaseMessage> selectedMessages;

    /**
     * Ignores a message already selected (by equals) and re-sorts after each add, so
     * getSelectedMessages returns selections in comparator order rather than tap order; removal
     * keeps that order.
     */
    public void selectMessage(BaseMessage baseMessage) {
        if (!selectedMessages.contains(baseMessage)) {
            selectedMessages.add(baseMessage);
            Collections.sort(selectedMessages, messageComparator);
        }
    }

    /**
     * Removing a message that is not selected changes nothing.
     */
    public void deselectMessage(BaseMessage baseMessage) {
        selectedMessages.remove(baseMessage);
    }

    /**
     * Membership by equals; every bind uses it to restore the checkbox state.
     */
    public boolean isMessageSelected(BaseMessage baseMessage) {
        return selectedMessages.contains(baseMessage);
    }

    /**
     * Ends with a full refresh so every visible row rebinds and shows or hides its checkbox;
     * clearSelected=false keeps earlier picks when the mode is toggled.
     */
    public void setMultiSelectMode(boolean enabled, boolean clearSelected) {
        multiSelectMode = enabled;
        if (clearSelected) {
            selectedMessages.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isMultiSelectMode() {
        return multiSelectMode;
    }

    /**
     * Returns the live list, not a copy; callers that change it change the adapter's selection.
     */
    public List<BaseMessage> getSelectedMessages() {
        return selectedMessages;
    }

    private void initVoicePlayer() {
        // The adapter registers itself, so each clip's start, stop and error arrives in
        // onEachStart, onEachStop and onEachError.
        voiceMsgAutoPlayer = VoiceMsgAutoPlayer.create();
        voiceMsgAutoPlayer.setOnEachVoicePlayStateListener(this);
    }

    public void releaseVoicePlayer() {
        // Does nothing when no player exists.
        if (voiceMsgAutoPlayer!= null) {
            voiceMsgAutoPlayer.release();
        }
    }

    /**
     * Unboxes a list of menu string ids into the int[] that getMsgExtMenuNames and the menu click
     * handlers index into, keeping the same order; e.g. [forward, delete] becomes a two-element
     * array with forward at 0.
     */
    private int[] toIntArray(List<Integer> list) {
        int ret[] = new int[list.size()];
        for(int i = 0;i < ret.length;i++) {
            ret[i] = list.get(i).intValue();
        }
        return ret;
    }

    private void loadMsgExtMenu() {
        // Runs fetchMsgExtItems off the UI thread through RequestHelper bound to the activity and
        // delivers the result to the ResourceTarget below.
        RequestHelper.with((FragmentActivity) activity)
                .load("loadMsgExtMenu", new Task<List<MsgExtItem>>() {
                    @Override
                    public List<MsgExtItem> doInBackground() {
                        return fetchMsgExtItems();
                    }

                    public List<MsgExtItem> fetchMsgExtItems() {
                        return GzbIMClient.getInstance().appAgentModule().getMsgExtItems();
                    }
                }).into(new ResourceTarget<List<MsgExtItem>>() {
            @Override
            public void onFinished(List<MsgExtItem> items) {
                onMsgExtItemsLoaded(items);
            }

            public void onMsgExtItemsLoaded(List<MsgExtItem> items) {
                super.onFinished(items);
                // Replaces the list wholesale; only menus opened after this point include the
                // loaded items.
                msgExtItems = items;
            }

        });
    }

    /**
     * An item counts only when it has an app agent and is flagged as available on Android.
     */
    private boolean isMsgExtItemAvailable(MsgExtItem msgExtItem) {
        return msgExtItem.getAppAgent() != null && msgExtItem.isAvailableInAndroid();
    }

    /**
     * Builds long-press menu labels: built-in entries from the resource ids first, then names of
     * available extension items. Unavailable items are removed from msgExtItems itself, so menu
     * position k past the built-ins maps to msgExtItems.get(k - built-in count). Example: two
     * built-ins and items [A available, B not, C available] give labels [b1, b2, A, C] and leave
     * msgExtItems as [A, C]; tapping position 3 gives 3 - 2 = 1, which is C.
     */
    public List<String> getMsgExtMenuNames(int[] stringResIds) {
        List<String> msgExtMenuNames = new LinkedList<>();
        Collections.addAll(msgExtMenuNames,
                GzbMaterialListDialog.convertStringResIdArrayToStringArray(activity, stringResIds));
        // An explicit Iterator is used because removing through it is allowed mid-loop, whereas
        // removing during a for-each loop would throw ConcurrentModificationException.
        for (Iterator<MsgExtItem> iterator = msgExtItems.iterator(); iterator.hasNext(); ) {
            MsgExtItem msgExtItem = iterator.next();
            if (isMsgExtItemAvailable(msgExtItem)) {
                msgExtMenuNames.add(msgExtItem.getName());
            } else {
                iterator.remove();
            }
        }

        return msgExtMenuNames;
    }

    ///////////////////////////////// 自动播放相关 //////////////////////////////////

    @Override
    public void onEachStart(MediaPlayer mp, @NonNull VoiceMessage voiceMessage) {
        // Marks the clip as heard and playing in memory, persists play status 1 through
        // VoiceMessageHelper, then repaints the row so updatePlayAnimation starts the speaker
        // animation and the unplayed dot goes away; the host listener is told last.
        Logger.printLine(Log.DEBUG, TAG, true);
        int whichIndex = indexOfMessage(voiceMessage);
        Logger.d(TAG, "#onEachStart whichIndex = " + whichIndex + ", whichVoiceMsg = " + voiceMessage);
        voiceMessage.setUnread(false);
        voiceMessage.setPlay(true);
        voiceMessage.setPlayStatus(VoiceMessage.PlayStatus.PLAYING);
        VoiceMessageHelper.updateVoicePlayStatus(voiceMessage.getId(), 1);
        // The clip may belong to a message no longer in the list; indexOf then returns -1 and no
        // row is repainted.
        if (whichIndex >= 0) {
            notifyItemChanged(whichIndex);
        }
        if (voicePlayStateListener != null) {
            voicePlayStateListener.onEachStart(mp, voiceMessage);
        }
    }

    @Override
    public void onEachStop(MediaPlayer mp, @NonNull VoiceMessage voiceMessage, boolean autoCompleted) {
        int whichIndex = indexOfMessage(voiceMessage);
        // Setting STOPED before the repaint makes updatePlayAnimation stop the animation and show
        // its first frame when the row rebinds.
        voiceMessage.setPlayStatus(VoiceMessage.PlayStatus.STOPED);
        if (whichIndex >= 0) {
            notifyItemChanged(whichIndex);
        }
        // Gives back the focus that the play tap requested in requestVoiceFocus; this runs on
        // every clip stop, whether completed or interrupted.
        abandonVoiceFocus();
        Logger.d(TAG, "#onEachStop whichIndex = " + whichIndex + ", whichVoiceMsg = " + voiceMessage);
        Logger.printLine(Log.DEBUG, TAG, false);
        if (voicePlayStateListener != null) {
            voicePlayStateListener.onEachStop(mp, voiceMessage, autoCompleted);
        }
    }

    @Override
    public void onAllCompleted(MediaPlayer mp) {
        // Only forwarded; rows were already repainted clip by clip in onEachStop.
        if (voicePlayStateListener != null) {
            voicePlayStateListener.onAllCompleted(mp);
        }
    }

    @Override
    public boolean onEachError(MediaPlayer mp, @NonNull VoiceMessage voiceMessage, int what, int extra) {
        // Only logs: the message's play status is left as it was, no row is repainted, and false
        // goes back to the player.
        int whichIndex = indexOfMessage(voiceMessage);
        Logger.e(TAG, "#onEachError whichIndex = " + whichIndex + ", whichVoiceMsg = " + voiceMessage + ", what = " + what
                + ", extra = " + extra);
        return false;
    }

    /**
     * Returns a new list on every call, empty for null or empty input, holding only VOICE messages
     * in their list order; callers hand it to voiceMsgAutoPlayer.updateAll.
     */
    private List<VoiceMessage> filterVoiceMessages(List<BaseMessage> messageList) {
        List<VoiceMessage> voiceMessages;
        if (messageList != null && !messageList.isEmpty()) {
            voiceMessages = new LinkedList<>();
            for (BaseMessage baseMessage: messageList) {
                // The cast relies on every message typed VOICE being a VoiceMessage.
                if (baseMessage.getType().equals(BaseMessage.MessageType.VOICE)) {
                    voiceMessages.add((VoiceMessage) baseMessage);
                }
            }
        } else {
            voiceMessages = new LinkedList<>();
        }
        return voiceMessages;
    }

    ///////////////////////////////// 消息列表相关 //////////////////////////////////

    public void appendMessages(List<BaseMessage> messageList) {
        // Adds the batch at the end and then re-sorts the whole list, so the new messages end up
        // in time order; sortMessages already issues a full refresh. The voice queue is then
        // rebuilt from the complete list. Requires messages to be non-null.
        if (messageList != null && !messageList.isEmpty()) {
            int insertPos = messages.size();
            messages.addAll(insertPos, messageList);
            sortMessages(messageComparator);
            notifyItemInserted(insertPos);

            // 更新语音自动播放列表
            voiceMsgAutoPlayer.updateAll(filterVoiceMessages(messages));
        }
    }

    /**
     * Installs a sorted copy of messageList and empties the list it replaced; passing the current
     * list object back changes nothing. The voice queue is then rebuilt from the installed list.
     */
    public void resetMessages(List<BaseMessage> messageList) {
        List<BaseMessage> swappedMessages = swapMessages(messageList);
        if (swappedMessages != null) {
            // The replaced list is always one created by an earlier swap, so emptying it never
            // touches a caller's list.
            swappedMessages.clear();
        }

        // 更新语音自动播放列表
        voiceMsgAutoPlayer.updateAll(filterVoiceMessages(messages));
    }

    /**
     * Merges a batch into the ordered list and returns how many were inserted; replacements are
     * not counted. Incoming messages are taken from last to first, and each scans from the top: a
     * matching id replaces that entry, otherwise it goes before the first existing message with a
     * later timestamp, or at the end. Example: existing timestamps [10, 30] and a batch [20, 30']
     * where 30' shares the id of 30: 30' replaces index 1, then 20 is inserted at 1, giving [10,
     * 20, 30'] and a return of 1.
     */
    public int mergeMessages(List<BaseMessage> messageList, boolean notifyBind) {
        int count = 0;
        if (messageList != null && !messageList.isEmpty()) {
            if (messages != null && !messages.isEmpty()) {
                // Kept so its row can be repainted afterwards: its date header depends on the
                // message before it, which changes when older messages are inserted ahead of it.
                BaseMessage prevFirstMessage = messages.get(0);

                // The label lets a hit in the inner loop move straight to the next incoming
                // message.
                m : for (int i = messageList.size() - 1; i >= 0; i--) {
                    BaseMessage baseMessage = messageList.get(i);

                    int j;
                    for (j = 0; j < messages.size(); j++) {
                        // An id match wins over timestamp order, so a re-delivered message is
                        // refreshed in place even if its timestamp moved.
                        if (baseMessage.getId().equals(messages.get(j).getId())) {
                            messages.set(j, baseMessage);
                            // Replacements repaint only when notifyBind is set; insertions are
                            // always notified.
                            if (notifyBind) {
                                notifyItemChanged(j);
                            }
                            continue m;
                        } else if (baseMessage.getTimestamp() < messages.get(j).getTimestamp()) {
                            messages.add(j, baseMessage);
                            notifyItemInserted(j);
                            count ++;
                            continue m;
                        }
                    }
                    // Reached only when no existing message has a later timestamp, so the message
                    // is appended at the end.
                    if (j == messages.size()) {
                        messages.add(j, baseMessage);
                        notifyItemInserted(j);
                        count ++;
                    }
                }

                if (prevFirstMessage != null) {
                    int idx = messages.indexOf(prevFirstMessage);
                    if (idx != -1) {
                        notifyItemChanged(idx);
                    }
                }

                // Only the voice messages from the incoming batch go to the player here, whereas
                // appendMessages and resetMessages pass those of the whole list.
                voiceMsgAutoPlayer.updateAll(filterVoiceMessages(messageList));
            } else {
                // Empty or absent list: the batch becomes the list and its full size is reported
                // as inserted.
                resetMessages(messageList);
                count = messageList.size();
            }
        }
        return count;
    }

    /**
     * Replaces each incoming message at the position of its equal in the list and syncs voice
     * entries with the player; messages not in the list are ignored, nothing is re-sorted, and a
     * single full refresh covers the whole batch.
     */
    public void updateMessages(List<BaseMessage> messageList) {
        if (messageList != null && !messageList.isEmpty()) {
            for (BaseMessage baseMessage: messageList) {
                int i = messages.indexOf(baseMessage);
                if (i != -1) {
                    messages.set(i, baseMessage);
                    if (baseMessage.getType().equals(BaseMessage.MessageType.VOICE)) {
                        voiceMsgAutoPlayer.update((VoiceMessage) baseMessage);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Returns the previous list so the caller can dispose of it, or null when newMessages is
     * already the current list object. The installed list is a new LinkedList copy sorted here, so
     * later edits to the caller's list do not reach the adapter.
     */
    private List<BaseMessage> swapMessages(List<BaseMessage> newMessages) {
        List<BaseMessage> oldMessages = messages;

        if (newMessages != messages) {
            messages = new LinkedList<>(newMessages);
            sortMessages(messageComparator);

            if (newMessages != null) {
                notifyDataSetChanged();
            }
        } else {
            oldMessages = null;
        }
        return oldMessages;
    }

    /**
     * Inserts one message at its time position with an item-level insert notification and adds a
     * voice message to the playback queue; null is ignored. Requires messages to be non-null.
     */
    public void addMessage(BaseMessage message) {
        if (message != null) {
            int insertPos = findInsertIndex(message);
            messages.add(insertPos, message);
            notifyItemInserted(insertPos);

            if (message.getType().equals(BaseMessage.MessageType.VOICE)) {
                // 加入语音自动播放列表
                voiceMsgAutoPlayer.add((VoiceMessage) message);
            }
        }
    }

    /**
     * Walks the list from the end and stops at the first message that is not equal to the new one
     * and whose timestamp is not later than it; the new message goes right after that one.
     * Example: timestamps [10, 20, 30] and a new message at 25: 30 is later, so the walk steps
     * back; 20 qualifies, giving index 2. An equal timestamp inserts after the existing message,
     * and an empty list gives 0.
     */
    private int findInsertIndex(BaseMessage baseMessage) {
        int insertPos = messages.size();

        if (baseMessage != null && messages != null && !messages.isEmpty()) {
            ListIterator<BaseMessage> listIterator = messages.listIterator(messages.size());
            while (listIterator.hasPrevious()) {
                int idx = listIterator.previousIndex();
                BaseMessage existingMsg = listIterator.previous();
                // Recorded before the test, so when the loop breaks it names the slot just after
                // the message examined.
                insertPos = idx + 1;

                if (!existingMsg.equals(baseMessage) && baseMessage.getTimestamp() >= existingMsg.getTimestamp()) {
                    break;
                }
            }
        }

        return insertPos;
    }

    /**
     * Replaces the last entry equal to message. A changed timestamp means the row may belong
     * elsewhere, so the whole list is re-sorted with a full refresh; otherwise only that row is
     * repainted. Voice messages are also updated in the player, and messages not in the list are
     * ignored.
     */
    public void updateMessage(BaseMessage message) {
        if (message != null) {
            int i = messages.lastIndexOf(message);
            if (i != -1) {
                boolean needResort = messages.get(i).getTimestamp() != message.getTimestamp();
                messages.set(i, message);

                if (needResort) {
                    sortMessages(messageComparator);
                } else {
                    notifyItemChanged(i);
                }

                if (message.getType().equals(BaseMessage.MessageType.VOICE)) {
                    voiceMsgAutoPlayer.update((VoiceMessage) message);
                }
            }
        }
    }

    /**
     * Removes every message whose id contains messageId as a substring, not only exact matches,
     * then re-sorts with a full refresh. Matching indexes are collected first, in ascending order,
     * so the list is not changed while it is being iterated.
     */
    public void removeMessagesById(String messageId) {
        Iterator<BaseMessage> iterator = messages.iterator();
        List<Integer> indexes = new ArrayList<>();
        indexes.clear();
        while (iterator.hasNext()) {
            BaseMessage next = iterator.next();
            if (next.getId().contains(messageId)) {
                // indexOfMessage goes by equals, so the stored index is that of the first equal
                // entry.
                int idx = indexOfMessage(next);
                if (idx!= -1) {
                    indexes.add(idx);
                }
            }
        }

        // Each removal shifts later entries down by one, so each stored index is reduced by the
        // number already removed. Example: indexes [2, 5] remove position 2, then 5 - 1 = 4, which
        // is where the second message now sits.
        int syncOffset = 0;
        for (Integer position: indexes) {
            BaseMessage message = messages.remove(position - syncOffset);
            notifyItemRemoved(position - syncOffset);
            syncOffset ++;

            // Removed voice messages also leave the playback queue.
            if (message != null && message.getType().equals(BaseMessage.MessageType.VOICE)) {
                voiceMsgAutoPlayer.remove((VoiceMessage) message);
            }
        }

        sortMessages(messageComparator);
    }

    /**
     * Matches by BaseMessage.equals; returns -1 when the message is absent or no list is
     * installed.
     */
    public int indexOfMessage(BaseMessage baseMessage) {
        return messages != null ? messages.indexOf(baseMessage) : -1;
    }

    /**
     * Collections.sort is stable, so messages that compare equal keep their current relative
     * order. It always ends with a full refresh, which also rebinds every date header.
     */
    public void sortMessages(Comparator<BaseMessage> comparator) {
        Collections.sort(messages, comparator);
        notifyDataSetChanged();
    }

    //点击Link事件
    @Override
    public void onUrlClick(String url, String text) {
        try {
            // Link taps reach the host as a text-message click carrying the link text and URL.
            if (itemClickListener != null) {
                itemClickListener.onClickTextMessage(text, url);
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public void stopVoicePlayer() {
        // Does nothing when no player exists.
        if (voiceMsgAutoPlayer != null) {
            voiceMsgAutoPlayer.stopVoicePlayer();
        }
    }

    private void requestVoiceFocus() {
        // Called before each manual play; a refusal is only logged and playback still starts.
        if (audioFocusHelper.requestFocus(2)) {
            Logger.d("AudioFocusHelper", "onBeforeAllVoicesRecordPlay request focus success!");
        } else {
            Logger.e("AudioFocusHelper", "onBeforeAllVoicesRecordPlay request focus fail!");
        }
    }

    private void abandonVoiceFocus() {
        // Called from onEachStop on every clip stop; the result is only logged.
        if (audioFocusHelper.abandonFocus()) {
            Logger.d("AudioFocusHelper", "onAfterAllVoicesRecordStop abandon focus success!");
        } else {
            Logger.e("AudioFocusHelper", "onAfterAllVoicesRecordStop abandon focus fail!");
        }
    }

    /**
     * Focus changes are ignored; playback is neither paused nor resumed here.
     */
    @Override
    public void onGainedAudioFocus() {
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
    }

    /**
     * Empties the voice queue and drops the list, returning the adapter to its initial null-list
     * state. Nothing happens when the list is already null or empty, and no change notification is
     * sent.
     */
    public void clearMessages() {
        if (!CollectionUtils.isEmpty(messages)) {
            voiceMsgAutoPlayer.updateAll(null);
            messages.clear();
            messages = null;
        }
    }

    public static interface OnItemClickListener {
        void onItemClick(ViewGroup parent, View view, int position, long id);
    }

    /**
     * Host-side copy of the player callbacks, which receives each event after the adapter has
     * updated the affected row.
     */
    public static interface EachVoicePlayStateListener {
        void onEachStart(MediaPlayer mp, @NonNull VoiceMessage voiceMessage);
        void onEachStop(MediaPlayer mp, @NonNull VoiceMessage voiceMessage, boolean autoCompleted);
        void onAllCompleted(MediaPlayer mp);
    }

    /**
     * Host callbacks for taps inside rows. BaseViewHolder keeps the instance it was given at
     * creation for avatar, read-state and checkbox events, while the concrete holders read the
     * adapter's itemClickListener field at tap time.
     */
    public interface MessageItemClickListener {
         void onCheckedChanged(BaseMessage baseMessage, boolean isChecked);
         void onUnReadList(BaseMessage message);
         void onDoubleClick(String text);
         void onFunctionMessageClick(GzbId chatWithId, String Url);
         void onMultiContentMessageClick(GzbId chatWithId, String url);
         void onAvatarLongClick(String username);
         void onAvatarClick(GzbId senderId);
         void onClickTextMessage(String text, String url);
         void onReEditMessage(BaseMessage deletedCancelledMessage);
        //click for some other message bubble, like file,image.etc
         void onMsgBubbleClick(BaseMessage message);
        //click for some other message bubble
         void onMsgBubbleLongClick(BaseMessage message);
    }

    /**
     * Host callbacks for long-press menu actions; holders read this field when an entry is tapped
     * and skip the call when it is null.
     */
    public interface MessageOperationListener {
        void onRecall(BaseMessage BaseMessage);
        void onDelete(String objectId, BaseMessage.MessageType msgType);
        void onResend(String objectId, BaseMessage.MessageType msgType);
        void onForward(String objectId, BaseMessage.MessageType msgType);
        void onMultiSelect(BaseMessage BaseMessage);
        void onSaveImageToAlbum(ImageMessage message);
        void onClickMsgExtItem(MsgExtItem msgExtItem, BaseMessage BaseMessage);
        void onAddEmotionToFavorites(BaseMessage baseMessage);
        void onCopy(String text);
        void onSilentPlayVideo(BaseMessage baseMessage);
    }

    /**
     * Public and also settable through setItemClickListener; holders read it when a tap happens.
     */
    public MessageItemClickListener itemClickListener;
    public MessageOperationListener operationListener;

    public void setVoicePlayStateListener(EachVoicePlayStateListener voicePlayStateListener) {
        this.voicePlayStateListener = voicePlayStateListener;
    }

    public void setItemClickListener(MessageItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOperationListener(MessageOperationListener operationListener) {
        this.operationListener = operationListener;
    }

    /**
     * viewType: 自定义消息序号(8-15位) | 消息类型(4-7位) | 消息方向(0-3位)
     */
    @Override
    public int getItemViewType(int position) {
        int itemViewType = 0;

        BaseMessage message = messages.get(position);
        // A null entry falls back to the base adapter's type, 0.
        if (message == null) {
            itemViewType =  super.getItemViewType(position);
        } else {
            // Example: if the type's value is 3 and the direction's is 1, this gives (3 << 4) | 1
            // = 0x31 = 49; a custom class with index 2 then adds 2 << 8 for 0x231. Each part is
            // masked first, so only its low 4 or 8 bits survive.
            itemViewType = (message.getType().getValue() & 0x0f) << 4
                    | (message.getDirection().getValue() & 0x0f);

            // Custom message classes share one CUSTOM type value, so the class's index in
            // CustomMessageConfig goes into bits 8-15 to give each class its own view type and
            // holder pool.
            if (message instanceof CustomMessage) {
                itemViewType |= (CustomMessageConfig.getInstance(activity).getTypeIndex((Class) message.getClass())
                        & 0xff) << 8;
            }
        }

        return itemViewType;
    }

    /**
     * 根据不同的viewType实例化具体子类holder
     *
     * @param parent  parent
     * @param viewType viewType 消息view type
     */
    public BaseViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        View view= null;
        BaseViewHolder holder = null;
        // Inverse of getItemViewType: bits 4-7 give the message type and bits 0-3 the direction;
        // e.g. 0x31 decodes to type value 3 and direction value 1.
        BaseMessage.MessageType msgType = BaseMessage.MessageType.fromInt((viewType & 0xf0) >> 4);
        BaseMessage.MessageDirection direction = BaseMessage.MessageDirection.fromInt(viewType & 0x0f);

        switch (msgType) {
            case TEXT:
            case RICH_CONTENT:
                // Text and rich-content messages share one layout pair and one holder; only the
                // direction chooses between the send and receive layout.
                if (direction.equals(BaseMessage.MessageDirection.SEND)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_send_text_item, parent, false);
                } else if (direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_recv_text_item, parent, false);
                }
                // Built-in holders receive currentUserId and currentUserName in their
                // chatWithGzbId and chatWithName slots, so inside holders those two fields
                // describe the local user.
                holder = new TextViewHolder(view, direction, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;

            case IMAGE:
                if (direction.equals(BaseMessage.MessageDirection.SEND)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_send_image_item, parent, false);
                } else if (direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_recv_image_item, parent, false);
                }
                holder = new ImageViewHolder(view, direction, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;

            case VIDEO:
                if (direction.equals(BaseMessage.MessageDirection.SEND)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_send_video_item, parent, false);
                } else if (direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_recv_video_item, parent, false);
                }
                holder = new VideoViewHolder(view, direction, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;

            case VOICE:
                if (direction.equals(BaseMessage.MessageDirection.SEND)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_send_voice_item, parent, false);
                } else if (direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_recv_voice_item, parent, false);
                }
                holder = new VoiceViewHolder(view, direction, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;

            case FILE:
                if (direction.equals(BaseMessage.MessageDirection.SEND)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_send_file_item, parent, false);
                } else if (direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_recv_file_item, parent, false);
                }
                holder = new FileViewHolder(view, direction, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;

            case FUNCTION:
                if (direction.equals(BaseMessage.MessageDirection.SEND)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_send_function_item, parent, false);
                } else if (direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_recv_function_item, parent, false);
                }
                holder = new FunctionViewHolder(view, direction, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;

            case NOTIFY:
                // Notify and multi-article rows use one layout for both directions and have no
                // direction-specific views.
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gzb_chat_notify_item, parent, false);
                holder = new NotifyViewHolder(view, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;

            case MULTI_CONTENT:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gzb_chat_multi_content_item, parent, false);
                holder = new MultiContentViewHolder(view, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;

            case CUSTOM:
                // Custom rows are built entirely by CustomMessageConfig from the index in bits
                // 8-15; unlike the built-in holders, it is given no adapter reference.
                holder = CustomMessageConfig.getInstance(activity)
                        .createViewHolder(parent, (viewType & 0xff00) >> 8, direction, messages,
                        itemClickListener, conversationType, chatWithId, currentUserId, currentUserName);
                break;
            case EMOTICON:
                if (direction.equals(BaseMessage.MessageDirection.SEND)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_send_emoticon_item, parent, false);
                } else if (direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_recv_emoticon_item, parent, false);
                }
                holder = new EmoticonViewHolder(view, direction, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
                break;
            case RED_PACKET:
                if (direction.equals(BaseMessage.MessageDirection.SEND)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_send_red_packet_item, parent, false);
                } else if (direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.gzb_chat_recv_red_packet_item, parent, false);
                }
                holder = new RedPacketViewHolder(view, direction, messages, itemClickListener, conversationType, chatWithId, currentUserId, currentUserName, this);
            default:
                break;
        }
        return holder;
    }

    public void recycleViewHolder(BaseViewHolder holder) {
        // The holder first drops image loads and listeners, then is detached from the message list
        // so a parked holder keeps no reference to a list that may since have been replaced.
        super.onViewRecycled(holder);
        holder.recycle();
        holder.setMessageList(null);
    }

    public void bindMessageViewHolder(BaseViewHolder holder, int position) {
        // The current list is handed to the holder before binding because updateDateHeader reads
        // the previous item from it, and swapMessages may have installed a new list object since
        // the holder was created.
        BaseMessage message = messages.get(position);
        holder.setMessageList(messages);
        holder.bindMessage(message, position);
    }

    /**
     * Shared base for every row: it finds the common views (avatar, date header, read-state label,
     * checkbox, today tip) and in bindMessage handles date headers, avatar loading, read state and
     * multi-select. Subclasses call super.bindMessage first and then bind their own content,
     * status marks and long-press menus, which may hide the read-state label again.
     */
    public static abstract class BaseViewHolder<M extends BaseMessage>
            extends RecyclerView.ViewHolder {
        protected Context context;
        protected GzbChatAdapter adapter;
        protected ImageView avatarView;
        protected TextView dateView;
        /**
         * Only looked up when the msg.detail.enabled config flag is true; otherwise it stays null,
         * and every use of it is null-checked.
         */
        protected TextView unreadView;
        /**
         * Set by subclasses and only for receive-direction layouts; showSenderName fills it.
         */
        protected TextView senderNameView;
        protected CheckBox checkBox;
        /**
         * May be null for layouts without a today marker; updateDateHeader checks before use.
         */
        protected View todayTipView;

        private MessageItemClickListener itemListener;
        private List<BaseMessage> messageList;
        private GzbConversationType conversationType;
        private String chatWithId = "";
        /**
         * createMessageViewHolder passes the local user's id here; it picks the avatar and the id
         * reported on avatar tap for sent messages.
         */
        private GzbId chatWithGzbId;
        /**
         * createMessageViewHolder passes the local user's name here; avatar long-press reports it
         * for sent messages.
         */
        private String chatWithName = "";

        public BaseViewHolder(View view, final List<BaseMessage> messageList,
                              MessageItemClickListener itemClickListener, GzbConversationType conversationType,
                              String chatWithId, GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view);

            context = view.getContext();
            this.adapter = adapter;
            avatarView = (ImageView) ViewUtils.findView(itemView, R.id.avatar_view);
            dateView = (TextView) ViewUtils.findView(itemView, R.id.chat_msg_date);
            // When the flag is off the read-state label is never shown for this holder.
            if (SharePreHelper.getGeneralConfig(context, "msg.detail.enabled", false)) {
                unreadView = (TextView) ViewUtils.findView(itemView, R.id.tv_unread);
            }
            checkBox = (CheckBox) ViewUtils.findView(itemView, R.id.multi_selected);
            todayTipView = ViewUtils.findView(itemView, R.id.today_tip);

            this.messageList = messageList;
            this.itemListener = itemClickListener;
            this.conversationType = conversationType;
            this.chatWithId = chatWithId;
            this.chatWithGzbId = chatWithGzbId;
            this.chatWithName = chatWithName;
        }

        public void setMessageList(List<BaseMessage> messageList) {
            this.messageList = messageList;
        }

        /**
         * Cancels pending Glide and RequestHelper work on the avatar and restores the default
         * picture, so a load started for the old message is detached from the reused row. The
         * checkbox listener and row tap handler are removed so rebinding starts without the
         * previous message's handlers.
         */
        public void recycle() {
            if (avatarView != null) {
                Glide.clear(avatarView);
                RequestHelper.clearView(avatarView);
                avatarView.setImageDrawable(GzbAvatarUtils.getDefaultUserCircleDrawable(context));
            }
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(null);
            }
            itemView.setOnClickListener(null);
            if (itemView instanceof CheckableLinearLayout) {
                ((CheckableLinearLayout) itemView).setCheckable(false);
            }
            if (itemView instanceof CheckableRelativeLayout) {
                ((CheckableRelativeLayout) itemView).setCheckable(false);
            }
        }

        /**
         * Binds what every row has, in a fixed order: read-state visibility, date header, avatar
         * with its tap handlers, read-state text, then multi-select state. Notify, multi-article
         * and custom-notification rows skip the avatar and read-state text.
         */
        public void bindMessage(final M message, final int position) {
            if (unreadView != null) {
                // Only sent messages can carry a read-state label, and visitor chats never show
                // it.
                if (message.getDirection() == BaseMessage.MessageDirection.SEND) {
                    if(GzbConversationType.VISITOR.equals(conversationType)){
                        unreadView.setVisibility(View.GONE);
                    }else{
                        unreadView.setVisibility(View.VISIBLE);
                    }
                } else {
                    unreadView.setVisibility(View.GONE);
                }
            }

            //显示消息时间
            updateDateHeader(message, position);

            //不显示自己、客服、公众号的未读
            if (message.getChatWithId().equals(GzbIMClient.getInstance().getCurrentUserGzbId())
                    || message.getChatWithId().equals(GzbPublicAccountModule.getCustomServiceId())
                    || GzbIdType.PUBLIC.equals(message.getChatWithId().getGzbIdType())) {
                // Applied after the direction check above, so it overrides any earlier VISIBLE.
                if (unreadView != null) {
                    unreadView.setVisibility(View.GONE);
                }
            }

            //通知、图文消息不显示头像
            if (message.getType() != BaseMessage.MessageType.NOTIFY && message.getType() != BaseMessage.MessageType.MULTI_CONTENT
                    && !(message instanceof CustomNotification)) {
                // Avatar info is built off the UI thread and applied through a ViewTarget bound to
                // avatarView; recycle clears that view through RequestHelper.clearView before the
                // row is reused.
                RequestHelper.with((FragmentActivity) context)
                        .load("AsyncTask#obtainAvatarDrawable", new Task<Map<String, Object>>() {
                            @Override
                            public Map<String, Object> doInBackground() {
                                return loadAvatarInfo();
                            }

                            public Map<String, Object> loadAvatarInfo() {
                                return buildAvatarInfo(message);
                            }
                        })
                        .into(new ViewTarget<Map<String, Object>, ImageView>(avatarView) {
                            @Override
                            public void onFinished(Map<String, Object> result) {
                                onAvatarInfoLoaded(result);
                            }

                            public void onAvatarInfoLoaded(Map<String, Object> avatarInfo) {
                                super.onFinished(avatarInfo);
                                // The placeholder from buildAvatarInfo can be null for received
                                // messages in conversation types it does not list.
                                GzbAvatarUtils.setCircleAvatar(context, getView(),
                                        (Drawable) avatarInfo.get("avatarDefaultDrawable"), (String) avatarInfo.get("avatarUrl"));
                            }

                        });

                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemListener != null) {
                            GzbId senderId;
                            // Sent messages report chatWithGzbId, which createMessageViewHolder
                            // fills with the local user; received chatroom messages report their
                            // sender; other received messages report the partner built from
                            // chatWithId and the conversation type.
                            if (message.getDirection() != BaseMessage.MessageDirection.RECEIVE) {
                                senderId = chatWithGzbId;
                            } else if (conversationType == GzbConversationType.CHATROOM) {
                                senderId = message.getSenderId();
                            } else {
                                senderId = new GzbId(chatWithId, conversationType);
                            }
                            itemListener.onAvatarClick(senderId);
                        }
                    }
                });

                avatarView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (itemListener != null) {
                            String senderName;
                            // Same three-way choice as the tap handler but for names; the chatroom
                            // and partner names are looked up on the UI thread when the long press
                            // happens.
                            if (message.getDirection() != BaseMessage.MessageDirection.RECEIVE) {
                                senderName = chatWithName;
                            } else if (conversationType == GzbConversationType.CHATROOM) {
                                senderName = GzbIMClient.getInstance().contactModule().getUserName(message.getSenderId().getId());
                            } else {
                                senderName = GzbIMClient.getInstance().contactModule().getUserName(chatWithId);
                            }
                            itemListener.onAvatarLongClick(senderName);
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
                //显示已读/未读状态，群聊未读可点击查看未读名单
                if (unreadView != null && message.getDirection() == BaseMessage.MessageDirection.SEND) {
                    // Cleared first because only the chatroom-unread case below installs a
                    // handler, and the label may be reused from such a row.
                    unreadView.setOnClickListener(null);
                    if (message.getConversationType() == GzbConversationType.PRIVATE) {
                        // Private chats show read or unread; a count of zero or below counts as
                        // read.
                        if (message.getUnReadNum() <= 0) {
                            unreadView.setTextColor(context.getResources().getColor(R.color.gray_7e7e7e));
                            unreadView.setText(R.string.read);
                        } else {
                            unreadView.setTextColor(context.getResources().getColor(R.color.blue_007aff));
                            unreadView.setText(R.string.unread);
                        }
                    } else if (message.getConversationType() == GzbConversationType.CHATROOM) {
                        // Chatroom label: all-read for zero or below; otherwise the unread_num
                        // template with unReadNum filled in, e.g. 3 puts 3 into that string, and a
                        // tap asks the host for the unread list.
                        if (message.getUnReadNum() <= 0) {
                            unreadView.setTextColor(context.getResources().getColor(R.color.gray_7e7e7e));
                            unreadView.setText(R.string.allread);
                        } else {
                            unreadView.setTextColor(context.getResources().getColor(R.color.blue_007aff));
                            String unreadNum = new StringBuilder(Strings.format(context.getResources().getString(R.string.unread_num))
                                    .with("unReadNum", message.getUnReadNum())
                                    .build()).toString();
                            unreadView.setText(unreadNum);
                            unreadView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (itemListener != null) {
                                        itemListener.onUnReadList(message);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            if (checkBox != null) {
                // Reads the adapter's flag directly; setMultiSelectMode refreshes all rows, so
                // this branch re-runs after each toggle.
                if (adapter.multiSelectMode) {
                    checkBox.setVisibility(View.VISIBLE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.INVISIBLE);
                    }
                    if (itemView instanceof CheckableLinearLayout) {
                        ((CheckableLinearLayout) itemView).setCheckable(true);
                    }
                    if (itemView instanceof CheckableRelativeLayout) {
                        ((CheckableRelativeLayout) itemView).setCheckable(true);
                    }
                    // In multi-select mode a tap anywhere on the row flips the checkbox, and its
                    // change listener below updates the selection.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    });
                } else {
                    checkBox.setVisibility(View.GONE);
                    if (itemView instanceof CheckableLinearLayout) {
                        ((CheckableLinearLayout) itemView).setCheckable(false);
                    }
                    if (itemView instanceof CheckableRelativeLayout) {
                        ((CheckableRelativeLayout) itemView).setCheckable(false);
                    }
                    // Normal mode removes the row tap handler so taps reach only the row's own
                    // child views.
                    itemView.setOnClickListener(null);
                }

                // The checked state is restored before the new listener is attached, so restoring
                // it does not call selectMessage or the host; recycle has already removed the
                // previous listener for reused rows.
                checkBox.setChecked(adapter.isMessageSelected(message));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The adapter's ordered selection is updated first, then the host is told.
                        if (isChecked) {
                            adapter.selectMessage(message);
                        } else {
                            adapter.deselectMessage(message);
                        }

                        if (itemListener != null) {
                            itemListener.onCheckedChanged(message, isChecked);
                        }
                    }
                });
            }
        }

        /**
         * Shows the time above a message when it comes more than five minutes after the previous
         * one, and the today marker when it opens a new calendar day that is today. The first row
         * always shows its time. Example: previous at 10:00:00 and this at 10:05:00 is a gap of
         * exactly 300000 ms, so no header; 10:05:01 shows one.
         */
        private void updateDateHeader(BaseMessage message, int position) {
            if (position - 1 >= 0) {
                // Reads from the list set by bindMessageViewHolder, which must be the list the
                // position refers to.
                BaseMessage prevMessage = messageList.get(position - 1);
                long prevTime = prevMessage.getTimestamp();
                long time = message.getTimestamp();

                // 5 * 60 * 1000 is five minutes in milliseconds; a previous message with a later
                // timestamp gives a negative gap and hides the header.
                if ((time - prevTime) > 5 * 60 * 1000) {
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(String.valueOf(
                            MessageDateFormat.getInstance().
                                    formatForChat(context, message.getTimestamp())));

                } else {
                    dateView.setVisibility(View.GONE);
                }

                if (todayTipView != null) {
                    Date beforeDate = new Date(prevMessage.getTimestamp());
                    Date afterDate = new Date(message.getTimestamp());

                    // The marker appears only on the first message of a day, and only when that
                    // day is today.
                    if (!ApacheDateUtils.isSameDay(beforeDate, afterDate)) {
                        if (ApacheDateUtils.isSameDay(new Date(), afterDate)) {
                            todayTipView.setVisibility(View.VISIBLE);
                        } else {
                            todayTipView.setVisibility(View.GONE);
                        }
                    } else {
                        todayTipView.setVisibility(View.GONE);
                    }
                }

            } else {
                dateView.setVisibility(View.VISIBLE);
                dateView.setText(String.valueOf(
                        MessageDateFormat.getInstance().
                                formatForChat(context, message.getTimestamp())));

                if (todayTipView != null) {
                    Date date = new Date(message.getTimestamp());
                    if (ApacheDateUtils.isSameDay(new Date(), date)) {
                        todayTipView.setVisibility(View.VISIBLE);
                    } else {
                        todayTipView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Runs on the background thread started in bindMessage. Picks an avatar URL by direction
         * and conversation type: the local user (via chatWithGzbId) for sent messages, the sender
         * for chatroom messages, the account or app icon for public and web-app chats, the
         * visitor's avatar for visitor chats and the partner otherwise. The result map carries the
         * URL under avatarUrl and the placeholder under avatarDefaultDrawable.
         */
        private Map<String, Object> buildAvatarInfo(BaseMessage message) {
            String avatarUrl;
            Drawable avatarDefaultDrawable;
            if (message.getDirection() != BaseMessage.MessageDirection.RECEIVE) {
                // chatWithGzbId holds the local user, so this is the local user's avatar.
                String chatWithId = this.chatWithGzbId.getId();
                avatarUrl = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(chatWithId);
                avatarDefaultDrawable = null;

            } else if (conversationType == GzbConversationType.CHATROOM) {
                String senderId;
                // A chatroom message without a sender id is logged and looked up with an empty id
                // instead of failing.
                if(message.getSenderId() == null){
                    senderId = "";
                    Logger.e(TAG, "senderId is null "+ message.getId()+" "+
                            message.getChatWithId().getId());
                }else{
                    senderId = message.getSenderId().getId();
                }
                avatarUrl = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(senderId);
                avatarDefaultDrawable = null;

            } else if (conversationType == GzbConversationType.PUBLIC) {
                // Public-account chats use the account's own avatar with the public-account
                // default as placeholder.
                avatarUrl = GzbIMClient.getInstance().publicAccountModule()
                        .getPublicAccountAvatar(chatWithId);
                avatarDefaultDrawable = GzbAvatarUtils.getDefaultPublicAccountCircleDrawable(context);

            } else if (conversationType == GzbConversationType.WEB_APP) {
                avatarUrl = GzbIMClient.getInstance().appAgentModule()
                        .getWebAppIconByAppId(chatWithId);
                avatarDefaultDrawable = GzbAvatarUtils.getDefaultWebAppCircleDrawable(context);

            } else if (conversationType == GzbConversationType.VISITOR) {
                String senderId;
                senderId = chatWithId;
                // Visitor avatars are looked up with VISITOR passed as the conversation type.
                avatarUrl = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(senderId,
                        GzbConversationType.VISITOR);
                avatarDefaultDrawable = null;
            } else {
                String chatWithId = this.chatWithId;
                avatarUrl = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(chatWithId);
                avatarDefaultDrawable = null;
            }

            // Placeholder choice: the default user circle for sent messages and for private,
            // chatroom and visitor chats; otherwise the type-specific default chosen above, which
            // is null for any conversation type not listed there.
            Drawable avatarDrawable;
            if (message.getDirection() != BaseMessage.MessageDirection.RECEIVE) {
                avatarDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
            } else if (conversationType != GzbConversationType.PRIVATE &&
                    conversationType != GzbConversationType.CHATROOM &&
                    conversationType != GzbConversationType.VISITOR) {
                avatarDrawable = avatarDefaultDrawable;
            } else {
                avatarDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
            }
            Map<String, Object> avatarInfo = new HashMap<>();
            avatarInfo.put("avatarUrl", avatarUrl);
            avatarInfo.put("avatarDefaultDrawable", avatarDrawable);

            return avatarInfo;
        }

        /**
         * Only received chatroom messages show a name, looked up in the background and replaced by
         * unknown_name when empty. Received rows in other chats hide the view; sent-direction
         * holders never look the view up, so it is null there and left alone.
         */
        public void showSenderName(BaseMessage message) {
            BaseMessage.MessageDirection direction = message.getDirection();
            if (senderNameView != null) {
                if (direction == BaseMessage.MessageDirection.RECEIVE && !GzbConversationType.CHATROOM.equals(conversationType)) {
                    senderNameView.setVisibility(View.GONE);
                }
            }
            if (direction == BaseMessage.MessageDirection.RECEIVE
                    && conversationType == GzbConversationType.CHATROOM) {
                senderNameView.setVisibility(View.VISIBLE);
                RequestHelper.with((FragmentActivity) context)
                        .load("AsyncTask#handleSenderName", new Task<String>() {
                            @Override
                            public String doInBackground() {
                                return loadSenderName();
                            }

                            public String loadSenderName() {
                                // A missing sender id yields an empty name, which the target turns
                                // into unknown_name.
                                return message.getSenderId() == null ? "" :
                                        GzbIMClient.getInstance().contactModule().getUserName(message.getSenderId().getId());
                            }
                        })
                        .into(new ViewTarget<String, TextView>(senderNameView) {
                            @Override
                            public void onFinished(String result) {
                                onSenderNameLoaded(result);
                            }

                            public void onSenderNameLoaded(String senderName) {
                                super.onFinished(senderName);
                                senderNameView.setText(TextUtils.isEmpty(senderName) ?
                                        context.getResources().getString(R.string.unknown_name) : senderName);
                            }

                        });
            }
        }

        /**
         * Null-tolerant because several status views exist only in some layouts or directions.
         */
        public void setViewVisibility(View targetView, int visibility) {
            if (targetView != null) {
                targetView.setVisibility(visibility);
            }
        }

        /**
         * True for messages sent from this side that are not flagged as sync; image rows use it to
         * trust the local file and to show upload progress.
         */
        public boolean isSendingLocalMessage(BaseMessage message) {
            return message.getDirection() == BaseMessage.MessageDirection.SEND
                    && !message.isSync();
        }

        /**
         * Sizes imageView from the image's known dimensions, then loads the file in the
         * background. Each side gets its own scale toward [minSize, maxSize]; the larger wins,
         * except when both shrink, where the smaller does, and each side is then capped at
         * maxSize. Example with min 100 and max 300: 600x450 gives 0.5 and 0.667, both below 1, so
         * 0.5 and 300x225; 50x400 gives 2 and 0.75, so 2 and 100x800, capped to 100x300. A zero
         * size leaves the layout untouched.
         */
        public void resizeAndLoadThumbnail(int width, int height, int minSize, int maxSize, final Uri imageUri, ImageView imageView, final ViewTarget<File, ImageView> viewTarget) {
            if (width > 0 && height > 0 && minSize > 0 && maxSize > 0) {
                float widthScale = 1;
                if (width < minSize) {
                    widthScale = (float) minSize / width;
                } else if (width > maxSize) {
                    widthScale = (float) maxSize / width;
                }

                float heightScale = 1;
                if (height < minSize) {
                    heightScale = (float) minSize / height;
                } else if (height > maxSize) {
                    heightScale = (float) maxSize / height;
                }

                float scale;
                if (widthScale > heightScale) {
                    scale = widthScale;
                } else {
                    scale = heightScale;
                }

                // 两个方向都需要缩小时取较小的比例
                if (scale < 1) {
                    if (widthScale > heightScale) {
                        scale = heightScale;
                    } else {
                        scale = widthScale;
                    }
                }

                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = (int) (width * scale);
                layoutParams.height = (int) (height * scale);

                if (layoutParams.width > maxSize) {
                    layoutParams.width = maxSize;
                }
                if (layoutParams.height > maxSize) {
                    layoutParams.height = maxSize;
                }

                imageView.setLayoutParams(layoutParams);
            }

            RequestHelper.with((FragmentActivity) context)
                    .load("xiazai", new Task<File>() {
                        @Override
                        public File doInBackground() {
                            return loadFile();
                        }

                        public File loadFile() {
                            // The Uri path is tried as a local file first; when absent, as for a
                            // remote URL, a small thumbnail is fetched synchronously on this
                            // background thread and its file returned. The callers' targets treat
                            // a null file as a failed load.
                            File file = new File(imageUri.getPath());
                            if (!file.exists()) {
                                file = GlideImageLoader.downloadImageOnlySync(context, imageUri.toString(),
                                                ThumbnailType.SMALL);
                            }
                            return file;
                        }
                    })
                    .into(viewTarget);
        }
    }

    /**
     * Row for function messages: a card with optional name, description and picture that passes
     * its URL to the host on tap, a long-press menu with delete and multi-select, and send-status
     * marks on outgoing rows.
     */
    public class FunctionViewHolder extends BaseViewHolder<FunctionMessage> {
        /**
         * Field initializers run after BaseViewHolder's constructor, so itemView is already set
         * when these lookups execute.
         */
        private ImageView picView = (ImageView) ViewUtils.findView(itemView, R.id.pic_view);
        private TextView nameText = (TextView) ViewUtils.findView(itemView, R.id.name_text);
        private TextView titleText = (TextView) ViewUtils.findView(itemView, R.id.title_text);
        private TextView descText = (TextView) ViewUtils.findView(itemView, R.id.desc_text);
        private TextView fileNameText = (TextView)ViewUtils.findView(itemView, R.id.file_name_text);
        private RelativeLayout balloonLayout = (RelativeLayout) ViewUtils.findView(itemView, R.id.balloon);

        // 发送失败时显示的红色感叹号
        private ImageView sendFailView;

        private ProgressBar sendingView;

        public FunctionViewHolder(View view, final BaseMessage.MessageDirection direction,
                                  List<BaseMessage> messageList, MessageItemClickListener itemClickListener,
                                  GzbConversationType conversationType, String chatWithId, GzbId chatWithGzbId,
                                  String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);
            // Receive layouts carry a sender name; send layouts carry the failure and progress
            // marks, which stay null on the receive side.
            if (direction == BaseMessage.MessageDirection.RECEIVE) {
                senderNameView = (TextView) ViewUtils.findView(itemView, R.id.participant_name);
            } else {
                sendFailView = (ImageView) ViewUtils.findView(itemView, R.id.send_fail);
                sendingView = (ProgressBar) ViewUtils.findView(itemView, R.id.sending);
            }
        }

        @Override
        public void recycle() {
            super.recycle();
        }

        @Override
        public void bindMessage(final FunctionMessage message, final int position) {
            super.bindMessage(message, position);
            showSenderName(message);

            // 显示功能消息
            // 标题

            if (!TextUtils.isEmpty(message.getFuctionName())) {
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(message.getFuctionName());
            } else {
                nameText.setVisibility(View.GONE);
            }

            String description = message.getDesc();
            descText.setText(description);

            titleText.setText(message.getTitle());
            String fileName = "";
            if(TextUtils.isEmpty(fileName)){
                fileNameText.setVisibility(View.GONE);
            }else{
                fileNameText.setText(fileName);
            }

            if (!TextUtils.isEmpty(message.getPicUrl())) {
                Drawable defaultDrawable = ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.icon_default_link, context.getTheme());
                picView.setImageDrawable(defaultDrawable);
                // The picture URL's domain is rewritten with replaceUrlDomain before loading; the
                // default link icon shows while loading, on error and when the URL resolves to
                // null.
                String picUrl = GzbIMClient.mServerAddr.replaceUrlDomain(message.getPicUrl());
                Glide.with(context)
                        .load(picUrl)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(defaultDrawable)
                        .error(defaultDrawable)
                        .fallback(defaultDrawable)
                        .into(picView);
            }

            // 跳转
            balloonLayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    // The tap passes the message's chat id and function URL to the host.
                    if (itemClickListener != null) {
                        itemClickListener.onFunctionMessageClick(message.getChatWithId(), message.getUrl());
                    }
                }
            });

            // Built-in entries for this row; extension items follow them, so a tapped position at
            // or past supportTypes.length picks msgExtItems.get(which - supportTypes.length).
            final int[] supportTypes = {R.string.delete, R.string.multi_select};
            balloonLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                    new GzbMaterialListDialog.Builder(context)
                            .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                            .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                @Override
                                public void clickItem(int which, String text) {
                                    if (which >= supportTypes.length) {
                                        MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                        if (operationListener != null) {
                                            operationListener.onClickMsgExtItem(msgExtItem, message);
                                        }
                                    } else if (supportTypes[which] == R.string.delete) {
                                        if (operationListener != null) {
                                            operationListener.onDelete(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.forward) {
                                        if (operationListener != null) {
                                            operationListener.onForward(message.getId(), message.getType());
                                        }
                                    }
                                    else if (supportTypes[which] == R.string.recall) {
                                        if (operationListener != null) {
                                            operationListener.onRecall(message);
                                        }
                                    } else if (supportTypes[which] == R.string.multi_select) {
                                        if (operationListener != null) {
                                            // The tapped message is selected before the host
                                            // enters multi-select, so it starts out checked.
                                            selectMessage(message);
                                            operationListener.onMultiSelect(message);
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
            });

            // 实现发送失败的红色感叹号
            if (message.getDirection() == BaseMessage.MessageDirection.SEND) {
                // Outgoing status: a failure shows a tappable resend mark and hides the read
                // label, sending shows progress, success shows neither; any other status leaves
                // the marks as they were.
                if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                    sendFailView.setVisibility(View.VISIBLE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    sendFailView.setTag(message);
                    sendFailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Resend goes straight to the chat module by message id, without
                            // involving operationListener.
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                    sendingView.setVisibility(View.GONE);
                } else if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    sendFailView.setVisibility(View.GONE);
                    sendingView.setVisibility(View.VISIBLE);
                } else if (message.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                    sendFailView.setVisibility(View.GONE);
                    sendingView.setVisibility(View.GONE);
                }

            }

        }

    }

    /**
     * Row for text and rich-content messages: shows emoji-rendered or rich text with clickable
     * links, reports double taps, and offers forward, delete, copy, recall and multi-select on
     * long press.
     */
    public class TextViewHolder extends BaseViewHolder<BaseMessage> {
        protected TextView textView;
        protected ProgressBar progressBar;
        protected ImageView imageView;

        public TextViewHolder(View view, final BaseMessage.MessageDirection direction, List<BaseMessage> messageList,
                              final MessageItemClickListener itemClickListener, GzbConversationType conversationType, String chatWithId,
                              GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);
            if (direction == BaseMessage.MessageDirection.SEND) {
                imageView = (ImageView) ViewUtils.findView(view, R.id.send_fail);
                progressBar = (ProgressBar) ViewUtils.findView(view, R.id.sending);
            } else {
                senderNameView = (TextView) ViewUtils.findView(itemView, R.id.participant_name);
            }
            textView = (TextView) ViewUtils.findView(itemView, R.id.chat_msg_text);
        }

        @Override
        public void recycle() {
            super.recycle();
            if(textView != null){
                // Also clears RequestHelper work targeting the text view.
                RequestHelper.clearView(textView);
            }
        }

        @Override
        public void bindMessage(final BaseMessage message, final int position) {
            super.bindMessage(message, position);
            BaseMessage.MessageDirection direction = message.getDirection();

            // message text
            String text = "";
            if (message instanceof TextMessage) {
                text = ((TextMessage) message).getTextBody();
                // Emoji images are twice the text size on each side, e.g. 42 px text gives 84x84
                // px images.
                final int LARGE_SCALAR = 2;
                // 解析表情
                int emoticonWidth = (int) (textView.getTextSize() * LARGE_SCALAR);
                int emoticonHeight = (int) (textView.getTextSize() * LARGE_SCALAR);
                textView.setText(GzbSmileUtils.getSmiledText(context, text, emoticonWidth, emoticonHeight));

            } else if (message instanceof RichContentMessage) {
                // Rich content displays getContent() while the plain text is kept for copy and
                // double tap.
                text = ((RichContentMessage) message).getPlainText();
                textView.setText(((RichContentMessage) message).getContent());
            }

            // Runs after setText so the links are added to the text just bound.
            JeLinkify.addLinks(textView, 5);
            // Set through a static call on every bind so link taps come back to this adapter's
            // onUrlClick.
            JeLinkify.setListener(GzbChatAdapter.this);

            final String finalText = text;
            // A double tap passes the plain text to the host.
            textView.setOnClickListener(new DoubleClickListener() {
                @Override
                public void onDoubleClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onDoubleClick(finalText);
                    }
                }
            });

            showSenderName(message);

            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    List<Integer> list = new ArrayList<>();
                    list.add(R.string.forward);
                    list.add(R.string.delete);
                    list.add(R.string.copy);
                    if ((conversationType == GzbConversationType.PRIVATE || conversationType == GzbConversationType.CHATROOM) && message.getDirection() == BaseMessage.MessageDirection.SEND) {    //如果是自己发送的消息,多一个撤回选项
                        list.add(R.string.recall);
                    }
                    list.add(R.string.multi_select);
                    final int[] supportTypes = toIntArray(list);
                    List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                    new GzbMaterialListDialog.Builder(context)
                            .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                            .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                @Override
                                public void clickItem(int which, String text) {
                                    if (which >= supportTypes.length) {
                                        MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                        if (operationListener != null) {
                                            operationListener.onClickMsgExtItem(msgExtItem, message);
                                        }
                                    } else if (supportTypes[which] == R.string.copy) {
                                        if (operationListener != null) {
                                            // Copy passes finalText: the body for text messages,
                                            // the plain text for rich content.
                                            operationListener.onCopy(finalText);
                                        }
                                    } else if (supportTypes[which] == R.string.delete) {
                                        if (operationListener != null) {
                                            operationListener.onDelete(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.forward) {
                                        if (operationListener != null) {
                                            operationListener.onForward(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.recall) {
                                        if (operationListener != null) {
                                            operationListener.onRecall(message);
                                        }
                                    } else if (supportTypes[which] == R.string.multi_select) {
                                        if (operationListener != null) {
                                            selectMessage(message);
                                            operationListener.onMultiSelect(message);
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
            });

            // 实现发送失败的红色感叹号
            if (direction == BaseMessage.MessageDirection.SEND) {
                // Both marks are hidden first so a reused row never keeps the previous message's
                // state; the status then decides which one to show.
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setTag(message);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                } else if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                    imageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                } else if (message.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                    imageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Row for system notices; when a recalled message for this notice can still be found, it shows
     * a re-edit link that hands that recalled text message to the host.
     */
    public class NotifyViewHolder extends BaseViewHolder<NotifyMessage> {
        protected TextView sysMsgTextView = (TextView) ViewUtils.findView(itemView, R.id.chat_sysmsg_text);
        // 重新编辑
        protected TextView reEditView = (TextView) ViewUtils.findView(itemView, R.id.chat_reedit);

        public NotifyViewHolder(View view, List<BaseMessage> messageList,
                                MessageItemClickListener itemClickListener, GzbConversationType conversationType,
                                String chatWithId, GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);
        }

        @Override
        public void recycle() {
            super.recycle();
        }

        @Override
        public void bindMessage(final NotifyMessage message, int position) {
            super.bindMessage(message, position);
            sysMsgTextView.setText(message.getTextBody());
            // 处理重新编辑
            GzbIMClient.getInstance().chatMessageModule().clearExpiredMessages();
            final TextMessage cancelledMessage = GzbIMClient.getInstance().chatMessageModule().getCancelledMessage(message.getId());
            if (cancelledMessage != null) {
                reEditView.setVisibility(View.VISIBLE);
            } else {
                reEditView.setVisibility(View.GONE);
            }
            // The listener is set even while the link is hidden; a GONE view gets no taps.
            reEditView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onReEditMessage(cancelledMessage);
                }
            });
        }
    }

    /**
     * Row for article lists: the first article becomes a large card with picture, title and
     * description, and each following one a divider plus a small title-and-icon row; all share one
     * long-press menu.
     */
    public class MultiContentViewHolder extends BaseViewHolder<MultiContentMessage> {
        protected LinearLayout contentLayout = (LinearLayout) ViewUtils.findView(itemView, R.id.content_item_layout);

        public MultiContentViewHolder(View view, List<BaseMessage> messageList,
                                      MessageItemClickListener itemClickListener, GzbConversationType conversationType,
                                      String chatWithId, GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);
        }

        @Override
        public void recycle() {
            super.recycle();
        }

        @Override
        public void bindMessage(final MultiContentMessage message, final int position) {
            super.bindMessage(message, position);
            //显示图文消息
            List<Article> articleList = message.getArticles();
            // An empty article list only logs an error.
            if (articleList.isEmpty()) {
                Logger.e(TAG, "articles is empty!");
            } else {
                // Cleared before adding so a rebound row does not stack the previous message's
                // articles.
                contentLayout.removeAllViews();
                View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final int[] supportTypes = {R.string.delete, R.string.multi_select};
                        List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                        new GzbMaterialListDialog.Builder(context)
                                .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                                .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                    @Override
                                    public void clickItem(int which, String text) {
                                        if (which >= supportTypes.length) {
                                            MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                            if (operationListener != null) {
                                                operationListener.onClickMsgExtItem(msgExtItem, message);
                                            }
                                        } else if (supportTypes[which] == R.string.delete) {
                                            if (operationListener != null) {
                                                operationListener.onDelete(message.getId(), message.getType());
                                            }
                                        } else if (supportTypes[which] == R.string.multi_select) {
                                            if (operationListener != null) {
                                                selectMessage(message);
                                                operationListener.onMultiSelect(message);
                                            }
                                        }
                                    }
                                })
                                .create()
                                .show();
                        return true;
                    }
                };

                addFirstArticle(message.getChatWithId(), articleList.get(0), onLongClickListener);
                for (int i = 1; i < articleList.size(); i++) {
                    Article article = articleList.get(i);
                    addSubArticle(message.getChatWithId(), article, onLongClickListener);
                }
            }
        }

        /**
         * Inflates the large card. The picture URL has its domain rewritten and a download token
         * appended before loading, and the bitmap is fitted to the view before it is shown.
         */
        private void addFirstArticle(final GzbId chatWithId, final Article article, View.OnLongClickListener onLongClickListener) {
            ViewGroup firstArticleContainer = (ViewGroup) ((Activity) context).getLayoutInflater().
                    inflate(R.layout.gzb_multi_content_first_item, contentLayout, false);
            TextView titleTextView = (TextView) ViewUtils.findView(firstArticleContainer, R.id.tv_title);
            TextView descriptionTextView = (TextView) ViewUtils.findView(firstArticleContainer, R.id.tv_description);
            final GzbFixRatioImageView firstImageView = (GzbFixRatioImageView) ViewUtils.findView(firstArticleContainer, R.id.first_image);
            firstImageView.setVisibility(View.VISIBLE);
            String picUrl = article.getPicUrl();
            if (!TextUtils.isEmpty(picUrl)) {
                picUrl = GzbIMClient.mServerAddr.replaceUrlDomain(picUrl);
                HashMap<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("token", GzbIMClient.getInstance().getDownloadToken(context));
                picUrl = UrlUtils.appendParams(picUrl, queryParams);

                final GlideUrl glideUrl = new GlideUrlNoCacheToken.Builder()
                        .url(picUrl)
                        .appendQueryParameter("token", GzbIMClient.getInstance().getDownloadToken(context))
                        .build();
                Glide.with(context)
                        .load(glideUrl)
                        .asBitmap()
                        .error(R.drawable.gzb_multi_content_default)
                        .placeholder(R.drawable.gzb_multi_content_default)
                        .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(firstImageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                Logger.d(TAG, "resource.getWidth: " + resource.getWidth()
                                        + "\nresource.getHeight: " + resource.getHeight()
                                        + "\nfirstImageView.getWidth: " + firstImageView.getWidth()
                                        + "\nfirstImageView.getHeight: " + firstImageView.getHeight());
                                // fitBitmapToView runs before the bitmap is set, so the matrix is
                                // in place when it is first drawn.
                                fitBitmapToView(firstImageView, resource);
                                super.setResource(resource);
                            }
                        });
            } else {
                firstImageView.setVisibility(View.GONE);
            }

            titleTextView.setText(article.getTitle());
            if (TextUtils.isEmpty(article.getDesc())) {
                descriptionTextView.setVisibility(View.GONE);
            } else {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(article.getDesc());
            }

            // A card with no URL is disabled; a disabled view consumes touches without running its
            // click or long-click listeners.
            if (TextUtils.isEmpty(article.getUrl())) {
                firstArticleContainer.setEnabled(false);
            }

            firstArticleContainer.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onMultiContentMessageClick(chatWithId, article.getUrl());
                    }
                }
            });
            firstArticleContainer.setOnLongClickListener(onLongClickListener);

            contentLayout.addView(firstArticleContainer);
        }

        /**
         * Adds a divider and a small row for one later article; without a picture the icon view is
         * hidden.
         */
        private void addSubArticle(final GzbId chatWithId, final Article article, View.OnLongClickListener onLongClickListener) {
            String picUrl = article.getPicUrl();
            if (!TextUtils.isEmpty(picUrl)) {
                picUrl = GzbIMClient.mServerAddr.replaceUrlDomain(picUrl);

                HashMap<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("token", GzbIMClient.getInstance().getDownloadToken(context));
                picUrl = UrlUtils.appendParams(picUrl, queryParams);
            }

            ((Activity) context).getLayoutInflater().inflate(R.layout.gzb_multi_content_divider_layout, contentLayout);
            ViewGroup secondArticleContainer = (ViewGroup) ((Activity) context).getLayoutInflater().
                    inflate(R.layout.gzb_multi_content_second_item, contentLayout, false);
            TextView titleTextView = (TextView) secondArticleContainer.findViewById(R.id.second_title);
            ImageView iconImageView = (ImageView) secondArticleContainer.findViewById(R.id.second_image);

            titleTextView.setText(article.getTitle());
            if (!TextUtils.isEmpty(picUrl)) {
                final GlideUrl glideUrl = new GlideUrlNoCacheToken.Builder()
                        .url(picUrl)
                        .appendQueryParameter("token", GzbIMClient.getInstance().getDownloadToken(context))
                        .build();
                Glide.with(context)
                        .load(glideUrl)
                        .asBitmap()
                        .centerCrop()
                        .error(R.drawable.gzb_multi_content_default_small)
                        .placeholder(R.drawable.gzb_multi_content_default_small)
                        .into(iconImageView);
            } else {
                iconImageView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(article.getUrl())) {
                secondArticleContainer.setEnabled(false);
            }
            secondArticleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onMultiContentMessageClick(chatWithId, article.getUrl());
                    }
                }
            });
            secondArticleContainer.setOnLongClickListener(onLongClickListener);

            contentLayout.addView(secondArticleContainer);
        }
    }

    /**
     * Scales the bitmap on both axes by the view-to-bitmap height ratio and centers it, so the
     * full height fits and the width is cropped or padded. Example: a 600x300 view and a 400x400
     * bitmap give scale 0.75, a 300x300 image and a horizontal offset of (600 - 300) / 2 = 150. It
     * needs the view's measured size; a view of zero height scales the image to nothing.
     */
    private void fitBitmapToView(ImageView imageView, Bitmap bitmap) {
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();

        float scaleXCoefficient = (float) viewWidth / bitmap.getWidth();
        float scaleYCoefficient = (float) viewHeight / bitmap.getHeight();

        // 按高度比例缩放并居中
        float xTranslate = (viewWidth - bitmap.getWidth() * scaleYCoefficient) / 2.0F;
        float yTranslate = (viewHeight - bitmap.getHeight() * scaleYCoefficient) / 2.0F;

        Matrix matrix = new Matrix();
        // setImageMatrix only takes effect with the MATRIX scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postScale(scaleYCoefficient, scaleYCoefficient);
        matrix.postTranslate(xTranslate, yTranslate);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Row for file messages: name, type icon, size, expiry note and progress bar, plus an action
     * label whose text and tap behavior follow direction and transfer status; the bubble tap
     * usually forwards to the action label.
     */
    public class FileViewHolder extends BaseViewHolder<FileMessage> {
        private NumberProgressBar progressBar;
        private LinearLayout balloonLayout;
        private TextView fileNameView;
        private ImageView fileIconView;
        private TextView actionTypeView;
        private TextView fileSizeView;
        private TextView expireDateView;

        // 发送失败时显示的红色感叹号
        private ImageView sendFailView;

        public FileViewHolder(View view, final BaseMessage.MessageDirection direction, List<BaseMessage> messageList,
                              MessageItemClickListener itemClickListener, GzbConversationType conversationType, String chatWithId,
                              GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);
            if (direction == BaseMessage.MessageDirection.SEND) {
                sendFailView = (ImageView) ViewUtils.findView(view, R.id.send_fail);
            } else {
                senderNameView = (TextView) ViewUtils.findView(view, R.id.participant_name);
            }
            progressBar = (NumberProgressBar) ViewUtils.findView(itemView, R.id.custom_progress);
            balloonLayout = (LinearLayout) ViewUtils.findView(itemView, R.id.balloon);
            fileNameView = (TextView) ViewUtils.findView(itemView, R.id.file_name);
            fileIconView = (ImageView) ViewUtils.findView(itemView, R.id.file_icon);
            actionTypeView = (TextView) ViewUtils.findView(itemView, R.id.action_type);
            expireDateView = (TextView) ViewUtils.findView(itemView, R.id.file_expire_date);
            fileSizeView = (TextView) ViewUtils.findView(itemView, R.id.file_size);
            sendFailView = (ImageView) ViewUtils.findView(itemView, R.id.send_fail);
        }

        @Override
        public void recycle() {
            super.recycle();
        }

        @Override
        public void bindMessage(final FileMessage message, final int position) {
            super.bindMessage(message, position);
            final BaseMessage.MessageDirection direction = message.getDirection();
            // 文件名
            fileNameView.setText(message.getFileName());

            // 文件图标
            fileIconView.setBackgroundResource(FileManageUtils.matchFileIconID(context, message.getFileName()));

            // 文件进度
            int progress = (int) (message.getProgress() * 100);

            long size = message.getFileSize();
            String converiSize = FileManageUtils.convertSize(size);
            fileSizeView.setText(converiSize);
            // progress holds the 0-1 fraction scaled to a percentage, e.g. 0.42 gives 42; the
            // bar's own text is hidden.
            progressBar.setProgress(progress);
            progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);

            actionTypeView.setTag(message);
            balloonLayout.setTag(message.getFilePath());
            sendFailView.setVisibility(View.GONE);
            sendFailView.setTag(message);
            showSenderName(message);
            // All tap handlers are cleared first so statuses that install none, such as NOT_EXIST,
            // keep no handlers from the previous message.
            balloonLayout.setOnLongClickListener(null);
            balloonLayout.setOnClickListener(null);
            actionTypeView.setOnClickListener(null);

            // 显示文件过期时间
            String serverExpire;
            // Expiry days come from a chatroom key or an offline key depending on the conversation
            // type.
            if (conversationType == GzbConversationType.CHATROOM) {
                serverExpire = SharePreHelper.getGeneralConfig(context,
                        "client.eim.virtualFS.chatRoom.expireTime");
            } else {
                serverExpire = SharePreHelper.getGeneralConfig(context,
                        "client.eim.virtualFS.offline.expireTime");
            }
            String template = context.getResources().getString(R.string.file_expire_date);
            // Missing values and values below 1 fall back to 7 days; e.g. "3" fills the template
            // with 3 and "0" with 7.
            if (TextUtils.isEmpty(serverExpire) || Integer.parseInt(serverExpire) < 1) {
                serverExpire = String.format(template, "7");
            } else {
                serverExpire = String.format(template, serverExpire);
            }
            expireDateView.setText(serverExpire);

            // Online preview needs both config flags; when on, received and synced files are
            // opened by the host instead of downloaded here.
            final boolean enableOnlinePreview = SharePreHelper.getGeneralConfig(itemView.getContext(),
                    "onlinePreview.enable", false)
                    && SharePreHelper.getGeneralConfig(itemView.getContext(),
                    "custom.mobile.onlinePreview", false);
            // Received files and files flagged as sync use the download flow; unsynced outgoing
            // files use the upload flow below.
            if (direction == BaseMessage.MessageDirection.RECEIVE || message.isSync()) {
                if (!enableOnlinePreview) {
                    // 下载逻辑
                    if (message.getTransferStatus() == TransferStatus.INIT) {
                        // Not downloaded yet: both the label and the bubble start
                        // receiveFileMessage.
                        actionTypeView.setText(context.getString(R.string.download));
                        actionTypeView.setTextColor(context.getResources().getColor(R.color.red_ff0000));
                        progressBar.setVisibility(View.GONE);
                        actionTypeView.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            protected void onSingleClick(View v) {
                                GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(message.getId());
                            }
                        });
                        balloonLayout.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            protected void onSingleClick(View v) {
                                GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(message.getId());
                            }
                        });
                    } else if (message.getTransferStatus() == TransferStatus.PROGRESS) {
                        // Downloading: a tap on the label or bubble pauses by cancelling the
                        // transfer asynchronously.
                        actionTypeView.setText(context.getString(R.string.pause));
                        actionTypeView.setTextColor(context.getResources().getColor(R.color.red_ff0000));
                        progressBar.setVisibility(View.VISIBLE);
                        sendFailView.setVisibility(View.GONE);
                        actionTypeView.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            protected void onSingleClick(View v) {
                                GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                            }
                        });
                        balloonLayout.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            protected void onSingleClick(View v) {
                                GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                            }
                        });
                    } else if (message.getTransferStatus() == TransferStatus.FINISH) {
                        // Downloaded: the label opens the local file by type, or downloads it
                        // again if the file is gone.
                        actionTypeView.setText(context.getString(R.string.lookup));
                        actionTypeView.setTextColor(context.getResources().getColor(R.color.blue_5c5cff));
                        progressBar.setVisibility(View.GONE);
                        actionTypeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                File file = new File(message.getFilePath());
                                if (!file.exists()) {
                                    GzbIMClient.getInstance().chatMessageModule().reDownloadFileMessage(message.getId());
                                } else {
                                    FileManageUtils.openFileByType(context, file);
                                }
                            }
                        });
                        balloonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // callOnClick runs the label's listener directly; below API 15
                                // performClick is used, which also plays the click sound.
                                if (SdkVersion.isAtLeastApi15()) {
                                    actionTypeView.callOnClick();
                                } else {
                                    actionTypeView.performClick();
                                }
                            }
                        });
                    } else if (message.getTransferStatus() == TransferStatus.ERROR
                            || message.getTransferStatus() == TransferStatus.CANCEL) {
                        // Failed or cancelled downloads resume on tap; the progress bar stays
                        // visible to show how far they got.
                        actionTypeView.setText(context.getString(R.string.go_on));
                        actionTypeView.setTextColor(context.getResources().getColor(R.color.red_ff0000));
                        progressBar.setVisibility(View.VISIBLE);
                        actionTypeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GzbIMClient.getInstance().chatMessageModule().resumeFileMessage(message.getId());
                            }
                        });
                        balloonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SdkVersion.isAtLeastApi15()) {
                                    actionTypeView.callOnClick();
                                } else {
                                    actionTypeView.performClick();
                                }
                            }
                        });
                    } else if (message.getTransferStatus() == TransferStatus.NOT_EXIST) {
                        // NOT_EXIST is labelled deleted, with no tap action and the expiry note
                        // hidden.
                        actionTypeView.setText(context.getString(R.string.deleted));
                        actionTypeView.setTextColor(context.getResources().getColor(R.color.gray_666666));
                        progressBar.setVisibility(View.GONE);
                        expireDateView.setVisibility(View.GONE);
                    }
                } else {
                    // 在线预览：点击交给外部处理
                    actionTypeView.setText(context.getString(R.string.lookup));
                    actionTypeView.setTextColor(context.getResources().getColor(R.color.blue_5c5cff));
                    progressBar.setVisibility(View.GONE);
                    actionTypeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemClickListener.onMsgBubbleClick(message);
                        }
                    });
                    balloonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SdkVersion.isAtLeastApi15()) {
                                actionTypeView.callOnClick();
                            } else {
                                actionTypeView.performClick();
                            }
                        }
                    });
                }
            } else if (direction == BaseMessage.MessageDirection.SEND) {
                // Outgoing files: INIT or START waits for upload; PROGRESS or a SENDING message
                // can be paused; FINISH opens the file; ERROR and CANCEL resend through the fail
                // mark, label or bubble.
                if (message.getTransferStatus() == TransferStatus.INIT
                        || message.getTransferStatus() == TransferStatus.START) {
                    actionTypeView.setText(context.getString(R.string.wait_for_upload));
                    actionTypeView.setTextColor(context.getResources().getColor(R.color.red_ff0000));
                    progressBar.setVisibility(View.GONE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                } else if (message.getTransferStatus() == TransferStatus.PROGRESS
                        || message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                    actionTypeView.setText(context.getString(R.string.pause));
                    actionTypeView.setTextColor(context.getResources().getColor(R.color.red_ff0000));
                    progressBar.setVisibility(View.VISIBLE);
                    sendFailView.setVisibility(View.GONE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    actionTypeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                        }
                    });
                    balloonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (SdkVersion.isAtLeastApi15()) {
                                actionTypeView.callOnClick();
                            } else {
                                actionTypeView.performClick();
                            }
                        }
                    });
                } else if (message.getTransferStatus() == TransferStatus.FINISH) {
                    actionTypeView.setText(context.getString(R.string.lookup));
                    actionTypeView.setTextColor(context.getResources().getColor(R.color.blue_5c5cff));
                    progressBar.setVisibility(View.GONE);
                    // For sent files the label forwards to the bubble, the reverse of the receive
                    // branch, and the bubble chooses between opening locally, re-downloading and
                    // online preview.
                    actionTypeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SdkVersion.isAtLeastApi15()) {
                                balloonLayout.callOnClick();
                            } else {
                                balloonLayout.performClick();
                            }
                        }
                    });
                    balloonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!enableOnlinePreview) {
                                File file = new File(message.getFilePath());
                                if (!file.exists()) {
                                    // A missing local copy is downloaded again, with
                                    // TransferStatus.PROGRESS passed along.
                                    GzbIMClient.getInstance().chatMessageModule()
                                            .reDownloadFileMessage(message.getId(), TransferStatus.PROGRESS);
                                } else {
                                    FileManageUtils.openFileByType(context, file);
                                }
                            } else {
                                // 在线预览：点击交给外部处理
                                itemClickListener.onMsgBubbleClick(message);
                            }
                        }
                    });
                } else if (message.getTransferStatus() == TransferStatus.ERROR) {
                    // Failed upload: the fail mark, the label and the bubble all resend by message
                    // id.
                    sendFailView.setVisibility(View.VISIBLE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    actionTypeView.setText(context.getString(R.string.go_on));
                    actionTypeView.setTextColor(context.getResources().getColor(R.color.red_ff0000));
                    progressBar.setVisibility(View.GONE);
                    sendFailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                    actionTypeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                    balloonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                } else if (message.getTransferStatus() == TransferStatus.CANCEL) {
                    // Cancelled upload: the same resend actions as a failure, but the progress bar
                    // stays visible.
                    sendFailView.setVisibility(View.VISIBLE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    actionTypeView.setText(context.getString(R.string.go_on));
                    actionTypeView.setTextColor(context.getResources().getColor(R.color.red_ff0000));
                    progressBar.setVisibility(View.VISIBLE);
                    actionTypeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                    balloonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                    sendFailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                }
            }

            // 长按菜单
            balloonLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<Integer> list = new ArrayList<>();
                    // Forward is offered only for files that are complete from this side:
                    // received, synced or sent successfully, and not under online preview.
                    if ((direction == BaseMessage.MessageDirection.RECEIVE || message.isSync()
                            || message.getStatus() == BaseMessage.MessageStatus.SUCCESS) && !enableOnlinePreview) {
                        list.add(R.string.forward);
                    }
                    list.add(R.string.delete);
                    //自己在单聊或群聊发送的消息,多一个撤回选项
                    if ((conversationType == GzbConversationType.PRIVATE || conversationType == GzbConversationType.CHATROOM) && message.getDirection() == BaseMessage.MessageDirection.SEND) {
                        list.add(R.string.recall);
                    }
                    list.add(R.string.multi_select);
                    final int[] supportTypes = toIntArray(list);
                    List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                    new GzbMaterialListDialog.Builder(context)
                            .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                            .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                @Override
                                public void clickItem(int which, String text) {
                                    if (which >= supportTypes.length) {
                                        MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                        if (operationListener != null) {
                                            operationListener.onClickMsgExtItem(msgExtItem, message);
                                        }
                                    } else if (supportTypes[which] == R.string.delete) {
                                        if (operationListener != null) {
                                            operationListener.onDelete(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.recall) {
                                        if (operationListener != null) {
                                            operationListener.onRecall(message);
                                        }
                                    } else if (supportTypes[which] == R.string.resend) {
                                        if (operationListener != null) {
                                            operationListener.onResend(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.forward) {
                                        if (operationListener != null) {
                                            operationListener.onForward(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.multi_select) {
                                        if (operationListener != null) {
                                            selectMessage(message);
                                            operationListener.onMultiSelect(message);
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();

                    return true;
                }
            });

        }
    }

    /**
     * Row for voice clips: it checks whether the audio is ready and requests a download if not,
     * shows length, send status and an unplayed dot, plays through the adapter's shared player on
     * tap, and animates the speaker icon while this message plays.
     */
    public class VoiceViewHolder extends BaseViewHolder<VoiceMessage> {
        private ImageView voiceIconView;
        private LinearLayout balloonLayout;
        private TextView voiceLengthView;
        private ImageView isPlayView;
        /**
         * Set once a download has been requested for the bound message, so rebinds such as the
         * repaints during playback do not request it again; recycle resets it.
         */
        private boolean autoPlayStarted = false;
        private ImageView failView;
        /**
         * Both views are found without a direction check; setViewVisibility tolerates null, so
         * layouts lacking them still bind.
         */
        private ProgressBar progressBar;

        public VoiceViewHolder(View view, BaseMessage.MessageDirection direction, List<BaseMessage> messageList,
                               MessageItemClickListener itemClickListener, GzbConversationType conversationType, String chatWithId,
                               GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);

            voiceIconView = (ImageView) ViewUtils.findView(itemView, R.id.chat_msg_voice);
            balloonLayout = (LinearLayout) ViewUtils.findView(itemView, R.id.balloon);
            voiceLengthView = (TextView) ViewUtils.findView(itemView, R.id.chat_voice_length);
            failView = (ImageView) ViewUtils.findView(itemView, R.id.fail);
            progressBar = (ProgressBar) ViewUtils.findView(itemView, R.id.progress);

            if (direction == BaseMessage.MessageDirection.SEND) {
                voiceIconView.setBackgroundResource(R.drawable.gzb_send_voice);
            } else {
                voiceIconView.setBackgroundResource(R.drawable.gzb_receive_voice);
                senderNameView = (TextView) ViewUtils.findView(view, R.id.participant_name);
                isPlayView = (ImageView) ViewUtils.findView(view, R.id.is_play);
            }
        }

        /**
         * Not ready when the file is missing, or when a received or synced clip's status is not
         * SUCCESS. A download is then requested on tap, or on the first bind since the holder was
         * created or recycled, and only when the clip has a URL. Example: a received clip still
         * downloading binds twice; the first bind requests it and the second finds autoPlayStarted
         * set and skips.
         */
        private boolean checkVoiceReady(VoiceMessage voiceMessage, boolean onPlayClick) {

            boolean voiceReady = true;
            if (!FileSizeUtils.isFileExists(voiceMessage.getFilePath())
                    || ((voiceMessage.getDirection() != BaseMessage.MessageDirection.SEND || voiceMessage.isSync())
                    && voiceMessage.getStatus() != BaseMessage.MessageStatus.SUCCESS)) {
                if (onPlayClick || !autoPlayStarted) {   // 首次绑定或点击时下载语音
                    autoPlayStarted = true;
                    if (!TextUtils.isEmpty(voiceMessage.getVoiceUrl())) {
                        GzbIMClient.getInstance().chatMessageModule().downloadVoice(voiceMessage);
                    }
                }
                voiceReady = false;
            }
            return voiceReady;
        }

        @Override
        public void recycle() {
            super.recycle();
            autoPlayStarted = false;
        }

        @Override
        public void bindMessage(final VoiceMessage message, final int position) {
            super.bindMessage(message, position);
            BaseMessage.MessageDirection direction = message.getDirection();
            showSenderName(message);

            boolean voiceReady = checkVoiceReady(message, false);
            if (voiceReady) {
                // A ready clip gets its direction's speaker drawable back, which also replaces any
                // still frame left by updatePlayAnimation; a clip that is not ready shows the
                // failure icon.
                voiceIconView.setBackgroundResource(direction == BaseMessage.MessageDirection.SEND
                        ? R.drawable.gzb_send_voice : R.drawable.gzb_receive_voice);
            } else {
                voiceIconView.setBackgroundResource(R.drawable.gzb_voice_fail);
            }

            if (message.getLength() > 0) {
                // The length is followed by a double quote, e.g. 12 shows as 12"; zero or below
                // shows nothing.
                voiceLengthView.setText(message.getLength() + "\"");
            } else {
                voiceLengthView.setText("");
            }

            // Both marks are hidden first; the status below shows at most one of them.
            setViewVisibility(failView, View.GONE);
            setViewVisibility(progressBar, View.GONE);
            if (message.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                if (direction == BaseMessage.MessageDirection.RECEIVE && isPlayView != null) {
                    // The dot stays on received clips until isPlay is set, which onEachStart does.
                    isPlayView.setVisibility(message.isPlay() ? View.GONE : View.VISIBLE);
                }
            } else if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                setViewVisibility(progressBar, View.VISIBLE);
                setViewVisibility(unreadView, View.GONE);
            } else if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                if (message.getDirection() == BaseMessage.MessageDirection.SEND && !message.isSync()) {
                    setViewVisibility(failView, View.VISIBLE);
                }
                setViewVisibility(unreadView, View.GONE);
            }
            // The resend handler is attached only for unsynced outgoing clips whose layout has a
            // fail view.
            if (failView != null && !message.isSync() && direction == BaseMessage.MessageDirection.SEND) {
                failView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                    }
                });
            }

            if (!voiceReady) {
                // A tap on a clip that is not ready only retries the download; playback needs a
                // later bind that finds the file.
                balloonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkVoiceReady(message, true);
                    }
                });
            } else {
                balloonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any call state other than IDLE blocks playback and shows a toast.
                        if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {//通话中不播放音频
                            ToastUtils.showToast(context, R.string.conf_running_tips, Toast.LENGTH_SHORT);
                            return;
                        }

                        File voiceFile = new File(message.getFilePath());
                        if (!voiceFile.exists()) {
                            ToastUtils.showToast(context, R.string.record_file_not_exists, Toast.LENGTH_SHORT);
                            return ;
                        }

                        voiceIconView.setBackgroundResource(message.isSync() ? R.drawable.gzb_send_voice
                                : R.drawable.gzb_receive_voice);
                        // Focus is requested before play and given back in onEachStop.
                        requestVoiceFocus();
                        // The player then reports start and stop through onEachStart and
                        // onEachStop, which repaint this row.
                        voiceMsgAutoPlayer.play(message);
                    }
                });
            }

            balloonLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<Integer> list = new ArrayList<>();
                    list.add(R.string.delete);
                    if ((conversationType == GzbConversationType.PRIVATE || conversationType == GzbConversationType.CHATROOM) && message.getDirection() == BaseMessage.MessageDirection.SEND) {    //如果是自己发送的消息,多一个撤回选项
                        list.add(R.string.recall);
                    }
                    list.add(R.string.multi_select);
                    // Same unboxing as toIntArray, written inline.
                    final int[] supportTypes = new int[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        supportTypes[i] = list.get(i);
                    }
                    List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                    new GzbMaterialListDialog.Builder(context)
                            .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                            .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                @Override
                                public void clickItem(int which, String text) {
                                    if (which >= supportTypes.length) {
                                        MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                        if (operationListener != null) {
                                            operationListener.onClickMsgExtItem(msgExtItem, message);
                                        }
                                    } else if (supportTypes[which] == R.string.delete) {
                                        if (operationListener != null) {
                                            operationListener.onDelete(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.recall) {
                                        if (operationListener != null) {
                                            operationListener.onRecall(message);
                                        }
                                    } else if (supportTypes[which] == R.string.multi_select) {
                                        if (operationListener != null) {
                                            selectMessage(message);
                                            operationListener.onMultiSelect(message);
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
            });

            // Runs last, after the icon background was chosen above, so it acts on the drawable
            // set for this bind.
            updatePlayAnimation(message);
        }

        /**
         * Starts the speaker animation while the message is PLAYING; any other status stops it and
         * replaces the background with its first frame. Does nothing when the background is not an
         * AnimationDrawable.
         */
        private void updatePlayAnimation(VoiceMessage message) {
            // 语音动画维护
            if (voiceIconView.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable anim = (AnimationDrawable) voiceIconView.getBackground();
                switch (message.getPlayStatus()) {
                    case PLAYING:
                        anim.start();
                        break;
                    default:
                        anim.stop();
                        voiceIconView.setBackgroundDrawable(anim.getFrame(0));
                        break;
                }
            }
        }
    }

    /**
     * Row for pictures: sizes the view from the image's dimensions, loads a local or remote
     * thumbnail, masks it to the bubble shape, and shows upload progress or a resend mark for
     * outgoing images.
     */
    public class ImageViewHolder extends BaseViewHolder<ImageMessage> {
        private MaskImageView imageView;
        private ProgressBar progressBar;
        private ImageView failView;
        private TextView progressTextView;

        public ImageViewHolder(View view, BaseMessage.MessageDirection direction, List<BaseMessage> messageList,
                               MessageItemClickListener itemClickListener, GzbConversationType conversationType, String chatWithId,
                               GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);

            imageView = (MaskImageView) ViewUtils.findView(itemView, R.id.progress_view);
            progressBar = (ProgressBar) ViewUtils.findView(itemView, R.id.progress_bar);
            failView = (ImageView) ViewUtils.findView(itemView, R.id.fail_view);
            progressTextView = (TextView) ViewUtils.findView(itemView, R.id.tv_progress);

            if (direction == BaseMessage.MessageDirection.RECEIVE) {
                senderNameView = (TextView) ViewUtils.findView(itemView, R.id.participant_name);
            }
            imageView.setImageBitmap(BitmapUtils.getDefaultImage(context));
        }

        @Override
        public void recycle() {
            // Undoes what binding changes: default picture, WRAP_CONTENT size in place of the
            // fixed size resizeAndLoadThumbnail sets, no mask and hidden progress text.
            super.recycle();
            if (progressTextView != null) {
                progressTextView.setVisibility(View.GONE);
            }
            imageView.setImageBitmap(BitmapUtils.getDefaultImage(context));
            // 重置为自适应宽高
            imageView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // 图片的遮罩重置
            imageView.setMaskBitmap(null);
        }

        /**
         * The local file is used only when it exists and the message is either being sent from
         * this side or marked SUCCESS.
         */
        private boolean isLocalImageAvailable(ImageMessage message) {
            return FileSizeUtils.isFileExists(message.getFilePath())
                    && (isSendingLocalMessage(message) || message.getStatus() == BaseMessage.MessageStatus.SUCCESS);
        }

        private void loadImage(ImageMessage imageMessage) {
            // For a remote URL the background task finds no matching local file and downloads a
            // small thumbnail instead.
            Uri imageUri = isLocalImageAvailable(imageMessage)
                    ? Uri.parse(imageMessage.getFilePath()) : Uri.parse(imageMessage.getImageUrl());

            resizeAndLoadThumbnail(imageMessage.getWidth(), imageMessage.getHeight(), minImageSize, thumbnailSize,
                    imageUri, imageView, new ViewTarget<File, ImageView>(imageView) {
                        @Override
                        public void onFinished(File file) {
                            onFileLoaded(file);
                        }

                        public void onFileLoaded(File file) {
                            super.onFinished(file);
                            if (file != null) {
                                loadImageFromPath(file.getAbsolutePath());
                            } else {
                                imageView.setImageResource(R.drawable.gzb_default_image);
                            }
                        }
                    });
        }

        /**
         * GIFs go to the view as a file Uri; other images are decoded to a thumbnail bounded by
         * thumbnailSize. Returns false when decoding yields nothing, and the view then keeps its
         * current picture.
         */
        private boolean loadImageFromPath(String filePath) {
            boolean isLoaded = true;
            if (BitmapUtils.isGifByMimeType(filePath)) {
                Uri uri = Uri.fromFile(new File(filePath));
                imageView.setImageURI(uri);
            } else {
                Bitmap bitmap = BitmapUtils.getThumbnail(context, filePath,
                        new File(filePath).getName(), thumbnailSize);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    isLoaded = false;
                }
            }
            return isLoaded;
        }

        @Override
        public void bindMessage(final ImageMessage message, final int position) {
            super.bindMessage(message, position);
            final BaseMessage.MessageDirection direction = message.getDirection();

            showSenderName(message);

            // 气泡形状的遮罩图
            Bitmap maskBitmapIn = BitmapFactory.decodeResource(context.getResources(), R.drawable.gzb_chatfrom_bg_p);
            // Both bubble masks are decoded on every bind; the one matching the direction is
            // applied after the load starts.
            Bitmap maskBitmapOut = BitmapFactory.decodeResource(context.getResources(), R.drawable.gzb_chatto_bg_p);

            loadImage(message);

            if (message.getDirection() == BaseMessage.MessageDirection.RECEIVE) {
                imageView.setMaskBitmap(maskBitmapIn);
            } else {
                imageView.setMaskBitmap(maskBitmapOut);
            }

            setViewVisibility(failView, View.GONE);
            setViewVisibility(progressBar, View.GONE);
            setViewVisibility(progressTextView, View.GONE);

            // Progress and failure marks are shown only for unsynced outgoing images.
            if (isSendingLocalMessage(message)) {
                if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                    setViewVisibility(unreadView, View.GONE);
                    setViewVisibility(progressBar, View.VISIBLE);
                    if (progressTextView != null && !message.isSync()) {
                        progressTextView.setVisibility(View.VISIBLE);
                        // Scaled to 99 rather than 100, so a sending image shows at most 99%:
                        // progress 0.5 shows 49% and 1.0 shows 99%.
                        final int PROGRESS_MAX = 99;
                        progressTextView.setText(String.valueOf((int) (PROGRESS_MAX * message.getProgress())) + "%");
                    }
                } else if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                    if (message.getDirection() == BaseMessage.MessageDirection.SEND && !message.isSync()) {
                        setViewVisibility(failView, View.VISIBLE);
                    }
                    setViewVisibility(unreadView, View.GONE);
                }
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on the picture go to the host whatever the status.
                    itemClickListener.onMsgBubbleClick(message);
                }
            });
            if (failView != null) {
                failView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                    }
                });
            }

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The preview flag is read when the long press happens; under preview,
                    // forward, save and favorites are left out.
                    boolean enableOnlinePreview = SharePreHelper.isOnlinePreviewEnabled(itemView.getContext());
                    final List<Integer> list = new ArrayList<>();
                    if ((direction == BaseMessage.MessageDirection.RECEIVE || message.isSync()
                            || message.getStatus() == BaseMessage.MessageStatus.SUCCESS) && !enableOnlinePreview) {
                        list.add(R.string.forward);
                    }
                    list.add(R.string.delete);
                    if (!enableOnlinePreview) {
                        list.add(R.string.save_to_album);
                    }
                    // Add-to-favorites also needs the emoticon.collect.enabled config flag.
                    if (SharePreHelper.getGeneralConfig(itemView.getContext(), "emoticon.collect.enabled", false)
                            && !enableOnlinePreview) {
                        list.add(R.string.add_emotion_to_favorites);
                    }
                    if ((conversationType == GzbConversationType.PRIVATE || conversationType == GzbConversationType.CHATROOM) && message.getDirection() == BaseMessage.MessageDirection.SEND) {    //如果是自己发送的消息,多一个撤回选项
                        list.add(R.string.recall);
                    }
                    list.add(R.string.multi_select);
                    final int[] supportTypes = toIntArray(list);
                    List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                    new GzbMaterialListDialog.Builder(context)
                            .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                            .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                @Override
                                public void clickItem(int which, String text) {
                                    if (which >= supportTypes.length) {
                                        MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                        if (operationListener != null) {
                                            operationListener.onClickMsgExtItem(msgExtItem, message);
                                        }
                                    } else if (supportTypes[which] == R.string.delete) {
                                        if (operationListener != null) {
                                            operationListener.onDelete(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.forward) {
                                        if (operationListener != null) {
                                            operationListener.onForward(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.recall) {
                                        if (operationListener != null) {
                                            operationListener.onRecall(message);
                                        }
                                    } else if (supportTypes[which] == R.string.add_emotion_to_favorites) {
                                        if (operationListener != null) {
                                            operationListener.onAddEmotionToFavorites(message);
                                        }
                                    } else if (supportTypes[which] == R.string.save_to_album) {
                                        if (operationListener != null) {
                                            operationListener.onSaveImageToAlbum(message);
                                        }
                                    } else if (supportTypes[which] == R.string.multi_select) {
                                        if (operationListener != null) {
                                            selectMessage(message);
                                            operationListener.onMultiSelect(message);
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
            });
        }
    }

    /**
     * Row for videos: thumbnail, duration, play button and, for uploads, a circular progress bar
     * with a cancel button. Failed received videos retry the download, failed sent ones resend,
     * and both directions share a long-press menu that includes silent play.
     */
    public class VideoViewHolder extends BaseViewHolder<VideoMessage> {
        private DateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);

        private ImageView thumbnailView;

        private CircleProgressBar uploadProgressBar;
        // 发送失败提醒
        private ImageView failView;
        private ImageView playView;
        private TextView lengthView;
        private ImageView cancelView;

        public VideoViewHolder(View view, BaseMessage.MessageDirection direction, List<BaseMessage> messageList,
                               MessageItemClickListener itemClickListener, GzbConversationType conversationType, String chatWithId,
                               GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);
            thumbnailView = (ImageView) ViewUtils.findView(itemView, R.id.thumbnail_view);
            uploadProgressBar = (CircleProgressBar) ViewUtils.findView(itemView, R.id.send_video_progressbar);
            failView = (ImageView) ViewUtils.findView(itemView, R.id.fail_view);
            playView = (ImageView) ViewUtils.findView(itemView, R.id.video_play);
            lengthView = (TextView) ViewUtils.findView(itemView, R.id.video_length);
            cancelView = (ImageView) ViewUtils.findView(itemView, R.id.cancel_view);

            if (direction == BaseMessage.MessageDirection.RECEIVE) {
                senderNameView = (TextView) ViewUtils.findView(itemView, R.id.participant_name);
            }
        }

        @Override
        public void recycle() {
            super.recycle();
            if (uploadProgressBar != null) {
                uploadProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void bindMessage(final VideoMessage message, final int position) {
            super.bindMessage(message, position);
            Logger.d(TAG, "------onBindViewHolder: " + message.toString());
            final BaseMessage.MessageDirection direction = message.getDirection();

            showSenderName(message);

            // The 0-1 fraction on the 0-100 range set on the circular bar, e.g. 0.37 gives 37.
            int progress = (int) (message.getProgress() * 100);

            if (uploadProgressBar != null) {
                uploadProgressBar.setVisibility(View.GONE);
                uploadProgressBar.setMax(100);
            }

            lengthView.setText(DateTimeUtils.formatDuration(message.getVideoLength()));

            // Received videos always use the remote thumbnail.
            if (direction == BaseMessage.MessageDirection.RECEIVE) {
                loadRemoteThumbnail(message);
                if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                    failView.setVisibility(View.GONE);
                    thumbnailView.setOnClickListener(null);
                } else if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                    failView.setVisibility(View.VISIBLE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    playView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onMsgBubbleClick(message);
                            }
                        }
                    });
                    thumbnailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A failed received video is downloaded again on thumbnail tap unless
                            // its video status is NOT_EXIST, which shows a toast instead.
                            if (message.getVideoTransferStatus() == TransferStatus.NOT_EXIST) {
                                ToastUtils.showToast(context, R.string.image_not_exist, Toast.LENGTH_SHORT);
                            } else {
                                GzbIMClient.getInstance().chatMessageModule().receiveVideoMessage(message.getId());
                            }
                        }
                    });
                    failView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the fail mark behaves like tapping the thumbnail.
                            thumbnailView.callOnClick();
                        }
                    });
                } else if (message.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                    failView.setVisibility(View.GONE);
                    thumbnailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onMsgBubbleClick(message);
                            }
                        }
                    });
                }

                playView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onMsgBubbleClick(message);
                        }
                    }
                });
            } else if (direction == BaseMessage.MessageDirection.SEND) {
                // 本地图片
                if (!loadThumbnailFromPath(message.getThumbnailPath())) {
                    // 本地失败就在网络加载图片
                    loadRemoteThumbnail(message);
                }
                failView.setTag(message);
                if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                    failView.setVisibility(View.GONE);
                    cancelView.setVisibility(View.VISIBLE);

                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    uploadProgressBar.setVisibility(View.GONE);
                    thumbnailView.setOnLongClickListener(null);
                    if (uploadProgressBar != null) {
                        uploadProgressBar.setVisibility(View.VISIBLE);
                        Logger.d(TAG, "------onBindViewHolder progress: " + message.getProgress());
                        uploadProgressBar.setProgress(progress);
                    }
                    // Cancel stops the upload through the chat module.
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                        }

                    });
                } else if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                    failView.setVisibility(View.VISIBLE);
                    cancelView.setVisibility(View.GONE);
                    playView.setVisibility(View.VISIBLE);

                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    playView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onMsgBubbleClick(message);
                            }
                        }
                    });

                    failView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }

                    });
                    // In the failed state a thumbnail tap resends, the same as the fail mark.
                    thumbnailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            failView.callOnClick();
                        }
                    });
                    if (uploadProgressBar != null) {
                        uploadProgressBar.setVisibility(View.GONE);
                    }
                } else if (message.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                    failView.setVisibility(View.GONE);
                    uploadProgressBar.setVisibility(View.GONE);
                    cancelView.setVisibility(View.GONE);
                    playView.setVisibility(View.VISIBLE);

                    playView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onMsgBubbleClick(message);
                            }
                        }
                    });
                }
            }

            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<Integer> list = new ArrayList<>();

                    // Uses the adapter's onlinePreviewEnabled read at construction, whereas the
                    // image menu reads the setting at long-press time.
                    if ((direction == BaseMessage.MessageDirection.RECEIVE || message.isSync()
                            || message.getStatus() == BaseMessage.MessageStatus.SUCCESS) && !onlinePreviewEnabled) {
                        list.add(R.string.forward);
                    }
                    list.add(R.string.delete);
                    // Silent play is offered for every video row.
                    list.add(R.string.silent_play);
                    if ((conversationType == GzbConversationType.PRIVATE || conversationType == GzbConversationType.CHATROOM) && message.getDirection() == BaseMessage.MessageDirection.SEND) {    //如果是自己发送的消息,多一个撤回选项
                        list.add(R.string.recall);
                    }
                    list.add(R.string.multi_select);
                    final int[] supportTypes = toIntArray(list);
                    List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                    new GzbMaterialListDialog.Builder(context)
                            .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                            .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                @Override
                                public void clickItem(int which, String text) {
                                    if (which >= supportTypes.length) {
                                        MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                        if (operationListener != null) {
                                            operationListener.onClickMsgExtItem(msgExtItem, message);
                                        }
                                    } else {
                                        if (operationListener != null) {
                                            if (supportTypes[which] == R.string.delete) {
                                                operationListener.onDelete(message.getId(), message.getType());
                                                // Deleting a video also cancels any transfer still
                                                // running for it.
                                                GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                                            } else if (supportTypes[which] == R.string.forward) {
                                                operationListener.onForward(message.getId(), message.getType());
                                            } else if (supportTypes[which] == R.string.recall) {
                                                operationListener.onRecall(message);
                                            } else if (supportTypes[which] == R.string.silent_play) {
                                                operationListener.onSilentPlayVideo(message);
                                            } else if (supportTypes[which] == R.string.multi_select) {
                                                selectMessage(message);
                                                operationListener.onMultiSelect(message);
                                            }
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
            };
            thumbnailView.setOnLongClickListener(onLongClickListener);
            playView.setOnLongClickListener(onLongClickListener);
        }

        /**
         * Decodes a bounded thumbnail; returns true only when a bitmap was set, so callers can
         * fall back to the remote thumbnail.
         */
        private boolean loadThumbnailFromPath(String filePath) {
            if (!TextUtils.isEmpty(filePath)) {
                Bitmap bitmap = BitmapUtils.getThumbnail(context, filePath, FilePathUtils.getFileName(filePath), thumbnailSize);
                if (bitmap != null) {
                    thumbnailView.setImageBitmap(bitmap);
                    return true;
                }
            }

            return false;
        }

        /**
         * Sizes the view from the thumbnail's reported dimensions and downloads it; with no URL
         * nothing is loaded and the view keeps its current picture.
         */
        private void loadRemoteThumbnail(VideoMessage videoMessage) {
            if (!TextUtils.isEmpty(videoMessage.getThumbnailUrl())) {
                resizeAndLoadThumbnail((int) videoMessage.getThumbnailWidth(),
                        (int) videoMessage.getThumbnailHeight(), minImageSize, thumbnailSize,
                        Uri.parse(videoMessage.getThumbnailUrl()), thumbnailView,
                        new ViewTarget<File, ImageView>(thumbnailView) {
                            @Override
                            public void onFinished(File file) {
                                onFileLoaded(file);
                            }

                            public void onFileLoaded(File file) {
                                super.onFinished(file);
                                if (file != null) {
                                    loadThumbnailFromPath(file.getAbsolutePath());
                                } else {
                                    thumbnailView.setImageResource(R.drawable.gzb_default_image);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Row for sticker emoticons: a locally stored sticker is shown as a borderless image,
     * otherwise the emoticon's content appears in brackets inside a normal bubble. Outgoing rows
     * show send status, and the long-press menu offers forward, delete, recall and multi-select.
     */
    public class EmoticonViewHolder extends BaseViewHolder<EmoticonMessage> {
        private ImageView progressView;
        private ProgressBar progressBar;
        // 发送失败提醒
        private ImageView failView;
        private TextView descView;
        private View msgContainer;

        public EmoticonViewHolder(View view, BaseMessage.MessageDirection direction, List<BaseMessage> messageList,
                                  MessageItemClickListener itemClickListener, GzbConversationType conversationType, String chatWithId,
                                  GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);

            progressView = (ImageView) ViewUtils.findView(itemView, R.id.progress_view);
            progressBar = (ProgressBar) ViewUtils.findView(itemView, R.id.progress_bar);
            failView = (ImageView) ViewUtils.findView(itemView, R.id.fail_view);
            descView = (TextView) ViewUtils.findView(itemView, R.id.desc_text);
            msgContainer = ViewUtils.findView(itemView, R.id.msg_container);
            // Stickers draw without a bubble by default; bind puts one back only for the text
            // fallback.
            msgContainer.setBackgroundDrawable(null);
            if (direction == BaseMessage.MessageDirection.RECEIVE) {
                senderNameView = (TextView) ViewUtils.findView(itemView, R.id.participant_name);
            }
        }

        @Override
        public void recycle() {
            super.recycle();
            // Resets to the image state with no leftover text, status marks or pending Glide load.
            GlideImageLoader.clear(progressView);
            progressView.setImageDrawable(null);
            progressView.setVisibility(View.VISIBLE);
            descView.setVisibility(View.INVISIBLE);
            descView.setText(null);
            failView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void bindMessage(final EmoticonMessage message, final int position) {
            super.bindMessage(message, position);

            showSenderName(message);
            Context context = itemView.getContext();
            final BaseMessage.MessageDirection direction = message.getDirection();
            EmojiItemMetaData metaData = GzbIMClient.getInstance().emojiModule().
                    findEmojiItemMetaDataById(message.getEmoticonId(), null);
            // A missing metadata record and a missing file both lead to the text fallback.
            File picFile = metaData != null ? new File(metaData.src) : null;
            if (picFile != null && picFile.exists()) {
                progressView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.GONE);
                msgContainer.setBackgroundDrawable(null);
                if (BitmapUtils.isGifByMimeType(metaData.src)) {
                    progressView.setImageURI(Uri.fromFile(picFile));
                } else {
                    // Non-GIF stickers are decoded to at most thumbnailSize on each side; a failed
                    // decode leaves the image view unchanged.
                    Bitmap thumbBmp = BitmapUtils.decodeThumImage(context, metaData.src,
                            thumbnailSize, thumbnailSize);
                    if (thumbBmp != null) {
                        progressView.setImageBitmap(thumbBmp);
                    }
                }
            } else {
                progressView.setVisibility(View.GONE);
                descView.setVisibility(View.VISIBLE);
                // The fallback text is the content in square brackets, e.g. smile becomes [smile].
                descView.setText(new StringBuilder().append('[').append(message.getContent()).append(']'));
                if (BaseMessage.MessageDirection.SEND.equals(direction)) {
                    msgContainer.setBackgroundResource(R.drawable.gzb_chatto_bg);
                } else {
                    msgContainer.setBackgroundResource(R.drawable.gzb_chatfrom_bg);
                }
            }
            // 实现发送失败的红色感叹号
            if (direction == BaseMessage.MessageDirection.SEND) {
                if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                    failView.setVisibility(View.VISIBLE);
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    failView.setTag(message);
                    failView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                    progressBar.setVisibility(View.GONE);
                } else if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                    if (unreadView != null) {
                        unreadView.setVisibility(View.GONE);
                    }
                    failView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                } else if (message.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                    failView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
            progressView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    List<Integer> list = new ArrayList<>();
                    // Forward is always offered here, unlike the file, image and video menus,
                    // where it depends on status.
                    list.add(R.string.forward);
                    list.add(R.string.delete);
                    //自己在单聊或群聊发送的消息,多一个撤回选项
                    if ((conversationType == GzbConversationType.PRIVATE || conversationType == GzbConversationType.CHATROOM) && message.getDirection() == BaseMessage.MessageDirection.SEND) {
                        list.add(R.string.recall);
                    }
                    list.add(R.string.multi_select);
                    final int[] supportTypes = toIntArray(list);
                    List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                    new GzbMaterialListDialog.Builder(context)
                            .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                            .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                @Override
                                public void clickItem(int which, String text) {
                                    if (which >= supportTypes.length) {
                                        MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                        if (operationListener != null) {
                                            operationListener.onClickMsgExtItem(msgExtItem, message);
                                        }
                                    } else if (supportTypes[which] == R.string.delete) {
                                        if (operationListener != null) {
                                            operationListener.onDelete(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.forward) {
                                        if (operationListener != null) {
                                            operationListener.onForward(message.getId(), message.getType());
                                        }
                                    } else if (supportTypes[which] == R.string.recall) {
                                        if (operationListener != null) {
                                            operationListener.onRecall(message);
                                        }
                                    } else if (supportTypes[which] == R.string.multi_select) {
                                        if (operationListener != null) {
                                            selectMessage(message);
                                            operationListener.onMultiSelect(message);
                                        }
                                    }
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
            });
        }
    }

    /**
     * Row for red packets: shows the greeting and a platform label, opens the packet through
     * RedPacketAlipayUtil when its switch allows, confirms a successful open to the server with an
     * IQ, and shows send status on outgoing rows.
     */
    public class RedPacketViewHolder extends BaseViewHolder<RedPacketMessage> {

        private TextView greetingView;
        private TextView platformNameView;
        private ViewGroup msgContainer;
        private ProgressBar progressBar;
        private ImageView failView;

        /**
         * Time of the last open attempt or of the last loading finish; openRedPacket ignores taps
         * within OPEN_RED_PACKET_TIME_LIMIT of it.
         */
        private long lastOpenTime;

        public RedPacketViewHolder(View view, BaseMessage.MessageDirection direction, List<BaseMessage> messageList,
                                   MessageItemClickListener itemClickListener, GzbConversationType conversationType, String chatWithId,
                                   GzbId chatWithGzbId, String chatWithName, GzbChatAdapter adapter) {
            super(view, messageList, itemClickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, adapter);

            greetingView = (TextView) ViewUtils.findView(itemView, R.id.tv_greeting);
            platformNameView = (TextView) ViewUtils.findView(itemView, R.id.tv_platform_name);
            msgContainer = (ViewGroup) ViewUtils.findView(itemView, R.id.msg_container);
            progressBar = (ProgressBar) ViewUtils.findView(itemView, R.id.progress_bar);
            failView = (ImageView) ViewUtils.findView(itemView, R.id.fail_view);
            if (direction == BaseMessage.MessageDirection.RECEIVE) {
                senderNameView = (TextView) ViewUtils.findView(itemView, R.id.participant_name);
            }
        }

        @Override
        public void recycle() {
            super.recycle();

            itemView.setOnClickListener(null);

            lastOpenTime = 0;
            // Dismisses a loading dialog left from an open started on this row, which
            // openRedPacket stored in the item's tag.
            MaterialDialog sDialog = (MaterialDialog) itemView.getTag(R.id.tag_id_for_dialog_holder);
            if (sDialog != null) {
                sDialog.dismiss();
            }
        }

        @Override
        public void bindMessage(final RedPacketMessage message, final int position) {
            super.bindMessage(message, position);

            showSenderName(message);
            final Context context = itemView.getContext();

            final BaseMessage.MessageDirection direction = message.getDirection();
            greetingView.setText(message.getContent());
            String platformName = SharePreHelper.getGeneralConfig(context, "platform.name", "");
            // The label is the configured platform name followed by the red_packet string.
            StringBuilder builder = new StringBuilder(platformName).append(context.getString(R.string.red_packet));
            platformNameView.setText(builder);

            msgContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Failed packets ignore taps; otherwise
                    // RedPacketAlipayUtil.isRedPacketRemoteSwitchOpened decides between opening
                    // and a disabled toast.
                    if (message.getStatus() != BaseMessage.MessageStatus.FAIL) {
                        if (RedPacketAlipayUtil.isRedPacketRemoteSwitchOpened(context)) {
                            openRedPacket(context, message, conversationType);
                        } else {
                            ToastUtils.showToast(context, R.string.red_packet_disabled, Toast.LENGTH_SHORT);
                        }
                    }
                }
            });

            msgContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only multi-select is built in here, followed by any extension items.
                    final int[] supportTypes = {R.string.multi_select};
                    List<String> msgExtMenuNames = getMsgExtMenuNames(supportTypes);
                    if (msgExtMenuNames.size() > 0) {
                        new GzbMaterialListDialog.Builder(context)
                                .setItemString(msgExtMenuNames.toArray(new String[msgExtMenuNames.size()]))
                                .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                                    @Override
                                    public void clickItem(int which, String text) {
                                        if (which >= supportTypes.length) {
                                            MsgExtItem msgExtItem = msgExtItems.get(which - supportTypes.length);
                                            if (operationListener != null) {
                                                operationListener.onClickMsgExtItem(msgExtItem, message);
                                            }
                                        } else if (supportTypes[which] == R.string.multi_select) {
                                            if (operationListener != null) {
                                                selectMessage(message);
                                                operationListener.onMultiSelect(message);
                                            }
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                    return true;
                }
            });

            // 实现发送失败的红色感叹号
            if (direction == BaseMessage.MessageDirection.SEND) {
                if (message.getStatus() == BaseMessage.MessageStatus.FAIL) {
                    failView.setVisibility(View.VISIBLE);
                    failView.setTag(message);
                    failView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(message.getId(), null);
                        }
                    });
                    progressBar.setVisibility(View.GONE);
                } else if (message.getStatus() == BaseMessage.MessageStatus.SENDING) {
                    failView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                } else if (message.getStatus() == BaseMessage.MessageStatus.SUCCESS) {
                    failView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Minimum gap in milliseconds between open attempts.
         */
        private long  OPEN_RED_PACKET_TIME_LIMIT = 500;

        /**
         * Opens only from a FragmentActivity, at least 500 ms after the last attempt or loading
         * finish, and only in private and chatroom chats. Example: a tap at t=1000 sets
         * lastOpenTime; loading hides at t=1800 and resets it, so the next open needs t of 2300 or
         * later. The loading dialog is kept in the item's tag so recycle can dismiss it, and a
         * successful open sends a RedPacketConfirmIQ built from the returned id.
         */
        private final void openRedPacket(final Context context, final RedPacketMessage redPacketMessage, final GzbConversationType conversationType) {
            if (context instanceof FragmentActivity
                    && System.currentTimeMillis() - lastOpenTime >= OPEN_RED_PACKET_TIME_LIMIT) {
                BaseMessage.MessageDirection direction = redPacketMessage.getDirection();
                String directionStr;
                // The direction goes to the library as the string RECEIVE or SEND.
                if (BaseMessage.MessageDirection.RECEIVE.equals(direction)) {
                    directionStr = "RECEIVE";
                } else {
                    directionStr = "SEND";
                }

                final MaterialDialog sDialog = new MaterialDialog.Builder(context)
                        .content(R.string.loading_red_packet)
                        .progress(true, 0)
                        .progressIndeterminateStyle(false)
                        .build();
                itemView.setTag(R.id.tag_id_for_dialog_holder, sDialog);

                RPRedPacketUtil.RPOpenPacketCallback rpOpenPacketCallback = new RPRedPacketUtil.RPOpenPacketCallback() {
                    @Override
                    public void onError(String code, String message) {
                        // Library errors are shown as their message text.
                        ToastUtils.showToastText(context, message, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onSuccess(String luckyMoneyId, String luckyMoneyMoney, String token) {
                        //通知服务器
                        RedPacketConfirmIQ redPacketConfirmIQ = null;
                        // The returned id becomes a private-chat jid used as the IQ's first
                        // argument; chatroom confirmations also carry the room's jid built from
                        // chatWithId.
                        String jid = GzbIdUtils.generateJid(luckyMoneyId, GzbIdType.PRIVATE);
                        //生成并发送
                        if (GzbConversationType.PRIVATE.equals(conversationType)) {
                            redPacketConfirmIQ = RedPacketConfirmIQ.createRequest(jid, redPacketMessage.getRedPacketId());
                        } else if (GzbConversationType.CHATROOM.equals(conversationType)) {
                            redPacketConfirmIQ = RedPacketConfirmIQ.createRequest(jid,
                                    GzbIdUtils.generateJid(chatWithId, GzbIdType.CHATROOM),
                                    redPacketMessage.getRedPacketId());
                        }
                        GzbIMClient.getInstance().sendStanza(redPacketConfirmIQ, new IRequestListener() {
                            @Override
                            public void onSuccess(Stanza stanza) {
                                // A result reply is answered with createResponse; an error reply
                                // shows a permission toast; failures to send are ignored.
                                if (stanza instanceof RedPacketConfirmIQ) {
                                    IQ.Type checkIQType = ((RedPacketConfirmIQ) stanza).getType();
                                    if (IQ.Type.result.equals(checkIQType)) {
                                        RedPacketConfirmIQ.createResponse(stanza);
                                    } else if (IQ.Type.error.equals(checkIQType)) {
                                        ToastUtils.showToastText(context, "你没有权限!", Toast.LENGTH_SHORT);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(PacketException e) {
                            }
                        });
                    }
                    @Override
                    public void showLoading() {
                        sDialog.show();
                    }

                    @Override
                    public void hideLoading() {
                        // Restarting the window when loading ends makes the 500 ms gap count from
                        // the end of loading.
                        lastOpenTime = System.currentTimeMillis();
                        sDialog.hide();
                    }
                };
                // Set before the library call so a second tap during startup is rejected.
                lastOpenTime = System.currentTimeMillis();
                if (GzbConversationType.PRIVATE.equals(conversationType)) {
                    RedPacketAlipayUtil.openRedPacket((FragmentActivity) context, 1, redPacketMessage.getRedPacketId(), directionStr, rpOpenPacketCallback);
                } else if (GzbConversationType.CHATROOM.equals(conversationType)) {
                    RedPacketAlipayUtil.openRedPacket((FragmentActivity) context, 2, redPacketMessage.getRedPacketId(), directionStr, rpOpenPacketCallback);
                }
            }
        }
    }

    /**
     * Orders by the decimal strings of the timestamps, compared character by character; for
     * timestamps with the same number of digits this matches numeric order, e.g. 1700000000000
     * sorts before 1700000000500.
     */
    private class MessageComparator<T> implements Comparator<T> {
        @Override
        public int compare(T lhs, T rhs) {
            // The casts expect every compared element to be a BaseMessage; the generic parameter
            // does not enforce that.
            BaseMessage leftMessage = (BaseMessage) lhs;
            BaseMessage rightMessage = (BaseMessage) rhs;

            // 按时间戳的字符串形式比较
            return String.valueOf(leftMessage.getTimestamp())
                    .compareTo(String.valueOf(rightMessage.getTimestamp()));
        }
    }
}
