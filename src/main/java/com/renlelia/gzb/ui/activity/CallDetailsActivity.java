/*
 * Shows one call party passed in the "CallNumber" intent extra: its name (or the raw number when
 * no name is set), a round avatar and its call log list. onCreate reads the extra, starts a
 * background vcard lookup when a user id exists, creates the presenter with that id and number,
 * then builds the toolbar, views and listeners. Call logs arrive as a sticky EventBus event on the
 * main thread and fill the adapter. The vcard callback refreshes name and avatar on the main
 * thread and reloads logs when the vcard version changed. Long-press on the name offers copy, and
 * tapping the avatar opens a contact, public-account or local card.
 */
package com.renlelia.gzb.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.CallDetailsListAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.ChatRoomListPresenter;
import com.renlelia.gzb.utils.CallMenuUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.view.MenuItem;
import com.renlelia.gzb.view.QuickAction;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallDetailsActivity extends BaseActivity implements View.OnClickListener{

    private String TAG = CallDetailsActivity.class.getSimpleName();

    /**
     * Action id of the only quick-menu entry; the item listener in showQuickAction switches on it.
     */
    private static final int ID_COPY      = 0;

    private TextView  mName;

    private TextView  mSignatureTv;

    private ImageView mHeadIcon;

    /**
     * Set from the intent in onCreate and later overwritten with vcard nickname and avatar, so
     * onClick forwards the refreshed name.
     */
    private CallNumber mCallNumber;

    /**
     * Non-null from onCreate until onDestroy; the event handler and vcard callback test it to skip
     * work once the screen is destroyed.
     */
    private ChatRoomListPresenter mCallDetailsPresenter;

    private RecyclerView mCallList;

    private CallDetailsListAdapter mCallDetailsAdapter;

    /**
     * Assigned on a background thread from getCachedVcard's return value and again in onSuccess,
     * which compares versions against the earlier value.
     */
    private Vcard mVcard;

    @Override
    protected void initViews() {

        mName = getViewById(R.id.name);
        mSignatureTv = getViewById(R.id.signature);
        mHeadIcon = getViewById(R.id.head_icon);
        mCallList = getViewById(R.id.call_list);

        // initViews reads mCallNumber directly, so it must run after onCreate has set it; an empty
        // user name shows the number instead.
        mName.setText(TextUtils.isEmpty(mCallNumber.getUserName()) ? mCallNumber.getCallNumber() : mCallNumber.getUserName());

        String avatarUrl = mCallNumber.getUserAvatar();
        // Public-account ids get the customer-service placeholder; any other type, or no user id,
        // gets the user placeholder, and the avatar URL loads over it.
        Drawable drawable = mCallNumber.getUserId() != null && GzbIdType.PUBLIC.equals(mCallNumber.getUserId().getGzbIdType()) ?
                GzbAvatarUtils.getDefaultCustomerServiceDrawable(this) : GzbAvatarUtils.getDefaultUserCircleDrawable(this);
        GzbAvatarUtils.setCircleAvatar(this, mHeadIcon, drawable, avatarUrl);

        mCallList.setHasFixedSize(true);
        // With no item animator, whole-list replacements show without change animations.
        mCallList.setItemAnimator(null);
        mCallDetailsAdapter = new CallDetailsListAdapter(Glide.with(this));
        // The list stays empty until a CallLogsEvent is delivered.
        mCallDetailsAdapter.replaceCallLogs(Collections.<SipCallLog>emptyList());
        mCallList.setAdapter(mCallDetailsAdapter);
    }

    /**
     * Sticky, so the latest CallLogsEvent is delivered even if it was posted before this
     * subscriber registered; MAIN mode lets it touch the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void LoadCallLogsFinishEvent(ChatRoomListPresenter.CallLogsEvent event) {
        final List<SipCallLog> logs = event.callLogs;
        // A null presenter means onDestroy already ran, so the event is dropped.
        if (mCallDetailsPresenter != null) {
            mCallDetailsAdapter.replaceCallLogs(logs);
        }
    }

    @Override
    protected void setListeners() {
        mHeadIcon.setOnClickListener(this);

        //Long click
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<MenuItem> menuItem = new ArrayList<>();
                menuItem.add(new MenuItem(ID_COPY, getString(R.string.copy), getResources().getDrawable(R
                        .drawable.drawable_black_00000000)));
                showQuickAction(CallDetailsActivity.this, v, menuItem);
                // Returning false reports the long click as not consumed.
                return false;
            }
        };
        mName.setOnLongClickListener(longClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_details);
        mCallNumber = getIntent().getParcelableExtra("CallNumber");
        // Number-only entries have no user id, so no vcard lookup runs and the intent's name
        // stays.
        if (mCallNumber != null && mCallNumber.getUserId() != null) {
            ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    // The returned vcard is stored first, so when onSuccess runs afterwards it can
                    // compare the fresh version with the stored one.
                    mVcard = GzbIMClient.getInstance().contactModule().getCachedVcard(mCallNumber.getUserId().getId(), new IResult<Vcard, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Vcard vcard) {
                            if (vcard != null) {
                                String oldVersion = mVcard != null ? mVcard.getVersion() : null;
                                mVcard = vcard;
                                String newVersion = vcard.getVersion();
                                // Refresh when either version is empty or they differ: old "3",
                                // new "4" refreshes; both "4" does nothing; no earlier vcard
                                // always refreshes.
                                if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion) || !oldVersion.equals(newVersion)) {
                                    // Reloading lets the log entries pick up the new name; the
                                    // presenter may already be null after onDestroy.
                                    if (mCallDetailsPresenter != null) {
                                        mCallDetailsPresenter.loadCallLogs();
                                    }
                                    // View updates must run on the main thread, not on the
                                    // callback's thread.
                                    runOnWeakMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCallNumber.setUserName(mVcard.getNickName());
                                            mCallNumber.setUserAvatar(mVcard.getAvatarUrl());

                                            mName.setText(TextUtils.isEmpty(mCallNumber.getUserName()) ? mCallNumber.getCallNumber() : mCallNumber.getUserName());

                                            String avatarUrl = mCallNumber.getUserAvatar();
                                            Drawable drawable = mCallNumber.getUserId() != null && GzbIdType.PUBLIC.equals(mCallNumber.getUserId().getGzbIdType()) ?
                                                    GzbAvatarUtils.getDefaultCustomerServiceDrawable(CallDetailsActivity.this) : GzbAvatarUtils.getDefaultUserCircleDrawable(CallDetailsActivity.this);
                                            GzbAvatarUtils.setCircleAvatar(CallDetailsActivity.this, mHeadIcon, drawable, avatarUrl);
                                        }
                                    });

                                } 
                            }
                        }

                        // Errors are ignored; the screen keeps the data from the intent.
                        @Override
                        public void onError(GzbErrorCode gzbErrorCode) {

                        }
                    });
                }
            });
        }

        mCallDetailsPresenter = new ChatRoomListPresenter(this);
        // A null user id is passed through for number-only entries; the presenter queries by the
        // phone number as well.
        mCallDetailsPresenter.setUserId(mCallNumber != null ? mCallNumber.getUserId() : null);
        mCallDetailsPresenter.setPhoneNumber(mCallNumber.getCallNumber());
        mCallDetailsPresenter.attachActivity(this);
        // setListeners dereferences views that initViews creates, so this order must hold.
        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolbar = ViewUtils.findViewById(this, R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setRightLayoutVisibility(View.GONE);
        toolbar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallDetailsActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Private ids open the vcard screen, public ids the public-account card, other types
            // do nothing; without a user id the local name card gets "callName" and "callNum".
            case R.id.head_icon: {
                //跳转联系人详情页或公众号页面
                if(mCallNumber.getUserId() != null){
                    if (GzbIdType.PRIVATE.equals(mCallNumber.getUserId().getGzbIdType())) {
                        Intent intent = IntentUtils.openVCard(this, mCallNumber.getUserId().getId());
                        startActivity(intent);
                    } else if (GzbIdType.PUBLIC.equals(mCallNumber.getUserId().getGzbIdType())) {
                        PublicAccountUniteCardActivity.startActivity(this, mCallNumber.getUserId());
                    }
                } else {
                    //跳转到名片详情页
                    Intent mIntent = new Intent(this,LocalNameCardActivity.class);
                    mIntent.putExtra("callName", mCallNumber.getUserName());
                    mIntent.putExtra("callNum", mCallNumber.getCallNumber());
                    startActivity(mIntent);
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detach and clear the presenter so the sticky handler and any late vcard callback skip
        // their work.
        mCallDetailsPresenter.detachActivity(this);
        mCallDetailsPresenter = null;
    }

    /**
     * Refuses while the SIP call state is anything but IDLE and shows a tip; otherwise a
     * "sipAccount" number goes to a free call and any other number to a phone call, while a null
     * call or empty number does nothing.
     */
    public void makeCall(CallNumber call) {

        if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
            ToastUtils.showToastText(this,
                    getResources().getString(R.string.conf_running_tips),
                    Toast.LENGTH_SHORT);
            return;
        }

        Logger.d(TAG, "try to call: " + call);

        if ((call != null) && !TextUtils.isEmpty(call.getCallNumber())) {
            if (call.getNumberAttrId().equals("sipAccount")) {
                CallMenuUtils.callFreeCall(this, call);
            } else {
                CallMenuUtils.callPhoneNumber(this, call, null);
            }
        }
    }

    /**
     * 显示快捷菜单
     *
     * @param context        上下文
     * @param anchor         点击的view
     * @param menuItemList   快捷菜单模型列表
     */
    private void showQuickAction(final Context context, View anchor, final List<MenuItem>   menuItemList ) {
        QuickAction quickAction = new QuickAction(context, QuickAction.HORIZONTAL);
        quickAction.setAnimStyle(QuickAction.ANIM_REFLECT);
        for (MenuItem item : menuItemList) {
            quickAction.addActionItem(item);
        }
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The copied text is read from the anchor, so the anchor must be a TextView, here
                // mName.
                final String clipText = ((TextView)source.getAnchorView()).getText().toString();
                switch(actionId) {
                    case ID_COPY:
                        //复制
                        try {
                            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText(null, clipText));
                            Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                        } catch(NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // onItemClick reads the anchor back through getAnchorView, so it must be set before the
        // menu is shown.
        quickAction.setAnchorView(anchor);
        quickAction.show(anchor);
    }

}
