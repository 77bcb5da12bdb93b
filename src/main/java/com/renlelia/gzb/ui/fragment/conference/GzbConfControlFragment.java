/*
 * Runs the in-conference control screen: the member grid, the title bar with number, password and
 * web link, the record and all-mute buttons, the call bar and the video player, turning taps on
 * them into conference-module requests. Member data flows from the SDK's read-only member list
 * through updateConfCtrlMemberList, then sortMembersList and refreshConfCtrlMemberList on
 * mMainThreadExecutor, into the grid adapter. EventBus handlers, registered in onCreateView and
 * removed in onDestroy, push member, status, speaker and volume changes back in. onActivityCreated
 * must call initViews, then buildInConferenceView, then setVideoListener, because each step uses
 * views or objects the earlier one set up. Server callbacks reach the UI through
 * runOnWeakMainThread or mMainThreadExecutor, and the host activity gets navigation, chronometer
 * and proximity requests through IOnConfControlFragmentInteractionListener.
 */
package com.renlelia.gzb.ui.fragment.conference;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.event.ConferenceEvent;
import com.syvitec.sdk.event.EventBusConfVolumeStateEvent;
import com.syvitec.sdk.event.VoIPSpeakOnChangedEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.conf.packet.BindChatRoomIQ;
import com.syvitec.sdk.smack.ext.conf.packet.ConferenceQueryConfExtIQ;
import com.syvitec.sdk.thread.ReduceFrequencyWorkHandler;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.uisdk.R;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.adapter.GzbConfControlGridAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.LazyLock;
import com.renlelia.gzb.view.DialerCallBarNew;
import com.renlelia.gzb.view.DragRelativeLayout;
import com.renlelia.gzb.view.FlickerImageView;
import com.renlelia.gzb.view.GzbChronometer;
import com.renlelia.gzb.view.GzbConfTitleView;
import com.renlelia.gzb.view.GzbVideoPlayerView;
import com.renlelia.gzb.view.TextImageButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.Stanza;
import org.jmav.SurfaceViewRenderer;

public class GzbConfControlFragment extends BaseFragment implements DialerCallBarNew.OnDialActionListener {

    /**
     * Log tag shared by every Logger call in this class.
     */
    public static final String TAG = GzbConfControlFragment.class.getSimpleName();

    private RecyclerView mGzbExpandGridView;

    /**
     * One bottom sheet reused by hangUp, showChooseConfWayMenu and the member-tile menu; each use
     * swaps in a new adapter before show. The MEMBERSTATUS handler may dismiss it early, and
     * onDestroy dismisses it if still showing. showCancelCallMenu, showRequireVoiceMenu and
     * showOpenVideoMenu build their own dialogs instead.
     */
    private GzbRecyclerBottomSheetDialog mCallDialog;

    private GzbConfControlGridAdapter mConfMemberGridAdapter;
    /**
     * The member whose tile menu was last opened, with its status captured at that moment. The
     * MEMBERSTATUS handler compares the event against this snapshot, not the member's live status,
     * to decide whether the open menu is out of date.
     */
    private ConfMemberInfo mSelectedConfMember = null;
    private MemberState mSelectedConfMemberStatus = null;

    private DialerCallBarNew mDialerCallBar;

    private IOnConfControlFragmentInteractionListener mListener;

    /**
     * Starts as a CopyOnWriteArrayList, but getInstance and refreshConfCtrlMemberList(List)
     * replace it with whatever list the caller passes. sortMembersList clears and refills the list
     * object currently held, in place, so any other holder of that same list sees the new
     * contents.
     */
    private List<ConfMemberInfo> mConfMembersList = new CopyOnWriteArrayList<>();
    /**
     * Chairman id from getInstance or setConference; it feeds isChairMan, the grid adapter and the
     * SDK member sort. It may be null, which makes isChairMan false and makes
     * updateConfCtrlMemberList look up the chairman SIP account with an empty id.
     */
    private GzbId mChairManGzbId = null;
    /**
     * Id of the current user, read once in the constructor; every check of whether a grid entry is
     * the user's own compares against it.
     */
    private GzbId mMyId = null;
    private int mViewMode;

    /**
     * Assigned only where mMyId equals a non-null mChairManGzbId, in initViews and in
     * setConference. hasPrivilege combines it with mHasPrivilege, while mute reads it alone to
     * choose between the chairman roles and the normal ones.
     */
    private boolean isChairMan = false;
    /**
     * Controls the grid's call control flag in buildInConferenceView and whether tapping the
     * user's own tile during a confirmed call toggles local video.
     */
    private boolean isVideoSupported;
    /**
     * Set from outside through setHasPrivilege; lets a non-chairman see the record and all-mute
     * buttons, the finish option and the full member menus.
     */
    private boolean mHasPrivilege = false;
    private DragRelativeLayout mDragLayout;
    private GzbConfTitleView mConfTitleView;
    private TextImageButton mBtnMsg;
    private TextImageButton mBtnRecord;
    private TextImageButton mBtnAllMute;

    private TextView mConnErrorTips;

    private FlickerImageView mRecTipView;
    private GzbChronometer mChronometer;
    private Conference mConference;
    /**
     * When false and the user is chairman, setChronometerStart waits 300 ms before querying the
     * server's conference timing.
     */
    private boolean isFromConfList = false;

    /**
     * Locked for 3000 on each accepted record click; while isLocked reports true, further clicks
     * only show the operation-too-frequent toast and send nothing.
     */
    private LazyLock mRecordLazyLock = LazyLock.getInstance();

    /**
     * Same pattern for opening and closing the local preview: showOpenVideoMenu,
     * dealWithLocalVideo and cameraGranted each lock it for 3000 and refuse with a toast while it
     * is held.
     */
    private LazyLock mVideoLazyLock = LazyLock.getInstance();

    private Resources mRes;

    private GzbVideoPlayerView mVideoPlayerView;

    /**
     * Obtained in buildInConferenceView to turn the keyguard off while this screen exists.
     */
    private KeyguardManager mKeyguardManager;

    /**
     * onDestroy re-enables the keyguard through this lock when it was obtained.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Progress dialog shown by openRemoteVideo until createVideoConference answers; onDestroy
     * dismisses it if it is still up.
     */
    private Dialog mProgressDialog;

    /**
     * The user's own grid entry, found by matching mMyId in the member-list scans. mute, hangUp,
     * the video requests and showRequireVoiceMenu read its member id, role or phone, and it stays
     * null until a list holding the user has been scanned.
     */
    private ConfMemberInfo myInfo = null;

    /**
     * Created in onActivityCreated and shut down in onDestroy; SDK callbacks post UI work through
     * it. setWebConferenceUrl checks it for null because it can be called before
     * onActivityCreated.
     */
    private MainThreadExecutor mMainThreadExecutor;

    /**
     * Handler on a dedicated HandlerThread started in onActivityCreated; executeWithCondition
     * schedules its delayed retries here, and onDestroy quits its looper.
     */
    private Handler mWorkHandler;

    /**
     * Written by the member scan in updateConfCtrlMemberList: true when any member reports SVState
     * 1. The title bar switches to its shared-video view while it is true.
     */
    private boolean mHasSharedVideo = false;
    /**
     * The last member in the scan with SVState 1. It is not cleared when sharing stops, so it
     * keeps the previous provider. onVideoTitleClick opens this member's stream with video type 1.
     */
    private ConfMemberInfo mSharedVideoProvider;

    /**
     * Public refresh: has the SDK re-sort its member list, copies the result into mConfMembersList
     * and redraws the grid. Unlike the private refreshConfCtrlMemberList it does not look up
     * myInfo, re-append the add placeholder or rebind the adapter; it only notifies the adapter of
     * a change.
     */
    public void refreshConfCtrlMembers() {
        //refresh the member list
        sortMembersList("");
        //refresh the grid view
        Logger.d(TAG, "refreshConfCtrlMembers: " + (mConfMemberGridAdapter != null));
        if (mConfMemberGridAdapter != null) {
            mConfMemberGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the main thread right after sortMembersList. It finds the user's own entry, appends
     * the mAddBtn placeholder when the user has privilege, then hands the list to the adapter,
     * removes the adapter's delete button and redraws.
     */
    private void refreshConfCtrlMemberList() {
        for (ConfMemberInfo confMember : mConfMembersList) {
            if (confMember.getGzbId().equals(mMyId)) {
                myInfo = confMember;
                break;
            }
        }

        // contains keeps a second placeholder out when this runs twice without a re-sort. Example:
        // a chairman in a four-member conference sees five grid entries, the last being the add
        // placeholder; a plain member without privilege sees four.
        if (hasPrivilege() && !mConfMembersList.contains(mAddBtn)) {
            mConfMembersList.add(mAddBtn);
        }
        if (mConfMemberGridAdapter != null) {
            mConfMemberGridAdapter.setMembers(mConfMembersList);
            mConfMemberGridAdapter.removeDeleteButton();
            mConfMemberGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes a new member list from the host and adopts it as mConfMembersList itself. If the
     * user's own entry is found, showChooseConfWayMenu may offer a way back in, but it opens only
     * for statuses outside its in-call set. Then a full update is queued, the call bar's mute icon
     * follows the user's role, and during a SIP call the SDK's current speaker mode is re-applied.
     */
    @UiThread
    public void refreshConfCtrlMemberList(List<ConfMemberInfo> memberList) {
        this.mConfMembersList = memberList;
        for (ConfMemberInfo confMember : mConfMembersList) {
            // Entries with a null id are skipped here; the other scans in this class call equals
            // on getGzbId without this check.
            if (confMember.getGzbId() != null && confMember.getGzbId().equals(mMyId)) {
                myInfo = confMember;

                //如果自己已离会，弹框选择重新入会的方式
                showChooseConfWayMenu(confMember);

                break;
            }
        }

        //refresh the member list
        updateConfCtrlMemberList();

        //set the mute state of the shut call button in call bar (when call has not ended)
        if (myInfo != null && (myInfo.getRole() == MemberRole.ROLE_NORMAL
                || myInfo.getRole() == MemberRole.ROLE_CHAIRMAN)) {
            setMuteState(false);
        } else {
            setMuteState(true);
        }

        // hangFree receives the SDK's own current speaker mode, so it re-sends the present setting
        // instead of toggling it; outside a SIP call the speaker is not touched.
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
            Logger.i(TAG, "refreshConfCtrlMemberList, hangFree");
            hangFree(GzbVoIPClient.getInstance().sipCallModule().isSpeakerMode());
        }
    }

    /**
     * Swaps the chronometer for the connection-error text and back. The recording tip is stopped
     * or restarted only when the conference module reports recording, so a conference that is not
     * recorded keeps its tip stopped either way.
     */
    public void showConnErrorTips(boolean visible) {
        if (visible) {
            mConnErrorTips.setVisibility(View.VISIBLE);
            mChronometer.setVisibility(View.GONE);
            if (GzbIMClient.getInstance().confModule().isConferenceRecord()) {
                mRecTipView.stop();
            }
        } else {
            mConnErrorTips.setVisibility(View.GONE);
            mChronometer.setVisibility(View.VISIBLE);
            if (GzbIMClient.getInstance().confModule().isConferenceRecord()) {
                mRecTipView.start();
            }
        }
    }

    /**
     * Maps SDK error codes to toasts: no server response gives the weak-network text, a license
     * limit gives its own text, and every other code a generic operation-failed text. It does no
     * thread switching itself and uses getActivity as the context.
     */
    private void showErrorToast(GzbErrorCode error) {
        switch (error) {

            case ERROR_SERVER_NOT_RESPOND:
                ToastUtils.showToast(getActivity(), R.string.weak_network,
                        Toast.LENGTH_SHORT);
                break;
            case ERROR_CONF_LICENSE_LIMITED:
                ToastUtils.showToast(getActivity(), R.string.conf_license_limited,
                        Toast.LENGTH_SHORT);
                break;
            default:
                ToastUtils.showToast(getActivity(), R.string.operation_failed,
                        Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * Requires the host activity to implement IOnConfControlFragmentInteractionListener and throws
     * a RuntimeException otherwise, then registers this fragment with it. Several menu handlers
     * call mListener without a null check, so they rely on this having run.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Activity must implement IOnFragmentInteractionListener
        if (!(activity instanceof IOnConfControlFragmentInteractionListener)) {
            throw new RuntimeException(activity.toString() + " must implement IOnFragmentInteractionListener");
        }
        mListener = (IOnConfControlFragmentInteractionListener) activity;
        mListener.onAttachFragment(this);
    }

    /**
     * Notifies the host first and then clears mListener; code that can run after detach, such as
     * the proximity and chronometer paths, checks it for null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onDetachFragment(this);
        mListener = null;
    }

    /**
     * Builds the fragment by writing fields directly rather than through an arguments Bundle.
     * initViews and buildInConferenceView later read the list, chairman id, conference and both
     * flags; the list passed in becomes mConfMembersList itself, not a copy.
     */
    public static GzbConfControlFragment getInstance(List<ConfMemberInfo> list, GzbId chairManId,
                                                     int viewMode, Conference conference,
                                                     boolean isFromConfList, boolean isVideoSupported) {
        GzbConfControlFragment gzbConfControlFragment = new GzbConfControlFragment();
        gzbConfControlFragment.mConfMembersList = list;
        gzbConfControlFragment.mChairManGzbId = chairManId;
        gzbConfControlFragment.mViewMode = viewMode;
        gzbConfControlFragment.mConference = conference;
        gzbConfControlFragment.isFromConfList = isFromConfList;
        gzbConfControlFragment.isVideoSupported = isVideoSupported;
        return gzbConfControlFragment;
    }

    /**
     * Reads the current user's id at construction time, so mMyId reflects whoever the IM client
     * reports then. Also creates mAddBtn, a placeholder member whose GzbId is "add_btn" of type
     * PRIVATE, which refreshConfCtrlMemberList appends for privileged users.
     */
    public GzbConfControlFragment() {
        mMyId = GzbIMClient.getInstance().getCurrentUserGzbId();

        mAddBtn = new ConfMemberInfo();
        mAddBtn.setGzbId(new GzbId("add_btn", GzbIdType.PRIVATE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View gzbConfCtrlLayout = inflater.inflate(R.layout.gzb_conf_ctrl_layout, container, false);

        EventBus.getDefault().register(this);

        return gzbConfCtrlLayout;
    }

    /**
     * The order here is needed: mRes and mMainThreadExecutor must exist before initViews posts
     * work and reads resources, initViews creates the adapter and finds the buttons that
     * buildInConferenceView uses, and setVideoListener needs the call bar that
     * buildInConferenceView finds. If the SIP module is already in preview mode, the local preview
     * is replayed at the end.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRes = getActivity().getResources();
        mMainThreadExecutor = MainThreadExecutor.newInstance();

        //create work thread
        HandlerThread handlerThread = new HandlerThread("GzbConfControlFragment Work Handler");
        handlerThread.start();
        mWorkHandler = new Handler(handlerThread.getLooper());

        // Asks the host for a black status bar and a hidden action bar, and starts proximity
        // tracking while no video is on screen.
        if (mListener != null) {
            mListener.onSetStatusBarColor(getActivity().getResources().getColor(R.color.black_ff000000));
            mListener.onHideActionbar();
            mListener.onProximityStartTracking();
        }
        initViews();
        buildInConferenceView();
        setVideoListener();
        if (GzbVoIPClient.getInstance().sipCallModule().isPreviewMode()) {
            Logger.i(TAG, "isPreviewMode, call replayLocalVideoPreView");
            mVideoPlayerView.replayLocalVideoPreview();
        }
    }

    /**
     * Queues a member refresh each time the screen comes back. Proximity tracking restarts only
     * when the video player is missing or GONE, because the video paths stop tracking while video
     * shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateConfCtrlMemberList();
        if (mListener != null && (mVideoPlayerView == null || mVideoPlayerView.getVisibility() == View.GONE)) {
            mListener.onProximityStartTracking();
        }
    }

    /**
     * Proximity tracking stops whenever the fragment is paused; onResume decides whether to
     * restart it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mListener != null) {
            mListener.onProximityStopTracking();
        }
    }

    /**
     * Toggles the user's own speaking role from its current value. A chairman moves between
     * ROLE_CHAIRMAN and ROLE_CHAIRMAN_MUTE, anyone else between ROLE_NORMAL and ROLE_AUDIENCE.
     * Example: a member holding ROLE_NORMAL targets ROLE_AUDIENCE and goes through disableSpeak;
     * one holding ROLE_AUDIENCE targets ROLE_NORMAL and goes through enableSpeak. Only isChairMan
     * selects the chairman pair, not mHasPrivilege, and myInfo must already be set.
     */
    @Override
    public void mute(boolean isMute) {
        if (mConference != null) {
            MemberRole targetRole;
            if (isChairMan) {
                if (myInfo.getRole() == MemberRole.ROLE_CHAIRMAN) {
                    targetRole = MemberRole.ROLE_CHAIRMAN_MUTE;
                } else {
                    targetRole = MemberRole.ROLE_CHAIRMAN;
                }
            } else {
                if (myInfo.getRole() == MemberRole.ROLE_NORMAL) {
                    targetRole = MemberRole.ROLE_AUDIENCE;
                } else {
                    targetRole = MemberRole.ROLE_NORMAL;
                }
            }

            // Speaking targets use enableSpeak. Success shows unmuted; failure puts the icon back
            // to muted, matching the role the user still holds, and toasts.
            if (targetRole == MemberRole.ROLE_NORMAL
                    || targetRole == MemberRole.ROLE_CHAIRMAN) {
                GzbIMClient.getInstance().confModule().
                        enableSpeak(mConference.getConfSN(), myInfo.getMemberId(), targetRole,
                                new IResult<String, GzbErrorCode>() {
                                    @Override
                                    public void onSuccess(String result) {
                                        runOnWeakMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setMuteState(false);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(GzbErrorCode gzbErrorCode) {
                                        runOnWeakMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setMuteState(true);
                                            }
                                        });
                                        showErrorToast(gzbErrorCode);
                                    }
                                });
            } else {
                // Muted targets use disableSpeak. Success shows muted; failure restores the
                // unmuted icon and toasts.
                GzbIMClient.getInstance().confModule().disableSpeak(mConference.getConfSN(),
                        myInfo.getMemberId(), targetRole, new IResult<String, GzbErrorCode>() {
                            @Override
                            public void onSuccess(String result) {
                                runOnWeakMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setMuteState(true);
                                    }
                                });
                            }

                            @Override
                            public void onError(GzbErrorCode gzbErrorCode) {
                                runOnWeakMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setMuteState(false);
                                    }
                                });
                                showErrorToast(gzbErrorCode);
                            }
                        });
            }

        }
    }

    /**
     * Asks the SIP module to switch the speaker. A false return from setSpeakerMode becomes a
     * too-frequent toast and a false result. The call bar's loudspeaker icon is not changed here;
     * the VoIPSpeakOnChangedEvent handler sets it.
     */
    @Override
    public boolean hangFree(boolean isSpeakerMode) {
        boolean success = true;

        Logger.i(TAG, "hangFree, isSpeakerMode: " + isSpeakerMode);
        if (!GzbVoIPClient.getInstance().sipCallModule().setSpeakerMode(isSpeakerMode)) {
            success = false;
            ToastUtils.showToast(getActivity(), R.string.operation_frequently,
                    Toast.LENGTH_SHORT);
        }

        return success;
    }

    /**
     * Shows the leave menu: minimize, hang up, finish conference when privileged, and cancel.
     * Example: a chairman sees four text items; a plain member without mHasPrivilege sees three,
     * with no finish option. mCallDialog is created on first use and reused afterwards.
     */
    @Override
    public void hangUp() {
        if (mCallDialog == null) {
            mCallDialog = new GzbRecyclerBottomSheetDialog(getActivity());
        }

        // Raw list because it mixes text items and separator items from MenuFactory.
        List list = new ArrayList<>();
        list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.minimize_win,
                R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        if (mCallDialog.isShowing()) {
                            mCallDialog.dismiss();
                        }
                        mListener.onBackToMain();
                    }
                }));
        list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.call_btn_hangup, R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                if (mCallDialog.isShowing()) {
                    mCallDialog.dismiss();
                }
                //本机有通话时只挂断电话，并不会结束会议
                if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
                    // With a local SIP call, only that call is hung up, local and remote video are
                    // closed and the host is told at once. Without one, the server is asked to
                    // hang up the user's own member entry, and the host hears of it only on
                    // success.
                    Logger.i(TAG, "hangupCall on UI");
                    GzbVoIPClient.getInstance().sipCallModule().hangupCall();
                    closeVideo();
                    mListener.onHangUpSucc();
                } else {
                    GzbIMClient.getInstance().confModule().hangupParticipator(
                            mConference.getConfSN(), myInfo.getMemberId(),
                            new IResult<String, GzbErrorCode>() {
                                @Override
                                public void onSuccess(final String result) {
                                    mListener.onHangUpSucc();
                                }

                                @Override
                                public void onError(final GzbErrorCode error) {
                                    showErrorToast(error);
                                }
                            });
                }
            }
        }));
        // Finishing the whole conference is offered only to privileged users; the host does the
        // finishing in onFinishConf.
        if (hasPrivilege()) {
            list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
            list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.finish_conf,
                    R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view) {
                            if (mCallDialog.isShowing()) {
                                mCallDialog.dismiss();
                            }
                            // Video is closed before the host finishes the conference.
                            closeVideo();
                            mListener.onFinishConf();
                        }
                    }));
        }
        list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
        list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel,
                R.color.red_e00000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        if (mCallDialog.isShowing()) {
                            mCallDialog.dismiss();
                        }
                    }
                }));

        GzbRecyclerBottomSheetDialog.BottomSheetAdapter bottomSheetAdapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(), list);
        mCallDialog.setAdapter(bottomSheetAdapter);
        // setCancelable is applied after show; this menu can be dismissed by back or an outside
        // tap, unlike the rejoin menu, which sets false.
        mCallDialog.show();
        mCallDialog.setCancelable(true);
    }

    /**
     * Starts or stops recording, passing 1 and the conference module's own SN rather than
     * mConference's. Success flips the record button between status 4 while recording and 1 when
     * not, the same pair initViews uses, and starts or stops the blinking tip; errors only toast
     * and leave the button as it was.
     */
    private void record(boolean startRecord) {
        if (startRecord) {
            GzbIMClient.getInstance().confModule().startCallRecord(1, GzbIMClient.getInstance().confModule().getConfSN(),
                    new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void result) {
                            runOnWeakMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    mBtnRecord.setStatus(4);
                                    mRecTipView.start();
                                }
                            });
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            showErrorToast(error);
                        }
                    }
            );
        } else {
            GzbIMClient.getInstance().confModule().stopCallRecord(1, GzbIMClient.getInstance().confModule().getConfSN(),
                    new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void result) {
                            runOnWeakMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    mBtnRecord.setStatus(1);
                                    mRecTipView.stop();
                                }
                            });
                        }

                        @Override
                        public void onError(GzbErrorCode error) {
                            showErrorToast(error);
                        }
                    }
            );
        }
    }

    /**
     * Main-thread handler for conference events. CONFMEMBERREFRESH only queues a list update.
     * MEMBERSTATUS also syncs the user's mute icon, may close an out-of-date member menu and may
     * close remote video. CONFSTATUS stores the bound chat room and, for privileged users, copies
     * the all-mute and record states onto the buttons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEvent event) {
        switch (event.getEventType()) {
            case CONFMEMBERREFRESH:
                updateConfCtrlMemberList();
                break;
            case MEMBERSTATUS:
                updateConfCtrlMemberList();

                // For the user's own entry the call bar follows the role, by the same rule used in
                // refreshConfCtrlMemberList.
                if (event.getMemberInfo().getGzbId().equals(mMyId)) {
                    if (event.getMemberInfo().getRole() == MemberRole.ROLE_NORMAL
                            || event.getMemberInfo().getRole() == MemberRole.ROLE_CHAIRMAN) {
                        //非静音模式
                        setMuteState(false);
                    } else {
                        //静音模式
                        setMuteState(true);
                    }
                }

                // Closes the member menu once the member it was opened for becomes connected, so
                // its call options don't go stale; a menu opened on a connected member stays.
                if (mCallDialog != null && mCallDialog.isShowing()
                        && event.getMemberInfo().getStatus() == MemberState.STATE_CONNECTED
                        && mSelectedConfMemberStatus != MemberState.STATE_CONNECTED
                        && mSelectedConfMember != null
                        && event.getMemberInfo().getGzbId().equals(mSelectedConfMember.getGzbId())) {
                    mCallDialog.dismiss();
                }

                // Only the flag matching the shown video type can close the view. Example: showing
                // type 0 from member 7, an event for member 7 with VState 0 and status CONNECTED
                // sets stop_shareVideo, so the remote-video-closed toast shows and the view
                // closes. The same event while type 1 shows does nothing unless member 7's SVState
                // is also not 1.
                if (mVideoPlayerView != null && mVideoPlayerView.isRemoteVideoShowing()) {
                    boolean stop_shareView = (event.getMemberInfo().getSVState() != 1);
                    boolean stop_shareVideo = (event.getMemberInfo().getVState() != 1 && event.getMemberInfo().getStatus() != MemberState.STATE_VIDEO);
                    // While a type 1 view shows, a member now reporting SVState 1 becomes the
                    // player's member, so the id comparison below then matches and no close
                    // follows for that event.
                    if (!stop_shareView && mVideoPlayerView.getVideoType() == 1) {
                        mVideoPlayerView.setConfMemberId(event.getMemberInfo().getMemberId());
                    }
                    if (mVideoPlayerView.getVideoType() != 0) {
                        stop_shareVideo = false;
                    }
                    if (mVideoPlayerView.getVideoType() != 1) {
                        stop_shareView = false;
                    }

                    // Events for any member other than the one the player shows never close the
                    // view.
                    if (event.getMemberInfo().getMemberId() == mVideoPlayerView.getConfMemberId()) {
                        if (stop_shareVideo) {
                            ToastUtils.showToast(getActivity(), R.string.str_remote_video_close, Toast.LENGTH_SHORT);
                            mVideoPlayerView.captureDeferredViews();
                        } else if (stop_shareView) {
                            ToastUtils.showToast(getActivity(), R.string.gzb_closescreen, Toast.LENGTH_SHORT);
                            mVideoPlayerView.captureDeferredViews();
                        }
                    }
                }
                break;
            case CONFSTATUS:
                // Events for another conference are ignored. A matching one always copies its chat
                // room id onto mConference, even when it is null, and the message button then
                // reads this value to decide whether to bind a room.
                if (mConference != null && mConference.getConfId().equals(event.getConfId())) {
                    String bindChatRoomId = event.getChatRoomId();
                    mConference.setChatRoomId(bindChatRoomId);

                    if (hasPrivilege()) {
                        // The switch has no default; notify events other than these four change no
                        // button.
                        switch (event.getNotifyEvent()) {
                            case MUTE:
                                mBtnAllMute.setStatus(4);
                                break;
                            case UNMUTE:
                                mBtnAllMute.setStatus(1);
                                break;
                            case START_RECORD:
                                mBtnRecord.setStatus(4);
                                break;
                            case STOP_RECORD:
                                mBtnRecord.setStatus(1);
                                break;
                        }
                    }

                    // The recording tip follows the module's record flag for every user,
                    // privileged or not.
                    if (GzbIMClient.getInstance().confModule().isConferenceRecord()) {
                        mRecTipView.start();
                    } else {
                        mRecTipView.stop();
                    }
                }
                break;
        }
    }

    /**
     * Device value 2 lights the loudspeaker icon. Any other value clears it and also calls
     * hangFree(false), so the SIP module is asked to turn the speaker off as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VoIPSpeakOnChangedEvent event) {
        Logger.d(TAG, "VoIPSpeakOnChangedEvent, device: " + event.getDevice());
        if (event.getDevice() == 2) {
            mDialerCallBar.updateLoudspeakerIcon(true);
        } else {
            mDialerCallBar.updateLoudspeakerIcon(false);
            hangFree(false);
        }
    }

    /**
     * Volume levels reach the grid only for privileged users, matching
     * setVolumeWaveEnabled(hasPrivilege()) in initViews and setHasPrivilege.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusConfVolumeStateEvent event) {
        if(hasPrivilege()) {
            mConfMemberGridAdapter.setVolumeMap(event.getVolumeCtrlPkgMap());
            mConfMemberGridAdapter.refreshVolumeViews();
        }
    }

    /**
     * Tears down in this order: stop the work looper, re-enable the keyguard, dismiss both
     * dialogs, close remote video, shut down the main executor, unregister from EventBus, and
     * detach the video player from the SIP module's video callbacks added in setVideoListener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // quitSafely lets messages already due finish but drops delayed ones, so a pending
        // chat-room retry from executeWithCondition never reaches its run or failed step.
        mWorkHandler.getLooper().quitSafely();

        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }

        if (mCallDialog != null && mCallDialog.isShowing()) {
            mCallDialog.dismiss();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mVideoPlayerView.isRemoteVideoShowing()) {
            mVideoPlayerView.captureDeferredViews();
        }
        mMainThreadExecutor.shutdownNow();
        EventBus.getDefault().unregister(this);
        //remove callback for video player view
        GzbVoIPClient.getInstance().sipCallModule().removeVideoCallback(mVideoPlayerView);
    }

    @Override
    protected void initViews() {
        mChronometer = (GzbChronometer) getViewById(getView(), R.id.conf_ctrl_chronometer);
        setChronometerStart();
        mConfMemberGridAdapter = new GzbConfControlGridAdapter(getContext(), mConfMembersList, mChairManGzbId);
        mBtnMsg = (TextImageButton) getViewById(getView(), R.id.btn_msg);
        mBtnRecord = (TextImageButton) getViewById(getView(), R.id.btn_record);
        mBtnAllMute = (TextImageButton) getViewById(getView(), R.id.btn_mute);
        mDragLayout = (DragRelativeLayout) getViewById(getView(), R.id.conf_ctrl_layout);
        mConfTitleView = (GzbConfTitleView) getViewById(getView(), R.id.conf_title);
        mConnErrorTips = (TextView) getViewById(getView(), R.id.conn_error_tips);
        mRecTipView = (FlickerImageView) getViewById(getView(), R.id.iv_rec_tip);
        mVideoPlayerView = (GzbVideoPlayerView) getViewById(getView(), R.id.video_player_view);
        // The same captureChildViewById call is repeated when local preview opens and on zoom-in,
        // where the child is first released.
        mDragLayout.captureChildViewById(R.id.video_player_view);

        Logger.i(TAG, "initViews, mConference: " + mConference);
        if (mConference != null) {
            mConfTitleView.setVisibility(View.VISIBLE);
            mConfTitleView.setTitleText(mConference.getConfTitle());
            mConfTitleView.showMeetInfo();

            // setWebConferenceUrl posts to the main executor, so the title's copy icon appears
            // slightly after this method returns.
            setWebConferenceUrl(mConference.getWebConferenceUrl());

            // When both number and conference id are empty, both views are hidden but keep their
            // space (INVISIBLE). When only one is empty, that one is removed (GONE). Example: a
            // conference with a number but no id shows the number and drops the password view.
            if (TextUtils.isEmpty(mConference.getConfWireNumber()) && TextUtils.isEmpty(mConference.getConfId())) {
                mConfTitleView.setNumberVisibility(View.INVISIBLE);
                mConfTitleView.setPasswordVisibility(View.INVISIBLE);
            } else {
                if (!TextUtils.isEmpty(mConference.getConfWireNumber())) {
                    mConfTitleView.setNumberVisibility(View.VISIBLE);
                    mConfTitleView.setNumberText(mConference.getConfWireNumber());
                } else {
                    mConfTitleView.setNumberVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(mConference.getConfId())) {
                    mConfTitleView.setPasswordVisibility(View.VISIBLE);
                    mConfTitleView.setPasswordText(mConference.getConfId());
                } else {
                    mConfTitleView.setPasswordVisibility(View.GONE);
                }
            }
        } else {
            Logger.e(TAG, "mConference is NULL.");
            mConfTitleView.setVisibility(View.INVISIBLE);
        }

        // isChairMan needs a non-null chairman id. The hasPrivilege checks further down depend on
        // it, while setChronometerStart above ran earlier and read the value held before this
        // assignment.
        isChairMan = mChairManGzbId != null && mMyId.equals(mChairManGzbId);

        // Opens the conference chat. With no room id yet, the server is asked to bind a room, and
        // the local chat room is polled up to 5 times, 200 ms apart, before the host is told; if
        // it never appears, a toast shows. With an id already known, existence is checked once and
        // the room is opened or a toast shown.
        mBtnMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mConference != null) {
                    final String bingChatRoom = mConference.getChatRoomId();
                    Logger.d(TAG, "[Conference Log] bindChatRoomId: " + bingChatRoom +
                            "    confSN: " + mConference.getConfSN());
                    if (TextUtils.isEmpty(bingChatRoom)) {
                        GzbIMClient.getInstance().confModule().bindChatRoom(mConference.getConfSN(),
                                new IResult<Stanza, GzbErrorCode>() {
                                    @Override
                                    public void onSuccess(final Stanza result) {
                                        // Stanzas of any other type are ignored without a toast.
                                        if (result instanceof BindChatRoomIQ) {
                                            final String chatRoomId = ((BindChatRoomIQ) result).getChatRoomId();
                                            // accept is tried first on the SDK callback's thread,
                                            // then on mWorkHandler; run and failed are posted to
                                            // the main executor.
                                            executeWithCondition(new IConditional() {
                                                @Override
                                                public boolean accept() {
                                                    return GzbIMClient.getInstance().chatRoomModule().
                                                            isChatRoomExist(new GzbId(chatRoomId, GzbIdType.CHATROOM));
                                                }

                                                @Override
                                                public void run() {
                                                    mListener.onBindChatRoom(((BindChatRoomIQ) result).getChatRoomId());
                                                }

                                                @Override
                                                public void failed() {
                                                    ToastUtils.showToast(getActivity(),
                                                            R.string.can_not_bind_chatroom, Toast.LENGTH_SHORT);
                                                }
                                            }, 5);
                                        }
                                    }

                                    @Override
                                    public void onError(GzbErrorCode error) {
                                        Logger.d(TAG, "bindChatRoom onError!");
                                        showErrorToast(error);
                                    }
                                });
                    } else {
                        boolean isChatRoomExist = GzbIMClient.getInstance().chatRoomModule().isChatRoomExist(new GzbId(bingChatRoom, GzbIdType.CHATROOM));
                        if (isChatRoomExist) {
                            mListener.onBindChatRoom(bingChatRoom);
                        } else {
                            ToastUtils.showToast(getActivity(), R.string.can_not_bind_chatroom, Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });

        //check the record state
        if (GzbIMClient.getInstance().confModule().isConferenceRecord()) {
            // Initial state from the module's cached record flag; queryConfExtInfo later
            // overwrites the flag and the button with the server's answer.
            mBtnRecord.setStatus(4);
            mRecTipView.start();
        } else {
            mBtnRecord.setStatus(1);
            mRecTipView.stop();
        }

        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //whether the network is avilable
                if (NetworkUtils.isNetworkConnected(getActivity())) {
                    // Network is checked first, then the 3000 lock; a click inside the lock window
                    // toasts and sends nothing. The requested state is the opposite of the
                    // module's cached record flag.
                    if (!mRecordLazyLock.isLocked()) {
                        mRecordLazyLock.lock(3000);
                        record(!GzbIMClient.getInstance().confModule().isConferenceRecord());
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.operation_frequently,
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtils.showToast(getActivity(), R.string.weak_network,
                            Toast.LENGTH_SHORT);
                }
            }
        });

        //check the state of all-mute
        if (GzbIMClient.getInstance().confModule().isConferenceMute()) {
            // Status 4 when the module reports all-mute and 1 otherwise, the same pair used for
            // the record button.
            mBtnAllMute.setStatus(4);
        } else {
            mBtnAllMute.setStatus(1);
        }

        // Mutes or unmutes everyone, choosing the call from the cached isConferenceMute flag; the
        // server's success updates the button through mMainThreadExecutor, and errors only toast.
        // Nothing happens without a conference, and without a network only the weak-network toast
        // shows.
        mBtnAllMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mConference != null) {
                    if (NetworkUtils.isNetworkConnected(getActivity())) {

                        if (GzbIMClient.getInstance().confModule().isConferenceMute()) {
                            GzbIMClient.getInstance().confModule().enableAllSpeak(mConference.getConfSN(), new IResult<Object, GzbErrorCode>() {
                                @Override
                                public void onSuccess(Object result) {
                                    mMainThreadExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBtnAllMute.setStatus(1);
                                        }
                                    });
                                }

                                @Override
                                public void onError(final GzbErrorCode error) {
                                    showErrorToast(error);
                                }
                            });
                        } else {
                            GzbIMClient.getInstance().confModule().disableAllSpeak(mConference.getConfSN(), new IResult<Object, GzbErrorCode>() {
                                @Override
                                public void onSuccess(Object result) {
                                    mMainThreadExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBtnAllMute.setStatus(4);
                                        }
                                    });
                                }

                                @Override
                                public void onError(final GzbErrorCode error) {
                                    showErrorToast(error);
                                }
                            });
                        }
                    } else {
                        ToastUtils.showToast(getActivity(), R.string.weak_network,
                                Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // The two admin buttons show only with privilege; setHasPrivilege and queryConfExtInfo
        // apply the same rule later.
        if (hasPrivilege()) {
            mBtnRecord.setVisibility(View.VISIBLE);
            mBtnAllMute.setVisibility(View.VISIBLE);
        } else {
            mBtnRecord.setVisibility(View.GONE);
            mBtnAllMute.setVisibility(View.GONE);
        }

        // Tinted video icons and volume waves in the grid are enabled only for privileged users;
        // setHasPrivilege repeats this when privilege changes.
        mConfMemberGridAdapter.setVideoIconTinted(hasPrivilege());
        mConfMemberGridAdapter.setVolumeWaveEnabled(hasPrivilege());
    }

    /**
     * Callback trio for executeWithCondition: accept is the test, run the action once it passes,
     * failed the action after the last try.
     */
    interface IConditional {
        boolean accept();

        void run();

        void failed();
    }

    /**
     * Tests accept now and, while it fails, retries on mWorkHandler every 200 ms, counting times
     * down. Example with 5: tests at 0, 200, 400, 600 and 800 ms; if all fail, the call with 0 at
     * 1000 ms posts failed. Zero or a negative count posts failed at once without testing.
     */
    private void executeWithCondition(final IConditional listener, final int times) {
        if (times <= 0) {
            mMainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.failed();
                }
            });
        } else {
            if (listener.accept()) {
                mMainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.run();
                    }
                });
            } else {
                mWorkHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeWithCondition(listener, times - 1);
                    }
                }, 200);
            }
        }
    }

    /**
     * Public and posted to the main executor, so callers on any thread may set the URL; before
     * onActivityCreated nothing happens at all. It stores the URL on mConference, then shows the
     * copy icon in the title only when the URL is non-empty, which is also what onConfTitleClick
     * requires before copying.
     */
    public void setWebConferenceUrl(final String url) {
        if (mMainThreadExecutor != null) {
            mMainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mConference != null) {
                        mConference.setWebConferenceUrl(url);
                        if (!TextUtils.isEmpty(mConference.getWebConferenceUrl())) {
                            Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.icon_copy);
                            mConfTitleView.setTitleDrawable(icon);
                        } else {
                            mConfTitleView.setTitleDrawable(null);
                        }
                    }
                }
            });
        }

    }

    /**
     * Refreshes everything that depends on the member list. The runnable scans the SDK list for
     * shared video and missing vcards, looks up the chairman SIP account, then posts the title
     * update, sortMembersList and refreshConfCtrlMemberList to the main executor. It does nothing
     * when mConfMembersList is null.
     */
    private void updateConfCtrlMemberList() {
        Runnable updatRunnable = new Runnable() {
            @Override
            public void run() {
                if (mConfMembersList == null) {
                    return;
                }

                boolean hasSharedVideo = false;
                // The scan reads the SDK's read-only list, not mConfMembersList; sortMembersList
                // later refills mConfMembersList from the same source.
                List<ConfMemberInfo> confMembers = GzbIMClient.getInstance().confModule().getReadOnlyMemberList();
                for (ConfMemberInfo info : confMembers) {
                    // The last member with SVState 1 wins. Example: members A with 0, B with 1 and
                    // C with 1 give provider C and hasSharedVideo true; with no member at 1 the
                    // flag is false and the provider field keeps its old value.
                    if (info.getSVState() == 1) {
                        mSharedVideoProvider = info;
                        hasSharedVideo = true;
                    }
                    final String vcardId = info.getGzbId().getId();
                    // Members without a cached vcard trigger a server fetch. Each reply asks the
                    // module to refresh its members and then redraws the grid on the main
                    // executor, passed through the same throttling helper under the key
                    // "updateVcard" with 300.
                    if (!VcardHelper.isVcardExist(vcardId)) {
                        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(
                                vcardId, new IResult<Vcard, GzbErrorCode>() {
                                    @Override
                                    public void onSuccess(final Vcard result) {
                                        ReduceFrequencyWorkHandler.getInstance().avoidRunHighFrequency(new Runnable() {
                                            @Override
                                            public void run() {
                                                // vcard取回后，再次刷新会议成员列表
                                                GzbIMClient.getInstance().confModule().refreshConfMember();
                                                mMainThreadExecutor.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        notifyConfMemberGridAdapter();
                                                    }
                                                });
                                            }
                                        }, "updateVcard", 300);
                                    }

                                    // Fetch errors are ignored, with no retry and no toast.
                                    @Override
                                    public void onError(GzbErrorCode error) {
                                    }
                                });
                    }
                }
                mHasSharedVideo = hasSharedVideo;
                // Looked up with an empty id when there is no chairman.
                final String sipAccount = GzbIMClient.getInstance().contactModule().getSipAccount(
                        mChairManGzbId != null ? mChairManGzbId.getId() : "");
                //放到主线程更新
                mMainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mConfTitleView != null) {
                            Logger.i(TAG, "mHasSharedVideo: " + mHasSharedVideo +
                                    ", isMeetInfoExpanded: " + mConfTitleView.isMeetInfoShown() +
                                    ", isMeetInfoCollapsed: " + mConfTitleView.isMeetInfoHidden() +
                                    ", isVideoInfoExpanded: " + mConfTitleView.isShareVideoShown() +
                                    ", isVideoInfoCollapsed: " + mConfTitleView.isShareVideoHidden());
                            // A shared video puts its provider's name in the title and, if meeting
                            // info is shown, swaps it for the shared-video view. With no sharing,
                            // a title in either shared-video state is reset.
                            if (mHasSharedVideo) {
                                Logger.i(TAG, "mSharedVideoProvider: " + mSharedVideoProvider.toString());
                            }
                            if (mHasSharedVideo) {
                                mConfTitleView.setVideoTitleText(mSharedVideoProvider.getName());
                                if (mConfTitleView.isMeetInfoShown()) {
                                    mConfTitleView.showShareVideoAndHideMeetInfo();
                                }
                            } else if (!mHasSharedVideo && (mConfTitleView.isShareVideoShown() || mConfTitleView.isShareVideoHidden())) {
                                mConfTitleView.resetTitleBar();
                            }
                        }

                        // Sorting clears and refills mConfMembersList, and
                        // refreshConfCtrlMemberList then re-adds the add placeholder and rebinds
                        // the adapter, so these two run together in this order on the main thread.
                        sortMembersList(sipAccount);

                        refreshConfCtrlMemberList();
                    }
                });

            }
        };

        // Handed to ReduceFrequencyWorkHandler under the key "updateConfMember" with 300; calls
        // from onResume, the event handlers and queryConfExtInfo all use this same key.
        ReduceFrequencyWorkHandler.getInstance().avoidRunHighFrequency(updatRunnable, "updateConfMember", 300);
    }

    /**
     * Has the SDK sort its member list around mChairManGzbId, then replaces the contents of
     * mConfMembersList with that list. The list object itself stays the same, so anyone else
     * holding it sees the new contents as well.
     */
    private void sortMembersList(String chairManSipAccount) {
        GzbIMClient.getInstance().confModule().sortMemberListWithInProgress(mChairManGzbId, "");
        mConfMembersList.clear();
        mConfMembersList.addAll(GzbIMClient.getInstance().confModule().getReadOnlyMemberList());
    }

    /**
     * With skipRefresh true, only the conference object is swapped. Otherwise the chairman id is
     * read from it and, on the main executor, the adapter and isChairMan are updated, the title
     * bar is rebuilt by the same rules as initViews, and setChronometerStart re-queries the
     * server's timing. This path needs onActivityCreated to have run.
     */
    public void setConference(Conference conference, boolean skipRefresh) {
        this.mConference = conference;
        if (!skipRefresh) {
            // A conference with no chairman id leaves mChairManGzbId null, so isChairMan becomes
            // false below.
            mChairManGzbId = mConference.getChairManUserId();
            mMainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mConfMemberGridAdapter.setLocalGzbId(mChairManGzbId);
                    isChairMan = mChairManGzbId != null && mMyId.equals(mChairManGzbId);
                    mConfTitleView.setVisibility(View.VISIBLE);
                    mConfTitleView.setTitleText(mConference.getConfTitle());
                    setWebConferenceUrl(mConference.getWebConferenceUrl());

                    if (TextUtils.isEmpty(mConference.getConfWireNumber()) && TextUtils.isEmpty(mConference.getConfId())) {
                        mConfTitleView.setNumberVisibility(View.INVISIBLE);
                        mConfTitleView.setPasswordVisibility(View.INVISIBLE);
                    } else {
                        if (!TextUtils.isEmpty(mConference.getConfWireNumber())) {
                            mConfTitleView.setNumberVisibility(View.VISIBLE);
                            mConfTitleView.setNumberText(mConference.getConfWireNumber());
                        } else {
                            mConfTitleView.setNumberVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(mConference.getConfId())) {
                            mConfTitleView.setPasswordVisibility(View.VISIBLE);
                            mConfTitleView.setPasswordText(mConference.getConfId());
                        } else {
                            mConfTitleView.setPasswordVisibility(View.GONE);
                        }
                    }
                    setChronometerStart();
                }
            });
        }
    }

    /**
     * 设置权限
     */
    public void setHasPrivilege(boolean hasPrivilege) {
        // Can run before or after the views exist, hence the null checks. Visibility and adapter
        // flags come from hasPrivilege(), not from the argument, so a chairman keeps the admin
        // buttons even when false is passed.
        Logger.i(TAG, "setHasPrivilege: " + hasPrivilege);
        this.mHasPrivilege = hasPrivilege;
        if (hasPrivilege()) {
            if (mBtnRecord != null) {
                mBtnRecord.setVisibility(View.VISIBLE);
            }
            if (mBtnAllMute != null) {
                mBtnAllMute.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBtnRecord != null) {
                mBtnRecord.setVisibility(View.GONE);
            }
            if (mBtnAllMute != null) {
                mBtnAllMute.setVisibility(View.GONE);
            }
        }
        if (mConfMemberGridAdapter != null) {
            mConfMemberGridAdapter.setVideoIconTinted(hasPrivilege());
            mConfMemberGridAdapter.setVolumeWaveEnabled(hasPrivilege());
        }
    }

    /**
     * Example: a chairman with mHasPrivilege false gives true; a non-chairman granted privilege
     * gives true; neither gives false.
     */
    private boolean hasPrivilege() {
        return mHasPrivilege || isChairMan;
    }

    /**
     * Sets both the call bar's mute flag and its icon, so the call bar found in
     * buildInConferenceView must exist; the video player's isMuteState reads the flag back.
     */
    private void setMuteState(boolean mute) {
        mDialerCallBar.setMute(mute);
        mDialerCallBar.updateMuteIcon(mute);
    }

    /**
     * 显示重新入会方式的选择菜单
     */
    private void showChooseConfWayMenu(final ConfMemberInfo remoteMember) {
        // Opens only when the member's status is outside the in-call set listed here and its error
        // code is not 3. Example: status STATE_IDLE with error code 0 opens the menu;
        // STATE_CALLING, STATE_VIDEO or error code 3 opens nothing.
        if (remoteMember.getStatus() != MemberState.STATE_CONNECTED
                && remoteMember.getStatus() != MemberState.STATE_VIDEO
                && remoteMember.getStatus() != MemberState.STATE_UNKNOWN
                && remoteMember.getStatus() != MemberState.STATE_CALLING
                && remoteMember.getStatus() != MemberState.STATE_HOLDING
                && remoteMember.getErrorCode() != 3) {
            Logger.d(TAG, "[Conference Log] hungup rejorn conf!");

            final List list = new ArrayList<>();
            if (mCallDialog == null) {
                mCallDialog = new GzbRecyclerBottomSheetDialog(getActivity());
            }

            // The rejoin-by-SIP item is greyed, and the same flag is passed as its third argument,
            // when the member's current phone number is empty.
            boolean isSipAccountEmpty = TextUtils.isEmpty(remoteMember.getPhone().getPhoneNumber());

            GzbRecyclerBottomSheetDialog.TextMenuItem sipItem = GzbRecyclerBottomSheetDialog.MenuFactory
                    .createTextMenuItem(R.string.qixin_incall, isSipAccountEmpty ? R.color.gray_666666 : R.color.black_111111,
                            isSipAccountEmpty,
                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view) {
                                    if (mCallDialog.isShowing()) {
                                        mCallDialog.dismiss();
                                    }
                                    if (mConference != null) {
                                        // The rejoin flag is set before the request and cleared
                                        // again on error.
                                        GzbVoIPClient.getInstance().sipCallModule().setReJionConf(true);
                                        GzbIMClient.getInstance().confModule().updateParticipator(
                                                mConference.getConfSN(),
                                                remoteMember.getMemberId(), remoteMember.getSipAccount(),
                                                new IResult<String, GzbErrorCode>() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        // On success the member's phone is set locally to
                                                        // the SIP account with type 1.
                                                        remoteMember.setPhone(new VcardItem(remoteMember.getSipAccount(),
                                                                1));
                                                    }
                                                    @Override
                                                    public void onError(GzbErrorCode error) {
                                                        GzbVoIPClient.getInstance().sipCallModule().setReJionConf(false);
                                                        showErrorToast(error);
                                                    }
                                                });
                                    }
                                }
                            });

            boolean isMobileEmpty = TextUtils.isEmpty(remoteMember.getMobile());
            GzbRecyclerBottomSheetDialog.TextMenuItem gsmItem = GzbRecyclerBottomSheetDialog.MenuFactory
                    .createTextMenuItem(R.string.gsm_incall, isMobileEmpty ? R.color.gray_666666 : R.color.black_111111,
                            isMobileEmpty,
                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view) {
                                    if (mCallDialog.isShowing()) {
                                        mCallDialog.dismiss();
                                    }
                                    if (mConference != null) {
                                        // Rejoining by mobile updates the member with its mobile
                                        // number; success stores it as type 2 and shows the call
                                        // tips dialog.
                                        final String mobileNumber = remoteMember.getMobile();
                                        GzbIMClient.getInstance().confModule().updateParticipator(
                                                mConference.getConfSN(), remoteMember.getMemberId(),
                                                mobileNumber, new IResult<String, GzbErrorCode>() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        remoteMember.setPhone(new VcardItem(remoteMember.getMobile(),
                                                                2));
                                                        mMainThreadExecutor.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Logger.d(TAG, "[Conference Log]  I use mobile!");
                                                                // The same tips dialog buildInConferenceView shows
                                                                // when the user's own phone type is 2.
                                                                GzbDialogUtils.showCommonDialog(getActivity(),
                                                                        mRes.getString(R.string.conf_call_tips), null);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onError(GzbErrorCode error) {
                                                        showErrorToast(error);
                                                    }
                                                });
                                    }
                                }
                            });

            GzbRecyclerBottomSheetDialog.TextMenuItem cancelItem = GzbRecyclerBottomSheetDialog.MenuFactory
                    .createTextMenuItem(R.string.cancel, R.color.read_e00000,
                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view) {
                                    // Cancel here finishes the whole activity rather than only
                                    // closing the menu; setCancelable(false) below also blocks
                                    // back and outside taps, so the user must choose one of the
                                    // three items.
                                    getActivity().finish();
                                }
                            });

            list.add(sipItem);
            list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
            list.add(gsmItem);
            list.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
            list.add(cancelItem);

            GzbRecyclerBottomSheetDialog.BottomSheetAdapter bottomSheetAdapter =
                    new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(), list);
            mCallDialog.setAdapter(bottomSheetAdapter);

            // An empty dismiss listener replaces whatever listener was set on the shared dialog
            // before.
            mCallDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
            mCallDialog.show();
            mCallDialog.setCancelable(false);
        }
    }

    /**
     * Builds the rest of the in-call screen after initViews: turns the keyguard off, binds the
     * grid in three columns, finds the user's own entry, shows call buttons only during a SIP
     * call, sets mute from the role, restores record state, and wires tile taps and title taps to
     * the menus and video actions defined below.
     */
    private void buildInConferenceView() {
        Logger.d(TAG, "[Conference Log] show conferencing ");
        mKeyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // Disables the lock screen while the conference screen is open. onDestroy re-enables it.
        mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
        if (mKeyguardLock != null) {
            mKeyguardLock.disableKeyguard();
        }

        mConfMemberGridAdapter.removeDeleteButton();
        // Grid call control follows isVideoSupported.
        mConfMemberGridAdapter.setCallControlEnabled(isVideoSupported);

        mDialerCallBar = (DialerCallBarNew) getViewById(getView(), R.id.dialer_call_bar);
        mGzbExpandGridView = (RecyclerView) getViewById(getView(), R.id.conf_ctrl_gridview);
        // The grid shows three members per row.
        mGzbExpandGridView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mGzbExpandGridView.setAdapter(mConfMemberGridAdapter);

        // Scans the list handed to getInstance for the user's own entry; it stays null if the user
        // is not in it.
        for (ConfMemberInfo confMember : mConfMembersList) {
            if (confMember.getGzbId().equals(mMyId)) {
                myInfo = confMember;
                break;
            }
        }

        // Call buttons show only while a SIP call exists; showRequireVoiceMenu and showConfCtrlBtn
        // change this later.
        boolean inCall = GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null;
        mDialerCallBar.showCallCtrlButtons(inCall);
        mDialerCallBar.setOnDialActionListener(this);
        //根据自己的角色设置静音状态
        if (myInfo != null) {
            if (myInfo.getRole() == MemberRole.ROLE_NORMAL
                    || myInfo.getRole() == MemberRole.ROLE_CHAIRMAN) {
                //非静音模式
                setMuteState(false);
            } else {
                //静音模式
                setMuteState(true);
            }

            // Phone type 2 is the type stored when a member is switched to its mobile number; a
            // user who joined that way gets the call tips dialog on entry.
            if (myInfo.getPhone().getType() == 2) {
                Logger.d(TAG, "[Conference Log]  I use mobile!");
                String tips = mRes.getString(R.string.conf_call_tips);
                GzbDialogUtils.showCommonDialog(getActivity(), tips, null);
            }
        }

        //check the record state
        if (GzbIMClient.getInstance().confModule().isConferenceRecord()) {
            mBtnRecord.setStatus(4);
            mRecTipView.start();
        } else {
            mBtnRecord.setStatus(1);
            mRecTipView.stop();
        }

        // Only the record button's visibility is set here; initViews already set both admin
        // buttons.
        if (hasPrivilege()) {
            mBtnRecord.setVisibility(View.VISIBLE);
        } else {
            mBtnRecord.setVisibility(View.GONE);
        }

        // Taps on the user's own tile open a rejoin, cancel-call or require-voice menu when no SIP
        // call exists, and toggle local video during a confirmed call. Taps on other tiles build a
        // status-dependent menu in mCallDialog; the add placeholder goes to onAddMemberClick.
        mConfMemberGridAdapter.setOnItemClickListener(new GzbConfControlGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final ConfMemberInfo memberInfo) {
                Logger.e(TAG, memberInfo.toString());
                if (mConference != null) {
                    if (memberInfo.getGzbId().equals(mMyId)) {
                        // Example for the user's own tile without a call: STATE_IDLE opens the
                        // rejoin menu, STATE_CALLING the cancel-call menu, and any other status
                        // the require-voice menu.
                        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() == null) {
                            if (memberInfo.getStatus() == MemberState.STATE_IDLE) {
                                //已挂断
                                showChooseConfWayMenu(memberInfo);
                            } else if (memberInfo.getStatus() == MemberState.STATE_CALLING) {
                                //正在呼叫
                                showCancelCallMenu(memberInfo);
                            } else {
                                //需要语音
                                showRequireVoiceMenu(memberInfo);
                            }
                        } else {
                            //处理自己
                            if (isVideoSupported && GzbVoIPClient.getInstance().sipCallModule().getCallState() == CallState.CONFIRMED) {
                                // During a call the own tile only toggles local video, and only
                                // when video is supported and the call state is CONFIRMED; other
                                // taps do nothing.
                                dealWithLocalVideo(memberInfo);
                            }
                        }
                    } else { //处理与会人员
                        //没有权限时，只能操作正在发视频的成员
                        if (!hasPrivilege() && memberInfo.getStatus() != MemberState.STATE_VIDEO) {
                            // Without privilege only members in STATE_VIDEO open a menu, to view
                            // their video; taps on all others do nothing.
                            return;
                        }

                        //如果是正在连接，则不做任何操作，等待连接完成
                        if (memberInfo.getStatus() == MemberState.STATE_READY) {
                            // A member still connecting gets no menu until its status changes.
                            return;
                        }

                        final List list = new ArrayList<>();
                        if (mCallDialog == null) {
                            mCallDialog = new GzbRecyclerBottomSheetDialog(getActivity());
                        }

                        // Snapshot read later by the MEMBERSTATUS handler to close this menu when
                        // the member connects.
                        mSelectedConfMember = memberInfo;
                        mSelectedConfMemberStatus = memberInfo.getStatus();

                        Logger.d(TAG, "[Conference Log] name: " + memberInfo.getName() + ", status: " + memberInfo.getStatus() + ", sipAccount: " +
                                memberInfo.getSipAccount() + ", role: " + memberInfo.getRole());
                        // STATE_VIDEO has no break and falls into the CONNECTED and HOLDING items;
                        // every branch ends with a wide separator and Cancel appended after the
                        // switch.
                        switch (memberInfo.getStatus()) {
                            case STATE_VIDEO:
                                if (!memberInfo.getGzbId().equals(mMyId)) {
                                    // Open video is greyed, with the flag passed as third
                                    // argument, unless a local SIP call exists; it opens the
                                    // member's stream with video type 0.
                                    boolean isLocalCalling = (GzbVoIPClient.getInstance().
                                            sipCallModule().getCurrentCall() != null);
                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createTextMenuItem(R.string.conf_open_video,
                                                    isLocalCalling ? R.color.black_111111 : R.color.gray_666666,
                                                    !isLocalCalling,
                                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(View view) {
                                                            if (mCallDialog.isShowing()) {
                                                                mCallDialog.dismiss();
                                                            }
                                                            openRemoteVideo(memberInfo, 0);
                                                        }
                                                    }));
                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createSeparateMenuItem());
                                    if (hasPrivilege()) {
                                        // Main-video toggle for privileged users: cancelling sends
                                        // member id -1, setting sends this member's id, both with
                                        // 0. Success is silent; errors toast.
                                        if (memberInfo.isMainVideo()) {
                                            list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                                    .createTextMenuItem(R.string.gzb_meet_cancelmain,
                                                            R.color.black_111111,
                                                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                                @Override
                                                                public void onItemClick(View view) {
                                                                    if (mCallDialog.isShowing()) {
                                                                        mCallDialog.dismiss();
                                                                    }
                                                                    GzbIMClient.getInstance().confModule().
                                                                            setMainVideo(
                                                                                    mConference.getConfSN(), -1, 0, new IResult<Boolean, GzbErrorCode>() {
                                                                                        @Override
                                                                                        public void onSuccess(Boolean result) {

                                                                                        }

                                                                                        @Override
                                                                                        public void onError(GzbErrorCode error) {
                                                                                            showErrorToast(error);
                                                                                        }
                                                                                    });
                                                                }
                                                            }));
                                        } else {
                                            list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                                    .createTextMenuItem(R.string.gzb_meet_main,
                                                            R.color.black_111111,
                                                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                                @Override
                                                                public void onItemClick(View view) {
                                                                    if (mCallDialog.isShowing()) {
                                                                        mCallDialog.dismiss();
                                                                    }
                                                                    GzbIMClient.getInstance().confModule().
                                                                            setMainVideo(
                                                                                    mConference.getConfSN(),
                                                                                    memberInfo.getMemberId(), 0,
                                                                                    new IResult<Boolean, GzbErrorCode>() {
                                                                                        @Override
                                                                                        public void onSuccess(Boolean result) {

                                                                                        }

                                                                                        @Override
                                                                                        public void onError(GzbErrorCode error) {
                                                                                            showErrorToast(error);
                                                                                        }
                                                                                    });
                                                                }
                                                            }));
                                        }
                                        list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                                .createSeparateMenuItem());
                                    }
                                }
                            // Reached directly for CONNECTED and HOLDING and by fallthrough from
                            // STATE_VIDEO. Everything here needs privilege, so a non-privileged
                            // user tapping a video member gets only Open video, a separator and
                            // Cancel.
                            case STATE_CONNECTED:
                            case STATE_HOLDING:
                                if (hasPrivilege()) {
                                    // Members holding ROLE_AUDIENCE or ROLE_CHAIRMAN_MUTE are
                                    // offered Speak, which requests ROLE_NORMAL; all others are
                                    // offered Mute, which requests ROLE_AUDIENCE.
                                    if (memberInfo.getRole() == MemberRole.ROLE_AUDIENCE
                                            || memberInfo.getRole() == MemberRole.ROLE_CHAIRMAN_MUTE) {
                                        list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                                .createTextMenuItem(R.string.conf_speak,
                                                        R.color.black_111111,
                                                        new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(View view) {
                                                                if (mCallDialog.isShowing()) {
                                                                    mCallDialog.dismiss();
                                                                }
                                                                GzbIMClient.getInstance().confModule()
                                                                        .enableSpeak(mConference.getConfSN(),
                                                                                memberInfo.getMemberId(),
                                                                                MemberRole.ROLE_NORMAL,
                                                                                new IResult<String, GzbErrorCode>() {
                                                                                    @Override
                                                                                    public void onSuccess(String result) {

                                                                                    }

                                                                                    @Override
                                                                                    public void onError(GzbErrorCode error) {
                                                                                        showErrorToast(error);
                                                                                    }
                                                                                });
                                                            }
                                                        }));
                                    } else {
                                        list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                                .createTextMenuItem(R.string.conf_mute,
                                                        R.color.black_111111,
                                                        new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(View view) {
                                                                if (mCallDialog.isShowing()) {
                                                                    mCallDialog.dismiss();
                                                                }
                                                                GzbIMClient.getInstance().confModule()
                                                                        .disableSpeak(mConference.getConfSN(),
                                                                                memberInfo.getMemberId(),
                                                                                MemberRole.ROLE_AUDIENCE,
                                                                                new IResult<String, GzbErrorCode>() {
                                                                                    @Override
                                                                                    public void onSuccess(String result) {

                                                                                    }

                                                                                    @Override
                                                                                    public void onError(GzbErrorCode error) {
                                                                                        showErrorToast(error);
                                                                                    }
                                                                                });
                                                            }
                                                        }));
                                    }

                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createSeparateMenuItem());

                                    // Switching the dial-in method: a member on type 1 with a
                                    // mobile number is offered the switch to mobile; a member on
                                    // type 2 with a SIP account is offered the switch to SIP.
                                    // Example: type 1 with no mobile number gets neither, and the
                                    // separator below still follows.
                                    final String gsmNumber = memberInfo.getMobile();

                                    // True when the member has a SIP account.
                                    boolean isConferenceSupportQiXin = TextUtils.isEmpty(memberInfo.getSipAccount()) ? false : true;

                                    //有手机号，并且当前呼叫方式是七信，可以改为手机
                                    if (TextUtils.isEmpty(gsmNumber) || memberInfo.getPhone().getType() != 1) {
                                        //改为七信
                                        if (isConferenceSupportQiXin && memberInfo.getPhone().getType() == 2) {
                                            list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                                    .createTextMenuItem(R.string.change_qixin_conf,
                                                            R.color.black_111111,
                                                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                                @Override
                                                                public void onItemClick(View view) {
                                                                    if (mCallDialog.isShowing()) {
                                                                        mCallDialog.dismiss();
                                                                    }
                                                                    GzbIMClient.getInstance().confModule().updateParticipator(
                                                                            mConference.getConfSN(),
                                                                            memberInfo.getMemberId(),
                                                                            memberInfo.getSipAccount(),
                                                                            new IResult<String, GzbErrorCode>() {
                                                                                @Override
                                                                                public void onSuccess(String result) {
                                                                                    memberInfo.setPhone(new VcardItem(
                                                                                            memberInfo.getSipAccount(), 1));
                                                                                }

                                                                                @Override
                                                                                public void onError(GzbErrorCode error) {
                                                                                    GzbVoIPClient.getInstance().sipCallModule().setReJionConf(false);
                                                                                    showErrorToast(error);
                                                                                }
                                                                            });
                                                                }
                                                            }));
                                        }
                                    } else { //改为手机
                                        // Success stores the mobile number with type 2 on the
                                        // local member object.
                                        list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                                .createTextMenuItem(R.string.change_gsm_conf,
                                                        R.color.black_111111,
                                                        new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                            @Override
                                                            public void onItemClick(View view) {
                                                                if (mCallDialog.isShowing()) {
                                                                    mCallDialog.dismiss();
                                                                }

                                                                GzbIMClient.getInstance().confModule().updateParticipator(
                                                                        mConference.getConfSN(),
                                                                        memberInfo.getMemberId(),
                                                                        gsmNumber, new IResult<String, GzbErrorCode>() {
                                                                            @Override
                                                                            public void onSuccess(String result) {
                                                                                memberInfo.setPhone(new VcardItem(
                                                                                        gsmNumber, 2));
                                                                            }

                                                                            @Override
                                                                            public void onError(GzbErrorCode error) {
                                                                                showErrorToast(error);
                                                                            }
                                                                        });

                                                            }
                                                        }));
                                    }
                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createSeparateMenuItem());
                                    // Removing a member deletes it from the conference on the
                                    // server; success is silent.
                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createTextMenuItem(R.string.remove_conf_members,
                                                    R.color.black_111111,
                                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(View view) {
                                                            if (mCallDialog.isShowing()) {
                                                                mCallDialog.dismiss();
                                                            }
                                                            GzbIMClient.getInstance().confModule()
                                                                    .deleteParticipator(mConference
                                                                                    .getConfSN(),
                                                                            memberInfo.getMemberId(),
                                                                            new IResult<String, GzbErrorCode>() {
                                                                                @Override
                                                                                public void onSuccess(String result) {

                                                                                }

                                                                                @Override
                                                                                public void onError(GzbErrorCode error) {
                                                                                    showErrorToast(error);
                                                                                }
                                                                            });
                                                        }
                                                    }));
                                }
                                break;
                            // A member being called can have the call cancelled or be removed,
                            // regardless of privilege.
                            case STATE_CALLING:
                                list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                        .createTextMenuItem(R.string.cancel_call,
                                                R.color.black_111111,
                                                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(View view) {
                                                        if (mCallDialog.isShowing()) {
                                                            mCallDialog.dismiss();
                                                        }
                                                        GzbIMClient.getInstance().confModule().hangupParticipator(
                                                                mConference.getConfSN(),
                                                                memberInfo.getMemberId(), new IResult<String, GzbErrorCode>() {
                                                                    @Override
                                                                    public void onSuccess(String result) {

                                                                    }

                                                                    @Override
                                                                    public void onError(GzbErrorCode error) {
                                                                        showErrorToast(error);
                                                                    }
                                                                });
                                                    }
                                                }));
                                list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                        .createSeparateMenuItem());
                                list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                        .createTextMenuItem(R.string.remove_conf_members,
                                                R.color.black_111111,
                                                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(View view) {
                                                        if (mCallDialog.isShowing()) {
                                                            mCallDialog.dismiss();
                                                        }
                                                        GzbIMClient.getInstance().confModule()
                                                                .deleteParticipator(mConference
                                                                                .getConfSN(),
                                                                        memberInfo.getMemberId(),
                                                                        new IResult<String, GzbErrorCode>() {
                                                                            @Override
                                                                            public void onSuccess(String result) {

                                                                            }

                                                                            @Override
                                                                            public void onError(GzbErrorCode error) {
                                                                                showErrorToast(error);
                                                                            }
                                                                        });
                                                    }
                                                }));
                                break;
                            // Idle, unknown and any other status. A member with a SIP account and
                            // no "&" in its id gets separate SIP and mobile call items, each
                            // greyed, with the flag passed as third argument, when its number is
                            // empty; any other member gets one plain call item.
                            case STATE_IDLE:
                            case STATE_UNKNOWN:
                            case STATE_READY:
                            default:
                                //未知状态,包括已挂断
                                if (!TextUtils.isEmpty(memberInfo.getSipAccount())
                                        && !memberInfo.getGzbId().getId().contains("&")) {
                                    // Greyed when the member's current phone number is empty,
                                    // while the request below uses the SIP account.
                                    boolean isSipAccountEmpty = TextUtils.isEmpty(memberInfo.getPhone().getPhoneNumber());
                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createTextMenuItem(R.string.qixin_incall,
                                                    isSipAccountEmpty ? R.color.gray_666666 : R.color.black_111111,
                                                    isSipAccountEmpty,
                                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(View view) {
                                                            if (mCallDialog.isShowing()) {
                                                                mCallDialog.dismiss();
                                                            }
                                                            if (memberInfo.getGzbId().equals(mMyId)) {
                                                                GzbVoIPClient.getInstance().sipCallModule().setReJionConf(true);
                                                            }
                                                            GzbIMClient.getInstance().confModule().updateParticipator(
                                                                    mConference.getConfSN(),
                                                                    memberInfo.getMemberId(),
                                                                    memberInfo.getSipAccount(),
                                                                    new IResult<String, GzbErrorCode>() {
                                                                        @Override
                                                                        public void onSuccess(String result) {
                                                                            memberInfo.setPhone(new VcardItem(
                                                                                    memberInfo.getSipAccount(),
                                                                                    1));
                                                                        }

                                                                        @Override
                                                                        public void onError(GzbErrorCode error) {
                                                                            GzbVoIPClient.getInstance().sipCallModule().setReJionConf(false);
                                                                            showErrorToast(error);
                                                                        }
                                                                    });
                                                        }
                                                    }));

                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createSeparateMenuItem());
                                    boolean isMobileNumberEmpty = TextUtils.isEmpty(memberInfo.getMobile());
                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createTextMenuItem(R.string.gsm_incall,
                                                    isMobileNumberEmpty ? R.color.gray_666666 : R.color.black_111111,
                                                    isMobileNumberEmpty,
                                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(View view) {
                                                            if (mCallDialog.isShowing()) {
                                                                mCallDialog.dismiss();
                                                            }
                                                            GzbIMClient.getInstance().confModule().updateParticipator(
                                                                    mConference.getConfSN(),
                                                                    memberInfo.getMemberId(),
                                                                    memberInfo.getMobile(),
                                                                    new IResult<String, GzbErrorCode>() {
                                                                        @Override
                                                                        public void onSuccess(String result) {
                                                                            memberInfo.setPhone(new VcardItem(
                                                                                    memberInfo.getMobile(), 2));
                                                                        }

                                                                        @Override
                                                                        public void onError(GzbErrorCode error) {
                                                                            showErrorToast(error);
                                                                        }
                                                                    });
                                                        }
                                                    }));
                                } else {
                                    // Redials the member's current phone number as given by
                                    // getPhoneNum; success is silent.
                                    list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                            .createTextMenuItem(R.string.make_call,
                                                    R.color.black_111111,
                                                    new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(View view) {
                                                            if (mCallDialog.isShowing()) {
                                                                mCallDialog.dismiss();
                                                            }
                                                            //未知状态下的呼叫方式
                                                            GzbIMClient.getInstance().confModule().updateParticipator(
                                                                    mConference.getConfSN(),
                                                                    memberInfo.getMemberId(),
                                                                    memberInfo.getPhone().getPhoneNum(),
                                                                    new IResult<String, GzbErrorCode>() {
                                                                        @Override
                                                                        public void onSuccess(String result) {

                                                                        }

                                                                        @Override
                                                                        public void onError(GzbErrorCode error) {
                                                                            showErrorToast(error);
                                                                        }
                                                                    });
                                                        }
                                                    }));
                                }
                                list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                        .createSeparateMenuItem());
                                list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                        .createTextMenuItem(R.string.remove_conf_members,
                                                R.color.black_111111,
                                                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(View view) {
                                                        if (mCallDialog.isShowing()) {
                                                            mCallDialog.dismiss();
                                                        }
                                                        GzbIMClient.getInstance().confModule()
                                                                .deleteParticipator(mConference
                                                                                .getConfSN(),
                                                                        memberInfo.getMemberId(),
                                                                        new IResult<String, GzbErrorCode>() {
                                                                            @Override
                                                                            public void onSuccess(String result) {

                                                                            }

                                                                            @Override
                                                                            public void onError(GzbErrorCode error) {
                                                                                showErrorToast(error);
                                                                            }
                                                                        });
                                                    }
                                                }));
                        }
                        // Every member menu ends with a wide separator and a red Cancel.
                        list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                .createWideSeparateMenuItem());
                        list.add(GzbRecyclerBottomSheetDialog.MenuFactory
                                .createTextMenuItem(R.string.cancel,
                                        R.color.red_e00000,
                                        new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view) {
                                                if (mCallDialog.isShowing()) {
                                                    mCallDialog.dismiss();
                                                }
                                            }
                                        }));

                        GzbRecyclerBottomSheetDialog.BottomSheetAdapter bottomSheetAdapter =
                                new GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(), list);
                        mCallDialog.setAdapter(bottomSheetAdapter);
                        mCallDialog.show();
                        // This menu may be dismissed by back or an outside tap.
                        mCallDialog.setCancelable(true);
                    }
                }
            }

            // Tap on the add placeholder asks the host to pick new members, when a host is
            // attached.
            @Override
            public void onAddMemberClick() {
                if (mListener != null) {
                    mListener.onPickMember();
                }
            }
        });

        // The conference title copies the web link; the shared-video title opens the current
        // sharer's stream.
        mConfTitleView.setCallBack(new GzbConfTitleView.ICallBack() {
            @Override
            public void onConfTitleClick() {
                //点击会议标题，复制到粘贴板
                if (mConference != null && !TextUtils.isEmpty(mConference.getWebConferenceUrl())) {
                    // Clipboard errors are logged and swallowed, so a failed copy shows no toast.
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, mConference.getWebConferenceUrl());
                        clipboard.setPrimaryClip(clip);
                        ToastUtils.showToast(getContext(), R.string.copy_in_clipBroad, Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        Logger.e(TAG, "CAN NOT PASTE URL TO CLIPBOARD." + e);
                    }
                }
            }

            @Override
            public void onVideoTitleClick() {
                // Opens the provider's stream as type 1 only during a local SIP call; otherwise
                // the tap does nothing.
                boolean inCall = GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null;
                if (inCall) {
                    openRemoteVideo(mSharedVideoProvider, 1);
                }
            }
        });
    }

    /**
     * Menu for the user's own tile while it is being called. It uses a fresh dialog, not
     * mCallDialog: Cancel call hangs up the given member entry on the server, and Cancel just
     * closes.
     */
    private void showCancelCallMenu(final ConfMemberInfo memberInfo) {
        if (memberInfo == null) {
            Logger.e(TAG, "showRequireVoiceMenu, but memberInfo is NULL");
            return;
        }
        final GzbRecyclerBottomSheetDialog menuDialog = new GzbRecyclerBottomSheetDialog(getActivity());

        List menuItemList = new ArrayList<>();
        menuItemList.add(GzbRecyclerBottomSheetDialog.MenuFactory
                .createTextMenuItem(R.string.cancel_call,
                        R.color.black_111111,
                        new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view) {
                                if (menuDialog.isShowing()) {
                                    menuDialog.dismiss();
                                }
                                //取消呼叫
                                GzbIMClient.getInstance().confModule().hangupParticipator(
                                        mConference.getConfSN(), memberInfo.getMemberId(),
                                        new IResult<String, GzbErrorCode>() {
                                            @Override
                                            public void onSuccess(String result) {

                                            }

                                            @Override
                                            public void onError(GzbErrorCode error) {
                                                showErrorToast(error);
                                            }
                                        });
                            }
                        }));

        menuItemList.add(GzbRecyclerBottomSheetDialog.MenuFactory
                .createWideSeparateMenuItem());
        menuItemList.add(GzbRecyclerBottomSheetDialog.MenuFactory
                .createTextMenuItem(R.string.cancel,
                        R.color.read_e00000,
                        new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view) {
                                if (menuDialog.isShowing()) {
                                    menuDialog.dismiss();
                                }
                            }
                        }));

        GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new
                GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(), menuItemList);
        menuDialog.setAdapter(adapter);
        menuDialog.show();
        menuDialog.setCancelable(true);
    }

    /**
     * Menu for the user's own tile when not in a SIP call and neither idle nor calling. Require
     * voice sets the rejoin flag and redials the member's SIP account; success stores type 1 on
     * myInfo and shows the call buttons, while errors clear the flag and toast.
     */
    private void showRequireVoiceMenu(final ConfMemberInfo memberInfo) {
        if (memberInfo == null) {
            Logger.e(TAG, "showRequireVoiceMenu, but memberInfo is NULL");
            return;
        }
        final GzbRecyclerBottomSheetDialog menuDialog = new GzbRecyclerBottomSheetDialog(getActivity());

        List menuItemList = new ArrayList<>();
        menuItemList.add(GzbRecyclerBottomSheetDialog.MenuFactory
                .createTextMenuItem(R.string.require_voice,
                        R.color.black_111111,
                        new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view) {
                                if (menuDialog.isShowing()) {
                                    menuDialog.dismiss();
                                }
                                //设置重新入会标识
                                GzbVoIPClient.getInstance().sipCallModule().setReJionConf(true);
                                //需要语音
                                GzbIMClient.getInstance().confModule().updateParticipator(
                                        mConference.getConfSN(),
                                        memberInfo.getMemberId(), memberInfo.getSipAccount(),
                                        new IResult<String, GzbErrorCode>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                // Updates myInfo rather than memberInfo; from the
                                                // own-tile branch both are the user's entry.
                                                myInfo.setPhone(new VcardItem(myInfo.getSipAccount(), 1));
                                                mMainThreadExecutor.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mDialerCallBar.showCallCtrlButtons(true);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(GzbErrorCode error) {
                                                GzbVoIPClient.getInstance().sipCallModule().setReJionConf(false);
                                                showErrorToast(error);
                                            }
                                        });
                            }
                        }));

        menuItemList.add(GzbRecyclerBottomSheetDialog.MenuFactory
                .createWideSeparateMenuItem());
        menuItemList.add(GzbRecyclerBottomSheetDialog.MenuFactory
                .createTextMenuItem(R.string.cancel,
                        R.color.read_e00000,
                        new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view) {
                                if (menuDialog.isShowing()) {
                                    menuDialog.dismiss();
                                }
                            }
                        }));

        GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new
                GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(), menuItemList);
        menuDialog.setAdapter(adapter);
        menuDialog.show();
        menuDialog.setCancelable(true);
    }

    /**
     * Builds a one-action video menu in its own dialog. Outside preview mode, a CONNECTED member
     * gets Open video, which starts local preview under the video lock and enters preview mode. In
     * preview mode, a VIDEO member gets Close video. Both check the network first.
     */
    private void showOpenVideoMenu(final ConfMemberInfo memberInfo) {
        if (memberInfo == null) {
            Logger.e(TAG, "showOpenVideoMenu, but memberInfo is NULL");
            return;
        }

        final GzbRecyclerBottomSheetDialog menuDialog = new GzbRecyclerBottomSheetDialog(getActivity());
        List normalMenuItems = new ArrayList<>();
        // The open path starts the preview, captures the player in the drag layout, stops
        // proximity tracking and sets preview mode, but only when showLocalVideoPreview reports
        // success.
        if (!GzbVoIPClient.getInstance().sipCallModule().isPreviewMode()) {
            if (memberInfo.getStatus() == MemberState.STATE_CONNECTED) {
                normalMenuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory
                        .createTextMenuItem(R.string.open_video,
                                R.color.black_111111,
                                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view) {
                                        if (menuDialog.isShowing()) {
                                            menuDialog.dismiss();
                                        }
                                        if (!NetworkUtils.isNetworkConnected(getActivity())) {
                                            ToastUtils.showToast(getActivity(), R.string.weak_network,
                                                    Toast.LENGTH_SHORT);
                                            return;
                                        }

                                        if (!mVideoLazyLock.isLocked()) {
                                            mVideoLazyLock.lock(3000);
                                            if (mVideoPlayerView.showLocalVideoPreview()) {
                                                mDragLayout.captureChildViewById(R.id.video_player_view);
                                                if (mListener != null) {
                                                    mListener.onProximityStopTracking();
                                                }
                                                GzbVoIPClient.getInstance().sipCallModule().setPreviewMode(true);
                                            }
                                        } else {
                                            ToastUtils.showToast(getActivity(), R.string.operation_frequently,
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }
                                }));
            }
        } else {
            if (memberInfo.getStatus() == MemberState.STATE_VIDEO) {
                normalMenuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory
                        .createTextMenuItem(R.string.close_video,
                                R.color.black_111111,
                                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view) {
                                        if (menuDialog.isShowing()) {
                                            menuDialog.dismiss();
                                        }
                                        if (!NetworkUtils.isNetworkConnected(getActivity())) {
                                            ToastUtils.showToast(getActivity(), R.string.weak_network,
                                                    Toast.LENGTH_SHORT);
                                            return;
                                        }

                                        if (!mVideoLazyLock.isLocked()) {
                                            mVideoLazyLock.lock(3000);
                                            mVideoPlayerView.closeLocalVideoPreview();
                                            GzbVoIPClient.getInstance().sipCallModule().setPreviewMode(false);
                                        } else {
                                            ToastUtils.showToast(getActivity(), R.string.operation_frequently,
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }
                                }));
            }
        }
        // An empty list means no action fits the status and preview mode, so no dialog is shown.
        // Example: preview mode on while the member is CONNECTED gives no items.
        if (normalMenuItems.isEmpty()) {
            Logger.e(TAG, "menuItemList isEmpty");
            return;

        } else {
            normalMenuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory
                    .createWideSeparateMenuItem());
            normalMenuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory
                    .createTextMenuItem(R.string.cancel,
                            R.color.read_e00000,
                            new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                                @Override
                                public void onItemClick(View view) {
                                    if (menuDialog.isShowing()) {
                                        menuDialog.dismiss();
                                    }
                                }
                            }));
        }
        GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new
                GzbRecyclerBottomSheetDialog.BottomSheetAdapter(getActivity(), normalMenuItems);
        menuDialog.setAdapter(adapter);
        menuDialog.show();
        menuDialog.setCancelable(true);
    }

    /**
     * Own-tile video toggle during a confirmed call. Outside preview mode a CONNECTED user
     * triggers a camera permission request; the actual open happens in cameraGranted. In preview
     * mode a VIDEO user closes the preview under the video lock. Other statuses do nothing.
     */
    private void dealWithLocalVideo(final ConfMemberInfo memberInfo) {
        if (memberInfo == null) {
            Logger.e(TAG, "showOpenVideoMenu, but memberInfo is NULL");
            return;
        }

        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            ToastUtils.showToast(getActivity(), R.string.weak_network,
                    Toast.LENGTH_SHORT);
            return;
        }

        if (!GzbVoIPClient.getInstance().sipCallModule().isPreviewMode()) {
            if (memberInfo.getStatus() == MemberState.STATE_CONNECTED) {
                // Requests CAMERA with request code CAMERA_CODE; the result comes back through
                // onRequestPermissionsResult.
                com.joker.api.Permissions4M.get(this)
                        .requestPermissions(new String[]{android.Manifest.permission.CAMERA})
                        .requestCodes(new int[]{CAMERA_CODE})
                        .requestPageType(1)
                        .request();
            }
        } else {
            if (memberInfo.getStatus() == MemberState.STATE_VIDEO) {
                if (!mVideoLazyLock.isLocked()) {
                    mVideoLazyLock.lock(3000);
                    mVideoPlayerView.closeLocalVideoPreview();
                    GzbVoIPClient.getInstance().sipCallModule().setPreviewMode(false);
                } else {
                    ToastUtils.showToast(getActivity(), R.string.operation_frequently,
                            Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Shows the chronometer and asks the server for the real start time, which then sets the
     * clock. Only a chairman who did not come from the conference list waits 300 ms first;
     * everyone else queries at once.
     */
    private void setChronometerStart() {
        if (mChronometer != null) {
            mChronometer.setVisibility(View.VISIBLE);

            if (!isFromConfList && isChairMan) {
                // new Handler() binds to the calling thread's looper; both callers, initViews and
                // setConference's posted runnable, run on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryConfExtInfo();
                    }
                }, 300);
            } else {
                queryConfExtInfo();
            }
        }
    }

    /**
     * Clears the tick listener before stopping, so onSetConfTime is no longer sent, then hides the
     * chronometer.
     */
    private void setChronometerStop() {
        if (mChronometer != null) {
            mChronometer.setOnChronometerTickListener(null);
            mChronometer.stop();
            mChronometer.setVisibility(View.GONE);
        }
    }

    /**
     * Queries the conference's extra info from the server. Success sets the chronometer from the
     * real start time, copies the server's all-mute and record flags into the module and onto the
     * buttons and tip, applies admin-button visibility and queues a member update. Error toasts
     * and falls back to the conference's start time.
     */
    private void queryConfExtInfo() {
        if (mConference != null) {
            GzbIMClient.getInstance().confModule().queryConfExt(mConference.getConfSN(),
                    "", new IResult<Stanza, GzbErrorCode>() {
                        @Override
                        public void onSuccess(final Stanza result) {
                            if (result instanceof ConferenceQueryConfExtIQ) {
                                runOnWeakMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        long realConfStartTimeUTC = ((ConferenceQueryConfExtIQ) result).getRealStartTimeUTC();
                                        // A zero UTC start falls back to parsing the string form;
                                        // it stays 0 if that parse fails.
                                        if (realConfStartTimeUTC == 0) {
                                            try {
                                                String realConfStartTimeStr = ((ConferenceQueryConfExtIQ) result).getRealStartTime();
                                                realConfStartTimeUTC = Long.parseLong(realConfStartTimeStr);
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        setConferenceRealTime(realConfStartTimeUTC);

                                        // Writing the flags into the module makes later
                                        // isConferenceMute and isConferenceRecord checks, such as
                                        // the button clicks, use the server's values.
                                        GzbIMClient.getInstance().confModule().setConferenceMute(((ConferenceQueryConfExtIQ) result).isMuteStatus());

                                        if (((ConferenceQueryConfExtIQ) result).isMuteStatus()) {
                                            //all mute
                                            mBtnAllMute.setStatus(4);
                                        } else {
                                            //cancel all mute
                                            mBtnAllMute.setStatus(1);
                                        }
                                        //check the record state
                                        GzbIMClient.getInstance().confModule().setConferenceRecord(((ConferenceQueryConfExtIQ) result).isRecordStatus());

                                        if (((ConferenceQueryConfExtIQ) result).isRecordStatus()) {
                                            mBtnRecord.setStatus(4);
                                            mRecTipView.start();
                                        } else {
                                            mBtnRecord.setStatus(1);
                                            mRecTipView.stop();
                                        }
                                        //没有权限时不显示录音和全体静音按钮
                                        if (hasPrivilege()) {
                                            mBtnRecord.setVisibility(View.VISIBLE);
                                            mBtnAllMute.setVisibility(View.VISIBLE);
                                        } else {
                                            mBtnRecord.setVisibility(View.GONE);
                                            mBtnAllMute.setVisibility(View.GONE);
                                        }

                                        // A member update is queued after the flags change, so the
                                        // grid is rebuilt with the current state.
                                        updateConfCtrlMemberList();
                                    }
                                });
                            }
                        }

                        // On error, the clock starts from the conference's start time if it parses
                        // as a number, else from the current time.
                        @Override
                        public void onError(GzbErrorCode error) {
                            showErrorToast(error);
                            runOnWeakMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: no stored start time makes the start now, so the
                                    // elapsed time equals the stored time offset when that is
                                    // positive, else 0.
                                    long realConfStartTimeUTC = new Date().getTime();
                                    if (!TextUtils.isEmpty(mConference.getStartTime())) {
                                        try {
                                            realConfStartTimeUTC = Long.parseLong(mConference.getStartTime());
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    setConferenceRealTime(realConfStartTimeUTC);
                                }
                            });
                        }
                    });

        }
    }

    /**
     * Sets the chronometer from the server start time. It does nothing once the fragment has no
     * activity, since the time offset is read through it.
     */
    private void setConferenceRealTime(long realConfStartTimeUTC) {
        if (getActivity() == null) {
            Logger.e(TAG, "setConferenceRealTime getActivity() is null");
            return;
        }
        // The current time is shifted by the stored time offset before comparing with the server
        // start.
        long startTime = new Date().getTime() + UserPreHelper.getTimeOffset(getActivity());
        Logger.d(TAG, "[Conference Log] setChronometerStart realConfStartTime: " +
                realConfStartTimeUTC + ", conferenceStartTime: " + mConference.getStartTime() +
                ", startTime: " + startTime + ", timeOffset: " + UserPreHelper.getTimeOffset(getActivity()));

        long timePassed = 0;
        // Example: a shifted now of 1,000,600,000 ms and a start of 1,000,000,000 give 600,000 ms,
        // ten minutes, on the clock. A start in the future gives 0 rather than a negative value.
        if (startTime > realConfStartTimeUTC) {
            timePassed = startTime - realConfStartTimeUTC;
        }
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.setMsElapsed(timePassed);
        // Each tick asks the host to refresh the conference time, while a host is attached.
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                if (mListener != null) {
                    mListener.onSetConfTime();
                }
            }
        });
        mChronometer.start();
    }

    /**
     * Redraws the grid without re-sorting; used when fetched vcards arrive.
     */
    public void notifyConfMemberGridAdapter() {
        if (mConfMemberGridAdapter != null) {
            mConfMemberGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置视屏回调
     */
    private void setVideoListener() {
        //set callback
        GzbVoIPClient.getInstance().sipCallModule().addVideoCallback(mVideoPlayerView);
        // Attaches the video player to the SIP module's video callbacks, paired with
        // removeVideoCallback in onDestroy, and makes this fragment its dial-action listener. The
        // player listener below routes mute state, camera switch, remote and local video start and
        // stop, send failures and rotation between the player, the SIP module, the conference
        // server and the host.
        mVideoPlayerView.setOnDialActionListener(this);

        mVideoPlayerView.setVideoPlayerListener(new GzbVideoPlayerView.IVideoPlayerListener() {
            @Override
            public boolean isMuteState() {
                return mDialerCallBar.isMute();
            }

            @Override
            public void onSwitchCamera() {
                GzbVoIPClient.getInstance().sipCallModule().SwitchCamera();
            }

            // Zooming the local preview releases and re-captures the player in the drag layout.
            @Override
            public void onZoomInLocalPreview() {
                mDragLayout.releaseChildViewById(R.id.video_player_view);
                mDragLayout.captureChildViewById(R.id.video_player_view);
            }

            // Video type 0 drives RemoteVideoShow and any other type RemoteSlidesShow. Hiding
            // first tells the server to close the video conference; showing starts the local
            // renderer directly.
            @Override
            public void onRemoteVideoShow(final int ssrc, boolean bShow, final SurfaceViewRenderer surfaceViewRenderer, final int videoType) {
                Logger.i(TAG, "onRemoteVideoShow, enabled: " + bShow);
                if (!bShow) {
                    // The renderer is stopped on both success and error, whatever the server
                    // answers.
                    GzbIMClient.getInstance().confModule().closeVideoConference(
                            GzbIMClient.getInstance().confModule().getConfSN(),
                            GzbIMClient.getInstance().confModule().getConfId(),
                            videoType,
                            myInfo.getMemberId(),
                            mVideoPlayerView.getConfMemberId(),
                            new IResult<Integer, GzbErrorCode>() {
                                @Override
                                public void onSuccess(Integer integer) {
                                    if (videoType == 0) {
                                        GzbVoIPClient.getInstance().sipCallModule().RemoteVideoShow(ssrc, false, surfaceViewRenderer);
                                    } else {
                                        GzbVoIPClient.getInstance().sipCallModule().RemoteSlidesShow(ssrc, false, surfaceViewRenderer);
                                    }
                                }

                                @Override
                                public void onError(GzbErrorCode error) {
                                    if (videoType == 0) {
                                        GzbVoIPClient.getInstance().sipCallModule().RemoteVideoShow(ssrc, false, surfaceViewRenderer);
                                    } else {
                                        GzbVoIPClient.getInstance().sipCallModule().RemoteSlidesShow(ssrc, false, surfaceViewRenderer);
                                    }
                                }
                            });

                    // Proximity tracking resumes only when no local preview remains on screen.
                    if (!mVideoPlayerView.isLocalVideoShowing() && mListener != null) {
                        mListener.onProximityStartTracking();
                    }
                } else {
                    if (videoType == 0) {
                        GzbVoIPClient.getInstance().sipCallModule().RemoteVideoShow(ssrc, true, surfaceViewRenderer);
                    } else {
                        GzbVoIPClient.getInstance().sipCallModule().RemoteSlidesShow(ssrc, true, surfaceViewRenderer);
                    }
                }

            }

            // A disabled remote stream closes the remote view with a toast, but only when one is
            // showing.
            @Override
            public void onRemoteVideoStatus(int ssrc, boolean bEnable, SurfaceViewRenderer svRenderSurface) {
                Logger.i(TAG, "onRemoteVideoStatus, enabled: " + bEnable);
                if (!bEnable) {
                    if (mVideoPlayerView != null && mVideoPlayerView.isRemoteVideoShowing()) {
                        ToastUtils.showToast(getActivity(), R.string.str_remote_video_close, Toast.LENGTH_SHORT);
                        mVideoPlayerView.captureDeferredViews();
                    }
                }
            }

            // Slide status changes are not handled here; the MEMBERSTATUS handler's SVState check
            // closes a shared view.
            @Override
            public void onRemoteSlidesStatus(boolean bEnable, SurfaceViewRenderer svRenderSurface) {
            }

            // Enabling sends local video through the given renderer and disabling stops it.
            // Proximity tracking resumes only when the preview closes with no remote video
            // showing.
            @Override
            public void onLocalVideoPreView(boolean bEnable, SurfaceViewRenderer surfaceViewRenderer) {
                Logger.i(TAG, "onLocalVideoPreView, enabled: " + bEnable);
                if (bEnable) {
                    GzbVoIPClient.getInstance().sipCallModule().LocalVideoSend(surfaceViewRenderer);
                } else {
                    GzbVoIPClient.getInstance().sipCallModule().stopLocalVideo(surfaceViewRenderer);
                }

                if (!bEnable && !mVideoPlayerView.isRemoteVideoShowing() && mListener != null) {
                    mListener.onProximityStartTracking();
                }
            }

            // Replaying local video also stops proximity tracking, as any open video does.
            @Override
            public void onReplayLocalVideo(SurfaceViewRenderer surfaceViewRenderer) {
                Logger.i(TAG, "onReplayLocalVideo");
                GzbVoIPClient.getInstance().sipCallModule().replayLocalVideo(surfaceViewRenderer);
                if (mListener != null) {
                    mListener.onProximityStopTracking();
                }
            }

            // Error -1 and -2 have their own toasts, the unsupported-video and no-license texts;
            // any other code only logs. Every failure closes a showing preview, may resume
            // proximity tracking and turns preview mode off.
            @Override
            public void onVideoSendFailed(int inCallID, int inErrorCode) {
                Logger.d(TAG, "VIDEO_SEND_ERROR! call id:" + inCallID + ", error code:" + inErrorCode);
                if (inErrorCode == -1) {
                    ToastUtils.showToast(getActivity(), R.string.call_nosupport_video, Toast.LENGTH_SHORT);
                } else if (inErrorCode == -2) {
                    ToastUtils.showToast(getActivity(), R.string.call_nolicense_video, Toast.LENGTH_SHORT);
                }
                if (mVideoPlayerView.isLocalVideoShowing()) {
                    mVideoPlayerView.closeLocalVideoPreview();
                }
                if (!mVideoPlayerView.isRemoteVideoShowing() && mListener != null) {
                    mListener.onProximityStartTracking();
                }
                GzbVoIPClient.getInstance().sipCallModule().setPreviewMode(false);
            }

            // Rotation values from the player are applied as the activity's requested orientation,
            // when the fragment is still attached.
            @Override
            public void onRatationChanged(int rotation) {
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(rotation);
                }
            }
        });
    }

    /**
     * 显示或隐藏通话控制按钮，隐藏时关闭免提
     *
     * @param show true--show, false--hide
     */
    public void showConfCtrlBtn(boolean show) {
        mDialerCallBar.showCallCtrlButtons(show);
        if (!show) {
            Logger.i(TAG, "showConfCtrlBtn, hangFree(false)");
            hangFree(false);
        }
    }

    /**
     * Request code shared by dealWithLocalVideo and cameraCustomRationale.
     */
    private static final int CAMERA_CODE = 10;

    /**
     * Asks the server to set up a video session from this user to the given member with the given
     * type, showing a progress dialog meanwhile. Success hides the dialog, passes the returned
     * integer and the member id to the player and stops proximity tracking; error hides the dialog
     * and toasts.
     */
    private void openRemoteVideo(final ConfMemberInfo confMemberInfo, final int videoType) {
        if (confMemberInfo == null) {
            Logger.e(TAG, "openRemoteVideo, but memberInfo is NULL");
            return;
        }

        // Back is swallowed while the dialog shows, so the user waits for the server's answer.
        mProgressDialog = GzbDialogUtils.showProgressDialog(getContext(), getResources().getString(R.string.sending_request));
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    return true;
                }
                return false;
            }
        });

        GzbIMClient.getInstance().confModule().createVideoConference(
                mConference.getConfSN(),
                mConference.getConfId(),
                videoType,
                myInfo.getMemberId(),
                confMemberInfo.getMemberId(),
                new IResult<Integer, GzbErrorCode>() {
                    @Override
                    public void onSuccess(final Integer integer) {
                        runOnWeakMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }

                                // The server's integer result goes to the player as its first
                                // argument, together with the member id and type that later
                                // comparisons in MEMBERSTATUS use.
                                mVideoPlayerView.showRemoteVideoForMember(
                                        integer.intValue(), confMemberInfo.getMemberId(), videoType);

                                if (mListener != null) {
                                    mListener.onProximityStopTracking();
                                }
                            }
                        });

                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        Logger.e(TAG, "createVideoConference: " + error.toString());
                        runOnWeakMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                            }
                        });
                        showErrorToast(error);
                    }
                });
    }

    /**
     * Closes local preview and remote video where shown; used by hang-up and finish before
     * leaving, and safe to call with no video open since each part checks first.
     */
    public void closeVideo() {
        if (mVideoPlayerView != null) {
            if (mVideoPlayerView.isLocalVideoShowing()) {
                mVideoPlayerView.closeLocalVideoPreview();
            }

            if (mVideoPlayerView.isRemoteVideoShowing()) {
                mVideoPlayerView.captureDeferredViews();
            }
        }
    }

    /**
     * Placeholder grid entry created in the constructor; see refreshConfCtrlMemberList for when it
     * is appended.
     */
    private final ConfMemberInfo mAddBtn;

    /**
     * Forwards permission results to the permissions helper before the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        com.joker.api.Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens the local preview under the video lock, as showOpenVideoMenu does; on success the
     * player is captured in the drag layout, proximity tracking stops and preview mode turns on. A
     * click inside the lock window only toasts.
     */
    public void cameraGranted() {
        if (!mVideoLazyLock.isLocked()) {
            mVideoLazyLock.lock(3000);
            if (mVideoPlayerView.showLocalVideoPreview()) {
                mDragLayout.captureChildViewById(R.id.video_player_view);
                if (mListener != null) {
                    mListener.onProximityStopTracking();
                }
                GzbVoIPClient.getInstance().sipCallModule().setPreviewMode(true);
            }
        } else {
            ToastUtils.showToast(getActivity(), R.string.operation_frequently,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * A denied camera permission only shows a long toast.
     */
    public void cameraDenied() {
        ToastUtils.showToast(getActivity(), R.string.permission_camera_dialog_content, Toast.LENGTH_LONG);
    }

    /**
     * Re-requests the camera permission through the helper's rationale flow with the same request
     * code.
     */
    public void cameraCustomRationale() {
        com.joker.api.Permissions4M.get(this).requestOnRationale().requestPermissions(new String[]{android.Manifest.permission.CAMERA})
                .requestCodes(new int[]{CAMERA_CODE}).request();
    }

    /**
     * Host-side hooks: navigation (back to main, finish, hang-up done, pick members, open chat
     * room), chronometer ticks, action bar and status bar styling, and proximity tracking.
     * onAttach requires the host activity to implement this.
     */
    public interface IOnConfControlFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void onBackToMain();

        void onFinishConf();

        void onSetConfTime();

        void onPickMember();

        void onHideActionbar();

        void onBindChatRoom(String chatRoomId);

        void onHangUpSucc();

        void onProximityStartTracking();

        void onProximityStopTracking();

        void onSetStatusBarColor(int color);
    }
}
