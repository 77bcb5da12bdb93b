/*
 * Lists the device's local contacts that the server reports as registered, lets the user tick
 * some, and sends all ticked numbers in one add-friends call. onCreate asks LocalContactsPresenter
 * to load contacts. The sticky event handler then splits the phone numbers into batches and queues
 * each batch on a single-thread executor, where queryUserInfo calls searchFriends and blocks until
 * its callback fires. Matches are mapped back to the loaded LocalContact objects and appended to
 * the adapter on the main thread, and a final queued task hides the progress bar. Skip, back and a
 * successful add all start MainActivity and finish this page.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.RecommendFriendAdapater;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.LocalContactsPresenter;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加好友
 */
public class RecommendFriendActivity extends BaseActivity implements RecommendFriendAdapater.OnCheckedChangeListener{

    private static final String TAG = RecommendFriendActivity.class.getSimpleName();

    private LinearLayout mAddAllfriend;
    private TextView mAddFriendText;

    /**
     * Numbers ticked in the list, in tick order; duplicates are kept if two rows share a number,
     * and remove drops only the first match.
     */
    private List<String> userMobiles = new ArrayList<>();

    private RecommendFriendAdapater mFriendAdapater;
    private RecyclerView mFriendList;
    private LocalContactsPresenter mLocalContactsPresenter;
    private RelativeLayout mNotLocalContact;
    private ProgressBar mProgressBar;

    /**
     * Single thread, so batch queries run one after another; it is shut down in onDestroy and on a
     * search error.
     */
    private ExecutorService mExecutorService;

    /**
     * Every contact delivered by load events is appended here on each event; search results are
     * mapped back to these local entries.
     */
    List<LocalContact> mLocalContacts = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_friend);

        mExecutorService = Executors.newSingleThreadExecutor();

        Logger.i(TAG, "onCreate");
        initViews();
        initToolBar();
        setListeners();

        // The add action stays disabled until the first row is ticked; onCheckedChanged toggles it
        // from then on.
        mAddAllfriend.setEnabled(false);

        mLocalContactsPresenter =  new LocalContactsPresenter(this);
        mLocalContactsPresenter.attachActivity(this);
        // Loading starts only after the views and listeners exist, because the result event
        // touches the list, the progress bar and the layouts.
        mLocalContactsPresenter.loadAllContacts();
    }

    @Override
    protected void initViews() {
        mAddAllfriend = (LinearLayout) getViewById(R.id.addAll_layout);
        mAddFriendText = (TextView) getViewById(R.id.add_friend_text);
        mNotLocalContact = (RelativeLayout) getViewById(R.id.not_localcontact_layout);
        mProgressBar = (ProgressBar) getViewById(R.id.progress);
        setupFriendList();
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = (GzbToolBar) getViewById(R.id.toolbar);
        toolBar.setTitle(R.string.recommend_friend);
        // No back arrow; the right-side skip text goes to MainActivity and finishes, the same as
        // onBackPressed.
        toolBar.setLeftLayoutVisibility(View.GONE);
        toolBar.setRightLayoutVisibility(View.VISIBLE);
        toolBar.setRightText(R.string.skip);
        toolBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecommendFriendActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        setSupportActionBar(toolBar);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mAddAllfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with nothing ticked does nothing; the layout is also disabled in that
                // state.
                if(userMobiles != null && userMobiles.size() > 0) {
                    // One call sends all ticked numbers; each callback posts its UI work through
                    // runOnWeakMainThread.
                    GzbIMClient.getInstance().friendsModule().addFriendsForMobile(userMobiles, new IResult() {
                        @Override
                        public void onSuccess(Object msg) {
                            runOnWeakMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(RecommendFriendActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onError(Object msg) {
                            Logger.d(TAG, msg.toString());
                            runOnWeakMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RecommendFriendActivity.this, getString(R.string.add_failure), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });

    }

    private void setupFriendList() {
        mFriendList = (RecyclerView) getViewById(R.id.friend_list);

        mFriendList.setLayoutManager(new LinearLayoutManager(this));
        // No item animator, so appended batches show up without animation.
        mFriendList.setItemAnimator(null);
        mFriendList.setHasFixedSize(true);
        mFriendAdapater = new RecommendFriendAdapater();
        // The adapter starts empty; query results arrive later through appendContacts.
        mFriendAdapater.replaceContacts(new ArrayList<LocalContact>());
        mFriendAdapater.setOnCheckedChangeListener(this);
        mFriendList.setAdapter(mFriendAdapater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocalContactsPresenter.detachActivity(this);
        mLocalContactsPresenter = null;
        // shutdownNow discards any batches still queued and the final finish task.
        mExecutorService.shutdownNow();
    }

    /**
     * Linear scan that returns the first contact whose number equals number exactly, or null when
     * number is null or nothing matches.
     */
    private LocalContact getLocalContactByNumber(String number) {
        LocalContact localContact = null;
        for (LocalContact tmp : mLocalContacts) {
            if(number != null && TextUtils.equals(tmp.getPhoneNum(), number)) {
                localContact = tmp;
                break;
            }
        }
        return localContact;
    }

    /**
     * Posts to the main thread, and the destroyed check skips view updates once the activity is
     * gone. A true result only hides the progress bar; false also shows msg as a long toast.
     */
    private void finishQueryUserInfo(final boolean result, final String msg) {
        runOnWeakMainThread(new Runnable() {
            @Override
            public void run() {
                if (ContextUtils.isActivityDestroyed(RecommendFriendActivity.this)) {
                    return ;
                }
                mProgressBar.setVisibility(View.GONE);

                if (!result) {
                    Toast.makeText(RecommendFriendActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void queryUserInfo(@NonNull List<String> phoneNumbers) {
        // Runs on the executor thread. block() holds that thread until onSuccess or onError opens
        // the variable, so only one searchFriends call is outstanding at a time and later queued
        // tasks wait their turn.
        final ConditionVariable conditionVariable = new ConditionVariable();

        Logger.i(TAG, "queryUserInfo number size:" + phoneNumbers.size());

        final List<LocalContact> contacts = new ArrayList<>();

        GzbIMClient.getInstance().friendsModule().searchFriends(phoneNumbers, new IResult<List<LocalContact>, GzbErrorCode>() {
            @Override
            public void onSuccess(List<LocalContact> msg) {
                Logger.i(TAG, "searchFriends success");
                List<LocalContact> users = msg;
                // Only registered results that match a loaded contact by exact number are kept,
                // and the local object, not the server's, goes into the list.
                for (LocalContact lcontact : users) {
                    if (lcontact.isRegistered()) {
                        LocalContact localContact = getLocalContactByNumber(lcontact.getPhoneNum());
                        if (localContact != null) {
                            contacts.add(localContact);
                        }
                    }
                }
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ContextUtils.isActivityDestroyed(RecommendFriendActivity.this)) {
                            return ;
                        }
                        // Any successful batch, even one with no matches, swaps the empty-state
                        // layout for the list and the add bar.
                        mNotLocalContact.setVisibility(View.GONE);
                        mFriendList.setVisibility(View.VISIBLE);
                        mAddAllfriend.setVisibility(View.VISIBLE);
                        if (contacts.size() > 0) {
                            mFriendAdapater.appendContacts(contacts);
                        }
                    }
                });
                // Opened after the UI runnable is posted, which releases the executor thread for
                // the next batch.
                conditionVariable.open();
            }

            @Override
            public void onError(GzbErrorCode error) {
                Logger.i(TAG, "searchFriends failed ");

                // Drops the remaining batches and the queued finish task, so the error path itself
                // hides the progress bar and shows the description.
                mExecutorService.shutdownNow();
                finishQueryUserInfo(false, error.getDescription());
                conditionVariable.open();
            }
        });

        conditionVariable.block();
    }

    /**
     * Sticky, so a load event posted before this subscriber registers is still delivered when it
     * registers; the handler runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void LoadLocalContactsFinishEvent(final LocalContactsPresenter.LocalContactsEvent2 contacts) {
        Logger.d(TAG, "LoadLocalContactsFinishEvent: " + contacts.contacts.size());
        // Added before batching so getLocalContactByNumber can find these contacts when search
        // results come back.
        mLocalContacts.addAll(contacts.contacts);
        List<LocalContact> mContactInfoList = contacts.contacts;
        if (mContactInfoList.size() > 0) {
            // A batch is flushed once the list grows past 100, so each full batch carries 101
            // numbers. For example, 250 contacts give batches of 101, 101 and 48, followed by the
            // finish task.
            int queryNumber = 100;
            final List<String> phoneNumbers = new ArrayList<>();
            for (LocalContact contactInfo : mContactInfoList) {
                String number = contactInfo.getPhoneNum();
                phoneNumbers.add(number);
                if (phoneNumbers.size() > queryNumber) {
                    // Copied before clearing, because the queued task runs later while
                    // phoneNumbers keeps being reused.
                    final List<String> numbers = new ArrayList<>();
                    numbers.addAll(phoneNumbers);
                    phoneNumbers.clear();
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            queryUserInfo(numbers);
                        }
                    });
                }
            }
            // The remainder list is not reused after this point, so it goes to the task directly
            // without a copy.
            if(phoneNumbers.size() > 0) {
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        queryUserInfo(phoneNumbers);
                    }
                });
            }
            // Queued last on the same single thread, so it runs only after every batch before it
            // has stopped blocking.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    finishQueryUserInfo(true, "");
                }
            });
        } else {
            // An empty load shows the empty-state layout and hides the list, the add bar and the
            // progress bar without running any query.
            mNotLocalContact.setVisibility(View.VISIBLE);
            mFriendList.setVisibility(View.GONE);
            mAddAllfriend.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked, LocalContact contactBean) {
        // Mirrors each check change into userMobiles; the add bar's enabled state and text color
        // follow whether that list is empty.
        if (isChecked){
            userMobiles.add(contactBean.getPhoneNum());
        }else{
            userMobiles.remove(contactBean.getPhoneNum());
        }

        if (userMobiles.size() == 0){
            mAddAllfriend.setEnabled(false);
            mAddFriendText.setTextColor(getResources().getColor(R.color.gray_a7a7a7));
        }else{
            mAddFriendText.setTextColor(getResources().getColor(R.color.red_ffa00000));
            mAddAllfriend.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed(){
        // Back always moves on to MainActivity instead of returning to the previous screen.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
