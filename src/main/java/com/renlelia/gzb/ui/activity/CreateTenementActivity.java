/*
 * Lets the user name and create a new team, then optionally add members to it. A text watcher
 * keeps the create button enabled only while the name field is non-empty. A click validates and
 * formats the name, shows a progress dialog and asks OrgContactPresenter to create the team. The
 * result comes back as an EventBus event: on success a dialog offers to go back or pick members,
 * and a picker result leads to an invite request whose completion event closes the screen. The
 * activity registers with EventBus and attaches the presenter in onCreate, and undoes both in
 * onDestroy.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.StringUtils2;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.OrgContactPresenter;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.view.GzbColorButton;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

public class CreateTenementActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = CreateTenementActivity.class.getSimpleName();

    /**
     * Request code for the member picker started from the success dialog; onActivityResult matches
     * on it before sending invitations.
     */
    private static final int REQUEST_ADD_MEMBER = 1;

    private GzbToolBar mToolBar;
    private GzbColorButton btn_create;
    private EditText et_team_name;
    private Dialog mCreateSuccDialog = null;
    /**
     * Holds the name after formatting, so the success message shows the same text that was sent to
     * createTenement.
     */
    private String mTeamName;
    /**
     * Shared by the creation and invitation steps; each event handler dismisses whichever dialog
     * this field refers to at that moment.
     */
    private Dialog mProgressDialog;

    private TextView mFailureTips;

    private OrgContactPresenter mPresenter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tenement);

        initToolBar();
        initViews();
        setListeners();
        // Registration comes before any click can start creation, so the result events always have
        // a subscriber. Because the subscriptions are sticky, EventBus also delivers at this point
        // the latest sticky event of each subscribed type, if one was posted earlier.
        EventBus.getDefault().register(this);
        mPresenter = new OrgContactPresenter(this);
        mPresenter.attachView(this);
    }

    @Override
    protected void initOnService() {

    }

    @Override
    protected void initToolBar() {
        mToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        mToolBar.setBackgroundColor(UserPreHelper.getThemeColorFromPreferece(this));
        mToolBar.setTitle(R.string.create_team);
        mToolBar.setRightLayoutVisibility(View.GONE);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.hideKeyboard(CreateTenementActivity.this);
                finish();
            }
        });
    }

    @Override
    protected void initViews() {

        btn_create = (GzbColorButton) getViewById(R.id.btn_create);
        // Starts disabled because the field begins empty; the text watcher below is the only code
        // that enables it.
        btn_create.setEnabled(false);
        et_team_name = (EditText) getViewById(R.id.team_name_edit);
        mFailureTips = (TextView) getViewById(R.id.tips);
    }

    @Override
    protected void setListeners() {
        btn_create.setOnClickListener(this);
        et_team_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty only tests for length zero, so a name made of one space
                // enables the button and is left for checkInputType to judge on click.
                if (TextUtils.isEmpty(s)) {
                    btn_create.setEnabled(false);
                } else {
                    btn_create.setEnabled(true);
                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create:
                mTeamName = et_team_name.getText().toString();
                // Only a non-empty name is checked further; the detailed rules come from the
                // return code below.
                if (!TextUtils.isEmpty(mTeamName)) {
                    // 1: empty, 2: too long, 3: contains illegal characters
                    int verify = StringUtils2.checkInputType(mTeamName, 20, false);
                    // Any code other than 1, 2 or 3 counts as valid; the three error cases only
                    // set the tip text and start no request.
                    switch (verify) {
                        case 1:
                            mFailureTips.setText(getResources().getString(R.string.name_empty));
                            break;
                        case 2:
                            mFailureTips.setText(getResources().getString(R.string.str_team_name_too_long));
                            break;
                        case 3:
                            mFailureTips.setText(getResources().getString(R.string.str_name_contain_err_char));
                            break;
                        default:
                            // The formatted name replaces the raw input before it is logged, sent
                            // and later shown in the success message.
                            mTeamName = StringUtils2.formatName(mTeamName);
                            Logger.d(TAG, "Click to CreateTenementAsynTask, mTeamName: " + mTeamName);
                            mProgressDialog = GzbDialogUtils.showProgressDialog(this,
                                    getString(R.string.tip),
                                    getString(R.string.str_create_process));

                            if (mPresenter != null) {
                                mPresenter.createTenement(mTeamName); //创建群组
                            }
                            break;
                    }
                }
                break;
            case R.id.tab_back:
                KeyBoardUtils.hideKeyboard(this);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ADD_MEMBER: /*继续添加成员*/
                // Only a confirmed pick that carries a result bundle triggers invitations; a
                // cancelled picker leaves the activity open in its current state.
                if (resultCode == RESULT_OK && data != null) {
                    Bundle resultBundle = data.getBundleExtra("extra_data");
                    if (resultBundle != null) {
                        String tid = resultBundle.getString("tid");
                        mProgressDialog = GzbDialogUtils.showProgressDialog(CreateTenementActivity.this, getString(R.string.sending_request));
                        //弹出框禁止返回键事件
                        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Returning true consumes the back key so the dialog cannot be
                                // dismissed while invitations are sent; every other key is passed
                                // on by returning false.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    return true;
                                }
                                return false;
                            }
                        });
                        // tid comes from the picker's result bundle; the picker was opened with
                        // the new tenement's id.
                        mPresenter.inviteUsers(tid);
                    }
                }
                
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events from reaching an activity that is gone; the presenter is
        // detached for the same reason.
        EventBus.getDefault().unregister(this);
        if (mPresenter != null) {
            mPresenter.detachView(this);
        }
    }
    
    /**
     * Runs on the main thread so it can dismiss and show dialogs directly. Success shows a
     * two-button dialog; failure reveals the tip view with a network-unavailable message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onCreateTenementFinishEvent(final OrgContactPresenter.CreateTenementResult event) {
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        // Hidden before the dialog or the tip appears so the keyboard does not cover them.
        KeyBoardUtils.hideKeyboard(this);

        if (event.isSuccess()) {
            mCreateSuccDialog = GzbDialogUtils.showCommonDialog(this, getResources().getString(R.string.create_team_succ),
                    String.format(getResources().getString(R.string.create_team_succ_notify), mTeamName),
                    getResources().getString(R.string.back), getResources().getString(R.string.sub_add_member), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCreateSuccDialog != null && mCreateSuccDialog.isShowing()) {
                                mCreateSuccDialog.dismiss();
                            }
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCreateSuccDialog != null && mCreateSuccDialog.isShowing()) {
                                mCreateSuccDialog.dismiss();
                            }
                            // Clearing first keeps picks from any earlier selection out of this
                            // team's list.
                            GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
                            //将该团队已有成员预先加入选人列表
                            List<String> userIds = DCMapsHelper.getUserIdsByTid(event.getTenementId());
                            for (String jid : userIds){
                                GzbIMClient.getInstance().contactModule().getPickList().add(new PickContact(jid, false));
                            }
                            // The tenement id is passed twice to the picker helper; the pick comes
                            // back through onActivityResult with REQUEST_ADD_MEMBER.
                            startActivityForResult(PickMemberUtils.openPickMemberAddOrgMember(
                                    CreateTenementActivity.this,
                                    getString(R.string.sub_add_member),
                                    event.getTenementId(),
                                    event.getTenementId()
                            ), REQUEST_ADD_MEMBER);
                        }
                    });
            mCreateSuccDialog.show();
        } else {
            mFailureTips.setVisibility(View.VISIBLE);
            mFailureTips.setText(getResources().getString(R.string.str_network_unavailable));
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onAddOrgMemberFinishedEvent(final OrgContactPresenter.InviteUsersResult event) {
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        finish();
    }
}
