/*
 * Drives the in-call screen for a single SIP call that may carry camera video and shared slides.
 * onAttach binds the host activity as ICallFragmentInteractionListener. onActivityCreated then
 * reads the arguments written by newInstance, disables the keyguard, registers with EventBus, and
 * runs initViews, setListeners and initData in that order, because each step uses views or fields
 * set by the step before. Call and video events arrive from the SIP module through the
 * ICallCallback methods and the video player listener, and they update the shared view fields, the
 * chronometer and the record and video button states. Microphone and camera permissions are
 * requested through Permissions4M, whose results reach cameraGranted, audioGranted, cameraDenied
 * and audioDenied through the generated proxy. onDestroy undoes the registrations, the keyguard
 * change and the sensor tracking.
 */
package com.renlelia.gzb.ui.fragment;

import android.Manifest.permission;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.event.VoIPSpeakOnChangedEvent;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.sipcall.CallerInfo;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.AudioFilePlayer;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.sdk.voip.PJSIP_ROLE;
import com.syvitec.sdk.voip.SharedVideoState;
import com.syvitec.sdk.voip.SipPhoneCall;
import com.syvitec.sdk.voip.VideoState;
import com.syvitec.sdk.voip.listener.ICallCallback;
import com.syvitec.uisdk.R;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.VibrateUtils;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.ICallFragmentInteractionListener;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.GzbAlertUtil;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.LazyLock;
import com.renlelia.gzb.utils.SensorManager;
import com.renlelia.gzb.view.CircleImageView;
import com.renlelia.gzb.view.DialerCallBarNew;
import com.renlelia.gzb.view.DigitsEditText;
import com.renlelia.gzb.view.DragRelativeLayout;
import com.renlelia.gzb.view.DtmfCallDialpad;
import com.renlelia.gzb.view.FlickerImageView;
import com.renlelia.gzb.view.GzbChronometer;
import com.renlelia.gzb.view.GzbConfTitleView;
import com.renlelia.gzb.view.GzbVideoPlayerView;
import com.renlelia.gzb.view.TextImageButton;
import com.renlelia.gzb.view.DialTonePlayer;
import com.joker.api.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jmav.SurfaceViewRenderer;

public class GzbVideoInCallFragment extends BaseFragment implements View.OnClickListener, ICallCallback, GzbDtmfDialogFragment.OnDtmfListener, DialerCallBarNew.OnDialActionListener, DtmfCallDialpad.OnDialKeyListener {
    /**
     * Bundle keys written by newInstance and read back in onActivityCreated; both sides must use
     * the same constants.
     */
    private static final String ACTION = "action";
    private static final String CALLNUMBER = "CallNumber";
    private static final String IS_VIDEO_SUPPORTED = "isVideoSupported";
    private static final String TAG = "GzbVideoInCallFragment";
    /**
     * Request code for the microphone permission. The generated proxy routes code 11 (0xB) to
     * audioGranted or audioDenied, so the two values must stay equal.
     */
    private static final int AUDIO_CODE = 0xB;
    private LinearLayout mAvatarViewLayout;
    private Wrapper mCameraPermission;
    private Wrapper mAudioPermission;
    /**
     * Request code for the camera permission. 0xA is 10, which the proxy maps to cameraGranted,
     * cameraDenied and cameraCustomRationale.
     */
    private static final int CAMERA_CODE = 0xA;
    private DragRelativeLayout mDragLayout;
    private CircleImageView mAvatarView;
    /**
     * Number, name, avatar and user id of the other party. They come from the arguments, and
     * matchExtPhoneNum fills them in later when the user id is missing.
     */
    private CallNumber mCallNumber;

    private GzbChronometer mChronometer;
    private TextView mCallingText;
    private TextView mCallNameText;
    private RelativeLayout mCallStatusQosLayout;
    private String mAction;
    /**
     * Holds the call start time that is used to restore elapsed time when the call is confirmed.
     * initData creates it once if it is still null.
     */
    private CallerInfo mCallerInfo;
    private LinearLayout mDialPadLayout;
    private DtmfCallDialpad mDtmfDialPad;
    private DigitsEditText mNumEditText;
    /**
     * Set true when the user picks the minimize item in hangUp, or through setBackToMain.
     */
    private boolean isBackToMain;
    /**
     * Wall-clock milliseconds when the chronometer was last started, either from initViews or from
     * the CONFIRMED callback.
     */
    private long mStartTime;
    private long mEndTime;
    private ICallFragmentInteractionListener mListener;
    /**
     * Debounce locks. Each click path locks for 3000 ms, and a second tap while locked only shows
     * the operation-too-frequent toast.
     */
    private LazyLock mRecordLazyLock;
    private LazyLock mVideoLazyLock;

    private MainThreadExecutor mMainThreadExecutor;
    private DialerCallBarNew mDialerVideoCallBar;
    private ImageView mCallVideoImg;
    private TextImageButton mBtnDialpad;
    private TextImageButton mBtnMsg;
    private TextImageButton mBtnRecord;
    private TextImageButton mBtnStartVideo;
    private FlickerImageView mRecTipView;

    /**
     * Animation for fading in dial pad
     */
    private Animation mEnterAnimation;

    /**
     * Animation for fading out dial pad
     */
    private Animation mExitAnimation;

    /**
     * Sound effect (feedback) player
     */
    private DialTonePlayer mDialFeedback;

    /**
     * Proximity tracking runs while the call is voice-only. It is stopped whenever local preview
     * or remote video is shown, and restarted once neither is showing.
     */
    private SensorManager mProximitySensorManager;

    private boolean isVideoSupported;

    private KeyguardManager mKeyguardManager;

    /**
     * Disabled in onActivityCreated and re-enabled in onDestroy, so the call screen stays usable
     * while the device is locked.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;

    private GzbVideoPlayerView mVideoPlayerView;

    private GzbConfTitleView mShareVideoTitleView;

    /**
     * Network-failure voice prompt. It is created on the first failure and released in onDestroy.
     */
    AudioFilePlayer mFilePlayer;

    /**
     * Starts with the minimize flag cleared and with separate debounce locks for recording and for
     * video.
     */
    public GzbVideoInCallFragment() {
        isBackToMain = false;
        mRecordLazyLock = LazyLock.getInstance();
        mVideoLazyLock = LazyLock.getInstance();
    }

    /**
     * Packs the call number, the launch action string and whether this call supports video into
     * the fragment arguments. The action decides, in initViews and initData, whether a new call is
     * placed or an existing one is shown.
     */
    public static GzbVideoInCallFragment newInstance(CallNumber callNumber, String action, boolean isVideoSupportbyCall) {
        GzbVideoInCallFragment fragment = new GzbVideoInCallFragment();
        Bundle args = new Bundle();
        args.putParcelable(CALLNUMBER, callNumber);
        args.putString(ACTION, action);
        args.putBoolean(IS_VIDEO_SUPPORTED, isVideoSupportbyCall);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gzb_fragment_video_incall, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read before any view setup, because initViews dereferences mAction and
        // initData dereferences mCallNumber.
        setFragmentBackground(getResources().getColor(R.color.black_111111));
        if (getArguments() != null) {
            mCallNumber = getArguments().getParcelable(CALLNUMBER);
            mAction = getArguments().getString(ACTION);
            isVideoSupported = getArguments().getBoolean(IS_VIDEO_SUPPORTED);
        }
        Logger.d(TAG, "callNumber: " + mCallNumber);
        // Executor used for the delayed call retry, the dialpad restore and the delayed close on
        // code 503; onDestroy shuts it down.
        mMainThreadExecutor = MainThreadExecutor.newInstance();

        mDialerVideoCallBar = (DialerCallBarNew) getViewById(getView(), R.id.dialer_video_call_bar);
        mProximitySensorManager = new SensorManager(getActivity());
        mKeyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = mKeyguardManager
                .newKeyguardLock("unLock");

        //禁用键盘
        if (mKeyguardLock != null) {
            mKeyguardLock.disableKeyguard();
        }

        // Registration lets onEvent receive speaker-route changes; it is paired with unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
        // Order matters: setListeners needs the views bound by initViews, and initData calls
        // hangFree and setStatus on those views.
        initViews();
        setListeners();
        initData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast when the host does not implement the listener, because hangupCall, hangUp,
        // onClick and the disconnect callbacks call finishActivity, backToMain and openChat on it.
        if (context instanceof ICallFragmentInteractionListener) {
            mListener = (ICallFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ICallFragmentInteractionListener");
        }
    }

    @Override
    protected void initViews() {
        mEnterAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.gzb_enter_alpha);
        mExitAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.gzb_exit_alpha);

        // The tone player is built once per fragment instance and started here, so that OnDtmf and
        // onTrigger can call playTone.
        if (mDialFeedback == null) {
            mDialFeedback = new DialTonePlayer(getActivity(), false);
        }
        mDialFeedback.start();

        mDragLayout = (DragRelativeLayout) getViewById(getView(), R.id.dragLayout);
        mChronometer = (GzbChronometer) getViewById(getView(), R.id.call_time_text);
        mCallNameText = (TextView) getViewById(getView(), R.id.callee_name);
        mCallingText = (TextView) getViewById(getView(), R.id.calling);
        mAvatarView = (CircleImageView) getViewById(getView(), R.id.callee_avatar);
        mCallStatusQosLayout = (RelativeLayout) getViewById(getView(), R.id.call_status_qos_layout);
        mDialPadLayout = (LinearLayout) getViewById(getView(), R.id.dialpad_layout);
        mAvatarViewLayout = (LinearLayout) getViewById(getView(), R.id.avatar_view_layout);
        mDtmfDialPad = (DtmfCallDialpad) getViewById(getView(), R.id.dialPad);
        mNumEditText = (DigitsEditText) getViewById(getView(), R.id.num_input2);
        mBtnDialpad = (TextImageButton) getViewById(getView(), R.id.btn_dialpad);
        mBtnMsg = (TextImageButton) getViewById(getView(), R.id.btn_msg);
        mBtnRecord = (TextImageButton) getViewById(getView(), R.id.btn_record);
        mBtnStartVideo = (TextImageButton) getViewById(getView(), R.id.btn_video);
        mRecTipView = (FlickerImageView) getViewById(getView(), R.id.iv_rec_tip);
        mCallVideoImg = (ImageView) getViewById(getView(), R.id.callee_video);
        mShareVideoTitleView = (GzbConfTitleView) getViewById(getView(), R.id.share_video_title);
        mVideoPlayerView = (GzbVideoPlayerView) getViewById(getView(), R.id.video_player_view);
        // Registers the video player as the draggable child of the drag layout;
        // onZoomInLocalPreview releases it and captures it again.
        mDragLayout.captureChildViewById(R.id.video_player_view);
        mAvatarView.setBorderWidth(5);

        // There are three cases. An outgoing or still-ringing call shows the waiting-for-answer
        // text. A conf_fix_action launch changes nothing here. Anything else is an already
        // connected call, so the timer starts at once.
        CallState callState = GzbVoIPClient.getInstance().sipCallModule().getCallState();
        if (mAction.equals("make_call_action")|| callState == CallState.EARLY || callState == CallState.CALLING) {
            mCallingText.setText(R.string.wait_for_answer);
        } else if (mAction.equals("conf_fix_action")) {

        } else {
            mChronometer.setVisibility(View.VISIBLE);
            mCallStatusQosLayout.setVisibility(View.VISIBLE);

            mStartTime = new Date().getTime();
            mCallingText.setVisibility(View.INVISIBLE);
            mChronometer.setBase(SystemClock.elapsedRealtime());

            // When returning to a running call, elapsed time is rebuilt from the call log date,
            // parsed as epoch milliseconds. With mStartTime 5,060,000 and a log date of 5,000,000,
            // the chronometer resumes at 60,000 ms, one minute. An unparsable date skips
            // setMsElapsed.
            if (mAction.equals("comeback_call_action") && GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
                SipPhoneCall sipPhoneCall = GzbVoIPClient.getInstance().sipCallModule().getCurrentCall();
                if (sipPhoneCall.getSipCallLog() != null) {
                    try {
                        long callBackStartTime = Long.parseLong(sipPhoneCall.getSipCallLog().getCallDate());
                        mChronometer.setMsElapsed(mStartTime - callBackStartTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Any other connected case counts from zero.
                mChronometer.setMsElapsed(0);
            }

            if (mCallerInfo != null && mCallerInfo.getCallTime() == 0) {
                mCallerInfo.setCallTime(mStartTime);
            }
            mChronometer.start();
            mBtnDialpad.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setListeners() {
        mDtmfDialPad.setOnDialKeyListener(this);
        mDtmfDialPad.setOnDialKeyListener(this);
        mDialerVideoCallBar.setOnDialActionListener(this);
        mBtnDialpad.setOnClickListener(this);
        mBtnMsg.setOnClickListener(this);
        mBtnRecord.setOnClickListener(this);
        mBtnStartVideo.setOnClickListener(this);
        mCallVideoImg.setOnClickListener(this);
        mVideoPlayerView.setOnDialActionListener(this);

        // Bridges the video player view to the SIP module. The view reports user actions and
        // render surfaces, and these callbacks forward them and adjust the avatar, buttons, toasts
        // and proximity tracking.
        mVideoPlayerView.setVideoPlayerListener(new GzbVideoPlayerView.IVideoPlayerListener() {
            @Override
            public boolean isMuteState() {
                // Lets the player mirror the mute state held by the call bar.
                return mDialerVideoCallBar.isMute();
            }

            @Override
            public void onSwitchCamera() {
                GzbVoIPClient.getInstance().sipCallModule().SwitchCamera();
            }

            @Override
            public void onZoomInLocalPreview() {
                // Releasing and then capturing re-registers the player with the drag layout after
                // the preview is resized.
                mDragLayout.releaseChildViewById(R.id.video_player_view);
                mDragLayout.captureChildViewById(R.id.video_player_view);
            }

            @Override
            public void onRemoteVideoShow(int videoSsrc, boolean isShow, SurfaceViewRenderer videoView, int videoType) {
                Logger.i(TAG, "onRemoteVideoShow, ssrc: " + videoSsrc
                        + ", enabled: " + isShow + ", videoType: " + videoType);
                // videoType 0 routes the surface to camera video; any other value routes it to
                // shared slides.
                if(videoType == 0){
                    GzbVoIPClient.getInstance().sipCallModule().RemoteVideoShow(videoSsrc, isShow, videoView);
                } else {
                    GzbVoIPClient.getInstance().sipCallModule().RemoteSlidesShow(videoSsrc, isShow, videoView);
                }
                // Once the remote view is hidden and no local preview shows, the call is
                // voice-only again, so proximity tracking resumes.
                if (!isShow && !mVideoPlayerView.isLocalVideoShowing() && mProximitySensorManager != null) {
                    mProximitySensorManager.startTracking();
                }
            }

            @Override
            public void onRemoteVideoStatus(int videoSsrc, boolean isOn, SurfaceViewRenderer videoView) {
                Logger.i(TAG, "onRemoteVideoStatus, ssrc: " + videoSsrc + ", on: " + isOn);
                // When the remote camera turns on, the callee video button appears over a shaded
                // avatar. When it turns off, the button hides, and if the player was showing
                // camera video (type 0) that view is closed with a toast.
                if (isOn) {
                    mCallVideoImg.setVisibility(View.VISIBLE);
                    mAvatarView.setShadeColor(getResources().getColor(R.color.black_99000000));
                    mAvatarView.setBorderColor(getActivity().getResources().getColor(R.color.white_ffffff));
                    ToastUtils.showToast(getActivity(), R.string.str_remote_video_ready, Toast.LENGTH_SHORT);
                } else {
                    mCallVideoImg.setVisibility(View.GONE);
                    mAvatarView.setShadeVisibility(false);
                    mAvatarView.setBorderColor(getActivity().getResources().getColor(R.color.black_000000));
                        if (mVideoPlayerView.getVideoType() == 0){
                        if (mVideoPlayerView.isRemoteVideoShowing()) {
                            ToastUtils.showToast(getActivity(), R.string.str_remote_video_close, Toast.LENGTH_SHORT);
                            mVideoPlayerView.captureDeferredViews();
                        }
                    }
                }
            }

            @Override
            public void onRemoteSlidesStatus(boolean isOn, SurfaceViewRenderer videoView) {
                Logger.i(TAG, "onRemoteSlidesStatus, , on: " + isOn);
                // When slides turn on, the title bar appears with the caller's name, and tapping
                // it opens the slides. When they turn off, the bar animates out and an open slides
                // view (type 1) is closed.
                if (isOn) {
                    if (mShareVideoTitleView != null) {
                        mShareVideoTitleView.setVisibility(View.VISIBLE);
                        mShareVideoTitleView.setVideoTitleText(mCallNumber.getUserName());
                        mShareVideoTitleView.animateShareVideoIn();
                    }
                } else {
                    if (mShareVideoTitleView != null) {
                        mShareVideoTitleView.animateShareVideoOut(false);
                    }
                    if (mVideoPlayerView.getVideoType() == 1) {
                        if (mVideoPlayerView.isRemoteVideoShowing()) {
                            ToastUtils.showToast(getActivity(), R.string.gzb_closescreen, Toast.LENGTH_SHORT);
                            mVideoPlayerView.captureDeferredViews();
                        }
                    }
                }
            }

            @Override
            public void onLocalVideoPreView(boolean open, SurfaceViewRenderer videoView) {
                // Starting preview hands the renderer to the SIP module to send local video, and
                // stopping it stops the send. The button status follows: 4 while sending, 1 after.
                if (open) {
                    GzbVoIPClient.getInstance().sipCallModule().LocalVideoSend(videoView);
                    mBtnStartVideo.setStatus(4);
                } else {
                    GzbVoIPClient.getInstance().sipCallModule().stopLocalVideo(videoView);
                    mBtnStartVideo.setStatus(1);
                }
            }

            @Override
            public void onReplayLocalVideo(SurfaceViewRenderer videoView) {
                GzbVoIPClient.getInstance().sipCallModule().replayLocalVideo(videoView);
            }

            @Override
            public void onVideoSendFailed(int callId, int localErrno) {
                Logger.d(TAG, "VIDEO_SEND_ERROR! call id:" + callId + ", error code:" + localErrno);
                // Errors -1 and -2 pick specific toasts. Every failure then closes the preview,
                // re-enables proximity tracking when no remote video shows, and clears preview
                // mode so that onResume and initData do not restore it.
                if(localErrno == -1){
                    ToastUtils.showToast(getActivity(), R.string.call_nosupport_video, Toast.LENGTH_SHORT);
                } else if(localErrno == -2){
                    ToastUtils.showToast(getActivity(), R.string.call_nolicense_video, Toast.LENGTH_SHORT);
                }
                if (mVideoPlayerView.isLocalVideoShowing()) {
                    mVideoPlayerView.closeLocalVideoPreview();
                }
                if (!mVideoPlayerView.isRemoteVideoShowing() && mProximitySensorManager != null) {
                    mProximitySensorManager.startTracking();
                }
                GzbVoIPClient.getInstance().sipCallModule().setPreviewMode(false);
            }

            @Override
            public void onRatationChanged(int screenOrientation) {
                // Skipped when the fragment is detached, since getActivity() returns null then.
                if(getActivity() != null){
                    getActivity().setRequestedOrientation(screenOrientation);
                }
            }
        });

        mShareVideoTitleView.setCallBack(new GzbConfTitleView.ICallBack() {
            @Override
            public void onConfTitleClick() {
            }

            @Override
            public void onVideoTitleClick() {
                // Opens shared slides with second argument 1, whereas the callee video button uses
                // 0. Without a network, only a toast shows.
                if (!NetworkUtils.isNetworkConnected(getActivity())) {
                    ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                    return;
                }
                if (!mVideoPlayerView.isRemoteVideoShowing()) {
                    mVideoPlayerView.showRemoteVideo(0, 1);
                    if (mProximitySensorManager != null) {
                        mProximitySensorManager.stopTracking();
                    }
                }
            }
        });
        // Both callbacks are removed in onDestroy; otherwise call events would keep reaching a
        // destroyed fragment.
        GzbVoIPClient.getInstance().sipCallModule().addCallCallback(this);
        GzbVoIPClient.getInstance().sipCallModule().addVideoCallback(mVideoPlayerView);
    }

    /**
     * Shows the weak-network text and plays a spoken prompt: the US locale gets the _en file and
     * any other locale the _cn file. The player is created on the first failure and then reused,
     * and nothing plays when the fragment is detached.
     */
    private void onMakeCallFailedForNetworkReason() {
        mCallingText.setText(R.string.weak_network);
        if (getActivity() != null) {
            if (mFilePlayer == null) {
                if (LanguageUtils.getSuitableLocale(getContext()) == Locale.US) {
                    mFilePlayer = new AudioFilePlayer(getActivity(), "VS_network_en.mp3");
                } else {
                    mFilePlayer = new AudioFilePlayer(getActivity(), "VS_network_cn.mp3");
                }
            }
            mFilePlayer.play();
        }
    }

    private void initData() {
        // Only outgoing and conf_fix_action launches place a call. With no network, the failure
        // prompt plays. With the SIP account online, the call is placed at once. Otherwise
        // keepAlive is sent and a single retry runs after 2000 ms, which fails with the prompt if
        // the account is still offline.
        if (mAction.equals("make_call_action") || mAction.equals("conf_fix_action")) {
            if (!NetworkUtils.isNetworkConnected(getActivity())) {
                onMakeCallFailedForNetworkReason();
            } else if (GzbVoIPClient.getInstance().sipCallModule().isSipAccountOnline()) {
                mCallingText.setText(R.string.wait_for_answer);
                // 发起呼叫
                if (requestAudioPermission()) {
                    if (!GzbVoIPClient.getInstance().sipCallModule().makeCall(mCallNumber)) {
                        onMakeCallFailedForNetworkReason();
                    }
                }
            } else {
                mCallingText.setText(R.string.weak_network);
                GzbVoIPClient.getInstance().keepAlive();
                mMainThreadExecutor.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (GzbVoIPClient.getInstance().sipCallModule().isSipAccountOnline()) {
                            mCallingText.setText(R.string.wait_for_answer);
                            // 发起呼叫
                            if (getActivity() != null && !ContextUtils.isActivityDestroyed(getActivity())) {
                                if (requestAudioPermission()) {
                                    if (!GzbVoIPClient.getInstance().sipCallModule().makeCall(mCallNumber)) {
                                        onMakeCallFailedForNetworkReason();
                                    }
                                }
                            }
                        } else {
                            onMakeCallFailedForNetworkReason();
                        }
                    }
                }, 2000);
            }
        }
        // An existing call, such as one returned to from the main screen, sets the mute, speaker,
        // video, slides, record and preview states. With no call, the video and record buttons get
        // status 2.
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
            mDialerVideoCallBar.setMute(GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().isMuted());
            mDialerVideoCallBar.updateMuteIcon(GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().isMuted());
            Logger.i(TAG, "initData, to set speakerMode");
            hangFree(GzbVoIPClient.getInstance().sipCallModule().isSpeakerMode());

            VideoState cameraState = GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().getVideoState();
            SharedVideoState slidesState = GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().getSharedVideoState();
            // Remote camera is already on, so the callee video button is shown over a shaded
            // avatar, as in onRemoteVideoStatus(true).
            if (isVideoSupported && cameraState == VideoState.VIDEO_START){
                mAvatarView.setShadeColor(getResources().getColor(R.color.black_cc000000));
                mAvatarView.setBorderColor(getActivity().getResources().getColor(R.color.white_ffffff));
                mCallVideoImg.setVisibility(View.VISIBLE);
            }

            if (isVideoSupported && slidesState == SharedVideoState.SLIDES_START){
                mShareVideoTitleView.setVideoTitleText(mCallNumber.getUserName());
                mShareVideoTitleView.setVisibility(View.VISIBLE);
                mShareVideoTitleView.animateShareVideoIn();
            }

            // Video can start only on a confirmed call that supports video; otherwise the button
            // gets status 2.
            if(isVideoSupported && GzbVoIPClient.getInstance().sipCallModule().getCallState() == CallState.CONFIRMED){
                mBtnStartVideo.setStatus(1);
            } else {
                mBtnStartVideo.setStatus(2);
            }

            // Recording state takes priority over call state: a recording call shows status 4 with
            // the blinking tip, a confirmed call shows 1, and anything else shows 2.
            if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().isRecording()) {
                mBtnRecord.setStatus(4);
                mRecTipView.start();
            } else if (GzbVoIPClient.getInstance().sipCallModule().getCallState() == CallState.CONFIRMED) {
                mBtnRecord.setStatus(1);
                mRecTipView.stop();
            } else {
                mBtnRecord.setStatus(2);
            }
        } else {
            mBtnStartVideo.setStatus(2);
            mBtnRecord.setStatus(2);
        }

        // A call without a user id is looked up by number. The lookup may finish asynchronously
        // and later set the message button back to status 1.
        if (mCallNumber.getUserId() == null) {
            matchExtPhoneNum(mCallNumber.getCallNumber());
        }

        // With still no user id, chat cannot be opened; onClick also checks the id before calling
        // openChat.
        if (mCallNumber.getUserId() == null)
            mBtnMsg.setStatus(2);

        String phoneNum = null;
        // SIP account numbers are parsed into a displayable number; other numbers are shown as
        // they are.
        if (mCallNumber.getNumberAttrId().equals("sipAccount")) {
            phoneNum = GzbIdUtils.parseSipAcc(mCallNumber.getCallNumber());
        } else {
            phoneNum = mCallNumber.getCallNumber();
        }

        // Display precedence is the user name, then the number when the show mode allows it;
        // otherwise the name line is hidden.
        if (!TextUtils.isEmpty(mCallNumber.getUserName())) {
            mCallNameText.setText(mCallNumber.getUserName());
        } else if (mCallNumber.getShowMode() == ShowMode.SHOW) {
            mCallNameText.setText(phoneNum);
        } else {
            mCallNameText.setVisibility(View.GONE);
        }

        Drawable drawable;
        String avatarUrl = "";
        // Public accounts use their account avatar with a customer-service placeholder. Other
        // contacts use the supplied avatar, else the one stored for the user id, with a user
        // placeholder.
        if (mCallNumber.getUserId() != null && GzbIdType.PUBLIC.equals(mCallNumber.getUserId().getGzbIdType())) {
            avatarUrl = GzbIMClient.getInstance().publicAccountModule().getPublicAccountAvatar(mCallNumber.getUserId().getId());
            drawable = GzbAvatarUtils.getDefaultCustomerServiceDrawable(getContext());
        } else {
            if (mCallNumber != null) {
                if (!TextUtils.isEmpty(mCallNumber.getUserAvatar())) {
                    avatarUrl = mCallNumber.getUserAvatar();
                } else if (mCallNumber.getUserId() != null) {
                    avatarUrl = GzbIMClient.getInstance().contactModule().getUserAvatarUrl(mCallNumber.getUserId().getId());
                }
            }
            drawable = GzbAvatarUtils.getDefaultUserCircleDrawable(getActivity());
        }
        GzbAvatarUtils.setConfAvatar(getActivity(), mAvatarView, drawable, avatarUrl);

        // Built once from the resolved number, so the call time set on the first confirmation is
        // kept for later callbacks.
        if (mCallerInfo == null) {
            mCallerInfo = new CallerInfo();
            mCallerInfo.setCallJid(GzbJid.getJid(mCallNumber.getUserId()));
            mCallerInfo.setCallName(mCallNumber.getUserName());
            mCallerInfo.setCallNum(phoneNum);
        }

        // If local preview was running when the screen was last left, it is replayed, proximity
        // tracking stays off, and the video button shows status 4.
        if (GzbVoIPClient.getInstance().sipCallModule().isPreviewMode()) {
            mVideoPlayerView.replayLocalVideoPreview();
            if (mProximitySensorManager != null) {
                mProximitySensorManager.stopTracking();
            }
            mBtnStartVideo.setStatus(4);
        }
        // Starts in the connection-error view when offline.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showConnErrorTips(true);
        }
    }

    private void matchExtPhoneNum(String number) {
        Logger.d(TAG, "matchExtPhoneNum: " + number);
        // Numbers containing *93 skip the lookup entirely. Otherwise, the first SHOW-mode match
        // from local contacts fills in mCallNumber, and the SIP module's name and jid are updated
        // once both are known.
        if (!number.contains("*93")) {
            List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getCallNumbersByPhone(mCallNumber.getCallNumber());
            if (!CollectionUtils.isEmpty(callNumbers)) {
                for (CallNumber number1 : callNumbers) {
                    if (number1.getShowMode() == ShowMode.SHOW) {
                        mCallNumber.setUserId(number1.getUserId());
                        mCallNumber.setUserName(number1.getUserName());
                        mCallNumber.setUserAvatar(number1.getUserAvatar());
                        mCallNumber.setNumberTid(number1.getNumberTid());
                        mCallNumber.setNumberAttrId(number1.getNumberAttrId());
                        mCallNumber.setShowMode(number1.getShowMode());
                        break;
                    }
                }
            }
            if (mCallNumber.getUserId() != null && !TextUtils.isEmpty(mCallNumber.getUserName())) {
                GzbVoIPClient.getInstance().sipCallModule().updateCallNameAndJid(mCallNumber.getCallNumber(), GzbJid.getJid(mCallNumber.getUserId()), mCallNumber.getUserName());
            }
            Logger.i(TAG, "matchExtPhoneNum, callNumber: " + mCallNumber);

            // The vcard is fetched from the server only when the local match left the id or the
            // name empty; this brace-less if covers the whole call.
            if (mCallNumber.getUserId() == null || TextUtils.isEmpty(mCallNumber.getUserName()))
                GzbIMClient.getInstance().contactModule().getVcardsByNum(mCallNumber.getCallNumber(), new IResult<Vcard, GzbErrorCode>() {
                    @Override
                    public void onSuccess(final Vcard vcard) {
                        // Applies the same first-SHOW-match rule as the local lookup, this time to
                        // the numbers from the fetched vcard.
                        if (vcard != null) {
                            List<CallNumber> callNumbers = GzbIMClient.getInstance().contactModule().getCallNumberByPhoneFromVCard(mCallNumber.getCallNumber(), vcard);
                            if (!CollectionUtils.isEmpty(callNumbers)) {
                                for (CallNumber number2 : callNumbers) {
                                    if (number2.getShowMode() == ShowMode.SHOW) {
                                        mCallNumber.setUserId(number2.getUserId());
                                        mCallNumber.setUserName(number2.getUserName());
                                        mCallNumber.setUserAvatar(number2.getUserAvatar());
                                        mCallNumber.setNumberTid(number2.getNumberTid());
                                        mCallNumber.setNumberAttrId(number2.getNumberAttrId());
                                        mCallNumber.setShowMode(number2.getShowMode());
                                        break;
                                    }
                                }
                            }

                            // Runs on the callback thread and updates the current call if one
                            // remains. The UI update below is posted to the main thread.
                            SipPhoneCall currentCall = GzbVoIPClient.getInstance().sipCallModule().getCurrentCall();
                            if (currentCall != null) {
                                currentCall.setCallNumber(mCallNumber);
                            }

                            Logger.i(TAG, "pull from server, callNumber: " + mCallNumber);
                            // View changes are posted to the main thread. The avatar comes from
                            // the vcard and is skipped when the fragment is detached.
                            runOnWeakMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!TextUtils.isEmpty(mCallNumber.getUserName())) {
                                        mCallNameText.setText(mCallNumber.getUserName());
                                    } else if (mCallNumber.getShowMode() == ShowMode.SHOW) {
                                        mCallNameText.setText(mCallNumber.getCallNumber());
                                    } else {
                                        mCallNameText.setVisibility(View.GONE);
                                    }

                                    mBtnMsg.setStatus(1);

                                    Drawable drawable;
                                    if (getActivity() != null) {
                                        drawable = GzbAvatarUtils.getDefaultUserCircleDrawable(getActivity());
                                        GzbAvatarUtils.setCircleAvatar(getActivity(), mAvatarView, drawable, vcard.getAvatarUrl());
                                    }
                                }
                            });
                            // Passes the vcard's jid, not the one from mCallNumber, when updating
                            // the SIP module.
                            if (!TextUtils.isEmpty(mCallNumber.getUserName())) {
                                GzbVoIPClient.getInstance().sipCallModule().updateCallNameAndJid(mCallNumber.getCallNumber(), vcard.getJid(), mCallNumber.getUserName());
                            }
                        }
                    }

                    // Failures are ignored, and the screen keeps what the local lookup produced.
                    @Override
                    public void onError(GzbErrorCode errorCode) {
                    }
                });
        }
    }

    /**
     * Changes only the field. initViews and initData read it during onActivityCreated, so a later
     * call does not change what is already shown.
     */
    public void setAction(String action) {
        mAction = action;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds the show-when-locked flag to the window attributes each time the screen resumes.
        getActivity().getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // Resyncs the loudspeaker icon, because the route may have changed while the screen was
        // paused.
        if (mDialerVideoCallBar != null && GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
            mDialerVideoCallBar.updateLoudspeakerIcon(GzbVoIPClient.getInstance().sipCallModule().isSpeakerMode());
        }
        if (mProximitySensorManager != null) {
            // Proximity tracking stays off while local preview runs, matching what cameraGranted
            // and initData set.
            if (!GzbVoIPClient.getInstance().sipCallModule().isPreviewMode()) {
                mProximitySensorManager.startTracking();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown mirrors onActivityCreated and setListeners: it unregisters from EventBus,
        // closes the remote view, stops the executor and the sensor, and re-enables the keyguard.
        EventBus.getDefault().unregister(this);
        if (mVideoPlayerView.isRemoteVideoShowing()) {
            mVideoPlayerView.captureDeferredViews();
        }
        mMainThreadExecutor.shutdownNow();

        if (mProximitySensorManager != null) {
            mProximitySensorManager.stopTracking();
        }

        if (mKeyguardLock != null) {
            // 重启键盘
            mKeyguardLock.reenableKeyguard();
        }

        // Speaker mode is reset only when no call remains, so a minimized running call keeps its
        // audio route.
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() == null) {
            Logger.i(TAG, "onDestroy, and hangFree(false)");
            hangFree(false);
        }
        GzbVoIPClient.getInstance().sipCallModule().removeCallCallback(this);
        GzbVoIPClient.getInstance().sipCallModule().removeVideoCallback(mVideoPlayerView);

        if (mFilePlayer != null) {
            mFilePlayer.stop();
            mFilePlayer = null;
        }

    }

    @Override
    public void OnDtmf(int seq, int what, int toneType) {
        // A seq of -1 is ignored. Otherwise the key code becomes its digit through
        // KeyEvent.getNumber and is sent as DTMF, and a local tone plays only when the dial-tone
        // preference allows it.
        if (seq != -1) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, what);
            final char c = event.getNumber();
            GzbVoIPClient.getInstance().sipCallModule().sendDtmf(String.valueOf(c));
            if (UserPreHelper.isDailToneConditionToSystemConf(getActivity())) {
                mDialFeedback.playTone(toneType);
            }
        }
    }

    @Override
    public void onTrigger(int keyCode, int tone) {
        Logger.d(TAG, "keyboard pressed with sound: " + UserPreHelper.isDailToneConditionToSystemConf(getActivity()));
        // Tone 501 is never played, but the key is still typed into the digits field and sent as
        // DTMF.
        if (tone != 501 && UserPreHelper.isDailToneConditionToSystemConf(getActivity())) {
            mDialFeedback.playTone(tone);
        }
        dialkeyPressed(keyCode);
    }

    /**
     * The key goes to the digits field first so the typed sequence is shown, and then its
     * character is sent as DTMF.
     */
    private void dialkeyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        // Do the common stuff
        mNumEditText.onKeyDown(keyCode, event);
        GzbVoIPClient.getInstance().sipCallModule().sendDtmf(String.valueOf(event.getNumber()));
    }

    @Override
    public void mute(boolean isSpeakerOn) {
        // The flag is stored on the current call, applied to the microphone and mirrored on the
        // call bar. The microphone is set even when no call exists.
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
            GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().setMuted(isSpeakerOn);
        }
        GzbVoIPClient.getInstance().sipCallModule().setMicMute(isSpeakerOn);
        mDialerVideoCallBar.setMute(isSpeakerOn);
        mDialerVideoCallBar.updateMuteIcon(isSpeakerOn);
    }

    @Override
    public boolean hangFree(boolean isSpeakerOn) {
        Logger.i(TAG, "hangFree, isSpeakerMode: " + isSpeakerOn);
        // Returns false with a toast when the SIP module refuses the speaker change. The callers
        // in initData, onEvent and onDestroy ignore the result.
        if (!GzbVoIPClient.getInstance().sipCallModule().setSpeakerMode(isSpeakerOn)) {
            ToastUtils.showToast(getActivity(), R.string.operation_frequently, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    @Override
    public void hangUp() {
        // Builds the hang-up sheet: a minimize item and a separator only while a call exists, then
        // hang up, a wide separator and cancel. Each item dismisses the sheet before acting.
        final GzbRecyclerBottomSheetDialog menuDialog = new GzbRecyclerBottomSheetDialog(getActivity());
        List menuItems = new ArrayList<>();
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
            menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.minimize_win, R.color.black_ff000000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View v) {
                    if (menuDialog.isShowing()) {
                        menuDialog.dismiss();
                    }

                    // Minimize keeps the call running and returns to the main screen through the
                    // listener.
                    isBackToMain = true;
                    if (mListener != null) {
                        mListener.backToMain();
                    }
                }
            }));
            menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        }

        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.call_btn_hangup, R.color.red_e00000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }
                hangupCall();
            }
        }));

        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());

        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.black_ff000000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }
            }
        }));
        menuDialog.setAdapter(new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(), menuItems));
        menuDialog.show();
        menuDialog.setCancelable(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VoIPSpeakOnChangedEvent event) {
        Logger.d(TAG, "VoIPSpeakOnChangedEvent, device: " + event.getDevice());
        // Device 2 shows the loudspeaker icon as on. Any other device shows it as off and also
        // turns speaker mode off.
        if (event.getDevice() == 2) {
            mDialerVideoCallBar.updateLoudspeakerIcon(true);
        } else {
            mDialerVideoCallBar.updateLoudspeakerIcon(false);
            hangFree(false);
        }
    }

    private void hangupCall() {
        Logger.d(TAG, "UI hangupCall");
        // Hangs up in the SIP module first, then asks the host to finish.
        GzbVoIPClient.getInstance().sipCallModule().hangupCall();
        if (mListener != null) {
            mListener.finishActivity();
        }
    }

    private void showDialpad() {
        // The layout becomes visible when the fade-in starts; onClick also sets it visible right
        // after this call.
        mDialPadLayout.startAnimation(mEnterAnimation);
        mEnterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mDialPadLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void showConnErrorTips(boolean isConnError) {
        // true shows the weak-network text in place of the timer and stops the record tip. false
        // restores the timer and the tip only for a confirmed call and leaves other states
        // unchanged.
        if (isConnError) {
            mCallingText.setVisibility(View.VISIBLE);
            mCallingText.setText(R.string.weak_network);
            mChronometer.setVisibility(View.INVISIBLE);
            if (mRecTipView.isAnimating())
                mRecTipView.stop();
        } else {
            if (GzbVoIPClient.getInstance().sipCallModule().getCallState() == CallState.CONFIRMED) {
                mChronometer.setVisibility(View.VISIBLE);
                mCallingText.setVisibility(View.GONE);
                if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().isRecording()) {
                    mRecTipView.start();
                }
            }
        }
    }


    private void closeDialpad() {
        // The layout is hidden only when the fade-out ends, so it stays visible during the
        // animation.
        mDialPadLayout.startAnimation(mExitAnimation);
        mExitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialPadLayout.setVisibility(View.GONE);
            }
        });
    }

    public void setBackToMain(boolean backToMain) {
        isBackToMain = backToMain;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The dialpad button toggles between the pad and the normal call views. Closing waits 100
        // ms before the other views return, while the pad fades out.
        if (id == R.id.btn_dialpad) {
            if (mDialPadLayout.getVisibility() == View.VISIBLE) {
                closeDialpad();
                mMainThreadExecutor.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallNameText.setVisibility(View.VISIBLE);
                        mDialerVideoCallBar.setVisibility(View.VISIBLE);
                        mAvatarViewLayout.setVisibility(View.VISIBLE);
                        mCallNameText.setVisibility(View.VISIBLE);
                        mCallStatusQosLayout.setVisibility(View.VISIBLE);
                        mBtnDialpad.setStatus(1);
                    }
                }, 100);
            } else {
                mDialerVideoCallBar.setVisibility(View.GONE);
                mAvatarViewLayout.setVisibility(View.GONE);
                mCallNameText.setVisibility(View.GONE);
                mCallStatusQosLayout.setVisibility(View.GONE);
                showDialpad();
                mDialPadLayout.setVisibility(View.VISIBLE);
                mBtnDialpad.setStatus(4);
            }
        } else if (id == R.id.btn_msg) {
            // Chat opens only for a known user, and proximity tracking stops first because the
            // call screen is being left.
            if (mListener != null && mCallNumber != null && mCallNumber.getUserId() != null) {
                if (mProximitySensorManager != null) {
                    mProximitySensorManager.stopTracking();
                }
                mListener.openChat(mCallNumber.getUserId());
            }
        }
        else if (id == R.id.btn_record) {
            // Recording toggles only on a confirmed call, and taps within 3000 ms of the last
            // accepted one are refused with a toast.
            if (!NetworkUtils.isNetworkConnected(getActivity())) {
                ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                return;
            }

            boolean isRecording = GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().isRecording();
            if (GzbVoIPClient.getInstance().sipCallModule().getCallState() == CallState.CONFIRMED) {
                if (!mRecordLazyLock.isLocked()) {
                    mRecordLazyLock.lock(3000L);
                    record(!isRecording ? true : false);
                } else {
                    ToastUtils.showToast(getActivity(), R.string.operation_frequently, Toast.LENGTH_SHORT);
                    return;
                }

            }

        } else if (id == R.id.btn_video) {
            if (!NetworkUtils.isNetworkConnected(getActivity())) {
                ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                return;
            }

            // Outside preview mode, a tap starts preview once the camera permission is held; if
            // the permission must be asked for, the proxy calls cameraGranted on success. In
            // preview mode, a tap closes the preview under the same 3000 ms lock.
            if (!GzbVoIPClient.getInstance().sipCallModule().isPreviewMode()) {
                if (requestCameraPermission()) {
                    cameraGranted();
                }
            } else {
                //同上，重复踩踏
                if (!mVideoLazyLock.isLocked()) {
                    mVideoLazyLock.lock(3000L);
                    mVideoPlayerView.closeLocalVideoPreview();
                    if (!mVideoPlayerView.isRemoteVideoShowing() && mProximitySensorManager != null) {
                        mProximitySensorManager.startTracking();
                    }
                    GzbVoIPClient.getInstance().sipCallModule().setPreviewMode(false);
                } else {
                    ToastUtils.showToast(getActivity(), R.string.operation_frequently, Toast.LENGTH_SHORT);
                }
            }
        } else if (id == R.id.callee_video) {
            if (!NetworkUtils.isNetworkConnected(getActivity())) {
                ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                return;
            }

            // Opens the remote camera view with arguments 0, 0 and stops proximity tracking; a tap
            // while the view already shows does nothing.
            if (!mVideoPlayerView.isRemoteVideoShowing()) {
                mVideoPlayerView.showRemoteVideo(0, 0);
                if (mProximitySensorManager != null) {
                    mProximitySensorManager.stopTracking();
                }
            }
        }
    }

    /**
     * Asks the conference module to start or stop recording the current call. On success, the
     * call's recording flag, the button and the tip follow the new state. On error, a toast shows
     * and the flag is set back to the state before the request.
     */
    private void record(boolean bStartRecord) {
        if (bStartRecord) {
            GzbIMClient.getInstance().confModule().startCallRecord(0, GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().getCallId(), new IResult<Void, GzbErrorCode>() {
                @Override
                public void onSuccess(Void aVoid) {
                    GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().setRecording(true);
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mBtnRecord.setStatus(4);
                            mRecTipView.start();
                        }
                    });
                }

                @Override
                public void onError(GzbErrorCode errorCode) {
                    if (errorCode == GzbErrorCode.ERROR_SERVER_NOT_RESPOND) {
                        ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT);
                    }
                    GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().setRecording(false);
                }
            });
        } else {
            GzbIMClient.getInstance().confModule().stopCallRecord(0, GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().getCallId(), new IResult<Void, GzbErrorCode>() {
                @Override
                public void onSuccess(Void aVoid) {
                    GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().setRecording(false);
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mBtnRecord.setStatus(1);
                            mRecTipView.stop();
                        }
                    });
                }

                @Override
                public void onError(GzbErrorCode errorCode) {
                    if (errorCode == GzbErrorCode.ERROR_SERVER_NOT_RESPOND) {
                        ToastUtils.showToast(getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT);
                    }
                    GzbVoIPClient.getInstance().sipCallModule().getCurrentCall().setRecording(true);
                }
            });
        }
    }

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCallState(CallState state) {
        Logger.i(TAG, "onCallState, state: " + state);
        switch (state) {
            case CONFIRMED://接听成功
                // Only the caller side (the UAC role) vibrates when the call is answered.
                if (GzbVoIPClient.getInstance().sipCallModule().getCallRole() == PJSIP_ROLE.PJSIP_ROLE_UAC) {
                    VibrateUtils.vibrate2(getActivity(), 100);
                }

                // View updates for the confirmed call are posted to the main thread.
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isVideoSupported) {
                            mBtnStartVideo.setStatus(1);
                        }
                        mBtnRecord.setStatus(1);
                        mAvatarView.setShadeVisibility(false);
                        mAvatarView.setBorderColor(getActivity().getResources().getColor(R.color.black_000000));

                        mChronometer.setVisibility(View.VISIBLE);
                        mCallStatusQosLayout.setVisibility(View.VISIBLE);

                        mStartTime = new Date().getTime();
                        mCallingText.setVisibility(View.INVISIBLE);
                        mChronometer.setBase(SystemClock.elapsedRealtime());
                        // Elapsed time counts from the first confirmation. With a stored call time
                        // of 1,000,000 and mStartTime of 1,030,000, the timer starts at 30,000 ms.
                        // A zero call time starts the timer at 0 and is then set to mStartTime for
                        // later confirmations.
                        if (mCallerInfo != null) {
                            mChronometer.setMsElapsed(mCallerInfo.getCallTime() == 0 ? 0 : (mStartTime - mCallerInfo.getCallTime()));
                        } else {
                            mChronometer.setMsElapsed(0);
                        }

                        if (mCallerInfo != null && mCallerInfo.getCallTime() == 0) {
                            mCallerInfo.setCallTime(mStartTime);
                        }

                        mChronometer.start();
                        mBtnDialpad.setVisibility(View.VISIBLE);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallState(CallState state, String ext) {
        Logger.i(TAG, "onCallState, state: " + state + ", ext: " + ext);
        switch (state) {
            case CONFIRMED:
                // A confirmed call whose extra text contains "meet" closes this screen; ext must
                // be non-null here.
                if (ext.contains("meet") && mListener != null) {
                    mListener.finishActivity();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCallDisconnected(CallState state) {
        Logger.i(TAG, "onCallDisconnected, state: " + state);
        closeVideo();
        // A request timeout keeps the screen open with the failure prompt. Any other end closes
        // the video and finishes.
        if (state == CallState.REQUEST_TIMEOUT) {
            onMakeCallFailedForNetworkReason();
        } else if (mListener != null) {
            mListener.finishActivity();
        }
    }

    @Override
    public void onCallDisconnected(CallState state, int code, String ext) {
        Logger.i(TAG, "onCallDisconnected, state: " + state + ", ext: " + ext);
        // Code 503 waits 60000 ms before closing video and finishing, so the screen stays up for a
        // minute; other codes finish at once.
        if (code == 503) {
            mMainThreadExecutor.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    closeVideo();
                    if (mListener != null) {
                        mListener.finishActivity();
                    }
                }
            }, 60000);
        } else {
            closeVideo();
            if (mListener != null) {
                mListener.finishActivity();
            }
        }
    }

    @Override
    public void onAnswerFail() {
        // do nothing
    }

    @Override
    public void onHangupFail() {
        // do nothing
    }

    @Override
    public void onHangup() {
        // Stops any ringing before closing the video and finishing.
        GzbAlertUtil.getInstance(getActivity()).stopRingAndVibrate();
        closeVideo();
        if (mListener != null) {
            mListener.finishActivity();
        }
    }

    /**
     * Closes whichever of the remote view and the local preview is showing; every call-ending path
     * uses this.
     */
    private void closeVideo() {
        if (mVideoPlayerView.isRemoteVideoShowing()) {
            mVideoPlayerView.captureDeferredViews();
        }
        if (mVideoPlayerView.isLocalVideoShowing()) {
            mVideoPlayerView.closeLocalVideoPreview();
        }
    }

    private boolean requestCameraPermission() {
        // Returns true only when the camera permission is already held. Otherwise it starts the
        // request, keeps the returned wrapper and returns false, and the result arrives through
        // onRequestPermissionsResult and the proxy under code 10.
        if (ActivityCompat.checkSelfPermission(getActivity(), permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mCameraPermission = com.joker.api.Permissions4M.get(this).requestPermissions(new String[]{permission.CAMERA}).requestCodes(new int[]{CAMERA_CODE}).requestPageType(1).requestAndGet();
            return false;
        }
        return true;
    }

    private boolean requestAudioPermission() {
        // Follows the same pattern for the microphone under code 11. initData places the call
        // directly only on a true result.
        if (ActivityCompat.checkSelfPermission(getActivity(), permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mAudioPermission = com.joker.api.Permissions4M.get(this).requestUnderM(true).requestPermissions(new String[]{permission.RECORD_AUDIO}).requestCodes(new int[]{AUDIO_CODE}).requestPageType(0).requestAndGet();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the results to Permissions4M, which calls the proxy's granted, denied or
        // customRationale by request code.
        com.joker.api.Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void cameraGranted() {
        // Shows local preview under the 3000 ms video lock. Proximity tracking is stopped and
        // preview mode is set only when the view reports success.
        if (!mVideoLazyLock.isLocked()) {
            mVideoLazyLock.lock(3000L);
            if (mVideoPlayerView.showLocalVideoPreview()) {
                if (mProximitySensorManager != null) {
                    mProximitySensorManager.stopTracking();
                }
                GzbVoIPClient.getInstance().sipCallModule().setPreviewMode(true);
            }
        } else {
            ToastUtils.showToast(getActivity(), R.string.operation_frequently, Toast.LENGTH_SHORT);
        }
    }

    public void cameraDenied() {
        // Shows only the permission dialog; no video state changes.
        GzbDialogUtils.showPermissionsDeniedDialog(getActivity(), getString(R.string.permission_camera_dialog_content), null, null);

    }

    public void audioGranted() {
        // Places the call that initData held back until the microphone permission was granted.
        if (!GzbVoIPClient.getInstance().sipCallModule().makeCall(mCallNumber)) {
            onMakeCallFailedForNetworkReason();
        }
    }

    public void audioDenied() {
        // Both dialog buttons hang up, so a denied microphone ends the call.
        View.OnClickListener onPositiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupCall();
            }
        };
        GzbDialogUtils.showPermissionsDeniedDialog(getActivity(), getString(R.string.permission_microphone_dialog_content), onPositiveListener, onPositiveListener);

    }

    public void cameraCustomRationale() {
        // Re-requests the camera permission through the rationale path; the proxy's
        // customRationale calls this for code 10.
        com.joker.api.Permissions4M.get(this).requestOnRationale().requestPermissions(new String[]{permission.CAMERA}).requestCodes(new int[]{CAMERA_CODE}).request();
    }
}
