/*
 * Shows a remote device tree by driving the VideoStreamController SDK through connect, login and
 * data loading, and hands the collected data to HuaPingDeviceFragment. onCreate schedules
 * connectServer, and each result comes back later as an EventBus MessageEvent on the main thread.
 * onEvent routes it by message type to the network, login or monitoring handler, and each handler
 * triggers the next SDK call. Group, device and channel records fill three concurrent maps, which
 * the fragment reads back through the listener methods. Retries, timeouts and status tips all run
 * through one main-looper Handler, and automatic reconnection every 5 seconds starts only after
 * the first successful login.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.model.org.ContactInfo;
import com.renlelia.gzb.model.org.OrgNode;
import com.renlelia.gzb.model.org.UserProfile;
import com.renlelia.gzb.ui.fragment.HuaPingDeviceFragment;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;
import sdk.fenvifen.VideoStreamController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fenvifen.jni.EventType;
import org.fenvifen.tools.MessageEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the fragment's listener so the fragment pulls its group, device and channel lists
 * from the maps kept here.
 */
public class HuaPingDeviceActivity extends BaseActivity implements HuaPingDeviceFragment.IOnFragmentInteractionListener{

    private static final String TAG = "HuaPingDeviceActivity";
    private View mConnectingTips, mErrorTips, mLoadingTips;
    private FrameLayout mFrameLayout;
    private HuaPingDeviceFragment mFragment;

    private Handler mMainHandler;
    /**
     * mTryConnect is true between an SDK connect call and the next disconnectServer, so a
     * disconnect is sent at most once per connect. mHasBeenLogged turns true on the first
     * successful login and is never cleared. From then on, failures show the connecting tip and
     * schedule a reconnect instead of showing the error tip.
     */
    private boolean mTryConnect, mHasBeenLogged;
    /**
     * Empty until login succeeds; onDestroy sends a logout only when it is non-empty.
     */
    private String mUserId = "";
    /**
     * Defaults only; onCreate overwrites all three from the general config before the first
     * connect runs.
     */
    private String mServer = "203.0.113.10", mAccount="test_account", mPassword = "PASSWORD_PLACEHOLDER";

    // 维护所有组织结构，设备列表，通道列表信息
    private Map<String, OrgNode> mGroups = new ConcurrentHashMap<>();
    /**
     * Devices are keyed by device id, which is stored in the avatar URL field, and carry their
     * group id in the nickname field, which getCameraDeviceByGroupId filters on; a repeated id
     * replaces the earlier record.
     */
    private Map<String, UserProfile> mDevices = new ConcurrentHashMap<>();
    /**
     * Channels are keyed by channel id, held in the title field, and carry their device id in the
     * name field; status events look them up by this key.
     */
    private Map<String, ContactInfo> mChannels = new ConcurrentHashMap<>();

    private GzbToolBar mToolBar;

    @Override
    protected void initToolBar(){
        mToolBar = ViewUtils.findView(this, R.id.toolbar);
        mToolBar.setBackgroundColor(UserPreHelper.getThemeColorFromPreferece(this));
        mToolBar.setTitle("现场图传");

        mToolBar.setRightLayoutVisibility(View.VISIBLE);
        mToolBar.setRightImageResource(R.drawable.tlb_more_n);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.hideKeyboard(HuaPingDeviceActivity.this);
                onBackPressed();
            }
        });

        // 隐藏右上角按钮
        mToolBar.setRightLayoutVisibility(View.GONE);
    }

    /**
     * Posted only through connectServerDelayed, which removes any earlier copy first, so at most
     * one connect is pending at a time.
     */
    private Runnable mConnectServerRunnable = new Runnable() {
        @Override
        public void run() {
            connectServer();
        }
    };

    /**
     * Armed by connectServer for 15 seconds and cancelled by the network, login and pre-check
     * paths. If it fires, the SDK sent no network event in time: the attempt is dropped, the
     * timeout error is shown, and after a prior login another attempt follows in 5 seconds.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            disconnectServer();
            onLogError("连接服务器超时");
            if (mHasBeenLogged) {
                connectServerDelayed(5000);
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_huaping_device);
        initToolBar();
        initViews();
        Logger.i(TAG, "onCreate");
        // The SDK is initialised before the first connect, which runs at least 1 second later.
        VideoStreamController.init(this);

        // Bound to the main looper, so every posted runnable runs on the UI thread, the same
        // thread as the EventBus handler, and the shared flags are touched from one thread.
        mMainHandler = new Handler(Looper.getMainLooper());

        mServer = SharePreHelper.getGeneralConfig(this, "client.sdk.huaping.serverIP");
        mAccount = SharePreHelper.getGeneralConfig(this, "custom.sdk.huaping.account");
        mPassword = SharePreHelper.getGeneralConfig(this, "custom.sdk.huaping.password");

        // The tip stays visible until onLogError or the end of the group list hides it.
        showLoadingTips("正在连接服务器...");
        connectServerDelayed(1000);

        // Registration happens before any SDK event can arrive, because the connect itself is
        // delayed by 1 second.
        EventBus.getDefault().register(this);
    }

    /**
     * Blocks the calling thread; from onDestroy that is the main thread, giving the logout 500 ms
     * before the connection is dropped.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            Logger.e(TAG, "error in sleep:" + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.i(TAG, "onDestroy");

        // SDK exceptions here are only logged, so the handler cleanup and EventBus unregistration
        // below still run.
        try {
            // 注销后延时再断开连接
            if (!TextUtils.isEmpty(mUserId)) {
                VideoStreamController.logout(mUserId);
                sleep(500);
            }

            // 调用disconnect函数
            disconnectServer();
        } catch (Exception e) {
            Logger.e(TAG, "handle sdk logout error:" + e);
        }

        // Removing both runnables stops a late timeout or reconnect from calling into the SDK
        // after the activity is gone.
        mMainHandler.removeCallbacks(mConnectServerRunnable);
        mMainHandler.removeCallbacks(mTimeoutRunnable);

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViews() {
        mConnectingTips = findViewById(R.id.connecting_tips);
        mErrorTips = findViewById(R.id.error_tips);
        mLoadingTips = findViewById(R.id.loading_tips);


        // 设置点击连接网络提示文字跳转到设置界面
        if (mConnectingTips != null) {
            // Opens the system settings so the user can restore network access; a failure to
            // launch is ignored.
            mConnectingTips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    } catch (Exception ex) {

                    }
                }
            });
        }
    }

    @Override
    public List<OrgNode> getGroups() {
        List<OrgNode> groups = new ArrayList<>();
        for (Map.Entry<String, OrgNode> entry : mGroups.entrySet()) {
            groups.add(entry.getValue());
        }
        return groups;
    }

    @Override
    public List<UserProfile> getCameraDeviceByGroupId(String groupId, boolean bRefreshempty) {
        List<UserProfile> devices = new ArrayList<>();

        for (Map.Entry<String, UserProfile> entry : mDevices.entrySet()) {
            if (entry.getValue().getNickname().equals(groupId)) {
                devices.add(entry.getValue());
            }
        }

        // 当设备列表为空时，则去重新请求设备
        if (CollectionUtils.isEmpty(devices) && bRefreshempty) {
            VideoStreamController.getMonDevInfo(groupId);
        }

        return devices;
    }

    @Override
    public List<ContactInfo> getDevicechannelByDeviceId(String deviceId, boolean bRefreshempty) {
        List<ContactInfo> deviceChannels = new ArrayList<>();

        for (Map.Entry<String, ContactInfo> entry : mChannels.entrySet()) {
            if (entry.getValue().getName().equals(deviceId)) {
                deviceChannels.add(entry.getValue());
            }
        }

        return deviceChannels;
    }

    /**
     * 在主工作线程里边接收EventBus中的消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent e) {
        // Message type 1 carries login results, 0 network state and 3 monitoring data;
        // message.what holds an EventType ordinal, and any other type is ignored.
        if (e.getMsgType() == 1) {
            Bundle b = e.getMessage().getData();
            if (e.getMessage().what == EventType.LGN_ON_LOGIN.ordinal()) {
                handleLoginMessage(b);
            } else if (e.getMessage().what == EventType.LGN_ON_LOGOUT.ordinal()) {
                handleLogoutMessage();
            }
        } else if (e.getMsgType() == 0) {
            handleNetMsg(e.getMessage().what);
        } else if (e.getMsgType() == 3) {
            handleMonMessage(e.getMessage());
        }
    }

    private void connectServer() {
        // Guards runnables that fire after the activity is destroyed.
        if(ContextUtils.isActivityDestroyed(HuaPingDeviceActivity.this)){
            return;
        }

        Logger.i(TAG, "connect avc sdk mServer...");

        // A stale timeout from an earlier attempt is cancelled before a new one is armed.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        // Without a network no connect is sent and mTryConnect stays unchanged. For example,
        // before any login this shows the error tip and stops; after a login it shows the
        // connecting tip and retries in 5 seconds.
        if (!NetworkUtils.isNetworkConnected(this)) {
            onLogError("连接服务器失败");// 更新提示信息
            if (mHasBeenLogged) {
                connectServerDelayed(5000);
            }
            return;
        }

        // 调用connect函数
        mTryConnect = true;

        // The outcome arrives asynchronously as a type 0 MessageEvent, which handleNetMsg handles.
        VideoStreamController.connectServer(mServer);//连接服务器

        mMainHandler.postDelayed(mTimeoutRunnable, 15000);//保证连接服务器在15秒内有最终的结果
    }

    private void connectServerDelayed(int millis) {
        // Removing first keeps at most one connect pending, so several failures in a row do not
        // stack up attempts.
        mMainHandler.removeCallbacks(mConnectServerRunnable);

        if(ContextUtils.isActivityDestroyed(this)){
            return;
        }

        mMainHandler.postDelayed(mConnectServerRunnable, millis);
    }

    private void disconnectServer() {
        // Calls the SDK only when a connect was issued, so the timeout, failure and onDestroy
        // paths can all call this without sending a second disconnect.
        if (mTryConnect) {
            mTryConnect = false;
            VideoStreamController.disconnectServer();
        }
    }

    private void loginVideoCore(String username, String password, String serverip) {
        VideoStreamController.login(username, password, serverip);
    }

    private void showErrorTips(String error) {
        // The text view is looked up on each call; if it is missing, only the container is shown.
        TextView errorView = (TextView) findViewById(R.id.error_text);
        if (errorView != null) {
            errorView.setText(error);
        }

        if (mErrorTips != null) {
            mErrorTips.setVisibility(View.VISIBLE);
        }
    }

    private void hideErrorTips() {
        if (mErrorTips != null) {
            mErrorTips.setVisibility(View.GONE);
        }
    }

    private void showConnectingTips() {
        if (mConnectingTips != null) {
            mConnectingTips.setVisibility(View.VISIBLE);
        }
    }

    private void hideConnectingTips() {
        if (mConnectingTips != null) {
            mConnectingTips.setVisibility(View.GONE);
        }
    }

    private void showLoadingTips(String loadingText) {
        Logger.i(TAG, "show loading tips:" + loadingText);

        TextView loadingView = (TextView) findViewById(R.id.loading_text);
        if (loadingView != null) {
            loadingView.setText(loadingText);
        }

        if (mLoadingTips != null) {
            mLoadingTips.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingTips() {
        if (mLoadingTips != null) {
            mLoadingTips.setVisibility(View.GONE);
        }
    }

    private void handleNetMsg(int eventType) {
        Logger.i(TAG, "handle net message:" + eventType);

        // Any network event counts as the result of the attempt, so the 15-second timeout is
        // cancelled.
        mMainHandler.removeCallbacks(mTimeoutRunnable);

        // Connected and reconnected both log in with the configured account; the loading tip is
        // shown only before the first successful login.
        if (eventType == EventType.NET_ON_CONNECTED.ordinal()
                || eventType == EventType.NET_ON_RECONNECTED.ordinal()) {
            hideConnectingTips();
            hideErrorTips();

            if (!mHasBeenLogged) {
                showLoadingTips("正在登录...");
            }

            loginVideoCore(mAccount, mPassword, mServer);
        } else if (eventType == EventType.NET_ON_FAILED.ordinal()) {
            onLogError("连接服务器失败");
            disconnectServer();
            if (mHasBeenLogged) {
                connectServerDelayed(5000);
            }
        } else if (eventType == EventType.NET_ON_BUSY.ordinal()) {
            // Busy shows the error but neither disconnects nor schedules a retry.
            onLogError("服务器忙");
        } else if (eventType == EventType.NET_ON_DISCONNECTED.ordinal()) {
            onLogError("与服务器断开连接");
            disconnectServer();
            if (mHasBeenLogged) {
                connectServerDelayed(5000);
            }
        }
    }

    /**
     * Chooses the tip by login history: before the first login the error text is shown and stays,
     * afterwards only the connecting tip is shown while retries run. The loading tip is hidden in
     * both cases.
     */
    private void onLogError(String error) {
        Logger.i(TAG, "onLogError:" + error);

        if (mHasBeenLogged) {
            showConnectingTips();// 提示连接失败，需要重试
        } else {
            showErrorTips(error);
        }

        hideLoadingTips();
    }

    /**
     * Called on each end-of-group-info event, so a repeated end event replaces the fragment
     * instance in the same container. Commit allows state loss because the event can arrive after
     * the activity state was saved.
     */
    private void showDeviceFragment() {
        findViewById(R.id.fragment_huaping_device).setVisibility(View.VISIBLE);

        mFragment = HuaPingDeviceFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment_huaping_device, mFragment);
        transaction.commitAllowingStateLoss();
    }

    private void handleLoginMessage(Bundle bundle) {
        // A login result ends the current attempt, so any pending connect and the timeout are
        // cancelled.
        mMainHandler.removeCallbacks(mConnectServerRunnable);
        mMainHandler.removeCallbacks(mTimeoutRunnable);

        // A missing errcode reads as -1 and is treated as a failure.
        int errcode = bundle.getInt("errcode", -1);
        if (errcode == 0) {
            Logger.i(TAG, "login avc sdk success!");
            mUserId = bundle.getString("userid");

            hideErrorTips();
            showLoadingTips("正在加载数据...");
            mHasBeenLogged = true;

            // 获取节点为空表示获取根节点
            VideoStreamController.getMonGroupInfo("");
        } else {
            Logger.i(TAG, "login avc sdk failed, error:" + errcode);
            // The connection is dropped, and this path schedules no retry itself.
            disconnectServer();

            String errormsg = "登录失败";

            // Three codes get a specific message, and the code is appended either way; for
            // example, 20002 gives the wrong-username-or-password text followed by "(20002)".
            if (errcode == 20001) {
                errormsg = "账号不存在";
            } else if (errcode == 20002) {
                errormsg = "用户名密码错误";
            } else if (errcode == 20003) {
                errormsg = "用户已在别处登录";
            }

            onLogError(errormsg + "(" + errcode + ")");
        }
    }

    private void handleLogoutMessage() {
        Logger.i(TAG, "on logout");
    }

    /**
     * Each INFO event adds one record to its map, and the matching END event marks the batch
     * complete. Records are built by copying SDK bundle keys into model fields with unrelated
     * names, and later lookups depend on which field holds which key.
     */
    private void handleMonMessage(Message msg) {
        Bundle bundle = msg.getData();

        if (msg.what == EventType.MON_ON_GRP_INFO.ordinal()) {
            // 收到分组信息
            OrgNode node = new OrgNode();
            node.setName(bundle.getString("parentid"));
            node.setId(bundle.getString("gid"));
            node.setParentId(bundle.getString("name"));

            // Keyed by group id, so a repeated group overwrites the earlier entry.
            mGroups.put(node.getId(), node);

        } else if (msg.what == EventType.MON_ON_GRP_INFO_END.ordinal()) {
            // 分组信息加载完毕

            hideLoadingTips();
            // The fragment is created only after the last group has arrived, so its first
            // getGroups call sees the full list.
            showDeviceFragment();
            Logger.i(TAG, "on get group info end total:" + mGroups.size());

        } else if (msg.what == EventType.MON_ON_DEV_INFO.ordinal()) {
            // 收到设备信息
            UserProfile user = new UserProfile();
            user.setNickname(bundle.getString("gid"));
            user.setAvatarUrl(bundle.getString("did"));
            user.setSignature(bundle.getString("name"));
            user.setAddress(bundle.getString("nodeid"));
            user.setZipCode(bundle.getString("mcuid"));
            user.setFax(bundle.getString("mcuip"));
            user.setRank(bundle.getInt("mcuport", 4222));
            user.setEmail(bundle.getString("peernatip"));
            user.setPhone(String.valueOf(bundle.getInt("peerlocalip")));
            user.setEmail(bundle.getString("peernatip"));
            user.setAge(bundle.getInt("peerlocalport", 4222));
            user.setGender(bundle.getInt("devtype", 0));
            user.setCount(bundle.getInt("orderID", -1));
            user.setRemark(bundle.getString("bindmid"));
            user.setScore(bundle.getInt("status", 0));
            user.setCity(bundle.getString("termname"));
            user.setLevel(bundle.getInt("termtype", 0));

            // Keyed by the device id held in the avatar URL field.
            mDevices.put(user.getAvatarUrl(), user);
        } else if (msg.what == EventType.MON_ON_DEV_INFO_END.ordinal()) {
            final String gid = bundle.getString("gid", "");
            Logger.i(TAG, "on get dev info end total size:" + mDevices.size()
                    + ", gid:" + gid);
            // The update is posted 500 ms later rather than at once, and it carries the group id
            // whose devices just finished loading.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 通知界面更新设备列表
                    HuaPingDeviceFragment.UpdateDeviceListEvent e = new HuaPingDeviceFragment.UpdateDeviceListEvent(gid);
                    EventBus.getDefault().post(e);
                }
            }, 500);
        } else if (msg.what == EventType.MON_ON_CHL_INFO.ordinal()) {
            // 收到通道信息
            ContactInfo info = new ContactInfo();
            info.setName(bundle.getString("devid"));// 设备id
            info.setTitle(bundle.getString("chlid"));// 设备通道id，作为获取设备的唯一键值
            info.setDepartment(bundle.getString("chlname"));// 设备通道名字
            info.setSortOrder(bundle.getInt("status", 0));// 通道状态
            info.setJobTitle(String.valueOf(bundle.getInt("audid")));// 通道媒体id
            info.setMobile(String.valueOf(bundle.getInt("vdoid")));// 通道媒体id

            // The channel id is also the key that MON_ON_CHL_INFO_STATUS uses through memid.
            mChannels.put(info.getTitle(), info);
        } else if (msg.what == EventType.MON_ON_CHL_INFO_END.ordinal()) {
            // 通道信息加载完毕
            Logger.i(TAG, "on get channel info end total:" + mChannels.size());
        } else if (msg.what == EventType.MON_ON_CHL_INFO_STATUS.ordinal()) {
            // 通道状态发生变化
            final String memid = bundle.getString("memid", "");

            // A status for a channel not yet cached is dropped; otherwise the cached record is
            // updated in place, and no UI event is posted.
            ContactInfo contactInfo = mChannels.get(memid);
            if (contactInfo != null) {
                contactInfo.setSortOrder(bundle.getInt("status", 0));
            }
        }
    }
}
