package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbLoginType;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.notice.GzbNoticeModule;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.event.RestartMainUIEvent;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.config.MainTabExtraInfo;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.presenter.ChatRoomPresenter;
import com.renlelia.gzb.presenter.MissedCallPresenter;
import com.renlelia.gzb.presenter.SyncDataPresenter;
import com.renlelia.gzb.utils.redpacket.RedPacketAlipayUtil;
import com.renlelia.gzb.push.PushService;
import com.renlelia.gzb.reconnect.IMReconnector;
import com.renlelia.gzb.service.ForegroundService;
import com.renlelia.gzb.redmind.IRedMindListener;
import com.renlelia.gzb.redmind.RedMindManager;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.ui.fragment.GzbAppsFragment;
import com.renlelia.gzb.ui.fragment.GzbBaseMainFragment;
import com.renlelia.gzb.ui.fragment.GzbCallLogListFragment;
import com.renlelia.gzb.ui.fragment.GzbConfLogListFragment;
import com.renlelia.gzb.ui.fragment.GzbConversationListFragment;
import com.renlelia.gzb.ui.fragment.GzbMultiContactTreeLayoutFragment;
import com.renlelia.gzb.ui.fragment.GzbMultiplePhoneFragment;
import com.renlelia.gzb.ui.fragment.web.GzbMainWebFragment;
import com.renlelia.gzb.utils.ConferenceUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.utils.UrgentNoticeUtils;
import com.renlelia.gzb.utils.Utils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The main screen after login: one tab per page of the main-tab config ("message", "call",
 * "contact", "app" and web pages), a search bar, and the "+" menu (new group chat, add friend,
 * scan, conference). It starts the post-login data sync (again after every reconnection), shows
 * urgent notices, starts the push service, and acts on what it was opened with: a tab
 * ("MainActivityFragment", with a "number" for the dial pad), content shared from other apps
 * ("gzb.intent.extra.SHARE_MSG_BUNDLE") or a launch URI "command".
 */
public class MainActivity extends BaseActivity implements
        GzbConversationListFragment.IOnFragmentInteractionListener,
        GzbMultiplePhoneFragment.IOnFragmentInteractionListener,
        GzbConfLogListFragment.IOnFragmentInteractionListener,
        GzbAppsFragment.IOnFragmentInteractionListener,
        GzbMainWebFragment.IOnFragmentInteractionListener,
        IRedMindListener {

    private static final String TAG = "MainActivity";

    public static final String EXTRA_MAIN_FRAGMENT = "MainActivityFragment";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_SHARE_MSG_BUNDLE = "gzb.intent.extra.SHARE_MSG_BUNDLE";
    public static final String FRAGMENT_PHONE = "PhoneFragment";

    public static final String TAB_MESSAGE = "message";
    public static final String TAB_CALL = "call";
    public static final String TAB_CONTACT = "contact";
    public static final String TAB_APP = "app";

    /**
     * Request code of the camera permission (for scanning); the permission proxy routes it.
     */
    private static final int CODE_CAMERA = 100;
    private static final int REQUEST_CREATE_CHAT_ROOM = 1;

    /**
     * Red-dot ids per tab, as the fragments report them to RedMindManager.
     */
    private static final String[][] RED_MIND_IDS = {{"call", TAB_CALL}, {"contacts", TAB_CONTACT}, {"webapps", TAB_APP}};

    private GzbToolBar mToolBar;
    private View mSearchBar;
    private ViewPager mViewPager;
    private LinearLayout mTabBar;
    private final List<Tab> mTabs = new ArrayList<>();
    private int mCurrentIndex = -1;
    /**
     * True while the call tab is selected and its dial pad holds a number to call.
     */
    private boolean mCallTabCanDial = false;

    private SyncDataPresenter mSyncDataPresenter;
    private ChatRoomPresenter mChatRoomPresenter;
    private MissedCallPresenter mMissedCallPresenter;
    private UrgentNoticeUtils mUrgentNoticeUtils;

    private final GzbConnection.IConnChangeCallback mConnChangeCallback = new GzbConnection.IConnChangeCallback() {
        @Override
        public void connectionClosed() {
        }

        @Override
        public void connectionClosedOnError(final GzbErrorCode error) {
            // Kicked out (signed in elsewhere, password changed, account removed, ...): log out and
            // back to the login screen, which tells why, as LoginConnectActivity does while logging in.
            // Any other error (the session dropped) logs in again through the reconnect alarm.
            runOnWeakMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!LoginConnectActivity.logoutOnKickOut(MainActivity.this, error)) {
                        IMReconnector.sendReconnectWithAlarm(MainActivity.this);
                    }
                }
            });
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onAuthenticated() {
            // What changed while offline is fetched again.
            runOnWeakMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mSyncDataPresenter != null) {
                        mSyncDataPresenter.startSync();
                    }
                }
            });
        }

        @Override
        public void finishReconnection() {
        }
    };

    /**
     * One page of the main screen.
     */
    private static class Tab {
        String id;
        String title;
        MainTabExtraInfo.Item item;
        GzbBaseMainFragment fragment;
        View view;
        ImageView iconView;
        TextView titleView;
        TextView badgeView;
        View redDotView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!GzbIMClient.isInit()) {
            // The process was started again straight into this screen; the way in is the launcher.
            Logger.w(TAG, "IM client not initialised, relaunch");
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launch);
            }
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Logger.w(TAG, "[Login Process] MainActivity onCreate");
        initToolBar();
        initViews();

        EventBus.getDefault().register(this);
        mChatRoomPresenter = new ChatRoomPresenter(this);
        mChatRoomPresenter.attachActivity(this);
        mMissedCallPresenter = new MissedCallPresenter(this);
        mMissedCallPresenter.attachActivity(this);
        GzbLoginType loginType = GzbIMClient.getInstance().loginModule().getGzbLoginType();
        mSyncDataPresenter = new SyncDataPresenter(this, loginType);
        // Attaching starts the sync.
        mSyncDataPresenter.attachView(this);
        // Red packets get their token from the server once IM is up (JOBS.md 1.2 item 9).
        RedPacketAlipayUtil.initRedPacketByAlipay(this, false, "");
        GzbIMClient.getInstance().addConnChangeCallback(mConnChangeCallback);
        for (String[] ids : RED_MIND_IDS) {
            RedMindManager.getInstance().subscribe(ids[0], this);
        }
        mUrgentNoticeUtils = new UrgentNoticeUtils(this);
        mUrgentNoticeUtils.showNextUrgentNotice();
        startPushService();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSyncDataPresenter == null) {
            // onCreate relaunched and returned early.
            return;
        }
        EventBus.getDefault().unregister(this);
        mSyncDataPresenter.cancelSync();
        mSyncDataPresenter.detachView(this);
        mSyncDataPresenter = null;
        mChatRoomPresenter.detachActivity(this);
        mMissedCallPresenter.detachActivity(this);
        if (GzbIMClient.isInit()) {
            GzbIMClient.getInstance().removeConnChangeCallback(mConnChangeCallback);
        }
        for (String[] ids : RED_MIND_IDS) {
            RedMindManager.getInstance().unsubscribe(ids[0], this);
        }
    }

    @Override
    protected void initToolBar() {
        mToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mToolBar);
        mToolBar.setTitle(R.string.app_name);
        mToolBar.setLeftImageResource(R.drawable.gzb_toolbar_me);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MySettingActivity.class));
            }
        });
        mToolBar.setRightLayoutVisibility(View.VISIBLE);
        mToolBar.setRightImageResource(R.drawable.gzb_toolbar_add);
        mToolBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
    }

    @Override
    protected void initViews() {
        mSearchBar = getViewById(R.id.main_search_bar);
        mSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchEntryActivity.startActivity(MainActivity.this);
            }
        });
        mViewPager = (ViewPager) getViewById(R.id.main_view_pager);
        mTabBar = (LinearLayout) getViewById(R.id.main_tab_bar);
        buildTabs();
    }

    /* ---------------- tabs ---------------- */

    private void buildTabs() {
        mTabs.clear();
        mTabBar.removeAllViews();
        List<MainTabExtraInfo.Item> items = getTabItems();
        LayoutInflater inflater = LayoutInflater.from(this);
        FragmentManager fm = getSupportFragmentManager();
        for (MainTabExtraInfo.Item item : items) {
            Tab tab = new Tab();
            tab.id = item.getId();
            tab.item = item;
            tab.title = getTabTitle(item);
            // A page kept by the fragment manager (after recreation) is reused.
            Fragment existing = fm.findFragmentByTag(makePageTag(mTabs.size(), tab.id));
            tab.fragment = existing instanceof GzbBaseMainFragment ? (GzbBaseMainFragment) existing : createFragment(tab, mTabs.size());
            if (tab.fragment == null) {
                continue;
            }
            tab.view = inflater.inflate(R.layout.main_tab_item, mTabBar, false);
            tab.iconView = (ImageView) tab.view.findViewById(R.id.main_tab_icon);
            tab.titleView = (TextView) tab.view.findViewById(R.id.main_tab_title);
            tab.badgeView = (TextView) tab.view.findViewById(R.id.main_tab_badge);
            tab.redDotView = tab.view.findViewById(R.id.main_tab_red_dot);
            tab.titleView.setText(tab.title);
            tab.badgeView.setVisibility(View.GONE);
            tab.redDotView.setVisibility(View.GONE);
            updateTabIcon(tab);
            final int index = mTabs.size();
            tab.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(index);
                }
            });
            mTabBar.addView(tab.view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            mTabs.add(tab);
        }
        mViewPager.setOffscreenPageLimit(Math.max(1, mTabs.size() - 1));
        mViewPager.setAdapter(new MainPagerAdapter(fm));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });
        mCurrentIndex = -1;
        if (!mTabs.isEmpty()) {
            onTabSelected(0);
        }
    }

    /**
     * Items of the main-tab config meant for Android, by their order; the four built-in pages
     * when there is no config.
     */
    private List<MainTabExtraInfo.Item> getTabItems() {
        List<MainTabExtraInfo.Item> items = new ArrayList<>();
        MainTabExtraInfo.Tabs tabs = UIConfig.getInstance(this).getTabs(this);
        if (tabs != null && tabs.getItems() != null) {
            for (MainTabExtraInfo.Item item : tabs.getItems()) {
                if (item == null || TextUtils.isEmpty(item.getId())) {
                    continue;
                }
                String available = item.getAvailable();
                if (!TextUtils.isEmpty(available) && !available.toLowerCase().contains("android")) {
                    continue;
                }
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            String[] ids = {TAB_MESSAGE, TAB_CALL, TAB_CONTACT, TAB_APP};
            for (int i = 0; i < ids.length; i++) {
                MainTabExtraInfo.Item item = new MainTabExtraInfo.Item();
                item.setId(ids[i]);
                item.setOrder(i);
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<MainTabExtraInfo.Item>() {
            @Override
            public int compare(MainTabExtraInfo.Item i1, MainTabExtraInfo.Item i2) {
                int o1 = i1.getOrder() != null ? i1.getOrder() : Integer.MAX_VALUE;
                int o2 = i2.getOrder() != null ? i2.getOrder() : Integer.MAX_VALUE;
                return o1 < o2 ? -1 : (o1 == o2 ? 0 : 1);
            }
        });
        return items;
    }

    private String getTabTitle(MainTabExtraInfo.Item item) {
        String title = LanguageUtils.getMatchedLanguageText(this, item.getName(), item.getNameEN(), item.getNameTW());
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        if (!TextUtils.isEmpty(item.getName())) {
            return item.getName();
        }
        switch (item.getId()) {
            case TAB_MESSAGE:
                return getString(R.string.main_tab_message);
            case TAB_CALL:
                return getString(R.string.main_tab_call);
            case TAB_CONTACT:
                return getString(R.string.main_tab_contact);
            case TAB_APP:
                return getString(R.string.main_tab_app);
            default:
                return item.getId();
        }
    }

    private GzbBaseMainFragment createFragment(Tab tab, int order) {
        Drawable icon = tab.item.getIconDrawable();
        switch (tab.id) {
            case TAB_MESSAGE:
                return GzbConversationListFragment.newInstance(GzbBaseMainFragment.FragmentConfig.create(tab.id, order, tab.title, icon));
            case TAB_CALL:
                return GzbMultiplePhoneFragment.newInstance(GzbBaseMainFragment.FragmentConfig.create(tab.id, order, tab.title, icon));
            case TAB_CONTACT:
                return GzbMultiContactTreeLayoutFragment.newInstance(GzbMultiContactTreeLayoutFragment.FragmentConfig.create(tab.id, order, tab.title, icon));
            case TAB_APP:
                return GzbAppsFragment.newInstance(GzbBaseMainFragment.FragmentConfig.create(tab.id, order, tab.title, icon));
            default:
                if (TextUtils.isEmpty(tab.item.getUrl())) {
                    Logger.w(TAG, "tab " + tab.id + " has no page, left out");
                    return null;
                }
                return GzbMainWebFragment.newInstance(GzbMainWebFragment.FragmentConfig.create(tab.id, order, tab.title,
                        icon, tab.item.getUrl(), tab.item.getAppId()));
        }
    }

    /**
     * Tag FragmentPagerAdapter gives its pages, so pages kept across recreation are found again.
     */
    private String makePageTag(int position, String id) {
        return "android:switcher:" + R.id.main_view_pager + ":" + getPageItemId(position, id);
    }

    private static long getPageItemId(int position, String id) {
        return id != null ? id.hashCode() : position;
    }

    private void updateTabIcon(Tab tab) {
        Drawable icon;
        if (TAB_CALL.equals(tab.id) && mCallTabCanDial) {
            Drawable dial = tab.item.getActiveDialDrawable() != null ? tab.item.getActiveDialDrawable() : tab.item.getDialIconDrawable();
            icon = dial != null ? dial : ContextCompat.getDrawable(this, R.drawable.gzb_tab_dial);
        } else if (tab.item.getIconDrawable() != null) {
            StateListDrawable states = new StateListDrawable();
            if (tab.item.getActiveIconDrawable() != null) {
                states.addState(new int[]{android.R.attr.state_selected}, tab.item.getActiveIconDrawable());
            }
            states.addState(new int[]{}, tab.item.getIconDrawable());
            icon = states;
        } else {
            icon = ContextCompat.getDrawable(this, getDefaultTabIcon(tab.id));
        }
        tab.iconView.setImageDrawable(icon);
        tab.titleView.setText(TAB_CALL.equals(tab.id) && mCallTabCanDial ? getString(R.string.main_tab_dial) : tab.title);
    }

    private static int getDefaultTabIcon(String id) {
        switch (id) {
            case TAB_MESSAGE:
                return R.drawable.gzb_tab_message;
            case TAB_CALL:
                return R.drawable.gzb_tab_call;
            case TAB_CONTACT:
                return R.drawable.gzb_tab_contact;
            case TAB_APP:
                return R.drawable.gzb_tab_app;
            default:
                return R.drawable.gzb_tab_web;
        }
    }

    private Tab findTab(String id) {
        for (Tab tab : mTabs) {
            if (tab.id.equals(id)) {
                return tab;
            }
        }
        return null;
    }

    private int indexOfTab(String id) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void selectTab(int index) {
        if (index < 0 || index >= mTabs.size()) {
            return;
        }
        if (mViewPager.getCurrentItem() != index) {
            mViewPager.setCurrentItem(index, false);
        } else {
            onTabSelected(index);
        }
    }

    private void onTabClicked(int index) {
        if (index != mCurrentIndex) {
            selectTab(index);
            return;
        }
        // A second tap acts on the page.
        Tab tab = mTabs.get(index);
        if (tab.fragment instanceof GzbConversationListFragment) {
            ((GzbConversationListFragment) tab.fragment).scrollToNextUnread();
        } else if (tab.fragment instanceof GzbMultiplePhoneFragment) {
            GzbMultiplePhoneFragment phone = (GzbMultiplePhoneFragment) tab.fragment;
            if (mCallTabCanDial) {
                phone.keyPressed(KeyEvent.KEYCODE_CALL);
            } else {
                phone.setDialpadStatus(!phone.isDialpadVisible());
            }
        } else if (tab.fragment instanceof GzbCallLogListFragment) {
            GzbCallLogListFragment callLog = (GzbCallLogListFragment) tab.fragment;
            if (mCallTabCanDial) {
                callLog.keyPressed(KeyEvent.KEYCODE_CALL);
            } else {
                callLog.setDialpadStatus(!callLog.isDialpadVisible());
            }
        }
    }

    private void onTabSelected(int index) {
        if (index < 0 || index >= mTabs.size() || index == mCurrentIndex) {
            return;
        }
        mCurrentIndex = index;
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).view.setSelected(i == index);
        }
        Tab tab = mTabs.get(index);
        mToolBar.setTitle(tab.title);
        if (tab.fragment.isAdded()) {
            tab.fragment.onFragmentSelected();
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {
        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mTabs.get(position).fragment;
        }

        @Override
        public long getItemId(int position) {
            return getPageItemId(position, mTabs.get(position).id);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }
    }

    /**
     * Called by the multiple-phone page when it shows or hides and when its number changes.
     *
     * @param isSelected true while the call page is showing
     * @param canDial    true when the dial pad holds a number to call
     */
    public void setMultiplePhoneTabView(boolean isSelected, boolean canDial) {
        setCallTabState(isSelected && canDial);
    }

    /**
     * Same as {@link #setMultiplePhoneTabView(boolean, boolean)} for the call-log page.
     */
    public void setCallLogTabView(boolean isSelected, boolean canDial) {
        setCallTabState(isSelected && canDial);
    }

    private void setCallTabState(boolean canDial) {
        if (mCallTabCanDial == canDial) {
            return;
        }
        mCallTabCanDial = canDial;
        Tab tab = findTab(TAB_CALL);
        if (tab != null) {
            updateTabIcon(tab);
        }
    }

    /* ---------------- what the screen was opened with ---------------- */

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String page = intent.getStringExtra(EXTRA_MAIN_FRAGMENT);
        if (FRAGMENT_PHONE.equals(page)) {
            int index = indexOfTab(TAB_CALL);
            selectTab(index);
            final String number = intent.getStringExtra(EXTRA_NUMBER);
            if (index >= 0 && !TextUtils.isEmpty(number)) {
                final GzbBaseMainFragment fragment = mTabs.get(index).fragment;
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment instanceof GzbMultiplePhoneFragment && fragment.isAdded()) {
                            ((GzbMultiplePhoneFragment) fragment).setPhoneNumber(number);
                        } else if (fragment instanceof GzbCallLogListFragment && fragment.isAdded()) {
                            ((GzbCallLogListFragment) fragment).setPhoneNumber(number);
                        }
                    }
                });
            }
        } else if (GzbMultiContactTreeLayoutFragment.class.getSimpleName().equals(page)) {
            selectTab(indexOfTab(TAB_CONTACT));
        }
        intent.removeExtra(EXTRA_MAIN_FRAGMENT);

        Bundle share = intent.getBundleExtra(EXTRA_SHARE_MSG_BUNDLE);
        if (share != null) {
            intent.removeExtra(EXTRA_SHARE_MSG_BUNDLE);
            String shareMsg = share.getString("gzb.intent.extra.SHARE_MSG");
            int shareType = share.getInt("gzb.intent.SHARE_TYPE", 0);
            if (!TextUtils.isEmpty(shareMsg)) {
                ShareContentHandlerActivity.handleShareContent(this, shareType, shareMsg);
            }
        }

        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            String command = data.getQueryParameter("command");
            intent.setData(null);
            if (!TextUtils.isEmpty(command)) {
                Utils.dealWithIPCCommand(this, command);
            }
        }
    }

    private void startPushService() {
        try {
            Intent intent = new Intent(this, PushService.class);
            intent.setAction(PushService.PUSH_SERVICE_ACTION);
            intent.putExtra(PushService.PUSH_BIND_CORE_SERVICE_EXTRA, true);
            startService(intent);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            Logger.e(TAG, "can't start push service " + e);
        }
    }

    /* ---------------- "+" menu ---------------- */

    private void showMoreMenu() {
        final GzbRecyclerBottomSheetDialog dialog = new GzbRecyclerBottomSheetDialog(this);
        List<GzbRecyclerBottomSheetDialog.BaseMenuItem> items = new ArrayList<>();
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.create_chat_room, R.color.black_111111,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                        createChatRoom();
                    }
                }));
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.add_friend, R.color.black_111111,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, AddFriendsActivity.class));
                    }
                }));
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.create_team, R.color.black_111111,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                        startActivity(new Intent(MainActivity.this, CreateTenementActivity.class));
                    }
                }));
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.scan_qr_code, R.color.black_111111,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                        openScanner();
                    }
                }));
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.start_conference, R.color.black_111111,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                        ConferenceUtils.pickUsers(MainActivity.this);
                    }
                }));
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
        items.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.red_e00000,
                new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view) {
                        dialog.dismiss();
                    }
                }));
        dialog.setAdapter(new GzbRecyclerBottomSheetDialog.BottomSheetAdapter<>(this, items));
        dialog.show();
    }

    private void createChatRoom() {
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        startActivityForResult(PickMemberUtils.openPickMemberCreateChatRoom(this, getString(R.string.create_chat_room), ""),
                REQUEST_CREATE_CHAT_ROOM);
    }

    private void openScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        } else {
            com.joker.api.Permissions4M.get(this)
                    .requestForce(true)
                    .requestPermissions(new String[]{Manifest.permission.CAMERA})
                    .requestCodes(new int[]{CODE_CAMERA})
                    .requestAndGet();
        }
    }

    private void startScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        if (GzbIMClient.mServerAddr != null) {
            intent.putCharSequenceArrayListExtra("addr_pair", (ArrayList) GzbIMClient.mServerAddr.getAddrPairList());
        }
        startActivity(intent);
    }

    /**
     * Permission proxy: the camera was refused for good.
     */
    public void permissionsDenied(int requestCode) {
        if (requestCode == CODE_CAMERA) {
            GzbDialogUtils.showPermissionsDeniedDialog(this, getString(R.string.permission_camera_dialog_content), null, null);
        }
    }

    /**
     * Permission proxy: the user refused before, so the reason is explained and the camera asked
     * for again.
     */
    public void cameraCustomRationale(final int requestCode) {
        GzbDialogUtils.showCommonDialog(this, getString(R.string.warm_prompt),
                getString(R.string.permission_camera_dialog_content), false, null, getString(R.string.confirm), null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.joker.api.Permissions4M.get(MainActivity.this)
                                .requestOnRationale()
                                .requestPermissions(new String[]{Manifest.permission.CAMERA})
                                .requestCodes(new int[]{requestCode})
                                .request();
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        com.joker.api.Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CREATE_CHAT_ROOM) {
            mChatRoomPresenter.createRoom("", new IResult<Object, GzbErrorCode>() {
                @Override
                public void onSuccess(Object o) {
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The new room shows up in the conversation list.
                            selectTab(indexOfTab(TAB_MESSAGE));
                        }
                    });
                }

                @Override
                public void onError(final GzbErrorCode errorCode) {
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = errorCode != null ? errorCode.getDescription() : null;
                            ToastUtils.showToastText(MainActivity.this,
                                    TextUtils.isEmpty(msg) ? getString(R.string.operation_failed) : msg, Toast.LENGTH_SHORT);
                        }
                    });
                }
            });
        } else if (requestCode == ConferenceUtils.REQUEST_PICK_CONFMEMBER) {
            ConferenceUtils.createConfWithUsers(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentIndex >= 0 && mCurrentIndex < mTabs.size()) {
                GzbBaseMainFragment fragment = mTabs.get(mCurrentIndex).fragment;
                if (fragment instanceof GzbMultiplePhoneFragment && ((GzbMultiplePhoneFragment) fragment).onBackKeyDown(keyCode, event)) {
                    return true;
                }
                if (fragment instanceof GzbCallLogListFragment && ((GzbCallLogListFragment) fragment).onBackKeyDown(keyCode, event)) {
                    return true;
                }
            }
            // The app keeps running in the background, like the home key.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* ---------------- events ---------------- */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GzbNoticeModule.ReceiveUrgentNoticeEvent event) {
        if (!mUrgentNoticeUtils.isShowingUrgentNotice()) {
            mUrgentNoticeUtils.showNextUrgentNotice();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RestartMainUIEvent event) {
        // The tab config changed; the screen is built again.
        recreate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UIConfig.MainTabConfigUpdatedEvent event) {
        if (event.item == null) {
            return;
        }
        Tab tab = findTab(event.item.getId());
        if (tab != null) {
            tab.item = event.item;
            updateTabIcon(tab);
        }
    }

    @Override
    public void onRedMindUpdated(final String id, final int number) {
        // Called on the red-dot worker thread.
        runOnWeakMainThread(new Runnable() {
            @Override
            public void run() {
                for (String[] ids : RED_MIND_IDS) {
                    if (ids[0].equals(id)) {
                        Tab tab = findTab(ids[1]);
                        if (tab != null) {
                            tab.redDotView.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        });
    }

    /* ---------------- pages ---------------- */

    @Override
    public void onDetachFragment(Fragment fragment) {
    }

    @Override
    public void onShowSearchBar(boolean show) {
        mSearchBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUnreadCountChanged(int count) {
        Tab tab = findTab(TAB_MESSAGE);
        if (tab == null) {
            return;
        }
        if (count > 0) {
            tab.badgeView.setVisibility(View.VISIBLE);
            tab.badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            tab.badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewConference() {
        ConferenceUtils.pickUsers(this);
    }

    @Override
    public void onShowConfHistroy(int position, Conference conference, boolean isBelongToMe) {
        if (conference == null) {
            return;
        }
        Intent intent = new Intent(this, ConfDetailInfoActivity.class);
        intent.putExtra("conference", conference);
        startActivity(intent);
    }

    @Override
    public void onCreateConference() {
        ConferenceUtils.pickUsers(this);
    }

    @Override
    public void onOpenHuaPingVideo() {
        startActivity(new Intent(this, HuaPingDeviceActivity.class));
    }

    @Override
    public void onRefreshRedTip(GzbMainWebFragment fragment, boolean isUnread) {
        for (Tab tab : mTabs) {
            if (tab.fragment == fragment) {
                tab.redDotView.setVisibility(isUnread ? View.VISIBLE : View.GONE);
            }
        }
    }
}
