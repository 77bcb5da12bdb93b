/*
 * Shows a public account's name card: a card fragment and a settings fragment above a bottom bar
 * with enter-chat, call and subscribe buttons, plus an unsubscribe action in the toolbar. The
 * static starters look the account up inside a database transaction and pass it as a parcelable
 * extra. onCreate reads that extra and the interactive flag before building the toolbar and views,
 * because both read mPublicAccount. Subscribe and unsubscribe clicks go to the nested presenter,
 * which runs the SDK call on a worker thread and posts a result event. The activity's main-thread
 * event handlers then update the cached account, the toolbar, the settings fragment and the
 * buttons.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.BasePresenter;
import com.renlelia.gzb.ui.dialog.GzbAlertDialog;
import com.renlelia.gzb.ui.fragment.PublicAccountCardFragment;
import com.renlelia.gzb.ui.fragment.PublicAccountSettingFragment;
import com.renlelia.gzb.utils.CallMenuUtils;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.operation.StartActivityUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PublicAccountUniteCardActivity extends BaseActivity implements PublicAccountSettingFragment.IOnFragmentInteractionListener {

    private static final String TAG = PublicAccountUniteCardActivity.class.getSimpleName();

    /**
     * Intent key for the PublicAccount parcelable; all three starters write it and onCreate reads
     * it.
     */
    public static final String EXTRA_REQUEST_PUBLICACCOUNT = "extra_request_publicaccount";

    /**
     * Read once in onCreate and then changed in place by the subscribe handlers; most methods
     * dereference it without a null check, so the activity needs the extra to be present.
     */
    private PublicAccount mPublicAccount = null;

    private PublicAccountPresenter mPresenter = null;

    @Override
    protected boolean isWaterMarkEnable() {
        return true;
    }

    private GzbToolBar mHeadToolBar;
    private View mBottomView;
    private TextView mTvEnter;
    private TextView mTvCall;
    private TextView mTvSubscribe;
    /**
     * Taken from the "is_interactive" extra and true when that extra is absent; when false, it
     * hides the toolbar action and the whole bottom bar, whatever the account's own
     * isInteractive() says.
     */
    private boolean mIsInteractive = true;//公众号是否可交互
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_account_card);
        // Both values must be read before initToolBar and initViews, which depend on them.
        mPublicAccount = getIntent().getParcelableExtra(EXTRA_REQUEST_PUBLICACCOUNT);
        mIsInteractive = getIntent().getBooleanExtra("is_interactive",true);
        initToolBar();
        initViews();

        // Both handlers are marked sticky, so if a sticky event of their type already exists at
        // registration, EventBus delivers it here at once.
        EventBus.getDefault().register(this);

        // Created after the views; click handlers still check it for null before use.
        mPresenter = new PublicAccountPresenter(this);
        mPresenter.attachView(this);
    }

    /**
     * Asynchronous starter: the lookup runs on a parallel executor, and the destroyed-context
     * check runs on that thread just before it. Both existence checks and the read share one DB
     * transaction, and the activity starts only when both pass. The caller gets no result; an
     * exception is only logged, skips setTransactionSuccessful, and still reaches endTransaction
     * in finally.
     */
    public static void startActivity(final Context from, final GzbId publicAccountId){
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (!ContextUtils.isActivityDestroyed(from)) {
                    DBHelper.beginTransaction();
                    try {
                        if (GzbIMClient.getInstance().publicAccountModule().hasNameCard(publicAccountId) &&
                                GzbIMClient.getInstance().publicAccountModule().isPublicAccountExist(publicAccountId)) {
                            Intent intent = new Intent(from, PublicAccountUniteCardActivity.class);
                            intent.putExtra(EXTRA_REQUEST_PUBLICACCOUNT, GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(publicAccountId));
                            from.startActivity(intent);
                        }
                        DBHelper.setTransactionSuccessful();
                    }catch (Exception e){
                        Logger.e(TAG, "can not start PublicAccountUniteCardActivity:" + e);
                    }finally {
                        DBHelper.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Synchronous version of the starter above, run on the caller's thread. It returns true once
     * both checks pass, and false when either check fails or the lookup throws before that point.
     */
    public static boolean startActivityWithResult(Context context, GzbId id){
        boolean result = false;
        DBHelper.beginTransaction();
        try {
            if (GzbIMClient.getInstance().publicAccountModule().hasNameCard(id) &&
                    GzbIMClient.getInstance().publicAccountModule().isPublicAccountExist(id)) {
                result = true;
                Intent intent = new Intent(context, PublicAccountUniteCardActivity.class);
                intent.putExtra(EXTRA_REQUEST_PUBLICACCOUNT, GzbIMClient.getInstance().publicAccountModule().getPublicAccountBy(id));
                context.startActivity(intent);
            }
            DBHelper.setTransactionSuccessful();
        }catch (Exception e){
            Logger.e(TAG, "startActivityWithResult FAILED:" + e);
        }finally {
            DBHelper.endTransaction();
        }
        return result;
    }


    /**
     * Starts from an account already in hand with no DB lookup; a null account returns false and
     * starts nothing. No "is_interactive" extra is set, so the screen opens interactive.
     */
    public static boolean startActivity(Context context, PublicAccount account) {
        boolean result = false;
        if (account != null) {
            result = true;
            Intent intent = new Intent(context, PublicAccountUniteCardActivity.class);
            intent.putExtra(EXTRA_REQUEST_PUBLICACCOUNT, account);
            context.startActivity(intent);
        }
        return result;
    }

    @Override
    protected void initToolBar() {
        mHeadToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mHeadToolBar);
        mHeadToolBar.setTitle(R.string.detail_info);
        mHeadToolBar.setBackgroundColor(GzbConfiguration.getThemeColor(this));
        mHeadToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if(mIsInteractive && mPublicAccount.isSubscribeEnabled() && mPublicAccount.isSubscribed()){
            // 管理员
            if(isAdmin()){
                mHeadToolBar.setRightLayoutVisibility(View.GONE);
            }else{
                mHeadToolBar.setRightLayoutVisibility(View.VISIBLE);
                mHeadToolBar.setRightText(R.string.unsubscribe);
                mHeadToolBar.setRightLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the positive button reaches the presenter; the negative button has
                        // no listener here.
                        new GzbAlertDialog.Builder(R.layout.gzb_alert_dialog_common,PublicAccountUniteCardActivity.this)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.str_confirm_unsubscribe)
                                .setCancelable(true)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(mPresenter != null){
                                            mPresenter.unSubscribe(mPublicAccount.getJid());
                                        }
                                    }
                                })
                                .show();
                    }
                });
            }
        }else{
            mHeadToolBar.setRightLayoutVisibility(View.GONE);
        }
    }

    /**
     * A null admin list counts as "not admin"; otherwise it tests the current user's jid with the
     * list's contains.
     */
    private boolean isAdmin(){
        return ((mPublicAccount.getAdminJids() != null) && mPublicAccount.getAdminJids().contains(GzbIMClient.getInstance().getCurrentUserJid()));
    }

    @Override
    protected void initViews() {
        // The card fragment is always replaced, but the settings fragment is added only when none
        // with its tag exists, so one already held by the fragment manager is kept rather than
        // duplicated. commitAllowingStateLoss lets the commit go ahead even if state has already
        // been saved.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.namecard_fragment, PublicAccountCardFragment.newInstance(mPublicAccount,mIsInteractive), "PublicAccountCardFragment");
        getViewById(R.id.divider).setVisibility(View.GONE);
        if (getSupportFragmentManager().findFragmentByTag("PublicAccountSettingFragment") == null) {
            fragmentTransaction.replace(R.id.setting_fragment, PublicAccountSettingFragment.newInstance(mPublicAccount, mIsInteractive), "PublicAccountSettingFragment");
        }
        fragmentTransaction.commitAllowingStateLoss();
        mBottomView = getViewById(R.id.btn_group);
        mTvEnter = (TextView) getViewById(R.id.tv_enter);
        mTvEnter.setOnClickListener(this);
        mTvCall = (TextView) getViewById(R.id.tv_call);
        mTvCall.setOnClickListener(this);
        // The call button and its vertical divider are shown or hidden together, keyed on a
        // non-empty call number.
        if(!TextUtils.isEmpty(mPublicAccount.getCallNum())){
            mTvCall.setVisibility(View.VISIBLE);
            getViewById(R.id.dividerVertical).setVisibility(View.VISIBLE);
        }else{
            mTvCall.setVisibility(View.GONE);
            getViewById(R.id.dividerVertical).setVisibility(View.GONE);
        }
        mTvSubscribe = (TextView) getViewById(R.id.tv_subscribe);
        mTvSubscribe.setOnClickListener(this);
        // When subscription is enabled and the account is subscribed, the enter button follows the
        // account's own interactive flag and subscribe is hidden. When enabled but not subscribed,
        // only subscribe shows. When subscription is disabled, enter follows the interactive flag
        // and subscribe is hidden.
        if(mPublicAccount.isSubscribeEnabled()){
            if(mPublicAccount.isSubscribed()){
                if(mPublicAccount.isInteractive()){
                    mTvEnter.setVisibility(View.VISIBLE);
                }else{
                    mTvEnter.setVisibility(View.GONE);
                }
                mTvSubscribe.setVisibility(View.GONE);
            }else{
                mTvEnter.setVisibility(View.GONE);
                mTvSubscribe.setVisibility(View.VISIBLE);
            }
        }else{
            if(mPublicAccount.isInteractive()){
                mTvEnter.setVisibility(View.VISIBLE);
            }else{
                mTvEnter.setVisibility(View.GONE);
            }
            mTvSubscribe.setVisibility(View.GONE);
        }
        // The intent flag overrides everything above: when it is off, the whole bottom bar and its
        // horizontal divider are hidden.
        if (!mIsInteractive) {
            mBottomView.setVisibility(View.GONE);
            getViewById(R.id.divide_horizontal).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the three buttons share this listener through
        // setOnClickListener(this) in initViews.
        int id = v.getId();
        if(id == R.id.tv_enter){
            StartActivityUtils.startChatActivity(mPublicAccount.getJid(), this);
        }else if(id == R.id.tv_call){
            // The number is checked again, so a click with an empty number does nothing rather
            // than placing a call.
            String callNum = mPublicAccount.getCallNum();
            if(!TextUtils.isEmpty(callNum)){
                CallNumber callNumber = new CallNumber();
                callNumber.setUserId(mPublicAccount.getJid());
                callNumber.setUserName(mPublicAccount.getName());
                callNumber.setUserAvatar(mPublicAccount.getIconUrl());
                // Calls go out as a free call with the attribute id "sipAccount", the number
                // shown, and the account's jid, name and icon as the callee.
                callNumber.setNumberAttrId("sipAccount");
                callNumber.setCallNumber(callNum);
                callNumber.setShowMode(com.syvitec.sdk.contact.vcard.ShowMode.SHOW);
                CallMenuUtils.callFreeCall(this, callNumber);
            }
        }else if(id == R.id.tv_subscribe){
            if(mPresenter != null){
                mPresenter.subscribe(mPublicAccount.getJid());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PublicAccountSettingFragment settingFragment = (PublicAccountSettingFragment) getSupportFragmentManager().findFragmentByTag("PublicAccountSettingFragment");
        if (settingFragment != null) {
            if(mPublicAccount.isSubscribeEnabled()){
                if (mPublicAccount.isSubscribed()) {
                    settingFragment.setMsgDisturb(View.VISIBLE);
                } else {
                    settingFragment.setMsgDisturb(View.GONE);
                }
            } else {
                settingFragment.setMsgDisturb(View.VISIBLE);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering keeps subscribe results from reaching a destroyed activity, and detaching
        // releases the presenter's hold on this view.
        EventBus.getDefault().unregister(this);
        if(mPresenter != null){
            mPresenter.detachView(this);
        }
    }

    /**
     * Callback required by the settings fragment's listener interface; this screen does nothing
     * when a fragment detaches.
     */
    @Override
    public void onDetachFragment(Fragment fragment) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onSubscribeFinished(SubscribeFinishedEvent event) {
        Logger.e(TAG, "onSubscribeFinished, result: " + event.result);
        if (event.result) {
            if (!isAdmin()) {
                mPublicAccount.setSubscribed(true);
                mHeadToolBar.setRightLayoutVisibility(View.VISIBLE);
                mHeadToolBar.setRightText(R.string.unsubscribe);
                mHeadToolBar.setRightLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new GzbAlertDialog.Builder(R.layout.gzb_alert_dialog_common, PublicAccountUniteCardActivity.this)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.str_confirm_unsubscribe)
                                .setCancelable(true)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mPresenter != null) {
                                            mPresenter.unSubscribe(mPublicAccount.getJid());
                                        }
                                    }
                                })
                                .show();
                    }
                });
            }

            getViewById(R.id.divider).setVisibility(View.GONE);

            // If there is no settings fragment yet, one is added; otherwise its container is made
            // visible again. The disturb row is set visible only on a fragment that already
            // existed, because a new one is built from the account, which is now marked
            // subscribed.
            PublicAccountSettingFragment settingFragment = (PublicAccountSettingFragment) getSupportFragmentManager().findFragmentByTag("PublicAccountSettingFragment");
            if (settingFragment == null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.setting_fragment, PublicAccountSettingFragment.newInstance(mPublicAccount, mIsInteractive), "PublicAccountSettingFragment");
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                getViewById(R.id.setting_fragment).setVisibility(View.VISIBLE);
            }

            if (settingFragment != null) {
                settingFragment.setMsgDisturb(View.VISIBLE);
            }

            // Unlike initViews, here the call button also follows the account's interactive flag:
            // a non-interactive account shows neither enter nor call.
            mTvSubscribe.setVisibility(View.GONE);
            if(mPublicAccount.isInteractive()){
                mTvEnter.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(mPublicAccount.getCallNum())){
                    mTvCall.setVisibility(View.VISIBLE);
                    getViewById(R.id.dividerVertical).setVisibility(View.VISIBLE);
                }else{
                    mTvCall.setVisibility(View.GONE);
                    getViewById(R.id.dividerVertical).setVisibility(View.GONE);
                }
            }else{
                mTvEnter.setVisibility(View.GONE);
                mTvCall.setVisibility(View.GONE);
                getViewById(R.id.dividerVertical).setVisibility(View.GONE);
            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onUnSubscribeFinished(UnSubscribeFinishedEvent event) {
        Logger.e(TAG, "onUnSubscribeFinished, result: " + event.result);
        if(event.result){
            mPublicAccount.setSubscribed(false);
            mHeadToolBar.setRightLayoutVisibility(View.GONE);

            PublicAccountSettingFragment settingFragment = (PublicAccountSettingFragment) getSupportFragmentManager().findFragmentByTag("PublicAccountSettingFragment");
            if (settingFragment != null) {
                getViewById(R.id.divider).setVisibility(View.GONE);
                settingFragment.setMsgDisturb(View.GONE);
            }

            mTvEnter.setVisibility(View.GONE);
            mTvCall.setVisibility(View.GONE);
            getViewById(R.id.dividerVertical).setVisibility(View.GONE);
            mTvSubscribe.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Carries only the success flag of a subscribe call; it is private, so only this activity
     * posts and receives it.
     */
    private static class SubscribeFinishedEvent {
        boolean result;
    }

    /**
     * Unsubscribe counterpart of SubscribeFinishedEvent, holding only the success flag.
     */
    private static class UnSubscribeFinishedEvent {
        boolean result;
    }

    /**
     * Keeps at most one task per operation: a new request calls cancel on the previous task of the
     * same kind and drops it before scheduling another. Both SDK callbacks post an event, so the
     * activity hears every outcome, but the error code is discarded.
     */
    private static class PublicAccountPresenter extends BasePresenter<Activity> {

        private TaskRunnable mSubscribeTask = null;
        private TaskRunnable mUnSubscribeTask = null;

        protected PublicAccountPresenter(Context context) {
            super(context, "PublicAccountPresenter");
        }

        public void subscribe(final GzbId gzbId) {
            if(mSubscribeTask != null){
                mSubscribeTask.cancel();
                mSubscribeTask = null;
            }
            mSubscribeTask = new TaskRunnable() {
                @Override
                protected void doRun() {
                    // The id is converted with GzbJid.obtain(...).getJid() into the form the
                    // public account module takes.
                    GzbIMClient.getInstance().publicAccountModule().subscribePublicAccount(GzbJid.obtain(gzbId).getJid(), new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            SubscribeFinishedEvent event = new SubscribeFinishedEvent();
                            event.result = true;
                            getAttachedEventBus().post(event);
                        }

                        @Override
                        public void onError(GzbErrorCode gzbErrorCode) {
                            SubscribeFinishedEvent event = new SubscribeFinishedEvent();
                            event.result = false;
                            getAttachedEventBus().post(event);
                        }
                    });;
                }
            };
            runOnWorkerThread(mSubscribeTask);
        }

        public void unSubscribe(final GzbId gzbId) {
            if(mUnSubscribeTask != null){
                mUnSubscribeTask.cancel();
                mUnSubscribeTask = null;
            }
            mUnSubscribeTask = new TaskRunnable() {
                @Override
                protected void doRun() {
                    GzbIMClient.getInstance().publicAccountModule().unSubscribePublicAccount(GzbJid.obtain(gzbId).getJid(), new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            UnSubscribeFinishedEvent event = new UnSubscribeFinishedEvent();
                            event.result = true;
                            getAttachedEventBus().post(event);
                        }

                        @Override
                        public void onError(GzbErrorCode gzbErrorCode) {
                            UnSubscribeFinishedEvent event = new UnSubscribeFinishedEvent();
                            event.result = false;
                            getAttachedEventBus().post(event);
                        }
                    });
                }
            };
            runOnWorkerThread(mUnSubscribeTask);
        }
    }

    /**
     * Asks the service module for this account's history page. A non-empty result opens the in-app
     * web view with sharing enabled and the toolbar shown; an empty result or an error does
     * nothing.
     */
    @Override
    public void onHistoryMsg() {
        GzbIMClient.getInstance().simpleServiceModule().viewPublicAccountHistory(GzbJid.obtain(mPublicAccount.getJid()).getJid(),"ext.publicAccount","historyMsg",new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String s) {
                if (!TextUtils.isEmpty(s)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("web_url", s);
                    bundle.putBoolean("with_share",true);
                    bundle.putBoolean("is_hide_toolbar",false);
                    startActivity(IntentUtils.openWebView(PublicAccountUniteCardActivity.this,AppWebViewActivity.class,bundle));
                }
            }

            @Override
            public void onError(GzbErrorCode gzbErrorCode) {

            }
        });
    }
}
