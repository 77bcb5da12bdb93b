/*
 * Shows the details of one conference, passed in the "conference" extra, by placing a
 * GzbConfHistoryFragment in the layout. It also carries out that fragment's requests: restarting
 * the conference or opening a contact card. It is subscribed to EventBus from onCreate to
 * onDestroy, and it closes itself when the appointment for its own conference is cancelled. A new
 * intent that carries a conference rebuilds the fragment.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfNotifyEvent;
import com.syvitec.sdk.event.ConferenceEvent;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.sipcall.GzbSipCallModule;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.fragment.conference.GzbConfHistoryFragment;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConfDetailInfoActivity extends BaseActivity implements GzbConfHistoryFragment.IOnConfHistoryFragmentInteractionListener{
    private static final String TAG = ConfDetailInfoActivity.class.getSimpleName();
    private GzbConfHistoryFragment mConfHistoryFragment;
    private GzbToolBar mHeadView;
    private Conference mConference;
    /**
     * Filled from the conference in onCreate or onNewIntent. onEvent compares it with each event's
     * conf SN to ignore other conferences.
     */
    private String mConfSN = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_detail_info);
        mConference = getIntent().getParcelableExtra("conference");
        if (mConference != null) {
            mConfSN = mConference.getConfSN();
        }

        // Registered before the views are built and unregistered in onDestroy, so events are
        // received during the whole life of the screen.
        EventBus.getDefault().register(this);
        initToolBar();
        initOnService();
        initViews();
    }

    @Override
    protected void initViews() {
        mConfHistoryFragment = GzbConfHistoryFragment.getInstance(mConference, mConfSN);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out any earlier fragment when onNewIntent calls initViews again, instead
        // of stacking a second one. commitAllowingStateLoss also lets the commit go through after
        // the state has been saved.
        fragmentTransaction.replace(R.id.conf_history_frame, mConfHistoryFragment, "confHistoryFragment");
        fragmentTransaction.commitAllowingStateLoss();

    }

    @Override
    protected void initToolBar() {
        mHeadView = ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mHeadView);
        mHeadView.setRightLayoutVisibility(View.GONE);
        mHeadView.setTitle(getResources().getString(R.string.conf_detail));
        mHeadView.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initOnService() {
        Logger.i(TAG, "initOnService");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent");
        // The new intent is always stored, but the screen is rebuilt only when it carries a
        // "conference" extra.
        if (intent != null) {
            setIntent(intent);
            if (intent.hasExtra("conference")) {
                mConference = intent.getParcelableExtra("conference");
                if (mConference != null) {
                    mConfSN = mConference.getConfSN();
                }
                initOnService();
                initViews();
            }
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetachFragment(Fragment fragment) {

    }

    @Override
    public void onRestartConf() {
        // Runs off the main thread. The module's member list is cleared, refilled from this
        // conference and sorted, in that order, before ConfOperationActivity is started with
        // view_flag 3.
        ExecutorHelper.executeParallel(new Runnable() {

            @Override
            public void run() {
                GzbIMClient.getInstance().confModule().clearConfMemberList();
                GzbIMClient.getInstance().confModule().addConfMemberList(mConference.getConfMemberList());
                GzbIMClient.getInstance().confModule().sortMemberListWithInitStatus();
                Intent intent = new Intent(ConfDetailInfoActivity.this, ConfOperationActivity.class);
                intent.putExtra("view_flag", 3);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onOpenVcard(String sipAccount) {
        // Drops everything from the first "&": for example, "1001&abc" becomes "1001".
        if(sipAccount.contains("&")) {
            sipAccount = sipAccount.substring(0, sipAccount.indexOf("&"));
        }
        // Known SIP accounts open NameCardActivity. Any other number opens the local contact card,
        // with the local contact name or, if that is empty, the number itself as the display name.
        if (GzbSipCallModule.isSipAccountExist(sipAccount)) {
            startActivity(IntentUtils.openVCard(this, NameCardActivity.class, sipAccount));
        } else {
            String name = GzbIMClient.getInstance().localContactModule().getLocalContactNameByNum(sipAccount);
            Intent intent = new Intent(this, LocalNameCardActivity.class);
            intent.putExtra("callName", TextUtils.isEmpty(name) ? sipAccount : name);
            intent.putExtra("callNum", sipAccount);
            startActivity(intent);
        }
    }

    /**
     * Delivered on the main thread, so the toast and finish run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceEvent event) {
        switch (event.getEventType()) {
            case CONFSTATUS:
                // Only CONFSTATUS events for this conference are checked, and only
                // APPOINT_MEET_CANCEL closes the screen; other notify events are ignored.
                if (mConfSN.equals(event.getConfSN())) {
                    ConfNotifyEvent notifyEvent = event.getNotifyEvent();
                    if (notifyEvent == ConfNotifyEvent.APPOINT_MEET_CANCEL) {
                        Logger.d(TAG, "[Conference Log] appointconf canceled!");
                        ToastUtils.showToastText(this, getString(R.string.conf_appoint_cancelled), Toast.LENGTH_SHORT);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }
}
