/*
 * Runs the screen for one conversation, which it reads from saved state or from the launching
 * intent. It embeds GzbChatFragment for the message list and connects the input bar, toolbar
 * buttons and multi-select bar to GzbIMClient modules that send, delete, recall, forward and save
 * messages. switchActionBarAndBottomMenuState sets up the toolbar and input bar for each
 * conversation type; most branches query on a background executor and then apply the result on the
 * UI thread if the activity still exists. Picker results come back through onActivityResult and
 * become outgoing messages, and EventBus subscribers update presence, room state, emoji and
 * extension menus. A proximity sensor moves voice playback to the earpiece while the screen is
 * off, and SaveMsgAsyncTask copies selected image and video messages into the gallery folder.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.FutureTarget;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.Article;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.FunctionMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.MultiContentMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.chatmessage.RichContentMessage;
import com.syvitec.sdk.chatmessage.TextMessage;
import com.syvitec.sdk.chatmessage.VideoMessage;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.chatroom.ChatRoom;
import com.syvitec.sdk.chatroom.ChatRoomMember;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.data.StatusType;
import com.syvitec.sdk.contact.data.UserOnLineStatus;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.emotion.EmotionFavoritesHelper;
import com.syvitec.sdk.emoji.EmojiItemMetaData;
import com.syvitec.sdk.emoji.EmojiPkgMetaData;
import com.syvitec.sdk.emoji.EmotionFavoriteItem;
import com.syvitec.sdk.emoji.GzbEmojiModule;
import com.syvitec.sdk.event.ChatRoomEvent;
import com.syvitec.sdk.event.FriendMsgEvent;
import com.syvitec.sdk.event.PresenceEvent;
import com.syvitec.sdk.event.RingAndVibrateEvent;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.EmojiPrefHelper;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.LogReportUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.sdk.webapps.MsgExtItem;
import com.syvitec.sdk.webapps.SessionExtItem;
import com.syvitec.sdk.webapps.SessionType;
import com.syvitec.utils.BytesUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ProcessUtils;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.StringUtils2;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.VersionUtils2;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.GzbChatAdapter;
import com.renlelia.gzb.adapter.ImageBrowserAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.model.chat.emojicon.EmojiGroup;
import com.renlelia.gzb.model.chat.emojicon.GzbEmojicon;
import com.renlelia.gzb.presenter.ChatInputPresenter;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.service.GzbNotificationService;
import com.renlelia.gzb.thread.RequestHelper;
import com.renlelia.gzb.thread.core.Task;
import com.renlelia.gzb.thread.target.ViewTarget;
import com.renlelia.gzb.ui.dialog.GzbMaterialAlertDialog;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.ui.dialog.SubMenuPopupWindow;
import com.renlelia.gzb.ui.fragment.GzbChatFragment;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.CallMenuUtils;
import com.renlelia.gzb.utils.ConferenceUtils;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.DialogUtils;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.ForwardMessageUtils;
import com.renlelia.gzb.utils.GzbAlertUtil;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.GzbMessageUtils;
import com.renlelia.gzb.utils.GzbSmileUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.utils.OnlinePreviewUtils;
import com.renlelia.gzb.utils.OpenUrlUtils;
import com.renlelia.gzb.utils.PhoneUtil;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.utils.SensorManager;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.renlelia.gzb.utils.localization.StringResLocalizationUtils;
import com.renlelia.gzb.utils.redpacket.RedPacketAlipayUtil;
import com.renlelia.gzb.view.ChatBarButtonLayout;
import com.renlelia.gzb.view.FloatWindowManager;
import com.renlelia.gzb.view.GzbCheckBoxDialog;
import com.renlelia.gzb.view.GzbFitKeyBoardFrameLayout;
import com.renlelia.gzb.view.chat.GzbChatInputMenu;
import com.renlelia.gzb.view.chat.GzbVoiceRecorderView;
import com.renlelia.gzb.view.chat.emojicon.GzbEmojiconMenu;
import com.renlelia.gzb.view.chat.ext.GzbExtMenuPagerView;
import com.renlelia.gzb.view.toolbar.GzbExtToolBar;
import com.joanzapata.utils.Strings;
import com.ralnebex.redpacketsdk.RPSendPacketCallback;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Implements the favorites-change, fragment, proximity-sensor and toolbar-button callbacks itself,
 * so all of them read and write the shared fields below on the activity instance.
 */
public class ChatActivity extends BaseActivity implements GzbEmojiModule.OnEmotionFavoritesChangedListener, GzbChatFragment.ChatUIListener,
        SensorManager.onSensorChangedCallBack, ChatBarButtonLayout.ChatBarButtonListener {

    private final static String TAG = "ChatActivity";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them. Every value
     * must stay distinct from the other codes here, including the literal 2000 handled in that
     * switch.
     */
    public final static int FILE_WITH_DATA = 111;
    public final static int PICTURE_WITH_DATA = 222;
    public final static int CAMERA_WITH_DATA = 333;
    public final static int IMAGE_EDIT_WITH_DATA = 444;
    private static final int REQUEST_SUCCESS_CODE = 200;
    private final static int REQUEST_CODE_SELECT_PEOPLE_FOR_AT = 555;
    private static final int REQUEST_PICKMEMBER_FORWARD = 666;
    private static final int VIDEO_WITH_DATA = 777;
    private static final int REQUEST_PICKMEMBER__CONF = 1000;
    /**
     * Request code for forwarding several messages at once from the multi-select bar;
     * onActivityResult reads the "message_id_list" extra for it.
     */
    static final int REQUEST_PICKMEMBER_FORWARD_MSG_LIST = 888;
    private static final int REQUEST_CODE_SEARCH_MSG_FOR_MULTI_SELECTED = 999;
    /**
     * Same value as the literal 5 used as the microphone permission request code in
     * permissionsDenied, permissionsCustomRationale and onPressToSpeakBtnTouch.
     */
    private static final int AUDIO_CODE = 5;

    /**
     * Toolbar action buttons, inflated into the toolbar's right side by initToolBar. The
     * switchActionBarTo methods choose which buttons it shows, and multi-select mode hides it.
     */
    private ChatBarButtonLayout mJeChatBarButtonLayout;
    /**
     * Shown only for strangers in private chats, where it reads sub_business_friend; a click is
     * handled in onClick, which sends a friend request or opens an external link.
     */
    private TextView mOperationText;

    /**
     * Plain id string of the peer or room, taken from mConversation; the IM calls in this class
     * use it as their conversation key.
     */
    private String mChatWithId;
    /**
     * Optional message id handed to GzbChatFragment.newInstance; it is kept across recreation
     * through onSaveInstanceState.
     */
    private String mMessageId;
    private Conversation mConversation;
    private GzbConversationType mGzbConversationType;

    /**
     * Set by screenOff while a voice message plays and cleared by screenOn. While it is true,
     * onStop leaves the voice player running, so earpiece playback continues after the proximity
     * sensor turns the display off.
     */
    private boolean isScreenOff = false;
    private GzbId mMyId;
    private GzbExtToolBar mToolBar;
    private EditText mMessageInput;
    /**
     * Peer presence. onPresenceEvent replaces or updates it and turns its status type into the
     * toolbar subtitle through getStatusString.
     */
    private UserOnLineStatus mUserOnLineStatus;
    private GzbChatInputMenu mChatInputMenu;
    /**
     * Null until loadDraf's callback finishes and null again after onDestroy, so every caller
     * checks it first; input events that arrive earlier are dropped.
     */
    private ChatInputPresenter mChatInputPresenter;
    /**
     * Kept so setupChatInputMenu can unregister an earlier instance before registering a new one,
     * and so onDestroy can unregister it.
     */
    private RedPacketAlipayUtil.OnRedPacketRemoteSwitchChangedListener mOnRedPacketRemoteSwitchChangedListener;
    /**
     * True once the input text differs from the draft loaded by loadDraf; saveDraf writes a draft
     * only while it is true.
     */
    private boolean isNeedSaveDraf = false;
    /**
     * Whether the current user's desktop client counts as away; onPresenceEvent sets it and the
     * RingAndVibrateEvent handler reads it.
     */
    private boolean isPCAway = false;
    private String mName; //Title显示的名字

    private GzbFitKeyBoardFrameLayout mFitKeyBoardFrameLayout;
    private GzbVoiceRecorderView mVoiceRecorderView;
    private ChatRoomPresenter mChatRoomPresenter;
    private GzbChatFragment mChatFragment;
    /**
     * True between the start and stop callbacks of a voice message; screenOff switches to the
     * earpiece only while it is set.
     */
    private boolean isPlayingVoice = false;

    private AudioManager mAudioManager = null;
    /**
     * Audio mode saved by screenOff before it switches to MODE_IN_COMMUNICATION. MODE_INVALID
     * means nothing is saved, and screenOn restores the mode only when the value differs from it.
     */
    private int mSystemMode;
    private SensorManager mSensorManager;

    /**
     * Target file given to the camera intent; CAMERA_WITH_DATA falls back to it when the result
     * intent carries no Uri.
     */
    private File mPhotoFile;//拍照返回的图片

    /**
     * Set to true by exitMultiSelectedMode. The fragment reads and replaces it through
     * isJustFromMultiSelect.
     */
    private boolean mJustFromMultiSelect = false;
    private View mMultiSelectedMenu;
    private View mForwardMenuItem, mSaveMenuItem, mDeleteMenuItem, mMoreMenuItem;

    /**
     * Restores the conversation, resolves the ids, sets up audio and sensor state, then builds the
     * UI in a fixed order before subscribing to presence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The window resizes when the soft keyboard opens, so the input bar stays above it, and
        // the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Saved state wins over the intent so a recreated activity reopens the same conversation;
        // the intent extras fill in only what saved state did not supply.
        if (savedInstanceState != null) {
            Logger.i(TAG, "on re create");
            mConversation = savedInstanceState.getParcelable("conversation");
            mMessageId = savedInstanceState.getString("message_id");
        }
        if (mConversation == null) {
            mConversation = getIntent().getParcelableExtra("conversation");
        }
        if (mMessageId == null) {
            mMessageId = getIntent().getStringExtra("message_id");
        }

        // From here on mConversation must be non-null: either saved state or the "conversation"
        // intent extra has to provide it, or these calls throw.
        mName = mConversation.getChatWithName();
        mChatWithId = mConversation.getChatWithId().getId();
        mMyId = GzbIMClient.getInstance().getCurrentUserGzbId();
        mGzbConversationType = mConversation.getConversationType();
        mUserOnLineStatus = new UserOnLineStatus(mChatWithId);

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // MODE_INVALID marks that no audio mode has been saved yet; see screenOn and screenOff.
        mSystemMode = AudioManager.MODE_INVALID;
        Logger.d(TAG, "onCreate, mSystemMode: " + mSystemMode + ", isSpeakerphoneOn: " + mAudioManager.isSpeakerphoneOn());
        mSensorManager = new SensorManager(this);
        mSensorManager.setSensorChangedCallBack(this);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 如果此时有正在通话的通话，则打开小窗口
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
            FloatWindowManager.getInstance(getApplicationContext())
                    .setFloatVisibility(View.VISIBLE);
        }

        // Registers on the default bus before the UI is built, so sticky events already posted
        // there are delivered on registration.
        EventBus.getDefault().register(this);

        // The order matters: initToolBar creates mToolBar and the chat bar buttons, and initViews
        // creates the fragment, input menu and operation text. switchActionBarAndBottomMenuState
        // and setListeners both use those views, and setListeners also calls loadDraf, which needs
        // mMessageInput.
        initToolBar();
        initViews();
        switchActionBarAndBottomMenuState();
        setListeners();
        initOnService();

        Logger.d(TAG, "onCreate: myId " +
                mMyId.getId() + " chatWithId " +
                mChatWithId + " GzbConversationType " +
                mGzbConversationType);
    }

    @Override
    protected boolean isWaterMarkEnable() {
        return true;
    }

    /**
     * Subscribes to the peer's presence and vCard for private chats and to the current user's own
     * presence for every type; onDestroy makes the matching unsubscribe calls. It also requests
     * the peer's vCard from the server for every type.
     */
    @Override
    protected void initOnService() {
        if (mGzbConversationType == GzbConversationType.PRIVATE) {
            GzbIMClient.getInstance().contactModule().subscribePresence(mChatWithId, mGzbConversationType);
            GzbIMClient.getInstance().contactModule().subscribeVCard(GzbJid.getJid(new GzbId(mChatWithId, mGzbConversationType)));
        }
        GzbIMClient.getInstance().contactModule().subscribePresence(GzbIMClient.getInstance().getCurrentUserId(), GzbConversationType.PRIVATE);
        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(mChatWithId, null);
    }

    /**
     * Adds the message list fragment, then sets up the input menu and the multi-select bar.
     */
    @Override
    protected void initViews() {
        mFitKeyBoardFrameLayout = (GzbFitKeyBoardFrameLayout) ViewUtils.findView(this, R.id.fkb_fl);
        mVoiceRecorderView = (GzbVoiceRecorderView) ViewUtils.findView(this, R.id.voice_recorder);

        mOperationText = (TextView) ViewUtils.findView(this, R.id.operating_text);

        // The fragment gets the chat id, type and optional message id; later code reaches the
        // message list through mChatFragment.getChatAdapter().
        mChatFragment = GzbChatFragment.newInstance(mChatWithId, mGzbConversationType, mMessageId);
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.message_fragment, mChatFragment, "chatFragment").commitAllowingStateLoss();

        setupChatInputMenu();
        setupMultiSelectedMenu();
    }

    /**
     * Permission-denied callback for the Permissions4M requests: code 5 is the microphone request
     * and code 100 the phone request; other codes are ignored.
     */
    public void permissionsDenied(int requestCode) {
        if (requestCode == 5) {
            GzbDialogUtils.showPermissionsDeniedDialog(this, getString(R.string.permission_microphone_dialog_content), null, null);
        } else if (requestCode == 100) {
            GzbDialogUtils.showPermissionsDeniedDialog(this, getString(R.string.permission_phone_dialog_content), null, null);
        }
    }

    /**
     * After the rationale, asks again for the same permission under the same code, so the result
     * reaches permissionsDenied with a matching code.
     */
    public void permissionsCustomRationale(int requestCode) {
        if (requestCode == 5) {
            com.joker.api.Permissions4M.get(this)
                    .requestOnRationale()
                    .requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO})
                    .requestCodes(new int[]{5})
                    .request();
        } else if (requestCode == 100) {
            com.joker.api.Permissions4M.get(this)
                    .requestOnRationale()
                    .requestPermissions(new String[]{Manifest.permission.CALL_PHONE})
                    .requestCodes(new int[]{100})
                    .request();
        }
    }

    /**
     * Passes the result to Permissions4M first so its granted or denied callbacks run, then to the
     * framework.
     */
    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResult) {
        com.joker.api.Permissions4M.onRequestPermissionsResult(this, code, grantResult);
        super.onRequestPermissionsResult(code, permissions, grantResult);
    }

    /**
     * Finds and themes the input menu, attaches it to the keyboard-fitting layout, and wires text,
     * send, voice and sticker events, then sets up the red packet switch listener.
     */
    private void setupChatInputMenu() {
        mChatInputMenu = (GzbChatInputMenu) ViewUtils.findView(this, R.id.input_menu);
        mChatInputMenu.initDefaultMenus();
        mChatInputMenu.setColorPrimary(GzbConfiguration.getThemeColor(this));
        // Attaching to mFitKeyBoardFrameLayout lets the menu follow keyboard height changes in
        // that layout.
        mChatInputMenu.attachToLayout(mFitKeyBoardFrameLayout);
        mMessageInput = mChatInputMenu.getInputEditText();
        // Text-change callbacks go to the presenter when it exists; before loadDraf creates it
        // they are ignored.
        mChatInputMenu.setChatInputMenuListener(new GzbChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (mChatInputPresenter != null) {
                    mChatInputPresenter.onTextChanged(charSequence, start, before, count);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (mChatInputPresenter != null) {
                    mChatInputPresenter.beforeTextChanged(charSequence, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mChatInputPresenter != null) {
                    mChatInputPresenter.afterTextChanged(editable);
                }
            }

            @Override
            public void onSendMessage(String content) {
                // Empty text and text made only of newlines send nothing. Above 2000 characters
                // only a toast appears: 2000 characters are sent, 2001 are rejected.
                if (!TextUtils.isEmpty(content) && !StringUtils2.isNewlineOnly(content)) {
                    if (content.length() > 2000) {
                        ToastUtils.showToast(ChatActivity.this, R.string.over_limit, Toast.LENGTH_SHORT);
                    } else {
                        TextMessage message = ChatMessageFactory.generateSendText(mChatWithId, content, mGzbConversationType);
                        GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                    }
                }
            }

            @Override
            public boolean onPressToSpeakBtnTouch(View view, MotionEvent event) {
                boolean started = false;
                // Recording is refused while the SIP module reports any call state other than
                // IDLE.
                if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
                    ToastUtils.showToast(ChatActivity.this, R.string.conf_running_tips, Toast.LENGTH_SHORT);
                } else {
                    // Without RECORD_AUDIO this touch requests the permission with code 5 and
                    // returns false, so recording does not start on this gesture.
                    if (ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // request run time permission.
                        com.joker.api.Permissions4M.get(ChatActivity.this)
                                .requestForce(true)
                                .requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO})
                                .requestCodes(new int[]{5})
                                .request();
                    } else {
                        // The recorder view handles the gesture itself. It gets the completion
                        // callback, the adapter's auto player, the parent of the content view as
                        // its host, and a 60-second limit. Its return value is passed back to the
                        // input menu.
                        started = mVoiceRecorderView.handleTouchEvent(view, event, new GzbVoiceRecorderView.GzbVoiceRecorderCallback() {
                            @Override
                            public void onVoiceRecordComplete(String voiceFilePath, long voiceLength) {
                                // A length of zero or less is treated as a failed recording: the
                                // microphone permission text is shown and nothing is sent.
                                if (voiceLength > 0) {
                                    VoiceMessage message = ChatMessageFactory.generateSendVoice(mChatWithId, voiceFilePath, voiceLength,
                                            mGzbConversationType);
                                    GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                                } else {
                                    ToastUtils.showToast(ChatActivity.this, R.string.permission_microphone_dialog_content, Toast.LENGTH_LONG);
                                }
                            }
                        }, mChatFragment.getChatAdapter().voiceMsgAutoPlayer, (View) ViewUtils.findView(ChatActivity.this, android.R.id.content).getParent(),
                                60L, TimeUnit.SECONDS);
                    }
                }
                return started;
            }

            @Override
            public void onBigExpressionClicked(GzbEmojicon emojicon) {
                if (mChatInputPresenter != null && mConversation != null) {
                    // The favorites-management sentinel built in onEvent(EmojiListEvent) uses the
                    // drawable id as its identity code; clicking it opens
                    // EmotionFavoritesManagerActivity instead of sending a sticker.
                    if (String.valueOf(R.drawable.gzb_selector_delete_favorites_expression).equals(emojicon.getIdentityCode())) {
                        EmotionFavoritesManagerActivity.startActivity(ChatActivity.this);
                    } else {
                        mChatInputPresenter.sendEmoticon(emojicon, mConversation.getChatWithId());
                    }
                }
            }
        });
        // On the first setup the presenter does not exist yet, so this call does nothing; loadDraf
        // calls registerExtendMenuItem again once the presenter exists.
        registerExtendMenuItem();

        /**
         * Message: 红包
         */
        if (mOnRedPacketRemoteSwitchChangedListener != null) {
            RedPacketAlipayUtil.unregisterOnSharedPreferenceChangeListener(this,
                    mOnRedPacketRemoteSwitchChangedListener);
            mOnRedPacketRemoteSwitchChangedListener = null;
        }

        // When the remote red packet switch changes, the extension items are reloaded, so the red
        // packet entry appears or disappears without reopening the chat.
        mOnRedPacketRemoteSwitchChangedListener = new RedPacketAlipayUtil.OnRedPacketRemoteSwitchChangedListener() {
            @Override
            protected void onRedPacketRemoteSwitchChanged(boolean isRemoteOpened) {
                registerExtendMenuItem();
            }
        };
        RedPacketAlipayUtil.registerOnSharedPreferenceChangeListener(this,
                mOnRedPacketRemoteSwitchChangedListener);
    }

    /**
     * Loads the message extension items on a background thread, then builds the bottom sheet on
     * the UI thread from the items that isExtendMenuAvailable accepts. If none pass, the sheet is
     * shown with no entries.
     */
    private void onClickMoreMenu(final GzbRecyclerBottomSheetDialog bottomSheetDialog, final List<BaseMessage> selectedMsgs) {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final List<MsgExtItem> msgExtItems = GzbIMClient.getInstance().appAgentModule().getMsgExtItems();
                // Stops here if the activity was destroyed during the lookup, so no dialog is
                // shown for a dead window.
                if (ContextUtils.isActivityDestroyed(ChatActivity.this)) {
                    return;
                }
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<GzbRecyclerBottomSheetDialog.BaseMenuItem> menuItems = new LinkedList<GzbRecyclerBottomSheetDialog.BaseMenuItem>();
                        if (msgExtItems != null && !msgExtItems.isEmpty()) {
                            for (final MsgExtItem item : msgExtItems) {
                                if (item != null && isExtendMenuAvailable(item)) {
                                    menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(item.getName(), R.color.black_111111,
                                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(View view) {
                                                    // Closes the sheet before opening the extension,
                                                    // which may start another screen.
                                                    if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                                                        bottomSheetDialog.dismiss();
                                                    }
                                                    onClickMsgExtItem(item, selectedMsgs);
                                                }
                                            }));
                                }
                            }
                        }
                        GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(ChatActivity.this, menuItems);
                        bottomSheetDialog.setAdapter(adapter);
                        bottomSheetDialog.show();
                    }
                });
            }
        });
    }

    /**
     * Binds the four multi-select buttons to one listener that switches on the view id, then sets
     * their initial state based on online preview.
     */
    private void setupMultiSelectedMenu() {
        mMultiSelectedMenu = ViewUtils.findView(this, R.id.multi_selected_menu);
        mForwardMenuItem = ViewUtils.findView(this, R.id.zhuan_fa);
        mSaveMenuItem = ViewUtils.findView(this, R.id.bao_chun);
        mDeleteMenuItem = ViewUtils.findView(this, R.id.shan_chu);
        mMoreMenuItem = ViewUtils.findView(this, R.id.geng_duo);

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mChatFragment == null || mChatFragment.getChatAdapter() == null) {
                    return;
                }
                // Selected messages are captured when the button is tapped; the sheet entries
                // below act on this list even if the selection changes while the sheet is open.
                final List<BaseMessage> selectedMsgs = mChatFragment.getChatAdapter().getSelectedMessages();
                final GzbRecyclerBottomSheetDialog bottomSheetDialog = new GzbRecyclerBottomSheetDialog(ChatActivity.this);

                List<GzbRecyclerBottomSheetDialog.BaseMenuItem> menuItems = new LinkedList<GzbRecyclerBottomSheetDialog.BaseMenuItem>();

                switch (view.getId()) {
                    case R.id.zhuan_fa:
                        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.zhu_tiao_zhuan_fa,
                                R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final View view) {
                                        // Collects the selected ids and opens the forward picker;
                                        // the REQUEST_PICKMEMBER_FORWARD_MSG_LIST branch of
                                        // onActivityResult sends them to each picked target.
                                        ArrayList<String> msgIdList = new ArrayList<String>();
                                        for (BaseMessage item : selectedMsgs) {
                                            msgIdList.add(item.getId());
                                        }

                                        // Empties the shared pick list first so targets from an
                                        // earlier pick are not included in this forward.
                                        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
                                        startActivityForResult(PickMemberUtils.openPickMemberForwardMsg(ChatActivity.this,
                                                getString(R.string.forward_pick_title), msgIdList), REQUEST_PICKMEMBER_FORWARD_MSG_LIST);

                                        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                                            bottomSheetDialog.dismiss();
                                        }
                                    }
                                }));
                        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel,
                                R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view) {
                                        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                                            bottomSheetDialog.dismiss();
                                        }
                                    }
                                }));
                        break;

                    case R.id.bao_chun:
                        // Save runs at once, with no confirmation sheet, on a new single-thread
                        // executor.
                        SaveMsgAsyncTask task = new SaveMsgAsyncTask(ChatActivity.this);
                        task.executeOnExecutor(Executors.newSingleThreadExecutor(), selectedMsgs);
                        break;

                    case R.id.shan_chu:
                        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.delete,
                                R.color.read_e00000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(final View view) {
                                        // Deletes each selected message with its own type, then
                                        // leaves multi-select mode.
                                        for (BaseMessage item : selectedMsgs) {
                                            GzbIMClient.getInstance().chatMessageModule().deleteMessage(
                                                    mChatWithId, item.getId(), mGzbConversationType, item.getType());
                                        }
                                        exitMultiSelectedMode();

                                        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                                            bottomSheetDialog.dismiss();
                                        }
                                    }
                                }));
                        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel,
                                R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view) {
                                        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                                            bottomSheetDialog.dismiss();
                                        }
                                    }
                                }));
                        break;

                    case R.id.geng_duo:
                        // The "more" entries load asynchronously; onClickMoreMenu sets its own
                        // adapter and shows the sheet once they arrive.
                        onClickMoreMenu(bottomSheetDialog, selectedMsgs);
                        break;

                    default:
                        break;
                }

                // Every button except save shows the sheet with the entries gathered above. For
                // "more" the list is still empty here, and onClickMoreMenu replaces the adapter
                // later.
                if (view.getId() != R.id.bao_chun) {
                    GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(ChatActivity.this, menuItems);
                    bottomSheetDialog.setAdapter(adapter);
                    bottomSheetDialog.show();
                }
            }
        };

        mForwardMenuItem.setOnClickListener(itemClickListener);
        mSaveMenuItem.setOnClickListener(itemClickListener);
        mDeleteMenuItem.setOnClickListener(itemClickListener);
        mMoreMenuItem.setOnClickListener(itemClickListener);

        // With online preview enabled, forward and save stay disabled, and onCheckedChanged also
        // skips enabling them; otherwise they are made visible.
        if(!SharePreHelper.isOnlinePreviewEnabled(this)) {
            mForwardMenuItem.setVisibility(View.VISIBLE);
            mSaveMenuItem.setVisibility(View.VISIBLE);
        } else {
            mForwardMenuItem.setEnabled(false);
            mSaveMenuItem.setEnabled(false);
        }
    }

    /**
     * An item qualifies only if it has an app agent and is available on Android, and if its
     * session list includes USER for private chats or CHATROOM for rooms. Every other conversation
     * type returns false.
     */
    private boolean isExtendMenuAvailable(MsgExtItem item) {
        AppAgent appAgent = item.getAppAgent();
        if (appAgent != null && item.isAvailableInAndroid()) {
            if (GzbConversationType.PRIVATE.equals(mGzbConversationType)) {
                return item.getAvailableSession().contains(SessionType.USER);
            } else if (GzbConversationType.CHATROOM.equals(mGzbConversationType)) {
                return item.getAvailableSession().contains(SessionType.CHATROOM);
            }
        }
        return false;
    }

    /**
     * Builds a JSON description of the selected messages, encodes it, and opens the item's URL
     * with it appended as the gzbExt parameter, unless showNativeApps handles the URL first.
     */
    private void onClickMsgExtItem(MsgExtItem item, List<BaseMessage> selectedMsgs) {
        if(OpenUrlUtils.showNativeApps(this, item.getUrl())) {
            return;
        }

        JSONArray items = new JSONArray();
        JSONObject itemObject = new JSONObject();

        // Each message type maps to a text summary. Text-like types use their own content, media
        // types use fixed bracketed placeholder labels, and types not listed keep an empty string.
        for (BaseMessage msg : selectedMsgs) {
            String msgContent = "";
            if (msg instanceof TextMessage) {
                msgContent = ((TextMessage) msg).getTextBody();
            } else if (msg instanceof RichContentMessage) {
                msgContent = ((RichContentMessage) msg).getPlainText();
            } else if (msg instanceof ImageMessage) {
                msgContent = "[图片]";
            } else if (msg instanceof VideoMessage) {
                msgContent = "[视频]";
            } else if (msg instanceof EmoticonMessage) {
                msgContent = ((EmoticonMessage) msg).getContent();
            } else if (msg instanceof RedPacketMessage) {
                msgContent = "[红包]";
            } else if (msg instanceof VoiceMessage) {
                msgContent = "[语音]";
            } else if (msg instanceof FunctionMessage) {
                msgContent = ((FunctionMessage) msg).getFuctionName();
            } else if (msg instanceof FileMessage) {
                msgContent = ((FileMessage) msg).getFileName();
            } else if (msg instanceof MultiContentMessage) {
                // An article message with no articles ends the whole method, so nothing is opened
                // for this selection.
                List<Article> articles = ((MultiContentMessage) msg).getArticles();
                if (articles == null || articles.isEmpty()) {
                    return;
                }
                msgContent = articles.get(0).getTitle();
            }

            // The sender is taken from the sender id and, failing that, from the from field; it is
            // reported only when it resolves to a PRIVATE jid and is otherwise an empty string.
            GzbJid gzbJid = null;
            if (msg.getSenderId() != null) {
                gzbJid = GzbJid.obtain(msg.getSenderId());
            } else if (msg.getFrom() != null) {
                gzbJid = GzbJid.obtain(msg.getFrom());
            }

            String sender = "";
            if (gzbJid != null && GzbIdType.PRIVATE.equals(gzbJid.getType())) {
                sender = new GzbId(gzbJid).getId();
            }

            // itemObject is replaced on every pass, so after the loop it holds the last message;
            // the single-message branch below relies on that.
            itemObject = new JSONObject();
            itemObject.put("msgId", msg.getId());
            itemObject.put("sender", sender);
            itemObject.put("msgContent", msgContent);
            itemObject.put("msgTimestamp", String.valueOf(msg.getTimestamp()));
            items.add(itemObject);
        }

        JSONObject extendObject = new JSONObject();
        extendObject.put("itemType", "msgExt");
        extendObject.put("sessionId", GzbJid.getJid(new GzbId(mChatWithId, mGzbConversationType)));
        extendObject.put("sessionType", GzbConversationType.PRIVATE.equals(mGzbConversationType) ?
                SessionType.USER.getName() : SessionType.CHATROOM.getName());

        // With one selected message its fields sit at the top level of the JSON. With two or more
        // they go in an "items" array: three messages give items with three objects and no
        // top-level msgId.
        if (selectedMsgs.size() == 1) {
            extendObject.put("msgId", itemObject.get("msgId"));
            extendObject.put("sender", itemObject.get("sender"));
            extendObject.put("msgContent", itemObject.get("msgContent"));
            extendObject.put("msgTimestamp", itemObject.get("msgTimestamp"));
        } else {
            extendObject.put("items", items);
        }

        // The JSON string goes through BytesUtils.encode; if that throws IOException the unencoded
        // JSON string is appended as it is.
        String gzbExt = extendObject.toJSONString();
        try {
            gzbExt = BytesUtils.encode(gzbExt.getBytes(), 16);
        } catch (IOException e) {
            Logger.e(TAG, "#onClickMsgExtItem", e);
        }

        // A new MsgExtItem is built with the server-adjusted URL, so the item passed in keeps its
        // original URL.
        String itemUrl = GzbIMClient.mServerAddr.replaceUrlDomain(item.getUrl());
        MsgExtItem newItem = MsgExtItem.create(
                item.getId(), item.getName(), item.getOrder(), itemUrl,
                item.isAvailableInAndroid(),
                item.getAvailableSession(), item.getOpenMode()
        );
        String newUrl = itemUrl + "&gzbExt=" + gzbExt;
        newItem.setUrl(newUrl);
        newItem.setAppAgent(item.getAppAgent());
        openMsgExtMode(newItem);
    }

    /**
     * Opens in the in-app web view unless the item's agent explicitly asks for OUTER; an item
     * without an agent also opens inside.
     */
    public void openMsgExtMode(MsgExtItem item) {
        boolean isInnerWeb = item.getAppAgent() == null ||
                item.getAppAgent().getShowMode() != AppAgent.ShowMode.OUTER;
        OpenUrlUtils.openUrl(this, item.getUrl(), isInnerWeb,null);
    }

    /**
     * Ids for the built-in extension menu entries; session extension entries built in
     * onEvent(SessionExtItemsEvent) use 100 plus their index, which keeps them clear of these.
     */
    static final int ITEM_TAKE_PHOTO = 1;
    static final int ITEM_PICTURE = 2;
    static final int ITEM_FILE = 3;
    static final int ITEM_RED_PACKET = 4;
    static final int ITEM_WHITE_BOARD = 5;
    static final int ITEM_TAKE_VIDEO = 6;

    /**
     * Maps the locale's toString form to a key: "en_US" gives "message_en-US", "zh_TW" gives
     * "message_zh-TW", and any other locale, such as "zh_CN", gives "message".
     */
    private static String getMessageKey(Context context) {
        Locale locale = StringResLocalizationUtils.getCurrentLocale(context);
        String language = locale.toString();
        if (language.equals("en_US")) {
            return "message_en-US";
        } else if (language.equals("zh_TW")) {
            return "message_zh-TW";
        } else {
            return "message";
        }
    }

    /**
     * Reloads session extension items only when the presenter exists and the chat is private,
     * room, visitor or public; onEvent(SessionExtItemsEvent) rebuilds the extension menu from such
     * items.
     */
    protected void registerExtendMenuItem() {
        if (mChatInputPresenter != null &&
                (GzbConversationType.PRIVATE.equals(mGzbConversationType) ||
                        GzbConversationType.CHATROOM.equals(mGzbConversationType) ||
                        GzbConversationType.VISITOR.equals(mGzbConversationType) ||
                        GzbConversationType.PUBLIC.equals(mGzbConversationType))) {
            mChatInputPresenter.loadSessionExtItems();
        }
    }

    /**
     * Wires toolbar buttons and the operation text, starts the draft load that later creates the
     * presenter, and links voice playback to the proximity sensor.
     */
    @Override
    protected void setListeners() {
        mJeChatBarButtonLayout.setChatBarButtonListener(this);
        mOperationText.setOnClickListener(this);
        loadDraf();

        setMessageItemClickListener();

        mChatFragment.setEachVoicePlayStateListener(new GzbChatAdapter.EachVoicePlayStateListener() {
            @Override
            public void onEachStart(MediaPlayer mp, @NonNull VoiceMessage voice) {
                // The proximity sensor is tracked only while a voice message plays, so screenOff
                // and screenOn fire only during playback.
                isPlayingVoice = true;
                registerSensorChanged();
            }

            @Override
            public void onEachStop(MediaPlayer mp, @NonNull VoiceMessage voice, boolean isComplete) {
                isPlayingVoice = false;
                unregisterSensorChanged();
            }

            @Override
            public void onAllCompleted(MediaPlayer mp) {
                // Only clears the playing flag; sensor tracking stops in onEachStop.
                isPlayingVoice = false;
            }
        });
    }

    /**
     * Installs two listeners on the fragment: one for message operations chosen from menus and one
     * for taps on message parts.
     */
    private void setMessageItemClickListener() {
        mChatFragment.setMessageOperationListener(new GzbChatAdapter.MessageOperationListener() {

            @Override
            public void onCopy(String copyText) {
                // Copies only on API 11 or later; a null clipboard service is caught so the copy
                // fails silently.
                if (SdkVersion.isAtLeastApi11()) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, copyText);
                        clipboard.setPrimaryClip(clip);
                        ToastUtils.showToast(ChatActivity.this, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onDelete(String msgId, BaseMessage.MessageType messageType) {
                // File messages go through a confirmation dialog that can also delete the local
                // copy, and the message id is passed as the file id; other types are deleted at
                // once.
                if (messageType == BaseMessage.MessageType.FILE) {
                    final int index = 0;
                    showFileDeleteDialog(msgId, index);
                } else {
                    GzbIMClient.getInstance().chatMessageModule().deleteMessage(mChatWithId, msgId,
                            mGzbConversationType, messageType);
                }
            }

            @Override
            public void onForward(final String msgId, BaseMessage.MessageType msgType) {
                // Clears the shared pick list, then opens the forward picker for one message; its
                // result is handled under REQUEST_PICKMEMBER_FORWARD.
                GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
                startActivityForResult(PickMemberUtils.openPickMemberForwardMsg(ChatActivity.this, getString(R.string.forward_pick_title),
                        msgId), REQUEST_PICKMEMBER_FORWARD);
            }

            @Override
            public void onRecall(BaseMessage baseMessage) {
                // Recall needs a live connection. Otherwise a network toast is shown and nothing
                // is sent.
                if (GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED) {
                    ToastUtils.showToast(ChatActivity.this, R.string.network_wrong, Toast.LENGTH_SHORT);
                    return;
                }

                // A message that never reached SUCCESS cannot be recalled, so the user gets the
                // recall_fail dialog instead of a request.
                if (baseMessage.getStatus() != BaseMessage.MessageStatus.SUCCESS) {
                    MainThreadExecutor.newInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            String msg = ChatActivity.this.getString(R.string.recall_fail);
                            new GzbMaterialAlertDialog.Builder(ChatActivity.this)
                                    .setTitle(R.string.tip)
                                    .setContent(msg)
                                    .setPositiveText(getResources().getString(R.string.ok))
                                    .create().show();
                        }
                    });
                } else {
                    GzbIMClient.getInstance().chatMessageModule().cancelMessage(mChatWithId, baseMessage.getId(),
                            mGzbConversationType, baseMessage.getType(), new IResult<String, GzbErrorCode>() {
                                @Override
                                public void onSuccess(String result) {
                                }

                                @Override
                                public void onError(final GzbErrorCode errorCode) {
                                    MainThreadExecutor.newInstance().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shows the error only if the activity is still alive;
                                            // isDestroyed exists only from API 17, so older
                                            // devices check isFinishing alone.
                                            if (!ChatActivity.this.isFinishing() &&
                                                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1||
                                                            !ChatActivity.this.isDestroyed())) {
                                                String content = "";
                                                // The server's error description wins. Otherwise
                                                // can_not_recall is filled with the
                                                // "msg.cancel.limitMinutes" setting, which gives "2"
                                                // when the setting is absent.
                                                if (!TextUtils.isEmpty(errorCode.getDescription())) {
                                                    content = errorCode.getDescription();
                                                } else {
                                                    int cancelLimitMinutes = SharePreHelper.getGeneralConfig(ChatActivity.this,
                                                            "msg.cancel.limitMinutes", 2);
                                                    content = String.format(getString(R.string.can_not_recall), String.valueOf(cancelLimitMinutes));
                                                }
                                                new GzbMaterialAlertDialog.Builder(ChatActivity.this)
                                                        .setTitle(R.string.tip)
                                                        .setContent(content)
                                                        .setPositiveText(getResources().getString(R.string.ok))
                                                        .create().show();
                                            }
                                        }
                                    });
                                }
                            });
                }
            }

            @Override
            public void onResend(String msgId, BaseMessage.MessageType msgType) {
                // Resends by id alone; the message type argument is not used.
                GzbIMClient.getInstance().chatMessageModule().reSendMessage(msgId, null);
            }

            @Override
            public void onClickMsgExtItem(MsgExtItem item, BaseMessage msg) {
                // Wraps one message in a list so it follows the same JSON path as a multi-select
                // extension.
                List<BaseMessage> selectedMsgs = Collections.singletonList(msg);
                ChatActivity.this.onClickMsgExtItem(item, selectedMsgs);
            }

            @Override
            public void onSilentPlayVideo(BaseMessage msg){
                if(msg instanceof VideoMessage){
                    VideoMessage videoMessage = (VideoMessage) msg;
                    PlayVideoActivity.startActivity(ChatActivity.this, videoMessage, true);
                }
            }

            @Override
            public void onAddEmotionToFavorites(final BaseMessage msg) {
                // Runs on a background thread because it reads the favorites count and database.
                // Only image messages are added.
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        if (msg instanceof ImageMessage) {
                            ImageMessage imageMessage = (ImageMessage) msg;
                            // The limit comes from "emoticon.collect.maxCount", default 50: with
                            // the default, a user who already has 50 favorites gets
                            // emotion_over_limit and nothing is added.
                            int collectMaxCount = SharePreHelper.getGeneralConfig(ChatActivity.this, "emoticon.collect.maxCount", 50);

                            GzbEmojiModule emojiModule = GzbIMClient.getInstance().emojiModule();
                            if (emojiModule.getEmotionFavoritesCount() >= collectMaxCount) {
                                ToastUtils.showToast(ChatActivity.this, R.string.emotion_over_limit, Toast.LENGTH_SHORT);
                            } else {
                                // Duplicates are detected by the image's file id, so the same
                                // image from another message also reports emotion_existed.
                                boolean isExisted = EmotionFavoritesHelper.isExistedByFileId(imageMessage.getImageId());
                                if (!isExisted) {
                                    emojiModule.addEmotionToFavorites(imageMessage.getImageId(), new IRequestListener() {
                                        @Override
                                        public void onSuccess(Stanza stanza) {
                                            ToastUtils.showToast(ChatActivity.this, R.string.emotion_add_success, Toast.LENGTH_SHORT);
                                        }

                                        @Override
                                        public void onFailure(PacketException e) {
                                            ToastUtils.showToast(ChatActivity.this, R.string.emotion_add_fail, Toast.LENGTH_SHORT);
                                        }
                                    });
                                } else {
                                    ToastUtils.showToast(ChatActivity.this, R.string.emotion_existed, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onSaveImageToAlbum(ImageMessage msg) {
                ImageBrowserAdapter.ImageItem item = new ImageBrowserAdapter.ImageItem();
                String path = msg.getFilePath();
                // A local file is used if it exists and is not already inside the IMAGE_SAVE
                // folder; otherwise the image URL is used and the save task downloads it at MIDDLE
                // size.
                if (FileSizeUtils.isFileExist(path) && !path.contains(PATHConstant.IMAGE_SAVE)) {
                    item.setLocalPath(path);
                } else {
                    item.setUrl(msg.getImageUrl());
                }
                item.setCaption(msg.getName());
                ImagePagerBrowserActivity.SavePhotoAsyncTask task = new ImagePagerBrowserActivity.SavePhotoAsyncTask(ChatActivity.this, ThumbnailType.MIDDLE);
                task.executeOnExecutor(Executors.newSingleThreadExecutor(), item);
            }

            @Override
            public void onMultiSelect(BaseMessage msg) {
                enterMultiSelectedMode();
            }
        });

        mChatFragment.setMessageItemClickListener(new GzbChatAdapter.MessageItemClickListener() {

            @Override
            public void onAvatarClick(GzbId senderId) {
                // A public account avatar opens the card of the conversation's own peer id, not
                // senderId; a private avatar opens that sender's vCard.
                if (senderId.getGzbIdType() == GzbIdType.PUBLIC) {
                    PublicAccountUniteCardActivity.startActivity(ChatActivity.this, mConversation.getChatWithId());
                } else if (senderId.getGzbIdType() == GzbIdType.PRIVATE) {
                    startActivity(IntentUtils.openVCard(ChatActivity.this, senderId.getId()));
                }
            }

            @Override
            public void onAvatarLongClick(String senderId) {
                // In rooms only, a long press inserts "@" plus the sender id and a U+2005 space at
                // the cursor.
                if (mMessageInput != null && mGzbConversationType == GzbConversationType.CHATROOM) {
                    int curPos = mMessageInput.getSelectionStart();
                    mMessageInput.getText().insert(curPos, "@" + senderId + "\u2005");
                }
            }

            @Override
            public void onClickTextMessage(String tag, String url) {
                // "tel:" links are dialled, and every other URL opens in AppWebViewActivity.
                if (url.startsWith("tel:")) {
                    String number = url.replace("tel:", "");
                    // No call starts while the SIP module reports a call in progress.
                    if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
                        ToastUtils.showToastText(ChatActivity.this, getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
                    } else {
                        CallNumber callNumber = new CallNumber();
                        callNumber.setCallNumber(number);
                        callNumber.setShowMode(ShowMode.SHOW);
                        // Any number containing "*93" opens CallActivity with the
                        // "conf_fix_action" action instead of the normal call paths.
                        if (number.contains("*93")) {
                            Intent fixCallIntent = IntentUtils.openCall(ChatActivity.this, CallActivity.class, 2, callNumber, "conf_fix_action");
                            startActivity(fixCallIntent);
                            return;
                        }

                        // With a voice gateway the call goes through CallMenuUtils; otherwise
                        // PhoneUtil places a plain phone call to the number.
                        boolean hasVoiceGataway = GzbIMClient.getInstance().contactModule().hasVoiceGataway();
                        if (hasVoiceGataway) {
                            CallMenuUtils.callPhoneNumber(ChatActivity.this, callNumber, null);
                        } else {
                            PhoneUtil.callPhone(ChatActivity.this, number);
                        }
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_url", url);
                    Intent intent = IntentUtils.openWebView(ChatActivity.this, AppWebViewActivity.class, bundle);
                    startActivity(intent);
                }
            }

            @Override
            public void onDoubleClick(String content) {
                Intent showIntent = new Intent(ChatActivity.this, ShowTextActivity.class);
                showIntent.putExtra(ShowTextActivity.SHOW_TEXT, content);
                startActivity(showIntent);
            }

            @Override
            public void onMultiContentMessageClick(final GzbId senderId, final String articleURL) {
                // Looks up the sender app's show mode off the UI thread, then opens the article in
                // the external or in-app browser on the UI thread.
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        final int appShowMode = GzbIMClient.getInstance().appAgentModule().getAppShowModeByAppId(senderId.getId());
                        if (ContextUtils.isActivityDestroyed(ChatActivity.this)) {
                            return;
                        }
                        ChatActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openBrowser(articleURL, appShowMode);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFunctionMessageClick(final GzbId senderId, final String url) {
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        final int appShowMode = GzbIMClient.getInstance().appAgentModule().getAppShowModeByAppId(senderId.getId());
                        if (ContextUtils.isActivityDestroyed(ChatActivity.this)) {
                            return;
                        }
                        ChatActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openBrowser(url, appShowMode);
                            }
                        });
                    }
                });
            }

            @Override
            public void onMsgBubbleClick(BaseMessage msg) {
                // Images open the in-app pager or the online preview depending on the setting;
                // videos play unless a call holds the audio; file bubbles open only when online
                // preview is on, and all other taps do nothing here.
                boolean isOnlinePreviewEnabled = SharePreHelper.isOnlinePreviewEnabled(ChatActivity.this);
                if (msg instanceof ImageMessage) {
                    if (!isOnlinePreviewEnabled) {
                        Intent intent = new Intent(ChatActivity.this, ImagePagerBrowserActivity.class);
                        intent.putExtra("chat_with_id", mChatWithId);
                        intent.putExtra("image_msg_id", msg.getId());
                        // The pager receives the download token with the ids, so it can fetch full
                        // images for this conversation.
                        intent.putExtra("download_token", GzbIMClient.getInstance().getDownloadToken(ChatActivity.this));
                        intent.putExtra("conversation", mConversation);
                        startActivity(intent);
                    } else {
                        ImageMessage imageMessage = (ImageMessage) msg;
                        OnlinePreviewUtils.showFileOnlinePreview(ChatActivity.this, String.valueOf(imageMessage.getId()),
                                String.valueOf(imageMessage.getImageId()), String.valueOf(imageMessage.getName()));
                    }
                } else if (msg instanceof VideoMessage) {
                    if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
                        ToastUtils.showToast(ChatActivity.this, R.string.audio_occupied, Toast.LENGTH_SHORT);
                    } else {
                        VideoMessage videoMessage = (VideoMessage) msg;
                        PlayVideoActivity.startActivity(ChatActivity.this, videoMessage, false);
                    }
                } else if (msg instanceof FileMessage && isOnlinePreviewEnabled) {
                    FileMessage fileMessage = (FileMessage) msg;
                    OnlinePreviewUtils.showFileOnlinePreview(ChatActivity.this, String.valueOf(fileMessage.getId()),
                            String.valueOf(fileMessage.getFileId()), String.valueOf(fileMessage.getFileName()));
                }
            }

            @Override
            public void onMsgBubbleLongClick(final BaseMessage message) {
            }

            @Override
            public void onUnReadList(final BaseMessage message) {
                // Refetches the message by stanza id and asks the server for its detail page; a
                // non-empty result URL opens in a web view with the toolbar visible, and an empty
                // one is ignored.
                String stanzaId = message.getStanzaId();
                List<String> stanzaIdList = new ArrayList<String>();
                stanzaIdList.add(stanzaId);

                GzbIMClient.getInstance().chatMessageModule().fetchMessagesById(GzbJid.getJid(message.getChatWithId()),
                        stanzaIdList, message.getConversationType(), true);

                GzbIMClient.getInstance().simpleServiceModule().viewMessageDetailInfo(stanzaId, "ext.utils",
                        "archiveDetail", new IResult<String, GzbErrorCode>() {
                            @Override
                            public void onSuccess(String result) {
                                if (TextUtils.isEmpty(result)) {
                                    return;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("web_url", result);
                                bundle.putBoolean("with_share", false);
                                bundle.putBoolean("is_web_app", true);
                                bundle.putBoolean("is_hide_toolbar", false);
                                Intent intent = IntentUtils.openWebView(ChatActivity.this, AppWebViewActivity.class, bundle);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(GzbErrorCode resultCode) {
                            }
                        });
            }

            @Override
            public void onReEditMessage(BaseMessage msg) {
                // Only text messages can be re-edited; the body is appended to whatever is already
                // typed and the cursor moves to the end.
                if (msg instanceof TextMessage) {
                    TextMessage content = (TextMessage) msg;
                    mMessageInput.getText().append(content.getTextBody());
                    mMessageInput.setSelection(mMessageInput.getText().length());
                }
            }

            @Override
            public void onCheckedChanged(BaseMessage msg, boolean isChecked) {
                // The buttons are enabled exactly when at least one message is selected, except
                // that forward and save stay disabled while online preview is on.
                boolean hasValided = !mChatFragment.getChatAdapter().getSelectedMessages().isEmpty();

                if(!SharePreHelper.isOnlinePreviewEnabled(ChatActivity.this)) {
                    mForwardMenuItem.setEnabled(hasValided);
                    mSaveMenuItem.setEnabled(hasValided);
                }

                mDeleteMenuItem.setEnabled(hasValided);
                mMoreMenuItem.setEnabled(hasValided);
            }
        });
    }

    /**
     * Asks for confirmation with a checkbox; on confirm it deletes the message and, if the box was
     * ticked and the delete succeeded, removes the stored file too.
     */
    private void showFileDeleteDialog(final String fileId, final int position) {
        GzbCheckBoxDialog gzbCheckBoxDialog = GzbCheckBoxDialog
                .create(this,
                        getResources().getString(R.string.tip),
                        getResources().getString(
                                R.string.delete_specified_file_confirm),
                        getString(R.string.delete_local_file));

        gzbCheckBoxDialog.setCallback(new GzbCheckBoxDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog, final boolean isCheck) {
                dialog.dismiss();
                // The local path is captured before the delete request is issued, because the file
                // is removed only after the message delete succeeds.
                final String filePath = FileMessageHelper.getFilePath(fileId);
                GzbIMClient.getInstance().chatMessageModule().deleteMessage(fileId,
                        BaseMessage.MessageType.FILE, new IResult<Void, GzbErrorCode>() {
                            @Override
                            public void onSuccess(Void result) {
                                if (isCheck) {
                                    boolean isSuccess = FileManageUtils.deleteSDFile(filePath);
                                    Logger.d(TAG, "deleteSDFile: " + isSuccess + " filePath " + filePath);
                                }
                            }

                            @Override
                            public void onError(GzbErrorCode resultCode) {
                            }
                        });
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });

        gzbCheckBoxDialog.show();
    }

    /**
     * Loads the stored draft off the UI thread, puts it into the input, and only then creates the
     * presenter and the emoji and extension menus.
     */
    private void loadDraf() {
        // Cleared first so the draft that is about to be loaded does not count as an unsaved
        // change.
        isNeedSaveDraf = false;
        RequestHelper.with(this).load(TAG + "#loadDraf", new Task<CharSequence>() {
            @Override
            public CharSequence doInBackground() {
                return GzbIMClient.getInstance().conversationModule().getDraftByChatWithId(mConversation.getChatWithId());
            }
        }).into(new ViewTarget<CharSequence, EditText>(mMessageInput) {
            @Override
            public void onFinished(CharSequence draft) {
                super.onFinished(draft);
                // A null draft is treated as empty, and the conversation's cached draft is set to
                // the same value that the text watcher compares against.
                if (draft == null) {
                    draft = "";
                }
                mConversation.setDraft(draft.toString());
                if (!TextUtils.isEmpty(draft)) {

                    // Smiley images are drawn at four thirds of the text size: a 42 px font gives
                    // 42 / 3 + 42 = 56 px smileys.
                    int textSize = (int) (mMessageInput.getTextSize() / 3 + mMessageInput.getTextSize());
                    draft = GzbSmileUtils.getSmiledText(mMessageInput.getContext(), draft, textSize, textSize);
                }
                mMessageInput.setText(draft);
                if (!TextUtils.isEmpty(mMessageInput.getText())) {
                    mMessageInput.setSelection(mMessageInput.getText().length());
                }

                // The watcher is added after setText, so loading the draft does not set
                // isNeedSaveDraf.
                mMessageInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The flag follows equality, not edits: typing then deleting back to the
                        // loaded draft clears it again.
                        isNeedSaveDraf = !editable.toString().equals(mConversation.getDraft());
                    }
                });

                // A private EventBus instance is created for the presenter and this activity
                // registers on it, so presenter events reach the @Subscribe methods here. The
                // presenter then loads emojis, the favorites listener is set, and extension items
                // are requested now that the presenter exists.
                if (mChatInputMenu != null) {
                    EventBus eventBus = EventBus.builder().build();
                    eventBus.register(ChatActivity.this);
                    mChatInputPresenter = new ChatInputPresenter(mChatInputMenu.getContext(), eventBus);
                    mChatInputPresenter.attachView(mChatInputMenu);
                    mChatInputPresenter.loadEmojis();
                    GzbIMClient.getInstance().emojiModule().setOnEmotionFavoritesChangedListener(ChatActivity.this);
                    registerExtendMenuItem();
                }
            }
        });
    }

    /**
     * Themes the toolbar, sends navigation clicks to onClick, and inflates the chat bar button
     * layout into its right side.
     */
    @Override
    protected void initToolBar() {
        mToolBar = (GzbExtToolBar) ViewUtils.findView(this, R.id.toolbar);
        mToolBar.setBackgroundColor(GzbConfiguration.getThemeColor(this));
        mToolBar.setNavigationOnClickListener(this);
        mToolBar.setTitle(mName);

        mJeChatBarButtonLayout = (ChatBarButtonLayout) mToolBar.inflateRightView(R.layout.chat_toolbar_layout_action_views);
    }

    /**
     * Hides the buttons and operation text, then loads the room without members and, for
     * discussion groups, its web app agent. A missing room hides every button and the input bar.
     */
    private void switchActionBarToChatRoom() {
        mToolBar.setSubtitle("");
        mOperationText.setVisibility(View.GONE);
        mJeChatBarButtonLayout.setVisibility(View.GONE);

        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final ChatRoom chatRoom = GzbIMClient.getInstance().chatRoomModule()
                        .getChatRoomWithoutMembersById(new GzbId(mChatWithId, mGzbConversationType));
                AppAgent webApp = null;
                if (chatRoom != null && chatRoom.getType() == ChatRoom.type.discussGroup) {
                    webApp = GzbIMClient.getInstance().appAgentModule().getAppAgentBy(new GzbId(chatRoom.getAgentId(), GzbIdType.WEB_APP));
                }
                if (ContextUtils.isActivityDestroyed(ChatActivity.this)) {
                    return;
                }

                final AppAgent finalWebApp = webApp;
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mJeChatBarButtonLayout.setVisibility(View.VISIBLE);

                        if (chatRoom == null) {
                            mJeChatBarButtonLayout.hideAllButtons();
                            mChatInputMenu.setVisibility(View.GONE);
                        } else {
                            // Discussion groups with a known agent show the agent's name as the
                            // subtitle.
                            if (chatRoom.getType() == ChatRoom.type.discussGroup && finalWebApp != null) {
                                mToolBar.setSubtitle(finalWebApp.getName());
                            }

                            mJeChatBarButtonLayout.showChatRoomButtons(chatRoom);
                            mChatInputMenu.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the account off the UI thread; a missing account hides the buttons and input bar, and
     * a non-interactive account keeps its buttons but hides the input.
     */
    private void switchActionBarToPublicAccount() {
        mToolBar.setSubtitle("");
        mJeChatBarButtonLayout.setVisibility(View.GONE);

        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(
                        new GzbId(mChatWithId, mGzbConversationType)
                );
                if (ContextUtils.isActivityDestroyed(ChatActivity.this)) {
                    return;
                }

                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mJeChatBarButtonLayout.setVisibility(View.VISIBLE);

                        if (publicAccount == null) {
                            mJeChatBarButtonLayout.hideAllButtons();
                            mChatInputMenu.setVisibility(View.GONE);
                        } else {
                            mJeChatBarButtonLayout.showPublicAccountButtons(mChatWithId, publicAccount);
                            if (publicAccount.isInteractive()) {
                                mChatInputMenu.setVisibility(View.VISIBLE);
                            } else {
                                mChatInputMenu.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Web app chats never show the input bar or operation text; the subtitle is the company name
     * found by the conversation's sender user id.
     */
    private void switchActionBarToWebApp() {
        mJeChatBarButtonLayout.setVisibility(View.GONE);

        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final boolean isWebAppExist = GzbIMClient.getInstance().appAgentModule().isWebAppExist(
                        new GzbId(mChatWithId, mGzbConversationType)
                );
                final String title = GzbIMClient.getInstance().appAgentModule().getWebAppCompanyNameByTid(
                        mConversation.getSenderUserId().getId()
                );
                if (ContextUtils.isActivityDestroyed(ChatActivity.this)) {
                    return;
                }

                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mJeChatBarButtonLayout.setVisibility(View.VISIBLE);
                        mToolBar.setSubtitle(title);

                        if (!isWebAppExist) {
                            mJeChatBarButtonLayout.hideAllButtons();
                        } else {
                            mJeChatBarButtonLayout.showWebAppButtons();
                        }
                        mChatInputMenu.setVisibility(View.GONE);
                        mOperationText.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Reads the cached vCard off the UI thread, then sets up the buttons, input bar and friend
     * prompt from friendship and client-enabled state.
     */
    private void switchActionBarToPrivate() {
        mJeChatBarButtonLayout.setVisibility(View.GONE);

        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {

                final Vcard contact = GzbIMClient.getInstance().contactModule().getCachedSimpleVcard(mChatWithId);
                if (ContextUtils.isActivityDestroyed(ChatActivity.this)) {
                    return;
                }
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mJeChatBarButtonLayout.setVisibility(View.VISIBLE);

                        boolean isFriend = !GzbIMClient.getInstance().contactModule().isStranger(mChatWithId);
                        // A missing vCard counts as enabled; only a vCard that reports the client
                        // disabled hides the input.
                        boolean isClientEnabled = true;
                        if (contact != null && !contact.isClientEnabled()) {
                            isClientEnabled = false;
                        }

                        // Starts as disconnected; onPresenceEvent replaces it when presence for
                        // this peer arrives.
                        mToolBar.setSubtitle(getResources().getString(R.string.status_disconnect));
                        if (isFriend) {
                            mJeChatBarButtonLayout.showPrivateButtons(mChatWithId, isClientEnabled);
                        } else {
                            mJeChatBarButtonLayout.hideAllButtons();
                        }

                        // Input is allowed only for a friend whose client is enabled, so strangers
                        // can read but not reply here.
                        mChatInputMenu.setVisibility(isFriend && isClientEnabled ? View.VISIBLE : View.GONE);

                        boolean isBusinessFriendVisible = true;
                        // Friends and the user's own chat get no prompt. For strangers the prompt
                        // shows unless the UI config's "friend" item is present and set invisible;
                        // a missing item means visible.
                        if (isFriend || mChatWithId.equals(mMyId.getId())) {
                            // is friend or is myself
                            mOperationText.setVisibility(View.GONE);
                        } else {
                            // is stranger
                            ContactExtraInfo.PersonalItem friendPersonalItem = UIConfig.getInstance(ChatActivity.this).getPersonalItem("friend");
                            isBusinessFriendVisible = friendPersonalItem != null ? friendPersonalItem.getVisible() : true;
                            if (!isBusinessFriendVisible) {
                                mOperationText.setVisibility(View.GONE);
                            } else {
                                mOperationText.setVisibility(View.VISIBLE);
                                mOperationText.setText(R.string.sub_business_friend);
                                mOperationText.setTextColor(getResources().getColor(R.color.gray_666666));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The subtitle comes from the sender name: a name containing "wxpublicaccount" in any case
     * shows the from_WeChat label, any other non-empty name shows "from" and the name, and an
     * empty name leaves the subtitle empty.
     */
    private void switchActionBarToVisitor() {
        StringBuilder subTitle = new StringBuilder("");
        if (!TextUtils.isEmpty(mConversation.getSenderUserName())) {
            if (mConversation.getSenderUserName().toLowerCase().contains("wxpublicaccount")) {
                subTitle.append(getString(R.string.from_WeChat));
            } else {
                subTitle.append(getString(R.string.from)).append(' ').append(mConversation.getSenderUserName());
            }

        }

        mToolBar.setSubtitle(subTitle);
        mJeChatBarButtonLayout.showVisitorButtons();
        mChatInputMenu.setVisibility(View.VISIBLE);

        mOperationText.setVisibility(View.GONE);
    }

    /**
     * Types without their own branch get no subtitle, no buttons, no input and no prompt.
     */
    private void switchActionBarToUnknownType() {
        mToolBar.setSubtitle("");

        mJeChatBarButtonLayout.hideAllButtons();
        mChatInputMenu.setVisibility(View.GONE);

        mOperationText.setVisibility(View.GONE);
    }

    /**
     * Called from onCreate and again after ROOM_CHANGE events, so each branch must be safe to
     * repeat.
     */
    private void switchActionBarAndBottomMenuState() {
        if (mGzbConversationType == GzbConversationType.CHATROOM) {
            switchActionBarToChatRoom();
        } else if (mGzbConversationType == GzbConversationType.PUBLIC) {
            switchActionBarToPublicAccount();
        } else if (mGzbConversationType == GzbConversationType.WEB_APP) {
            switchActionBarToWebApp();
        } else if (mGzbConversationType == GzbConversationType.PRIVATE) {
            switchActionBarToPrivate();
        } else if (mGzbConversationType == GzbConversationType.VISITOR) {
            switchActionBarToVisitor();
        } else {
            switchActionBarToUnknownType();
        }
    }

    /**
     * Every branch acts only on RESULT_OK; cancelled pickers leave the conversation untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FILE_WITH_DATA:
                    if (data != null) {
                        String filePath = data.getStringExtra("file_path");
                        File chooseFile = new File(filePath);
                        // An mp4 of at most 26214400 bytes (25 MiB) is sent as a video; larger
                        // files and other types go as plain files.
                        if (FileSizeUtils.getMimeType(chooseFile).equals("video/mp4") &&
                                chooseFile.length() <= 26214400L) {

                            // The thumbnail name replaces every "mp4" in the file name with "jpg":
                            // "clip.mp4" becomes "clip.jpg" in the thumbnail folder.
                            File thumbnailFile = new File(PATHConstant.THUMBNAIL_IMAGE_PATH, chooseFile.getName().replace("mp4", "jpg"));
                            try {
                                MediaMetadataRetriever media = new MediaMetadataRetriever();
                                media.setDataSource(filePath);
                                Bitmap bitmap = media.getFrameAtTime();
                                int thumbnailWidth = bitmap.getWidth();
                                int thumbnailHeight = bitmap.getHeight();

                                FileOutputStream out = new FileOutputStream(thumbnailFile.getAbsolutePath());
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.close();
                                out.flush();

                                MediaPlayer player = new MediaPlayer();
                                player.setDataSource(filePath);
                                player.prepare();
                                int videoLength = player.getDuration();
                                player.release();
                                Logger.i(TAG, "width " + thumbnailWidth + ", height: " + thumbnailHeight);
                                Logger.i(TAG, "duration: " + videoLength);
                                VideoMessage message = ChatMessageFactory.generateSendVideo(mChatWithId, filePath, thumbnailFile.getAbsolutePath(), mGzbConversationType);
                                // Duration is in milliseconds and is rounded up by adding one
                                // after integer division: 12345 ms gives 13 s, and exactly 12000
                                // ms also gives 13 s.
                                message.setVideoLength(videoLength / 1000 + 1);
                                message.setThumbnailWidth(thumbnailWidth);
                                message.setThumbnailHeight(thumbnailHeight);

                                GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FileMessage message = ChatMessageFactory.generateSendFile(mChatWithId, filePath, mGzbConversationType);
                                GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                            }
                        } else {
                            FileMessage message = ChatMessageFactory.generateSendFile(mChatWithId, filePath, mGzbConversationType);
                            GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                        }
                    }
                    break;
                case VIDEO_WITH_DATA:
                    if (data != null) {
                        // The recording screen returns either a photo, which goes through
                        // CameraPhotoActivity before sending, or a video with its thumbnail,
                        // duration and size already measured. These extra names must match the
                        // ones that screen writes.
                        String imagePath = data.getStringExtra("image_path");
                        String videoPath = data.getStringExtra("video_path");
                        if (!TextUtils.isEmpty(imagePath)) {
                            CameraPhotoActivity.showPhoto(this, IMAGE_EDIT_WITH_DATA, imagePath, true);
                        } else if (!TextUtils.isEmpty(videoPath)) {
                            String thumbnailPath = data.getStringExtra("thumbnail_path");
                            int videoDuration = data.getIntExtra("video_duration", 0);
                            int thumbnailWidth = data.getIntExtra("thumbnail_width", 0);
                            int thumbnailHeigth = data.getIntExtra("thumbnail_heigth", 0);
                            VideoMessage message = ChatMessageFactory.generateSendVideo(mChatWithId, videoPath, thumbnailPath, mGzbConversationType);
                            message.setVideoLength(videoDuration);
                            message.setThumbnailWidth(thumbnailWidth);
                            message.setThumbnailHeight(thumbnailHeigth);
                            GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                            // The recorded video is also added to the gallery.
                            FileManageUtils.addFileToGallery(this, new File(videoPath));
                        }
                    }
                    break;
                case PICTURE_WITH_DATA:
                    Logger.d(TAG, "ChatActivity call onActivityResult with finish select Images at time : " + System.currentTimeMillis());
                    if (data != null) {
                        // The selector returns paths; video entries carry a "?mime_type=video/"
                        // suffix that is cut off before the file is used.
                        List<String> arrImageRet = data.getStringArrayListExtra("select_result");
                        // Size limit for sending as an image, from "image.asFileLimit", default
                        // 20971520 bytes (20 MiB).
                        int imageSizeLimitInByte = SharePreHelper.getGeneralConfig(this, "image.asFileLimit",
                                20971520);
                        for (String path : arrImageRet) {
                            if (!TextUtils.isEmpty(path) && path.contains("?mime_type=video/")) {//视频
                                int index = path.lastIndexOf("?mime_type=video/");
                                if (index != -1) {
                                    String videoPath = path.substring(0, index);
                                    File chooseFile = new File(videoPath);
                                    if (FileSizeUtils.getMimeType(chooseFile).equals("video/mp4") &&
                                            chooseFile.length() <= 26214400L) {

                                        File thumbnailFile = new File(PATHConstant.THUMBNAIL_IMAGE_PATH, chooseFile.getName().replace("mp4", "jpg"));
                                        try {
                                            MediaMetadataRetriever media = new MediaMetadataRetriever();
                                            media.setDataSource(videoPath);
                                            Bitmap bitmap = media.getFrameAtTime();
                                            int thumbnailWidth = bitmap.getWidth();
                                            int thumbnailHeight = bitmap.getHeight();

                                            FileOutputStream out = new FileOutputStream(thumbnailFile.getAbsolutePath());
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                            out.close();
                                            out.flush();

                                            MediaPlayer player = new MediaPlayer();
                                            player.setDataSource(videoPath);
                                            player.prepare();
                                            int videoLength = player.getDuration();
                                            player.release();
                                            Logger.i(TAG, "width " + thumbnailWidth + ", height: " + thumbnailHeight);
                                            Logger.i(TAG, "duration: " + videoLength);
                                            VideoMessage message = ChatMessageFactory.generateSendVideo(mChatWithId, videoPath, thumbnailFile.getAbsolutePath(), mGzbConversationType);
                                            message.setVideoLength(videoLength / 1000 + 1);
                                            message.setThumbnailWidth(thumbnailWidth);
                                            message.setThumbnailHeight(thumbnailHeight);
                                            GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FileMessage message = ChatMessageFactory.generateSendFile(mChatWithId, videoPath, mGzbConversationType);
                                            GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                                        }
                                    } else {
                                        FileMessage message = ChatMessageFactory.generateSendFile(mChatWithId, videoPath, mGzbConversationType);
                                        GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                                    }
                                }
                                // Video entries are finished here, so the image checks below apply
                                // only to image paths.
                                continue;
                            }

                            File file = new File(path);
                            BitmapFactory.Options imageOptions = BitmapUtils.getBitmapOptions(path, 1000000);

                            // Oversized images are sent as files: a 30 MB photo, or one 8000 px
                            // wide or tall, goes as a file, while a 5 MB 4000x3000 photo goes as
                            // an image.
                            if (file.length() > imageSizeLimitInByte || imageOptions.outWidth >= 8000 || imageOptions.outHeight >= 8000) {
                                FileMessage fileMessage = ChatMessageFactory.generateSendFile(mChatWithId, path, mGzbConversationType);
                                GzbIMClient.getInstance().chatMessageModule().sendMessage(fileMessage, null);
                            } else {
                                // The original-image choice applies to every image in this batch.
                                boolean isOriginalImage = data.getBooleanExtra("is_original", false);
                                ImageMessage msg = ChatMessageFactory.generateSendImage(mChatWithId, path, isOriginalImage, mGzbConversationType);
                                GzbIMClient.getInstance().chatMessageModule().sendMessage(msg, null);
                            }
                        }
                    }
                    break;
                case CAMERA_WITH_DATA:
                    // A Uri returned by the camera wins; otherwise the file given to the capture
                    // intent is used. Both go through CameraPhotoActivity, whose result arrives as
                    // IMAGE_EDIT_WITH_DATA.
                    Uri photoUri = null;
                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                        CameraPhotoActivity.showPhoto(this, IMAGE_EDIT_WITH_DATA, photoUri.toString(), true);

                    } else {
                        if (mPhotoFile != null && !TextUtils.isEmpty(mPhotoFile.getAbsolutePath())) {
                            CameraPhotoActivity.showPhoto(this, IMAGE_EDIT_WITH_DATA, mPhotoFile.getAbsolutePath(), true);
                        }
                    }
                    break;
                case IMAGE_EDIT_WITH_DATA:
                    if (data != null) {
                        String imagePath = data.getStringExtra("image_ret");
                        boolean isOriginalPicture = data.getBooleanExtra("is_original", false);
                        // The edited image is sent with the original flag from the editor, then
                        // added to the gallery.
                        ImageMessage message = ChatMessageFactory.generateSendImage(mChatWithId, imagePath, isOriginalPicture, mGzbConversationType);
                        GzbIMClient.getInstance().chatMessageModule().sendMessage(message, null);
                        FileManageUtils.addFileToGallery(this, new File(imagePath));
                    }
                    break;
                case REQUEST_CODE_SELECT_PEOPLE_FOR_AT:
                    if (data != null) {
                        // Inserts the picked member's name and a U+2005 space at the cursor;
                        // unlike onAvatarLongClick, no "@" is added here.
                        ChatRoomMember member = SelectPeopleForAtActivity.getResult(data);

                        if (mMessageInput != null) {
                            int curPos = mMessageInput.getSelectionStart();
                            mMessageInput.getText().insert(curPos, member.getMemberName() + "\u2005");
                        }
                    }
                    break;
                case REQUEST_PICKMEMBER_FORWARD:
                    //选择多人转发
                    if (resultCode == RESULT_OK && data != null) {
                        // The forwarded message id comes back inside the "extra_data" bundle.
                        Bundle extraData = data.getBundleExtra("extra_data");
                        if (extraData != null) {
                            final String msgId = extraData.getString("message_id");
                            List<String> messageIds = new ArrayList<String>();
                            messageIds.add(msgId);

                            BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(msgId);

                            // Builds the forward caption from the message's content description
                            // and renders smileys at 18 dp before forwarding to each picked
                            // target.
                            String contentTemplate = getResources().getString(R.string.
                                    forward_content, GzbMessageUtils.getContentDescription(this, baseMessage));
                            int size = DensityUtils.dip2px(this, 18f);
                            final CharSequence content = GzbSmileUtils.getSmiledText(this, contentTemplate, size, size);
                            for (BasePickEntity pickEntity : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
                                ForwardMessageUtils.forwardMessages(pickEntity, this, content, messageIds);
                            }
                        }
                    }
                    break;
                case 2000:
                    // Creates a conference from the members picked for it.
                    ConferenceUtils.createConfWithUsers(this);
                    break;
                case REQUEST_PICKMEMBER_FORWARD_MSG_LIST:
                    if (resultCode == RESULT_OK && data != null) {
                        Bundle extraData = data.getBundleExtra("extra_data");
                        if (extraData != null) {
                            List<String> msgIdList = extraData.getStringArrayList("message_id_list");

                            // The caption carries the number of forwarded messages: three selected
                            // messages fill the template with "3".
                            String  contentTemplate = String.format(getString(R.string.forward_msg_count_one_by_one), String.valueOf(msgIdList.size()));
                            for (BasePickEntity pickEntity : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
                                ForwardMessageUtils.forwardMessages(pickEntity, this, contentTemplate, msgIdList);
                            }

                            // Leaves multi-select mode once the forward has been sent.
                            exitMultiSelectedMode();
                        }
                    }
                    break;
                case REQUEST_CODE_SEARCH_MSG_FOR_MULTI_SELECTED:
                    // The search screen returns a message id; the message is loaded off the UI
                    // thread and the list scrolls to it if it still exists.
                    if(data != null && mChatFragment != null && mChatFragment.getChatAdapter() != null) {
                        ExecutorHelper.executeParallel(new Runnable() {
                            @Override
                            public void run() {
                                String msgId = SearchChatMsgActivity.parseResult2(data);
                                final BaseMessage baseMessage = BaseMessageHelper.getBaseMessageById(msgId);
                                if(baseMessage != null) {
                                    ChatActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mChatFragment.scrollToMsg(baseMessage);
                                        }
                                    });
                                }
                            }
                        });

                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saves the conversation and message id so onCreate can restore them before it reads the
     * intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("conversation", mConversation);
        outState.putString("message_id", mMessageId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only intents flagged "from_vcard" or "new_chat" are handled. A different peer, or
     * "FORCE_CREATE", finishes this screen and starts a new one; the same peer without the flag
     * leaves this screen as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && (intent.getBooleanExtra("from_vcard", false) ||
                intent.getBooleanExtra("new_chat", false))) {
            // Such an intent must carry a "conversation" extra, because its id is read at once.
            Conversation conversation = intent.getParcelableExtra("conversation");
            String newGzbId = conversation.getChatWithId().getId();
            boolean isForceCreate = intent.getBooleanExtra("FORCE_CREATE", false);
            if (!newGzbId.equals(mChatWithId) || isForceCreate) {
                finish();
                String messageId = intent.getStringExtra("message_id");
                // The message id is passed on only when present, so the new screen opens at that
                // message.
                if (TextUtils.isEmpty(messageId)) {
                    startActivity(IntentUtils.openChat(this, ChatActivity.class, conversation));
                } else {
                    startActivity(IntentUtils.openChat(this, ChatActivity.class, messageId, conversation));
                }
            }
        }
    }

    /**
     * Back always returns to MainActivity instead of the previous screen; the keyboard is hidden
     * before finishing.
     */
    private void backToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        KeyBoardUtils.hideKeyboard(this);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMainActivity();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Handles the home button and the operation text below the toolbar.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.home:
                backToMainActivity();
                break;
            case R.id.operating_text:
                // In private chats the operation text sends a friend request for the peer's jid.
                // In other chats it fetches an external link and opens it in a web view if the
                // link is non-empty.
                if (mGzbConversationType == GzbConversationType.PRIVATE) {
                    List<String> gzbIds = new ArrayList<String>();
                    gzbIds.add(GzbIdUtils.generateJid(mChatWithId, GzbIdType.PRIVATE));

                    GzbIMClient.getInstance().friendsModule().addFriends(gzbIds, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The success dialog appears only while this screen is on top
                                    // and not finishing; its OK button closes the chat through
                                    // showWarningDialog.
                                    if (VersionUtils2.isActivityOnTop(ChatActivity.this, ChatActivity.class.getName())
                                            && !isFinishing()) {
                                        showWarningDialog(getString(R.string.add_business_success), true);
                                    }
                                    mOperationText.setText(getResources().getString(R.string.wait_for_validate));
                                    mOperationText.setTextColor(getResources().getColor(R.color.gray_666666));
                                    // After a request the prompt reads wait_for_validate and stops
                                    // responding to clicks, so the request cannot be sent twice.
                                    mOperationText.setClickable(false);
                                }
                            });
                        }

                        @Override
                        public void onError(GzbErrorCode resultCode) {
                            ToastUtils.showToast(ChatActivity.this, R.string.user_not_exist, Toast.LENGTH_SHORT);
                        }
                    });
                } else {
                    GzbIMClient.getInstance().simpleServiceModule().getExternalLinkCMS(mChatWithId, new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String result) {
                            if (TextUtils.isEmpty(result) || isFinishing()) {
                                return;
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("web_url", result);
                            bundle.putBoolean("with_share", false);
                            startActivity(IntentUtils.openWebView(ChatActivity.this, AppWebViewActivity.class, bundle));
                        }

                        @Override
                        public void onError(GzbErrorCode resultCode) {

                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * The resumed flag is cleared on every pause, but the draft is saved only when the screen is
     * finishing.
     */
    @Override
    public void onPause() {
        SharePreHelper.saveChatActivityIsResumed(this, false);
        super.onPause();
        if (isFinishing()) {
            saveDraf();
        }
    }

    /**
     * Reads the text on the UI thread, then persists the conversation and stores the draft off the
     * UI thread; unchanged drafts are not written.
     */
    private void saveDraf() {
        if (mConversation != null) {
            final String content = mMessageInput.getText().toString();
            if (isNeedSaveDraf) {
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        // The conversation is persisted first and the returned object replaces
                        // mConversation, and the draft is stored against that object.
                        mConversation = GzbIMClient.getInstance().conversationModule().persistConversation(mConversation);
                        GzbIMClient.getInstance().conversationModule().setDraft(mConversation, content);
                    }
                });
            }
        }
        isNeedSaveDraf = false;
    }

    /**
     * Stops voice playback when the screen leaves view, except while the proximity sensor has the
     * display off, so earpiece playback continues.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mChatFragment != null && mChatFragment.getChatAdapter() != null && !isScreenOff) {
            mChatFragment.getChatAdapter().stopVoicePlayer();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Marks the chat as resumed, cancels notifications, marks the conversation read, and pulls
     * sticker packs or favorites if the preferences flag them as stale.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        SharePreHelper.saveChatActivityIsResumed(this, true);

        GzbNotificationService.cancelNotification(this);
        GzbIMClient.getInstance().chatMessageModule().readWithAsync(mChatWithId, mGzbConversationType);

        if (EmojiPrefHelper.getNeedToPullPkg(this)) {
            GzbIMClient.getInstance().emojiModule().pullEmotionPkgs();
        }

        if (EmojiPrefHelper.getNeedToPullFavorites(this)) {
            GzbIMClient.getInstance().emojiModule().pullEmotionFavorites();
        }
    }

    /**
     * Undoes what onCreate and later calls set up: bus registration, presence and vCard
     * subscriptions, sensor tracking, the presenters and the red packet listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.d(TAG, "onDestroy: ");

        MainThreadExecutor.newInstance().shutdownNow();

        EventBus.getDefault().unregister(this);

        // Mirrors initOnService: peer subscriptions exist only for private chats, and the user's
        // own presence subscription exists for every type.
        if (mGzbConversationType == GzbConversationType.PRIVATE) {
            GzbIMClient.getInstance().contactModule().unSubscribePresence(mChatWithId, mGzbConversationType);
            GzbIMClient.getInstance().contactModule().unSubscribeVCard(GzbJid.getJid(new GzbId(mChatWithId, mGzbConversationType)));
        }
        GzbIMClient.getInstance().contactModule().unSubscribePresence(GzbIMClient.getInstance().getCurrentUserId(), GzbConversationType.PRIVATE);

        if (mSensorManager != null) {
            mSensorManager.stopTracking();
        }

        if (mChatInputMenu != null && mChatInputPresenter != null) {
            mChatInputPresenter.detachView(mChatInputMenu);
            mChatInputPresenter = null;
        }

        if (mChatRoomPresenter != null) {
            mChatRoomPresenter.detachActivity(this);
        }

        if (mOnRedPacketRemoteSwitchChangedListener != null) {
            RedPacketAlipayUtil.unregisterOnSharedPreferenceChangeListener(this,
                    mOnRedPacketRemoteSwitchChangedListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Busy calls are refused. Rooms load room info through ChatRoomPresenter, and its
     * RoomInfoEvent starts a conference; public accounts call their number directly; other chats
     * get a popup menu of call choices.
     */
    @Override
    public void onTabCall() {
        if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
            ToastUtils.showToastText(this, getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
        } else if (mGzbConversationType == GzbConversationType.CHATROOM) {
            // A new presenter is created on every tap; loadRoomInfo is passed true, and the
            // RoomInfoEvent handler acts only on flagged events.
            mChatRoomPresenter = new ChatRoomPresenter(this);
            mChatRoomPresenter.attachActivity(this);
            mChatRoomPresenter.loadRoomInfo(mChatWithId, true);
        } else if (GzbConversationType.PUBLIC.equals(mGzbConversationType)) {
            ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule()
                            .getPublicAccountBy(new GzbId(mChatWithId, GzbIdType.PUBLIC));
                    String callNum = publicAccount.getCallNum();
                    // An account without a call number does nothing.
                    if (!TextUtils.isEmpty(callNum)) {
                        CallNumber callNumber = new CallNumber();
                        callNumber.setUserId(new GzbId(mChatWithId, GzbIdType.PUBLIC));
                        callNumber.setCallNumber(callNum);
                        callNumber.setNumberAttrId("sipAccount");
                        callNumber.setUserName(publicAccount.getName());
                        callNumber.setUserAvatar(publicAccount.getIconUrl());
                        callNumber.setShowMode(ShowMode.SHOW);
                        CallMenuUtils.callFreeCall(ChatActivity.this, callNumber);
                    }
                }
            });
        } else {
            SubMenuPopupWindow subPopupMenu = new SubMenuPopupWindow(this);
            SubMenuPopupWindow.SubMenuClickListener appCallClickListener = new SubMenuPopupWindow.SubMenuClickListener() {
                @Override
                public void onClick() {
                    if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
                        ToastUtils.showToastText(ChatActivity.this, getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
                    } else {
                        ExecutorHelper.executeParallel(new Runnable() {
                            @Override
                            public void run() {
                                CallNumber callNumber = new CallNumber();

                                if (mGzbConversationType == GzbConversationType.PUBLIC &&
                                        "customerservice".equals(mChatWithId)) {
                                    PublicAccount account = GzbIMClient.getInstance().publicAccountModule().getCustomService();
                                    callNumber.setUserId(new GzbId(mChatWithId, GzbIdType.PUBLIC));
                                    callNumber.setUserName(account.getName());
                                    callNumber.setUserAvatar(account.getIconUrl());
                                    callNumber.setNumberAttrId("sipAccount");
                                    callNumber.setCallNumber(account.getCallNum());
                                    callNumber.setShowMode(ShowMode.SHOW);
                                } else {
                                    Vcard vcard = GzbIMClient.getInstance().contactModule().
                                            getSimpleVcardFromDB(mChatWithId, GzbIdType.PRIVATE);
                                    if (vcard == null) {
                                        Logger.w(TAG, "vcard is NULL, return.");
                                        return;
                                    }
                                    callNumber.setUserId(new GzbId(vcard.getJid()));
                                    callNumber.setUserName(vcard.getNickName());
                                    callNumber.setUserAvatar(vcard.getAvatarUrl());
                                    callNumber.setNumberAttrId("sipAccount");
                                    callNumber.setCallNumber(vcard.getSipAccount().getPhoneNumber());
                                    callNumber.setShowMode(vcard.getMobileShowMode());
                                }

                                // An empty number triggers a vCard refresh from the server instead
                                // of a call, so a later tap can find the number.
                                if (TextUtils.isEmpty(callNumber.getCallNumber())) {
                                    GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(mChatWithId, null);
                                } else {
                                    CallMenuUtils.callFreeCall(ChatActivity.this, callNumber);
                                }
                            }
                        });

                    }
                }
            };
            subPopupMenu.addSubMenuItem(ContextCompat.getDrawable(this, R.drawable.icon_addip),
                    getResources().getString(R.string.qixin_call), appCallClickListener);
            if (mGzbConversationType != GzbConversationType.PUBLIC) {
                SubMenuPopupWindow.SubMenuClickListener mobileCallClickListener = new SubMenuPopupWindow.SubMenuClickListener() {
                    @Override
                    public void onClick() {
                        if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
                            ToastUtils.showToastText(ChatActivity.this, getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
                        } else {
                            ExecutorHelper.executeParallel(new Runnable() {
                                @Override
                                public void run() {
                                    Vcard vcard = GzbIMClient.getInstance().contactModule().
                                            getSimpleVcardFromDB(mChatWithId, GzbIdType.PRIVATE);
                                    if (vcard == null) {
                                        Logger.w(TAG, "vcard is NULL, return.");
                                        return;
                                    }
                                    CallNumber callNumber = new CallNumber();
                                    callNumber.setUserId(new GzbId(vcard.getJid()));
                                    callNumber.setUserName(vcard.getNickName());
                                    callNumber.setUserAvatar(vcard.getAvatarUrl());
                                    callNumber.setNumberAttrId("mobile");
                                    // The mobile option dials the vCard's work cell number with
                                    // the "mobile" attribute, through the normal phone path.
                                    callNumber.setCallNumber(vcard.getWorkCell().getPhoneNumber());
                                    callNumber.setShowMode(vcard.getMobileShowMode());

                                    CallMenuUtils.callPhoneNumber(ChatActivity.this, callNumber, null);
                                }
                            });

                        }
                    }
                };
                subPopupMenu.addSubMenuItem(
                        ContextCompat.getDrawable(this, R.drawable.icon_addcall_n),
                        getResources().getString(R.string.call_mobile),
                        mobileCallClickListener);
            }
            int menuWidth = subPopupMenu.getWidth();
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Aligns the popup toward the right edge: on a 1080 px screen with a 400 px menu and a
            // density of 3, the x offset is 1080 - 400 - 255 = 425 px.
            subPopupMenu.showAsDropDown(mToolBar, metrics.widthPixels - menuWidth - DensityUtils.dip2px(this, 85.0F), 0);
        }
    }

    /**
     * Opens the file list for this conversation, passing both its id and the conversation.
     */
    @Override
    public void onTabFile() {
        Intent fileManagerIntent = new Intent(ChatActivity.this,
                FileManagerActivity.class);
        fileManagerIntent.putExtra("chat_with_id", mChatWithId);
        fileManagerIntent.putExtra("conversation", mConversation);
        startActivity(fileManagerIntent);
    }

    /**
     * Settings depend on type: public accounts open their card, visitors open an external detail
     * page, discussion groups open their web app, and other rooms and chats open
     * ChatSettingActivity.
     */
    @Override
    public void onTabSetting() {
        if (mGzbConversationType == GzbConversationType.PUBLIC) {
            PublicAccountUniteCardActivity.startActivity(ChatActivity.this, new GzbId(GzbIdUtils.generateJid(mChatWithId, GzbIdType.PUBLIC)));
        } else if (mGzbConversationType == GzbConversationType.VISITOR) {

            GzbIMClient.getInstance().simpleServiceModule().getExternalUrl(GzbJid.getJid(new GzbId(mChatWithId, mGzbConversationType)),
                    "ext.visitor", "showDetail", new IResult<String, GzbErrorCode>() {
                        @Override
                        public void onSuccess(String result) {
                            if (TextUtils.isEmpty(result) || isFinishing()) {
                                return;
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("web_url", result);
                            bundle.putBoolean("with_share", false);
                            bundle.putBoolean("is_hide_toolbar", false);
                            bundle.putBoolean("is_web_app", true);
                            startActivity(IntentUtils.openWebView(ChatActivity.this, AppWebViewActivity.class, bundle));
                        }

                        @Override
                        public void onError(GzbErrorCode resultCode) {

                        }
                    });
        } else if (mGzbConversationType == GzbConversationType.CHATROOM) {
            ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    final ChatRoom chatRoom = GzbIMClient.getInstance().chatRoomModule()
                            .getChatRoomWithoutMembersById(new GzbId(mChatWithId, mGzbConversationType));

                    AppAgent webApp = null;
                    // The agent is looked up only for discussion groups; when it is missing,
                    // openWebApp falls back to the in-app browser.
                    if (chatRoom != null && chatRoom.getType() == ChatRoom.type.discussGroup) {
                        webApp = GzbIMClient.getInstance().appAgentModule().getAppAgentBy(new GzbId(chatRoom.getAgentId(), GzbIdType.WEB_APP));
                    }
                    if (ContextUtils.isActivityDestroyed(ChatActivity.this)) {
                        return;
                    }

                    final AppAgent finalWebApp = webApp;
                    ChatActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A room that cannot be found opens nothing.
                            if (chatRoom != null) {
                                if (chatRoom.getType() == ChatRoom.type.discussGroup) {
                                    openWebApp(finalWebApp, chatRoom.getAgentUrl());
                                } else {
                                    Intent intent = new Intent(ChatActivity.this, ChatSettingActivity.class);
                                    intent.putExtra("chat_with_id", mChatWithId);
                                    intent.putExtra("conversation", mConversation);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            Intent intent = new Intent(this, ChatSettingActivity.class);
            intent.putExtra("chat_with_id", mChatWithId);
            intent.putExtra("conversation", mConversation);
            startActivity(intent);
        }
    }

    public void registerSensorChanged() {
        if (mSensorManager != null) {
            mSensorManager.startTracking();
        }
    }

    public void unregisterSensorChanged() {
        if (mSensorManager != null) {
            mSensorManager.stopTracking();
        }
    }

    /**
     * Replays the current voice message so playback switches output; isScreenOff tells the player
     * which route applies.
     */
    private void replayCurrentVoiceMessage() {
        if (mChatFragment.getChatAdapter() != null) {
            mChatFragment.getChatAdapter().voiceMsgAutoPlayer.replayCurrentVoiceMessage(isScreenOff);
        }
    }

    /**
     * Restores the saved audio mode and, if the display had been off, replays through the speaker.
     * Resetting to MODE_INVALID means a second screenOn has no effect.
     */
    @Override
    public void screenOn() {
        if (mSystemMode != AudioManager.MODE_INVALID) {
            mAudioManager.setMode(mSystemMode);
            if (isScreenOff) {
                isScreenOff = false;
                replayCurrentVoiceMessage();
            }
            Logger.d(TAG, "screenOn, setMode: " + mSystemMode);
            mSystemMode = AudioManager.MODE_INVALID;
        }
    }

    /**
     * Acts only during playback and only once per screen-off: it saves the current mode, switches
     * to communication mode, turns off the speakerphone, and replays from the earpiece.
     */
    @Override
    public void screenOff() {
        if (isPlayingVoice && !isScreenOff) {
            isScreenOff = true;
            mSystemMode = mAudioManager.getMode();
            Logger.d(TAG, "screenOff, setMode: " + AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (mAudioManager.isSpeakerphoneOn()) {
                Logger.d(TAG, "screenOff, setSpeakerphoneOn(false) ");
                mAudioManager.setSpeakerphoneOn(false);
            }
            replayCurrentVoiceMessage();
        }
    }


    /**
     * Brings back the keyboard and closes the sticker and extension panels.
     */
    @Override
    public void changeChatInputMenu() {
        if (mChatInputMenu != null) {
            mChatInputMenu.showKeyboard();
            mChatInputMenu.hideAllMenus();
        }
    }

    /**
     * Swaps in the new value and returns the old one: after exitMultiSelectedMode, a call with
     * false returns true once, and later calls return false.
     */
    @Override
    public boolean isJustFromMultiSelect(boolean isJustFromMultiSelect) {
        boolean oldValue = mJustFromMultiSelect;
        mJustFromMultiSelect = isJustFromMultiSelect;
        return oldValue;
    }

    /**
     * Presence events are matched by substring against user ids. One part tracks the user's own
     * desktop state, one updates the peer's status, and one refreshes the subtitle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPresenceEvent(PresenceEvent event) {
        if (event.getUserId().contains(GzbIMClient.getInstance().getCurrentUserId())) {
            if (event.getStatus() != null) {
                // The desktop counts as present only when the status reports client type 4 and
                // online; any other status marks it away.
                if (event.getStatus().getClientType() == 4 && event.getStatus().isOnLine()) {
                    isPCAway = false;
                } else {
                    isPCAway = true;
                }
            } else if (event.getUserOnLineStatus() != null) {
                Logger.d(TAG, "isPCOLine: " + event.getUserOnLineStatus().getPCStatus().isOnLine());
                if (event.getUserOnLineStatus().getPCStatus().isOnLine()) {
                    isPCAway = false;
                } else {
                    isPCAway = true;
                }
            }
            Logger.d(TAG, "currentusers isPCAway: " + isPCAway);
        }
        if (event.getUserId().contains(GzbIdUtils.generateUserId(mUserOnLineStatus.getUserId()))) {
            if (event.getUserOnLineStatus() != null) {
                // A full status object replaces the stored one, while a bare status only updates
                // it.
                mUserOnLineStatus = event.getUserOnLineStatus();
            } else if (event.getStatus() != null) {
                mUserOnLineStatus.setStatus(event.getStatus());
            }
        }

        if (mToolBar != null && event.getUserId().contains(mChatWithId)) {
            String statusString = ChatActivity.getStatusString(this, mUserOnLineStatus.getStatusType());
            mToolBar.setSubtitle(statusString);
        }
    }

    /**
     * Reacts only to events for this room: disband, quit and member removal close the chat, and a
     * room change updates the title and reruns the toolbar setup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatRoomEvent(ChatRoomEvent chatRoomEvent) {
		 /*ChatRoom 顶部的回调*/

        if (mChatWithId.equals(chatRoomEvent.getChatRoom().getChatRoomId().getId())) {
            Logger.i(TAG, "onChatRoomEvent:" + chatRoomEvent.getEvent() + ", roomId:" + chatRoomEvent.getChatRoom().getChatRoomId().getId());
            switch (chatRoomEvent.getEvent()) {
                case DISBAND:
                    finish();
                    break;
                case QUIT:
                    finish();
                    break;
                case RMV_MEMBER:
                    finish();
                    break;
                case ROOM_CHANGE:
                    mToolBar.setTitle(chatRoomEvent.getChatRoom().getSubject());
                    switchActionBarAndBottomMenuState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays alerts for messages from other conversations only when the app is in front, no call is
     * active, and either adaptive alerts are off or the desktop is away.
     * "msg.alert.adaptive.enabled" defaults to true.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true, priority = 0)
    public void onEvent(RingAndVibrateEvent event) {
        boolean isAppOnForeground = ProcessUtils.isAppForeground(this);
        final boolean isAlertAdaptive = SharePreHelper.getGeneralConfig(this, "msg.alert.adaptive.enabled", true);
        if (isAppOnForeground && (!isAlertAdaptive || isPCAway)
                && GzbVoIPClient.getInstance().sipCallModule().getCallState() == CallState.IDLE
                && !event.getGzbId().getId().contains(mChatWithId)) {
            // Vibration and ringtone are each checked against the user's own settings.
            if (GzbConfiguration.isAllowedVibrate(this, GzbIMClient.getInstance().getCurrentUserId())) {
                GzbAlertUtil.playNewMsgVibrate(this);
            }

            if (GzbConfiguration.isAllowedSound(this, GzbIMClient.getInstance().getCurrentUserId())) {
                GzbAlertUtil.playNewMsgRingtone(this);
            }
        }
    }

    /**
     * Builds the sticker groups on a background thread: one group per non-empty package, plus a
     * favorites group when collection is enabled. The finished list is set on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true, priority = 0)
    public void onEvent(ChatInputPresenter.EmojiListEvent event) {
        final List<EmojiGroup> emojiconGroupEntities = new LinkedList<EmojiGroup>();
        if (event.emojis != null && !event.emojis.isEmpty()) {
            for (EmojiPkgMetaData emojiPkgMetaData : event.emojis) {
                // Null packages and packages without items are skipped, so they never become empty
                // tabs.
                if (emojiPkgMetaData == null || emojiPkgMetaData.items == null ||
                        emojiPkgMetaData.items.isEmpty()) {
                    continue;
                }
                List<GzbEmojicon> emojicons = new LinkedList<GzbEmojicon>();
                EmojiGroup group = new EmojiGroup(emojiPkgMetaData.src, emojicons, GzbEmojicon.Type.BIG_EXPRESSION);
                emojiconGroupEntities.add(group);

                // 添加emoji表情
                for (EmojiItemMetaData item : emojiPkgMetaData.items) {
                    GzbEmojicon emojicon = new GzbEmojicon();
                    emojicon.setType(GzbEmojicon.Type.BIG_EXPRESSION);
                    emojicon.setIconPath(item.thumbnailSrc);
                    emojicon.setBigIconPath(item.src);
                    emojicon.setIdentityCode(item.id);
                    emojicon.setCode(item.content);
                    emojicon.setEmojiItemMetaData(item);

                    emojicons.add(emojicon);
                }
            }
        }

        // The favorites tab depends on "emoticon.collect.enabled", which defaults to false.
        if (SharePreHelper.getGeneralConfig(this, "emoticon.collect.enabled", false)) {
            List<EmotionFavoriteItem> emotionFavoriteItems = GzbIMClient.getInstance().emojiModule().getEmotionFavorites();
            // Sorts the favorites list in place by its natural order before the icons are built.
            Collections.sort(emotionFavoriteItems);

            List<GzbEmojicon> emojicons = new LinkedList<GzbEmojicon>();
            // 添加收藏的表情
            for (EmotionFavoriteItem item : emotionFavoriteItems) {
                GzbEmojicon emojicon = new GzbEmojicon();
                emojicon.setType(GzbEmojicon.Type.BIG_EXPRESSION);
                emojicon.setIconPath(item.getDownloadURL());
                emojicon.setBigIconPath(item.getDownloadURL());
                // Identity codes combine file id and digest, so the same file with different
                // content gives a different code.
                emojicon.setIdentityCode(item.getFileId() + "_" + item.getDigest());
                emojicon.setName(item.getName());
                emojicon.setCode(item.getFileId());

                emojicons.add(emojicon);
            }

            // 删除收藏（其实就是进入表情收藏管理界面）
            GzbEmojicon emojicon = new GzbEmojicon();
            emojicon.setType(GzbEmojicon.Type.BIG_EXPRESSION);
            emojicon.setIcon(R.drawable.gzb_selector_delete_favorites_expression);
            emojicon.setPosition(R.drawable.gzb_selector_delete_favorites_expression);
            emojicon.setIdentityCode(String.valueOf(R.drawable.gzb_selector_delete_favorites_expression));
            emojicon.setCode("delete_favorite_emotion");
            emojicons.add(emojicon);

            EmojiGroup group = new EmojiGroup(R.drawable.gzb_selector_cover_favorites_expression, emojicons, GzbEmojicon.Type.BIG_EXPRESSION);
            emojiconGroupEntities.add(group);
        }

        // Nothing is set when no group was built, so the menu keeps what it already shows.
        if (emojiconGroupEntities != null && !emojiconGroupEntities.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((GzbEmojiconMenu) mChatInputMenu.getEmojiconMenu()).setEmojiconGroups(emojiconGroupEntities);
                }
            });
        }
    }

    /**
     * A change in favorites reloads every emoji group, which runs the EmojiListEvent handler
     * again.
     */
    @Override
    public void onChange(List<EmotionFavoriteItem> favoriteItems) {
        if (mChatInputPresenter != null) {
            mChatInputPresenter.loadEmojis();
        }
    }

    /**
     * The presenter's "@" trigger opens the member picker only in rooms; its result is handled
     * under REQUEST_CODE_SELECT_PEOPLE_FOR_AT.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true, priority = 0)
    public void onEvent(ChatInputPresenter.AtTriggerEvent event) {
        if (mGzbConversationType == GzbConversationType.CHATROOM) {
            SelectPeopleForAtActivity.startActivityForResult(this,
                    REQUEST_CODE_SELECT_PEOPLE_FOR_AT, new GzbId(mChatWithId, GzbIdType.CHATROOM));
        }
    }

    /**
     * Removes the text from the mention start up to the cursor, only in rooms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(ChatInputPresenter.AtMentionEvent event) {
        if (mGzbConversationType == GzbConversationType.CHATROOM && mMessageInput != null) {
            int curPos = mMessageInput.getSelectionStart();
            mMessageInput.getText().delete(event.start, curPos);
        }
    }

    /**
     * Prepares a conference from the room's members off the UI thread, then opens
     * ConfOperationActivity; unflagged events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onChatRoomEvent(final ChatRoomPresenter.RoomInfoEvent event) {
        if (event.flagged == true) {
            ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    int maxMemberCount = SharePreHelper.getGeneralConfig(ChatActivity.this, "conference.member.maxCount", 120);

                    ChatRoom chatRoom = event.room;
                    List<ChatRoomMember> members = chatRoom.getRoomMembers();
                    // Non-admins may start a conference only if the room allows it.
                    if (!chatRoom.getAdminId().getId().equals(mMyId.getId()) && !chatRoom.isCreateConfEnabled()) {
                        ToastUtils.showToast(ChatActivity.this, R.string.conf_disabled, Toast.LENGTH_SHORT);
                        return;
                    }

                    // The member limit comes from "conference.member.maxCount", default 120: with
                    // the default, 121 members are refused.
                    if (members.size() > maxMemberCount) {
                        ToastUtils.showToast(ChatActivity.this, R.string.exceed_max_member, Toast.LENGTH_SHORT);
                        return;
                    }

                    // The conference member list is rebuilt inside one database transaction; any
                    // exception shows conference_create_fail, ends the transaction without marking
                    // it successful, and opens nothing.
                    DBHelper.beginTransaction();
                    try {
                        String defaultCallNumType = SharePreHelper.getGeneralConfig(ChatActivity.this,
                                "conference.default.callNumType", "sipNum");
                        // The call type setting defaults to "sipNum"; any other value dials work
                        // cells where one is known.
                        GzbIMClient.getInstance().confModule().addConfMember(defaultCallNumType.equals("sipNum"));

                        List<ConfMemberInfo> memberList = new ArrayList<ConfMemberInfo>();
                        for (ChatRoomMember member : members) {
                            GzbId gzbId = member.getMemberJid();

                            ConfMemberInfo info = new ConfMemberInfo();
                            info.setGzbId(gzbId);

                            // Each member needs a dial number: the SIP account, or the member id
                            // when none is stored.
                            String sipNum = GzbIMClient.getInstance().contactModule().getSipAccount(gzbId.getId());
                            if (TextUtils.isEmpty(sipNum)) {
                                sipNum = gzbId.getId();
                            }
                            info.setSipAccount(sipNum);

                            VcardItem phone;
                            if (defaultCallNumType.equals("sipNum")) {
                                phone = new VcardItem(sipNum, 1);
                            } else {
                                String workCell = GzbIMClient.getInstance().contactModule().getWorkCell(gzbId.getId());

                                // In work-cell mode, members without a work cell fall back to
                                // their SIP number.
                                if (TextUtils.isEmpty(workCell)) {
                                    phone = new VcardItem(sipNum, 1);
                                } else {
                                    phone = new VcardItem(workCell, 2);
                                }
                                info.setMobile(workCell);
                            }

                            info.setPhone(phone);
                            String name = member.getMemberName();
                            // Members without a name are listed under their id.
                            if (TextUtils.isEmpty(name)) {
                                name = gzbId.getId();
                            }
                            info.setName(name);
                            memberList.add(info);
                        }

                        // The old list is cleared before the new one is added and sorted, so
                        // members from earlier conferences are not kept.
                        GzbIMClient.getInstance().confModule().clearConfMemberList();
                        GzbIMClient.getInstance().confModule().addConfMemberList(memberList);
                        GzbIMClient.getInstance().confModule().sortMemberListWithInitStatus();

                        DBHelper.setTransactionSuccessful();
                    } catch (Exception e) {
                        Logger.e(TAG, "prepare conf info failed:" + e);
                        ToastUtils.showToast(ChatActivity.this, R.string.conference_create_fail, Toast.LENGTH_SHORT);
                        return;
                    } finally {
                        DBHelper.endTransaction();
                    }

                    Intent operationIntent = new Intent(ChatActivity.this, ConfOperationActivity.class);
                    operationIntent.putExtra("view_flag", 3);
                    operationIntent.putExtra("chatroom_id", chatRoom.getChatRoomId().getId());
                    startActivity(operationIntent);
                }
            });
        }
    }

    /**
     * Rebuilds the extension panel in a fixed order: camera, pictures, file, red packet when
     * allowed, then session extension items.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(final ChatInputPresenter.SessionExtItemsEvent event) {
        List<GzbExtMenuPagerView.MenuItem> extendMenuItems = new LinkedList<GzbExtMenuPagerView.MenuItem>();

        // Devices that support video recording get the recording screen; others get a photo
        // capture entry instead.
        if (SdkVersion.isVideoRecordSupported()) {
            extendMenuItems.add(
                    new GzbExtMenuPagerView.MenuItem(ITEM_TAKE_VIDEO, getResources().getString(R.string.take_video),
                            ResourcesCompat.getDrawable(getResources(), R.drawable.gzb_more_action_camera_selector, null)) {

                        @Override
                        protected void onClick() {
                            if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
                                ToastUtils.showToast(ChatActivity.this, R.string.audio_occupied, Toast.LENGTH_SHORT);
                            } else {
                                Intent intent = new Intent(ChatActivity.this, RecordVideoActivity.class);
                                startActivityForResult(intent, VIDEO_WITH_DATA);
                            }
                        }
                    });
        } else {
            extendMenuItems.add(
                    new GzbExtMenuPagerView.MenuItem(ITEM_TAKE_PHOTO, getResources().getString(R.string.chat_take_photo),
                            ResourcesCompat.getDrawable(getResources(), R.drawable.gzb_more_action_camera_selector, null)) {

                        @Override
                        protected void onClick() {
                            if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
                                ToastUtils.showToast(ChatActivity.this, R.string.audio_occupied, Toast.LENGTH_SHORT);
                            } else {
                                // The photo goes into the IMAGE_SAVE folder under a generated
                                // name; mPhotoFile is kept so CAMERA_WITH_DATA can find it if the
                                // camera returns no Uri.
                                mPhotoFile = new File(new File(PATHConstant.IMAGE_SAVE), BitmapUtils.getPhotoFileName());
                                try {
                                    Intent intent = IntentUtils.photoCapture(mPhotoFile);
                                    startActivityForResult(intent, CAMERA_WITH_DATA);
                                } catch (SecurityException e) {
                                    ToastUtils.showToast(ChatActivity.this, R.string.permission_camera_dialog_content, Toast.LENGTH_SHORT);
                                    Logger.e(TAG, "take photo " + e);
                                }
                            }
                        }
                    });
        }

        extendMenuItems.add(new GzbExtMenuPagerView.MenuItem(ITEM_PICTURE, getResources().getString(R.string.image),
                getResources().getDrawable(R.drawable.gzb_more_action_photo_selector)) {

            @Override
            protected void onClick() {
                MultiImageSelectorActivity.startSelect(ChatActivity.this, PICTURE_WITH_DATA,
                        10, 1);
            }
        });

        extendMenuItems.add(new GzbExtMenuPagerView.MenuItem(ITEM_FILE, getResources().getString(R.string.share_file),
                getResources().getDrawable(R.drawable.gzb_more_action_file_selector)) {

            @Override
            protected void onClick() {
                Intent intent = new Intent(ChatActivity.this, FileSelectActivity.class);
                intent.putExtra("chat_with_id", mChatWithId);
                startActivityForResult(intent, ChatActivity.FILE_WITH_DATA);
            }
        });

        // The red packet entry appears only in private chats and rooms, with the remote switch on
        // and a non-empty peer who is not the current user.
        if ((GzbConversationType.PRIVATE.equals(mGzbConversationType) ||
                GzbConversationType.CHATROOM.equals(mGzbConversationType)) &&
                RedPacketAlipayUtil.isRedPacketRemoteSwitchOpened(this) &&
                !TextUtils.isEmpty(mChatWithId) &&
                !mChatWithId.equals(GzbIMClient.getInstance().getCurrentUserId())) {

            extendMenuItems.add(new GzbExtMenuPagerView.MenuItem(ITEM_RED_PACKET, getResources().getString(R.string.red_packet),
                    getResources().getDrawable(R.drawable.gzb_more_action_red_packet_selector)) {

                @Override
                protected void onClick() {
                    // The switch is checked again on tap because it may have closed after the menu
                    // was built.
                    if (RedPacketAlipayUtil.isRedPacketRemoteSwitchOpened(ChatActivity.this)) {
                        if (GzbConversationType.PRIVATE.equals(mGzbConversationType)) {
                            RedPacketAlipayUtil.startSingleRedPacket(ChatActivity.this, mChatWithId, new RPSendPacketCallback() {
                                @Override
                                public void onGenerateRedPacketId(String redPacketId) {
                                }

                                @Override
                                public void onSendPacketSuccess(RedPacketInfo redPacketInfo) {
                                    // The packet message is sent only if the presenter still
                                    // exists when the payment flow reports success.
                                    if (mChatInputPresenter != null) {
                                        mChatInputPresenter.sendRedPacket(redPacketInfo, mChatWithId, mGzbConversationType);
                                    }
                                }
                            });
                        } else if (GzbConversationType.CHATROOM.equals(mGzbConversationType)) {
                            RedPacketAlipayUtil.startGroupRedPacket(ChatActivity.this, mChatWithId, 0, new RPSendPacketCallback() {
                                @Override
                                public void onGenerateRedPacketId(String redPacketId) {
                                }

                                @Override
                                public void onSendPacketSuccess(RedPacketInfo redPacketInfo) {
                                    if (mChatInputPresenter != null) {
                                        mChatInputPresenter.sendRedPacket(redPacketInfo, mChatWithId, mGzbConversationType);
                                    }
                                }
                            });
                        }
                    } else {
                        ToastUtils.showToast(ChatActivity.this, R.string.red_packet_disabled, Toast.LENGTH_SHORT);
                    }
                }
            });
        }

        if(event.sessionExtItems != null && !event.sessionExtItems.isEmpty()) {
            int index = 0;
            // Only items with an agent that are available on Android are added; index counts added
            // items only, so ids run 100, 101, 102 with no gaps.
            for (final SessionExtItem item : event.sessionExtItems) {
                if (item.getAppAgent() != null && item.isAvailableInAndroid()) {
                    String iconURL = item.getAppAgent() != null ? item.getAppAgent().getIconUrl() : null;
                    extendMenuItems.add(new GzbExtMenuPagerView.MenuItem(100 + index, item.getName(),
                            getResources().getDrawable(R.drawable.gzb_icon_default_app), iconURL) {

                        @Override
                        protected void onClick() {
                            final StringBuilder sb = new StringBuilder();
                            sb.append("{");
                            // Produces {"itemType": "sessionExt","sessionId": "<room or user
                            // jid>","sessionType": "<type name>"}, then encodes it like the
                            // message extension payload; on IOException the plain JSON is used.
                            String content = Strings.format("\"itemType\": \"sessionExt\",\"sessionId\": \"{sId}\",\"sessionType\": \"{sT}\"")
                                    .with("sId", GzbJid.getJid(new GzbId(mChatWithId, mGzbConversationType)))
                                    .with("sT", SessionType.getNameByConversationType(mGzbConversationType))
                                    .build();

                            sb.append(content);
                            sb.append("}");
                            content = sb.toString();
                            try {
                                content = BytesUtils.encode(content.getBytes(), 16);
                            } catch (IOException e) {
                                Logger.e(TAG, "#onEvent(ChatInputPresenter.LoadSessionExtItemsCompletedEvent event)", e);
                            }

                            String itemUrl = GzbIMClient.mServerAddr.replaceUrlDomain(item.getUrl());
                            String totalUrl = itemUrl + "&gzbExt=" + content;
                            openSessionExtMode(item, totalUrl);
                        }
                    });
                    index++;
                }
            }
        }

        if (mChatInputMenu != null) {
            mChatInputMenu.setExtendItems(extendMenuItems, 4, 2);
        }
    }

    /**
     * Refuses to open while the IM connection is down. Otherwise it opens in the in-app web view
     * unless the agent asks for OUTER.
     */
    public void openSessionExtMode(SessionExtItem item, String url) {
        if (GzbIMClient.getInstance().getConnState() != GzbConnection.ConnState.CONNECTED) {
            ToastUtils.showToast(this, R.string.network_wrong, Toast.LENGTH_SHORT);
        } else {
            boolean isInnerWeb = item.getAppAgent() == null || item.getAppAgent().getShowMode() != AppAgent.ShowMode.OUTER;
            OpenUrlUtils.openUrl(this, url, isInnerWeb, null);
        }
    }

    /**
     * Maps desktop-online, mobile-online and desktop-away to their labels, and every other status
     * type to status_disconnect.
     */
    public static String getStatusString(Context context,StatusType statusType) {
        String status;
        switch(statusType) {
            case STATUS_PC_ONLINE:
                status = context.getResources().getString(R.string.status_uc_online);
                break;
            case STATUS_MOBILE_ONLINE:
                status = context.getResources().getString(R.string.status_mobile_online);
                break;
            case STATUS_PC_AWAY:
                status = context.getResources().getString(R.string.status_away);
                break;
            default:
                status = context.getResources().getString(R.string.status_disconnect);
        }
        return status;
    }

    /**
     * show theme warning dialog
     */
    public Dialog showWarningDialog(String string, boolean isCancelable) {
        // The OK button finishes this activity, so confirming the friend-request success dialog
        // closes the chat.
        return new MaterialDialog.Builder(this).theme(Theme.LIGHT)
                .title(R.string.tip).content(string)
                .cancelable(isCancelable).positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        ChatActivity.this.finish();
                    }
                }).show();
    }

    /**
     * When the peer is removed as a friend and is now a stranger, the friend prompt returns and
     * the buttons and input are hidden. When a request is accepted, the input and private buttons
     * come back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteFriendEvent(FriendMsgEvent event) {
        if (event.getEvent() == FriendMsgEvent.EventType.RECEIVED_DELETE_MSG ||
                event.getEvent() == FriendMsgEvent.EventType.FRIEND_DODELETE_MSG) {
            if (event.getUserId().equals(GzbIdUtils.generateJid(mChatWithId, GzbIdType.PRIVATE))
                    && GzbIMClient.getInstance().contactModule().isStranger(mChatWithId)) {
                mOperationText.setVisibility(View.VISIBLE);
                mOperationText.setText(R.string.sub_business_friend);
                mOperationText.setTextColor(getResources().getColor(R.color.gray_666666));
                mJeChatBarButtonLayout.hideAllButtons();
                mChatInputMenu.setVisibility(View.GONE);
            }
        } else if (event.getEvent() == FriendMsgEvent.EventType.FRIEND_DOACCEPT_MSG ||
                event.getEvent() == FriendMsgEvent.EventType.RECEIVED_ACCEPTAPPLY_MSG) {
            mOperationText.setVisibility(View.GONE);
            mChatInputMenu.setVisibility(View.VISIBLE);
            mJeChatBarButtonLayout.showPrivateButtons(mChatWithId, true);
        }
    }

    /**
     * OUTER opens the system browser and every other mode opens AppWebViewActivity.
     */
    private void openBrowser(String url, int appShowMode) {
        if (appShowMode == AppAgent.ShowMode.OUTER.getValue()) {
            AppWebViewActivity.openOuterBrowser(this, url);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("web_url", url);
            startActivity(IntentUtils.openWebView(this, AppWebViewActivity.class, bundle));
        }
    }

    /**
     * A missing agent falls back to the in-app mode.
     */
    private void openWebApp(AppAgent webapp, String url) {
        if (webapp != null) {
            openBrowser(url, webapp.getShowMode().getValue());
        } else {
            openBrowser(url, AppAgent.ShowMode.INNER.getValue());
        }
    }

    /**
     * Switches the list into selection mode and replaces the toolbar's back action with a cancel
     * that exits the mode. It shows the multi-select bar with all actions disabled and reveals the
     * search button.
     */
    public void enterMultiSelectedMode() {
        if (mChatFragment == null || mChatFragment.getChatAdapter() == null) {
            return;
        }

        // Puts the adapter into selection mode through setMultiSelectMode; the arguments differ
        // from the exit call.
        mChatFragment.getChatAdapter().setMultiSelectMode(true, false);

        if(mChatInputMenu != null) {
            mChatInputMenu.hideAllMenus();
        }

        if(mToolBar != null) {
            mToolBar.setNavigationIcon(R.drawable.gzb_icon_multiselect_cancel);
            mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitMultiSelectedMode();
                }
            });

            // Uses INVISIBLE, and only when the buttons were visible, so exitMultiSelectedMode
            // restores exactly the buttons it hid.
            if(mJeChatBarButtonLayout != null && mJeChatBarButtonLayout.getVisibility() == View.VISIBLE) {
                mJeChatBarButtonLayout.setVisibility(View.INVISIBLE);
            }
        }

        if(mMultiSelectedMenu != null) {
            mMultiSelectedMenu.setVisibility(View.VISIBLE);

            // All actions start disabled; onCheckedChanged enables them once something is
            // selected.
            mForwardMenuItem.setEnabled(false);
            mSaveMenuItem.setEnabled(false);
            mDeleteMenuItem.setEnabled(false);
            mMoreMenuItem.setEnabled(false);
        }

        View searchButton = ViewUtils.findView(this, R.id.btn_search);
        if (searchButton != null) {
            searchButton.setVisibility(View.VISIBLE);

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes a copy of the current selection to the search screen, whose result
                    // scrolls to the chosen message.
                    List<BaseMessage> selectedMsgs = new LinkedList<BaseMessage>();
                    if (mChatFragment != null && mChatFragment.getChatAdapter() != null) {
                        selectedMsgs.addAll(mChatFragment.getChatAdapter().getSelectedMessages());
                    }

                    SearchChatMsgActivity.startActivityForResultAndSelected(ChatActivity.this,
                            mConversation.getChatWithId(), selectedMsgs, REQUEST_CODE_SEARCH_MSG_FOR_MULTI_SELECTED);
                }
            });
        }
    }

    /**
     * Reverses enterMultiSelectedMode: the adapter leaves selection mode, navigation goes back to
     * onClick, hidden buttons return, and the search button loses its listener.
     */
    public void exitMultiSelectedMode() {
        if (mChatFragment == null || mChatFragment.getChatAdapter() == null) {
            return;
        }

        mChatFragment.getChatAdapter().setMultiSelectMode(false, true);

        if(mToolBar != null) {
            mToolBar.setNavigationIcon(R.drawable.gzb_icon_back_n);
            mToolBar.setNavigationOnClickListener(this);

            if(mJeChatBarButtonLayout != null && mJeChatBarButtonLayout.getVisibility() == View.INVISIBLE) {
                mJeChatBarButtonLayout.setVisibility(View.VISIBLE);
            }
        }

        if(mMultiSelectedMenu != null) {
            mMultiSelectedMenu.setVisibility(View.GONE);
        }

        View searchButton = ViewUtils.findView(this, R.id.btn_search);
        if (searchButton != null) {
            searchButton.setVisibility(View.GONE);
            searchButton.setOnClickListener(null);
        }

        // Tells the fragment, through isJustFromMultiSelect, that multi-select just ended.
        mJustFromMultiSelect = true;
    }

    /**
     * Saves selected image and video messages into the IMAGE_SAVE folder and the gallery. It holds
     * the context weakly, shows a progress dialog during the work, and reports the result.
     */
    public static class SaveMsgAsyncTask extends AsyncTask<List<BaseMessage>, Void, Boolean> {

        private WeakReference<Context> mContextRef;
        /**
         * Generic failure text; doInBackground switches it to save_failed_type when an unsupported
         * message type is selected.
         */
        private int mErrorTip = R.string.save_failed;
        private MaterialDialog mDialog;

        public SaveMsgAsyncTask(Context context) {
            this.mContextRef = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown only while the context is alive.
            Context context = mContextRef.get();
            if(context != null) {
                mDialog = new MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT)
                        .progress(true, 0)
                        .content(R.string.saving)
                        .cancelable(false)
                        .build();
                mDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean isOk) {
            super.onPostExecute(isOk);

            if(mDialog != null) {
                mDialog.dismiss();
            }

            // On success the activity leaves multi-select mode and a toast appears. Failures show
            // a toast for the generic case and a dialog for the unsupported-type case.
            Context context = mContextRef.get();
            if(context != null) {
                if(isOk && context instanceof ChatActivity) {
                    ((ChatActivity)context).exitMultiSelectedMode();
                }

                if(isOk) {
                    ToastUtils.showToast(context, R.string.save_success, Toast.LENGTH_SHORT);
                } else {
                    if(mErrorTip == R.string.save_failed) {
                        ToastUtils.showToast(context, mErrorTip, Toast.LENGTH_SHORT);
                    } else {
                        String msg = context.getResources().getString(mErrorTip);
                        {
                            DialogUtils.showTipsDialog(context, context.getResources().getString(R.string.tip), msg, null);
                        }
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(List<BaseMessage>... params) {
            // A collected context makes the task report failure without saving anything.
            Context context = mContextRef.get();
            if(context == null) {
                return false;
            }

            boolean isOk = true;

            for(BaseMessage msg : params[0]) {
                if (msg != null && msg instanceof ImageMessage) {
                    // The save call comes before && isOk, so every message is still attempted
                    // after an earlier one fails; one failure makes the whole result false.
                    isOk = saveImageMsg(context, (ImageMessage) msg) && isOk;
                } else if (msg != null && msg instanceof VideoMessage) {
                    isOk = saveVideoMsg(context, (VideoMessage) msg) && isOk;
                } else {
                    // Any other message type fails the batch and switches the error text to
                    // save_failed_type.
                    isOk = false;
                    mErrorTip = R.string.save_failed_type;
                }
            }

            try {
                // Delays the result by one second after saving, keeping the progress dialog up
                // that long.
                Thread.sleep(1000L);
            } catch (Exception e) {
            }

            return isOk;
        }

        /**
         * Saves a video: a directory path becomes "<videoId>.mp4" inside it, a missing file is
         * downloaded first, and the file is copied into IMAGE_SAVE and added to the gallery.
         */
        private boolean saveVideoMsg(Context context, VideoMessage msg) {
            File file = new File(msg.getVideoPath());
            if (file.isDirectory()) {
                file = new File(file, msg.getVideoId() + ".mp4");
            }

            if(!file.exists()) {
                String serverURL = GzbIMClient.mServerAddr.replaceUrlDomain(msg.getVideoUrl());
                // The download URL is the server-adjusted video URL plus the download token as its
                // query.
                String downloadURL = serverURL + "?token=" + GzbIMClient.getInstance().getDownloadToken(context);

                boolean isDownloaded = downloadFile(downloadURL, file);
                if (!isDownloaded) {
                    return false;
                } else {
                    File saveDir = new File(PATHConstant.IMAGE_SAVE);
                    if(!saveDir.exists()) {
                        saveDir.mkdirs();
                    }

                    File targetFile = new File(saveDir, file.getName());

                    // A file already at the target path is not copied and is only added to the
                    // gallery.
                    if(file.equals(targetFile)) {
                        FileManageUtils.addFileToGallery(context, targetFile);
                        return true;
                    }

                    boolean isOk = LogReportUtils.copyFile(file, targetFile);
                    if(isOk) {
                        FileManageUtils.addFileToGallery(context, targetFile);
                        return true;
                    }
                }
            } else {
                File saveDir = new File(PATHConstant.IMAGE_SAVE);
                if(!saveDir.exists()) {
                    saveDir.mkdirs();
                }

                File targetFile = new File(saveDir, file.getName());

                if(file.equals(targetFile)) {
                    FileManageUtils.addFileToGallery(context, targetFile);
                    return true;
                }

                boolean isOk = LogReportUtils.copyFile(file, targetFile);
                if(isOk) {
                    FileManageUtils.addFileToGallery(context, targetFile);
                    return true;
                }
            }

            return false;
        }

        /**
         * Downloads with a copy of the shared client that allows one minute to connect and three
         * minutes each to read and write.
         */
        private boolean downloadFile(String url, File targetFile) {
            Request request = new Request.Builder().url(url).build();

            OkHttpClient downloadOkHttp = OkHttpHelper.cloneOkHttpsClient().newBuilder().
                    connectTimeout(1, TimeUnit.MINUTES).readTimeout(3, TimeUnit.MINUTES).
                    writeTimeout(3, TimeUnit.MINUTES).build();

            Response response = null;
            Source source = null;
            BufferedSink sink = null;
            boolean isSuccess = false;
            try {
                response = OkHttpHelper.execute(downloadOkHttp, request);
                // The target file is written even when the HTTP status is not successful. It then
                // returns false, and the file is removed from disk.
                if(!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                source = response.body().source();
                sink = Okio.buffer(Okio.sink(targetFile));
                sink.writeAll(source);
                sink.flush();
                // Success is decided by the HTTP status only after the body has been fully
                // written; an exception leaves it false.
                isSuccess = response.isSuccessful();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            } finally {
                if(sink != null) {
                    try {
                        sink.close();
                    } catch (Exception e) {
                    }
                }
                if (source != null) {
                    try {
                        source.close();
                    } catch (Exception e) {
                    }
                }
            }

            if (!isSuccess) {
                targetFile.delete();
            }
            return isSuccess;
        }

        /**
         * Uses the local file when it exists. Otherwise it downloads the LARGE thumbnail with the
         * token through Glide, then copies the file under a new unique name into IMAGE_SAVE and
         * adds it to the gallery.
         */
        private Boolean saveImageMsg(Context context, ImageMessage msg) {
            String filePath = msg.getFilePath();
            File file = null;
            if (FileSizeUtils.isFileExist(filePath)) {
                file = new File(filePath);
            }

            String imageURL = msg.getImageUrl();
            if (file == null && !TextUtils.isEmpty(imageURL)) {
                GlideUrl url = new GlideUrlNoCacheToken.Builder().url(imageURL).
                        appendQueryParameter("thumbnail", ThumbnailType.LARGE.getName())
                        .appendQueryParameter("token", GzbIMClient.getInstance().getDownloadToken(context)).build();

                // Integer.MIN_VALUE is Glide's original-size value, and future.get blocks this
                // background thread until the download finishes or fails.
                FutureTarget<File> future = Glide.with(context)
                        .load(url).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
                try {
                    file = future.get();
                } catch (Exception e) {
                    Logger.e(TAG, "can not download image:" + e);
                } finally {
                    // Clearing the future releases Glide's request whether the download worked or
                    // not.
                    if(future != null) {
                        future.clear();
                    }
                }
            }

            if(file != null) {
                File saveDir = new File(PATHConstant.IMAGE_SAVE);
                if(!saveDir.exists()) {
                    saveDir.mkdirs();
                }

                // A UUID name keeps repeated saves of one image from overwriting each other; the
                // extension comes from the message's file name.
                File targetFile = new File(saveDir, "image_" + StringUtils2.generateUuid() + FileManageUtils.getExtensionName(msg.getName()));

                boolean isOk = LogReportUtils.copyFile(file, targetFile);
                if(isOk) {
                    FileManageUtils.addFileToGallery(context, targetFile);
                    return true;
                }
            }

            return false;
        }
    }
}
