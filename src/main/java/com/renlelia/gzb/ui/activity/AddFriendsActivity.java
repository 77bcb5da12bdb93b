/*
 * Lets the signed-in user add a contact by phone number, email or id. onClick checks the typed
 * input locally, then searchFriends looks it up, and addFriends sends the request if every match
 * is registered. The current user's jid, captured in onCreate, is what isMyAccount compares
 * against to block adding yourself. mAuthKeyInputed keeps the typed text for the result dialogs.
 * UI work inside the SDK callbacks is posted with runOnUiThread or showToast. showInvitedDialog
 * offers going back, which finishes the activity, or continuing, which clears the input.
 */
package com.renlelia.gzb.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.StringUtils2;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.theme.ThemeButton;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;

public class AddFriendsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddFriendsActivity";

    private EditText mAddNumberEt;
    private ThemeButton mAddFriendBt;

    /**
     * Assigned in onCreate. isMyAccount calls equals on it, so it must be non-null before the
     * first click is handled.
     */
    private String mJid;
    /**
     * The trimmed, space-free input from the latest add attempt, formatted into the result dialog
     * messages.
     */
    private String mAuthKeyInputed;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_add_friend);
        initToolBar();
        initViews();
        // setListeners must run after initViews, because it attaches the click listener to
        // mAddFriendBt, which initViews looks up.
        setListeners();

        mJid = GzbIMClient.getInstance().getCurrentUserJid();
    }

    @Override
    protected void initViews(){
        mAddNumberEt = (EditText) getViewById(R.id.add_number_text);
        mAddFriendBt = (ThemeButton) getViewById(R.id.add_btn);
    }

    @Override
    protected void setListeners(){
        mAddFriendBt.setOnClickListener(this);
    }

    @Override
    protected void initToolBar(){
        GzbToolBar mToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(mToolBar);
        mToolBar.setTitle(getResources().getString(R.string.add_friend));
        mToolBar.setRightLayoutVisibility(View.GONE);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.hideKeyboard(AddFriendsActivity.this);
                finish();
            }
        });
    }

    /**
     * Chooses how to turn the input into a jid from its shape. A mobile number is resolved through
     * the vcard work cell and an email through the vcard email; anything else is compared as a jid
     * directly. Empty input is never treated as the user's own account. For example, typing the
     * user's own work cell returns true when getJidByWorkCell maps it to mJid.
     */
    public boolean isMyAccount(String friendAccount) {
        boolean isMyAccount = false;
        if (!TextUtils.isEmpty(friendAccount)) {
            if (PhoneUtils.isMobileNumber(friendAccount)) {
                String friendJid = VcardHelper.getJidByWorkCell(friendAccount);
                // mJid is the receiver of equals, so a null lookup result simply compares false.
                if (mJid.equals(friendJid)) {
                    isMyAccount = true;
                }
            } else if (StringUtils2.isEmail(friendAccount)) {//邮箱地址
                String friendJid = VcardHelper.getJidByEmail(friendAccount);
                if (mJid.equals(friendJid)) {
                    isMyAccount = true;
                }
            } else {
                if (mJid.equals(friendAccount)) {
                    isMyAccount = true;
                }
            }
        }
        return isMyAccount;
    }


    /**
     * Can be called from any thread, because the toast is posted to the UI thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AddFriendsActivity.this,  msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_btn:
                // Without a network connection nothing is checked or searched; the user sees only
                // the network error toast.
                if(!NetworkUtils.isNetworkConnected(this)){
                    ToastUtils.showToastText(AddFriendsActivity.this, getString(R.string.network_wrong), Toast.LENGTH_SHORT);
                    return;
                }
                // Spaces are removed everywhere in the input, not only at the ends, so "123 456"
                // becomes "123456".
                String input = mAddNumberEt.getText().toString().trim().replace(" ", "");
                if (!TextUtils.isEmpty(input)) {
                    if (isMyAccount(input)) {
                        Toast.makeText(this, getString(R.string.no_support_addyourself),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // This early already-friend check looks the input up by work cell. The self
                    // and friend checks run again below on the jid of each search result.
                    String jid = VcardHelper.getJidByWorkCell(input);
                    boolean isExist = GzbIMClient.getInstance().friendsModule().isFriendExist(jid);
                    if (isExist) {
                        ToastUtils.showToast(AddFriendsActivity.this, R.string.you_are_friends, Toast.LENGTH_SHORT);
                        return;
                    }
                    mAuthKeyInputed = input;
                    final List<String> sAdds = new ArrayList<String>();
                    sAdds.add(input);
                    // searchFriends takes a list, but only the one input is sent. sAdds is reused
                    // for the later addFriends call, which is why it is cleared before the result
                    // jids are added.
                    GzbIMClient.getInstance().friendsModule().searchFriends(sAdds, new IResult<List<LocalContact>, GzbErrorCode>() {

                        @Override
                        public void onSuccess(List<LocalContact> contacts) {
                            // The search counts as found only if the list is non-empty and every
                            // contact is registered. A single unregistered contact sends the whole
                            // search to the not-registered dialog; for example, two contacts with
                            // one unregistered gives false.
                            boolean isFaind = contacts != null && contacts.size() > 0;
                            if(contacts != null && contacts.size() > 0){
                                for(LocalContact contact : contacts){
                                    if(!contact.isRegistered()){
                                        isFaind = false;
                                        break;
                                    }
                                }
                            }

                            if (isFaind) {
                                sAdds.clear();
                                for(LocalContact contact : contacts){
                                    // Search results carry a bare id, so each one is turned into a
                                    // private-conversation jid before the self and friend checks.
                                    // The first contact that fails either check ends the add with
                                    // a toast, and nothing is sent.
                                    String jid = GzbIdUtils.generateUserJid(contact.getJid(), GzbConversationType.PRIVATE);
                                    if (isMyAccount(jid)) {
                                        showToast(getString(R.string.no_support_addyourself));
                                        return;
                                    }
                                    boolean isExist = GzbIMClient.getInstance().friendsModule().isFriendExist(jid);
                                    if (isExist) {
                                        showToast(getString(R.string.you_are_friends));
                                        return;
                                    }

                                    sAdds.add(jid);
                                }

                                GzbIMClient.getInstance().friendsModule().addFriends(sAdds, new IResult<String, GzbErrorCode>(){
                                    @Override
                                    public void onSuccess(String result) {
                                        // No dialog is built if the activity is already finishing.
                                        if (!isFinishing()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    View.OnClickListener listener = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            finish();
                                                        }
                                                    };

                                                    // Going back from this dialog finishes the activity;
                                                    // continuing clears the field so another number can
                                                    // be entered.
                                                    showInvitedDialog(String.format(getString(R.string.add_business_success2), mAuthKeyInputed), listener);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(GzbErrorCode error) {
                                        ToastUtils.showToast(AddFriendsActivity.this, R.string.add_failure, Toast.LENGTH_SHORT);
                                    }

                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View.OnClickListener listener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                            }
                                        };

                                        // The not-registered prompt uses the same two-button
                                        // dialog, with the typed input formatted into its message.
                                        showInvitedDialog(String.format(getResources().
                                                        getString(R.string.friend_not_register),
                                                mAuthKeyInputed), listener);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(final GzbErrorCode error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AddFriendsActivity.this,
                                            error.getDescription(), Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * listener runs only for the positive button and receives that button's view. The negative
     * button always clears mAddNumberEt and leaves the activity open for another attempt. A null
     * listener is allowed, in which case the positive button adds nothing beyond the dialog's own
     * handling.
     */
    public void showInvitedDialog(String content, final View.OnClickListener listener) {

        MaterialDialog sndnumDialog = new MaterialDialog.Builder(this).
                theme(Theme.LIGHT).title(R.string.tip)
                .content(content)
                .positiveText(R.string.str_buttonback)
                .negativeText(R.string.continue_addfriend)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        if(listener != null) {
                            listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        mAddNumberEt.setText("");
                    }
                }).
                        build();
        sndnumDialog.show();
    }
}
