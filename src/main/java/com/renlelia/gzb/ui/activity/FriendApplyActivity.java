/*
 * Shows the received friend applications in a list and lets the user clear them all. The
 * FriendApplyPresenter is created and attached in onCreate. The applications reach the screen as
 * FriendApplyListEvent posts, which EventBus delivers on the main thread to
 * onLoadFriendApplyListEvent, and that handler hands them to the adapter. Registering with
 * EventBus comes before attaching the presenter; both are undone in onDestroy.
 */
package com.renlelia.gzb.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

import com.syvitec.sdk.friends.FriendApplyData;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.ValidateMessageAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.FriendApplyPresenter;
import com.renlelia.gzb.ui.dialog.SubMenuPopupWindow;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendApplyActivity extends BaseActivity {
    private static final String TAG = FriendApplyActivity.class.getSimpleName();

    private RecyclerView mValidateList;
    private ValidateMessageAdapter mApplyAdapter;
    private FriendApplyPresenter mFriendApplyListPresenter;
    private GzbToolBar mToolBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_friend);
        EventBus.getDefault().register(this);
        initToolBar();
        initViews();

        mFriendApplyListPresenter = new FriendApplyPresenter(this,"");
        mFriendApplyListPresenter.onAttach(this);
    }

    @Override
    protected void initViews() {
        setupRecyView();
    }

    private void setupRecyView() {
        mValidateList = (RecyclerView) getViewById(R.id.validateList);
        mValidateList.setItemAnimator(null); //解决局部刷新出现局部渐变的效果
        mValidateList.setLayoutManager(new LinearLayoutManager(this));
        mValidateList.setHasFixedSize(true);
        mApplyAdapter = new ValidateMessageAdapter(this);
        // The adapter starts with an empty list so it has data to bind before the first event
        // arrives.
        mApplyAdapter.setApplies(Collections.<FriendApplyData>emptyList());
        mValidateList.setAdapter(mApplyAdapter);
    }

    @Override
    protected void initToolBar() {
        mToolBar = (GzbToolBar) getViewById(R.id.toolbar);
        mToolBar.setTitle(R.string.friend_apply);
        mToolBar.setRightLayoutVisibility(View.VISIBLE);
        mToolBar.setRightImageResource(R.drawable.tlb_more_n);
        setSupportActionBar(mToolBar);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
    }

    private void showMenu() {
        SubMenuPopupWindow subMenuPopupWindow = new SubMenuPopupWindow(this);
        subMenuPopupWindow.addSubMenuItem(null, getString(R.string.cleanall),
                new SubMenuPopupWindow.SubMenuClickListener() {
                    @Override
                    public void onClick() {
                        // Deleting all applications runs on a background executor so the UI thread
                        // does not wait; this handler does not change the list itself.
                        ExecutorHelper.executeParallel(new Runnable() {
                            @Override
                            public void run() {
                                GzbIMClient.getInstance().friendsModule().delAllApplys();
                            }
                        });
                    }
                });

        // Offsetting by screen width minus popup width places the popup at the right edge under
        // the toolbar. For example, a 1080-pixel screen and a 300-pixel popup give an x offset of
        // 780.
        int width = subMenuPopupWindow.getWidth();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        subMenuPopupWindow.showAsDropDown(mToolBar, screenWidth - width, 0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Detaching mirrors onAttach in onCreate; the null check and the reset make a repeated
        // call do nothing.
        if (mFriendApplyListPresenter != null){
            mFriendApplyListPresenter.onDetach(this);
            mFriendApplyListPresenter = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadFriendApplyListEvent(FriendApplyPresenter.FriendApplyListEvent event) {
        List<FriendApplyData> friendApplies = event.friendApplies;
        mApplyAdapter.setApplies(friendApplies);

    }

}
