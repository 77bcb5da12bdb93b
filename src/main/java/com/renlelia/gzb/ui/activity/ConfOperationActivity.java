package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.conf.type.CreateConfCommand;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.event.ConferenceEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.fragment.conference.GzbConfConfirmFragment;
import com.renlelia.gzb.ui.fragment.conference.GzbConfControlFragment;
import com.renlelia.gzb.utils.ConferenceUtils;
import com.renlelia.gzb.utils.SensorManager;
import com.renlelia.gzb.utils.operation.StartActivityUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Conference screen.
 * <ul>
 * <li>"view_flag" 3: the members about to be called (already in the conference module's member
 * list), to start an instant conference, make an appointment, or add and remove members;</li>
 * <li>"view_flag" 4: the running conference ("conference", or only the "sipAccount" that called
 * in), with its controls.</li>
 * </ul>
 * "chatroom_id" binds a conference started from a group chat to that room.
 */
public class ConfOperationActivity extends BaseActivity implements
        GzbConfConfirmFragment.IOnConfConfirmFragmentInteractionListener,
        GzbConfControlFragment.IOnConfControlFragmentInteractionListener {

    private static final String TAG = "ConfOperationActivity";

    public static final String EXTRA_VIEW_FLAG = "view_flag";
    public static final String EXTRA_CONFERENCE = "conference";
    public static final String EXTRA_SIP_ACCOUNT = "sipAccount";
    public static final String EXTRA_CHATROOM_ID = "chatroom_id";
    public static final String EXTRA_PICK_FROM_WHERE = "pick_from_where";

    public static final int VIEW_FLAG_CONFIRM = 3;
    public static final int VIEW_FLAG_CONTROL = 4;

    private static final int REQUEST_PICK_MEMBER = 1;
    private static final int REQUEST_PICK_ADD_MEMBER = 2;
    private static final int REQUEST_APPOINTMENT = 3;

    private static final String TAG_CONFIRM = "conf_confirm";
    private static final String TAG_CONTROL = "conf_control";

    private GzbToolBar mToolBar;
    private String mChatRoomId;
    private Conference mConference;
    private boolean mIsFromConfList = false;
    private SensorManager mSensorManager;
    private GzbConfConfirmFragment mConfirmFragment;
    private GzbConfControlFragment mControlFragment;
    private boolean mCreating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_conf_operation);
        mSensorManager = new SensorManager(this);
        initToolBar();
        handleIntent(getIntent());
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        mChatRoomId = intent.getStringExtra(EXTRA_CHATROOM_ID);
        Conference conference = intent.getParcelableExtra(EXTRA_CONFERENCE);
        if (conference != null) {
            mConference = conference;
        }
        int viewFlag = intent.getIntExtra(EXTRA_VIEW_FLAG, VIEW_FLAG_CONFIRM);
        Logger.i(TAG, "view_flag " + viewFlag + ", conference " + mConference
                + ", sipAccount " + intent.getStringExtra(EXTRA_SIP_ACCOUNT));
        if (viewFlag == VIEW_FLAG_CONTROL) {
            showControlView();
        } else {
            showConfirmView(false);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mSensorManager != null) {
            mSensorManager.stopTracking();
        }
        super.onDestroy();
    }

    @Override
    protected void initToolBar() {
        mToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mToolBar);
        mToolBar.setTitle(R.string.conf_confirm_title);
        mToolBar.setRightLayoutVisibility(View.GONE);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void initViews() {
    }

    /**
     * @param addingMembers true lists the members picked to join the running conference
     */
    private void showConfirmView(boolean addingMembers) {
        mToolBar.setVisibility(View.VISIBLE);
        List<ConfMemberInfo> members = addingMembers
                ? GzbIMClient.getInstance().confModule().getAddingMemberList()
                : GzbIMClient.getInstance().confModule().getReadOnlyMemberList();
        mConfirmFragment = GzbConfConfirmFragment.getInstance(new ArrayList<>(members),
                GzbIMClient.getInstance().getCurrentUserGzbId());
        mConfirmFragment.setAddingMember(addingMembers);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mConfirmFragment, TAG_CONFIRM)
                .commitAllowingStateLoss();
    }

    private void showControlView() {
        GzbId chairMan = mConference != null && mConference.getChairManUserId() != null
                ? mConference.getChairManUserId() : null;
        boolean videoSupported = SharePreHelper.getGeneralConfig(this, "video.enabled", false);
        mControlFragment = GzbConfControlFragment.getInstance(
                new ArrayList<>(GzbIMClient.getInstance().confModule().getReadOnlyMemberList()),
                chairMan, VIEW_FLAG_CONTROL, mConference, mIsFromConfList, videoSupported);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mControlFragment, TAG_CONTROL)
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during a conference only leaves the screen; the conference goes on.
        if (keyCode == KeyEvent.KEYCODE_BACK && mControlFragment != null && mControlFragment.isAdded()) {
            onBackToMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDetachFragment(Fragment fragment) {
        if (fragment == mConfirmFragment) {
            mConfirmFragment = null;
        } else if (fragment == mControlFragment) {
            mControlFragment = null;
        }
    }

    /* ---------------- confirm page ---------------- */

    @Override
    public void onBeginConf() {
        if (mCreating) {
            return;
        }
        final List<ConfMemberInfo> members = new ArrayList<>(GzbIMClient.getInstance().confModule().getReadOnlyMemberList());
        if (members.isEmpty()) {
            ToastUtils.showToast(this, R.string.conference_create_fail, Toast.LENGTH_SHORT);
            return;
        }
        mCreating = true;
        final GzbId me = GzbIMClient.getInstance().getCurrentUserGzbId();
        final String title = getString(R.string.conf_default_title, GzbIMClient.getInstance().getCurrentUserName());
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                CreateConfCommand command = new CreateConfCommand();
                command.setConfTitle(title);
                command.setConfType(ConfType.IMMEDIATELY);
                command.setChairManUserId(me);
                command.setMemberList(members);
                if (!TextUtils.isEmpty(mChatRoomId)) {
                    command.setChatRoomId(mChatRoomId);
                }
                command.setStartNowTime(String.valueOf(System.currentTimeMillis()));
                // Blocks until the server answers; null means it refused.
                final Conference conference = GzbIMClient.getInstance().confModule().createConf(command);
                if (conference != null) {
                    GzbIMClient.getInstance().confModule().setConfSN(conference.getConfSN());
                    GzbIMClient.getInstance().confModule().setConfId(conference.getConfId());
                    // The server now calls everyone in, this device included.
                    GzbVoIPClient.getInstance().sipCallModule().setLocalBeginConf(true);
                }
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mCreating = false;
                        if (conference == null) {
                            ToastUtils.showToast(ConfOperationActivity.this, R.string.conference_create_fail, Toast.LENGTH_SHORT);
                            return;
                        }
                        mConference = conference;
                        mIsFromConfList = false;
                        showControlView();
                    }
                });
            }
        });
    }

    @Override
    public void onShowAppointmentConf() {
        Intent intent = new Intent(this, ConfAppointmentActivity.class);
        intent.putExtra("confTitle", getString(R.string.conf_default_title, GzbIMClient.getInstance().getCurrentUserName()));
        intent.putExtra("chairManID", GzbIMClient.getInstance().getCurrentUserId());
        // The appointment screen reads the members from the conference module itself.
        intent.putExtra("confMembersList", new ArrayList<ConfMemberInfo>());
        intent.putExtra("chatroom_id", mChatRoomId);
        startActivityForResult(intent, REQUEST_APPOINTMENT);
    }

    @Override
    public void onShowPickMember() {
        ConferenceUtils.pickUsers(this, REQUEST_PICK_MEMBER);
    }

    @Override
    public void onShowInConferenceView() {
        GzbIMClient.getInstance().confModule().clearConfAddingMemberList();
        showControlView();
    }

    @Override
    public void onDelMember(ConfMemberInfo confMemberInfo) {
        Logger.d(TAG, "member removed before start: " + confMemberInfo);
    }

    @Override
    public void onChangeConfWayByClickPos(ConfMemberInfo member, VcardItem newAccount) {
        // The page changed its own copy; the module's member is changed too, so the call goes to
        // the new number.
        for (ConfMemberInfo info : GzbIMClient.getInstance().confModule().getReadOnlyMemberList()) {
            if (info.equals(member)) {
                info.setPhone(newAccount);
            }
        }
    }

    /* ---------------- conference page ---------------- */

    @Override
    public void onBackToMain() {
        // Leaves the conference running and shows the main screen.
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onFinishConf() {
        String confSN = mConference != null ? mConference.getConfSN() : GzbIMClient.getInstance().confModule().getConfSN();
        if (TextUtils.isEmpty(confSN)) {
            finishConferenceScreen();
            return;
        }
        GzbIMClient.getInstance().confModule().finishOrCancelConf(confSN, new IResult<Object, GzbErrorCode>() {
            @Override
            public void onSuccess(Object o) {
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        finishConferenceScreen();
                    }
                });
            }

            @Override
            public void onError(GzbErrorCode errorCode) {
                Logger.e(TAG, "finishOrCancelConf " + errorCode);
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(ConfOperationActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }

    /** The running conference ended (its chairman ended it): its screen closes for every member. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEvent event) {
        if (event.getEventType() == ConferenceEvent.EventType.CONFFINISH && mControlFragment != null
                && event.getConference().getConfSN().equals(GzbIMClient.getInstance().confModule().getConfSN())) {
            finishConferenceScreen();
        }
    }

    private void finishConferenceScreen() {
        if (GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() != null) {
            GzbVoIPClient.getInstance().sipCallModule().hangupCall();
        }
        GzbVoIPClient.getInstance().sipCallModule().setLocalBeginConf(false);
        finish();
    }

    @Override
    public void onSetConfTime() {
        // The conference page shows its own timer; nothing else here depends on the time.
    }

    @Override
    public void onPickMember() {
        ConferenceUtils.pickUsers(this, REQUEST_PICK_ADD_MEMBER);
    }

    @Override
    public void onHideActionbar() {
        mToolBar.setVisibility(View.GONE);
    }

    @Override
    public void onBindChatRoom(String chatRoomId) {
        StartActivityUtils.startChatActivity(new GzbId(chatRoomId, GzbIdType.CHATROOM), this);
    }

    @Override
    public void onHangUpSucc() {
        runOnWeakMainThread(new Runnable() {
            @Override
            public void run() {
                GzbVoIPClient.getInstance().sipCallModule().setLocalBeginConf(false);
                finish();
            }
        });
    }

    @Override
    public void onProximityStartTracking() {
        mSensorManager.startTracking();
    }

    @Override
    public void onProximityStopTracking() {
        mSensorManager.stopTracking();
    }

    @Override
    public void onSetStatusBarColor(int color) {
        setStatusBarColor(color);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_MEMBER:
                // The picked people join the members about to be called.
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSip = "sipNum".equals(SharePreHelper.getGeneralConfig(ConfOperationActivity.this,
                                "conference.default.callNumType", "sipNum"));
                        GzbIMClient.getInstance().confModule().addConfMember(isSip);
                        runOnWeakMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mConfirmFragment != null) {
                                    mConfirmFragment.refreshConfirmConfInfoMembers();
                                }
                            }
                        });
                    }
                });
                break;
            case REQUEST_PICK_ADD_MEMBER:
                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        collectAddingMembers();
                        runOnWeakMainThread(new Runnable() {
                            @Override
                            public void run() {
                                showConfirmView(true);
                            }
                        });
                    }
                });
                break;
            case REQUEST_APPOINTMENT:
                // The appointment is made; it shows in the conference list.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Puts the picked users who are not in the conference yet on the module's adding list.
     */
    private void collectAddingMembers() {
        GzbIMClient.getInstance().confModule().clearConfAddingMemberList();
        boolean isSip = "sipNum".equals(SharePreHelper.getGeneralConfig(this, "conference.default.callNumType", "sipNum"));
        List<ConfMemberInfo> present = GzbIMClient.getInstance().confModule().getReadOnlyMemberList();
        for (BasePickEntity entity : GzbIMClient.getInstance().contactModule().getPickList().getPickedList()) {
            if (!(entity instanceof PickContact)) {
                continue;
            }
            String userId = ((PickContact) entity).getUserId();
            ConfMemberInfo info = new ConfMemberInfo();
            info.setGzbId(new GzbId(userId, GzbIdType.PRIVATE));
            if (present.contains(info)) {
                continue;
            }
            String sipAccount = GzbIMClient.getInstance().contactModule().getSipAccount(userId);
            if (TextUtils.isEmpty(sipAccount)) {
                sipAccount = userId;
            }
            String mobile = GzbIMClient.getInstance().contactModule().getWorkCell(userId);
            info.setSipAccount(sipAccount);
            info.setMobile(mobile);
            info.setAvatar(GzbIMClient.getInstance().contactModule().getUserAvatarUrl(userId));
            info.setPhone(isSip || TextUtils.isEmpty(mobile) ? new VcardItem(sipAccount, 1) : new VcardItem(mobile, 2));
            info.setStatus(MemberState.STATE_READY);
            String name = GzbIMClient.getInstance().contactModule().getUserName(userId);
            info.setName(TextUtils.isEmpty(name) ? userId : name);
            GzbIMClient.getInstance().confModule().addConfAddingMember(info);
        }
    }
}
