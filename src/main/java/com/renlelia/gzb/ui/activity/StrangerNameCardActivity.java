/*
 * Shows a stranger's contact card and lets the user add or delete them as a friend. onCreate reads
 * the "user_id" extra and registers on EventBus before anything else, because both the toolbar
 * setup and the vcard load depend on them. The StrangerVcardPresenter loads the card and delivers
 * it as a VcardEvent, which onEvent uses to fill the views on the main thread. The toolbar's right
 * button adds or deletes a friend depending on the live friendship state, and FriendMsgEvents for
 * this user relabel it. onDestroy unregisters from EventBus and detaches the presenter so no late
 * events reach a finished screen.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.event.FriendMsgEvent;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.presenter.StrangerVcardPresenter;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Description:陌生人名片详情
 */
public class StrangerNameCardActivity extends BaseActivity {
    private static final String TAG = "StrangerNameCardActivity";

    private GzbToolBar gzbToolBar;

    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;

    private ImageView mAvatarImg;
    private ImageView mStatusIv;
    private ImageView mSexIv;
    private TextView mNameText;
    private TextView mSignatureText;

    private String userId;
    /**
     * Last card received from the presenter; null until the first VcardEvent arrives, or when the
     * card does not exist, and the add-friend success dialog is skipped while it is null.
     */
    private Vcard vcard;

    private StrangerVcardPresenter mGetStrangerVcardPresenter;

    @Override
    protected boolean isWaterMarkEnable() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stranger_namecard);
        userId = getIntent().getStringExtra("user_id");

        // Registered before loadVcard because VcardEvent is not a sticky subscription, so an event
        // posted before registration would never reach onEvent.
        EventBus.getDefault().register(this);

        initToolBar();
        initViews();
        setListeners();

        mGetStrangerVcardPresenter = new StrangerVcardPresenter(this);
        mGetStrangerVcardPresenter.attachView(this);
        mGetStrangerVcardPresenter.loadVcard(userId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (mGetStrangerVcardPresenter != null) {
            mGetStrangerVcardPresenter.detachView(this);
            mGetStrangerVcardPresenter = null;
        }
    }

    @Override
    protected void initViews() {
        mAvatarImg = (ImageView) getViewById(R.id.avatar);
        mNameText = (TextView) getViewById(R.id.name_text);
        mSignatureText = (TextView) getViewById(R.id.signature_text);
        mStatusIv = (ImageView) getViewById(R.id.status_img);
        mSexIv = (ImageView) getViewById(R.id.sex_img);
        mEmptyLayout = (RelativeLayout) getViewById(R.id.empty_layout);
        // The empty-state layout is made visible with the no-friends image and the card_empty
        // text; nothing in this class hides it again.
        mEmptyLayout.setVisibility(View.VISIBLE);
        mEmptyTextView = (TextView) getViewById(R.id.empty_textView);
        Drawable d = getResources().getDrawable(R.drawable.bg_nofriends);
        // setCompoundDrawables draws only within the drawable's bounds, so without this call the
        // image would have zero size and not appear.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight()); // 设置边界
        mEmptyTextView.setCompoundDrawables(null, d, null, null);
        mEmptyTextView.setText(R.string.card_empty);
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void initToolBar() {
        gzbToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(gzbToolBar);

        gzbToolBar.setTitle(getResources().getString(R.string.detail_info));

        ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(StrangerNameCardActivity.this).getPersonalItem("friend");
        // A missing "friend" entry in UIConfig counts as visible, so the friend button is shown
        // unless the config explicitly turns it off.
        boolean visibleFriend = friendItem != null ? friendItem.getVisible() : true;

        // The friend button is hidden on the current user's own card, since a user cannot befriend
        // or unfriend themselves.
        if (visibleFriend && !userId.equals(GzbIMClient.getInstance().getCurrentUserId())) {
            gzbToolBar.setRightLayoutVisibility(View.VISIBLE);
            // The label reflects friendship at setup time, while the click handler below queries
            // isFriendExist again so that a change since then still picks the right action.
            gzbToolBar.setRightText(GzbIMClient.getInstance().friendsModule().isFriendExist(userId) ? R.string.delete_friend : R.string.sub_business_friend);
            gzbToolBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GzbIMClient.getInstance().friendsModule().isFriendExist(userId)) {
                        onDeleteFriend();
                    } else {
                        onAddFriend();
                    }
                }
            });
        } else {
            gzbToolBar.setRightLayoutVisibility(View.GONE);
        }

        gzbToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StrangerVcardPresenter.VcardEvent vcardEvent) {
        // A null vcard means the card does not exist: the name becomes unknown_name, the boy icon
        // is used as a fallback and the default avatar is set with an empty URL.
        vcard = vcardEvent.vcard;
        if (vcard == null) {
            // 名片不存在
            mNameText.setText(getResources().getString(R.string.unknown_name));
            mSexIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_sex_boy));
            GzbAvatarUtils.setCircleAvatar(this, mAvatarImg, getResources().getDrawable(R.drawable.avatar_default), "");
        } else {
            String nickName = vcard.getNickName();
            String englishName = vcard.getEngName();
            String signature = vcard.getSignatrue();
            String avatarUrl = vcard.getAvatarUrl();
            String sex = vcard.getSex();

            // Sex mapping: an empty value hides the icon, "2" shows the girl icon and any other
            // non-empty value such as "1" keeps the boy icon set just before.
            if (TextUtils.isEmpty(sex)) {
                mSexIv.setVisibility(View.GONE);
            } else {
                mSexIv.setVisibility(View.VISIBLE);
                mSexIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_sex_boy));
                if ("2".equals(sex)) {
                    mSexIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_sex_girl));
                }
            }

            Drawable defaultDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(this);
            GzbAvatarUtils.setCircleAvatar(this, mAvatarImg, defaultDrawable, avatarUrl);

            // The English name is appended in parentheses only when present, for example nickname
            // "Li" and English name "Leo" give "Li(Leo)", while an empty English name gives just
            // "Li".
            String name = TextUtils.isEmpty(englishName) ? nickName : nickName + "(" + englishName + ")";
            mNameText.setText(name);
            mSignatureText.setText(signature);
        }
    }

    public void onAddFriend() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT).show();
        } else {
            List<String> friendIds = new ArrayList<>();
            // The friends module takes JIDs, so the plain user id is converted to a PRIVATE-type
            // JID and sent as a one-element list.
            friendIds.add(GzbIdUtils.generateJid(userId, GzbIdType.PRIVATE));
            GzbIMClient.getInstance().friendsModule().addFriends(friendIds, new IResult<String, GzbErrorCode>() {
                @Override
                public void onSuccess(String s) {
                    // The success callback touches views and dialogs, so its work is posted to the
                    // main thread; the OK button of the resulting dialog then closes this screen.
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (vcard != null) {
                                String tipMsg = String.format(getResources().getString(R.string.add_business_success2), vcard.getNickName());
                                showWarningDialog(tipMsg, true);
                            }
                        }
                    });

                }

                @Override
                public void onError(GzbErrorCode gzbErrorCode) {
                    // Every error code from addFriends produces the same user_not_exist toast.
                    ToastUtils.showToast(StrangerNameCardActivity.this, R.string.user_not_exist, Toast.LENGTH_SHORT);

                }
            });
        }
    }

    public void onDeleteFriend() {
        // Deletion asks for confirmation first; the network check and the delFriend call run only
        // after the positive button is pressed.
        showExitSessionDialog(getString(R.string.go_on), getString(R.string.delete_friend_text), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isNetworkConnected(StrangerNameCardActivity.this)) {
                    Toast.makeText(StrangerNameCardActivity.this, getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT).show();
                } else {
                    List<String> friendIds = new ArrayList<>();
                    friendIds.add(GzbIdUtils.generateJid(userId, GzbIdType.PRIVATE));
                    GzbIMClient.getInstance().friendsModule().delFriend(friendIds, new IResult() {
                        @Override
                        public void onSuccess(Object object) {
                            // After a successful delete the card is closed rather than relabelled,
                            // so the user returns to the previous screen.
                            runOnWeakMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onError(Object object) {

                        }
                    });
                }
            }
        });
    }


    /**
     * Shows a light-theme tip dialog whose OK button also finishes this activity; cancellable
     * decides whether back or touching outside can dismiss it without finishing.
     */
    public Dialog showWarningDialog(String tips, boolean cancellable) {
        return new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(tips)
                .cancelable(cancellable)
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        finish();
                    }
                }).show();
    }

    /**
     * Builds a confirm/cancel dialog where only the positive button forwards to the listener,
     * passing the positive action button as the clicked view; a null listener leaves the positive
     * button only closing the dialog.
     */
    public Dialog showExitSessionDialog(String positiveText, String content, final View.OnClickListener listener) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(content)
                .positiveText(positiveText)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if (listener != null) {
                            listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                        }
                    }

                })
                .build();
        dialog.show();
        return dialog;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolBarChangeEvent(FriendMsgEvent event) {
        // Only delete and accept events change friendship, and the event's user id is in JID form,
        // so userId is converted the same way before comparing.
        if ((event.getEvent() == FriendMsgEvent.EventType.RECEIVED_DELETE_MSG ||
                event.getEvent() == FriendMsgEvent.EventType.FRIEND_DODELETE_MSG ||
                event.getEvent() == FriendMsgEvent.EventType.FRIEND_DOACCEPT_MSG ||
                event.getEvent() == FriendMsgEvent.EventType.RECEIVED_ACCEPTAPPLY_MSG) &&
                event.getUserId().equals(GzbIdUtils.generateJid(userId, GzbIdType.PRIVATE))) {
            // The label is recomputed from isFriendExist instead of being inferred from the event
            // type, so it matches whatever state the friends module now holds.
            gzbToolBar.setRightText(GzbIMClient.getInstance().friendsModule().isFriendExist(userId) ? R.string.delete_friend : R.string.sub_business_friend);
        }
    }

}
