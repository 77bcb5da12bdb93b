/*
 * Collects a mobile number and decides whether the user may go on to the verification-code screen.
 * The number is formatted as it is typed, and the next button is enabled only while the field has
 * text. On click, spaces are stripped and the number is checked locally, then looked up through
 * the contact module. An unknown or inactive user opens a bottom sheet whose message option starts
 * InputAuthCodeActivity and finishes this screen. A known user gets a toast, and failed lookups
 * while offline offer the system settings. The fields mAccount, mNickName and mSendMode carry the
 * values put into that intent, and mCallDialog is built once and reused.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.dialog.GzbRecyclerBottomSheetDialog;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.PhoneNumberFormatter;
import com.renlelia.gzb.view.TextDrawable;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;

public class InputPhoneActivity extends BaseActivity {

    private static final String TAG = "InputPhoneActivity";
    private Button mNextStepBtn;
    private EditText mPhoneEdit;
    private GzbRecyclerBottomSheetDialog mCallDialog;
    private TextView mAgreementText;

    /**
     * Phone number with spaces removed; it is empty until next_step or the message option fills
     * it.
     */
    private String mAccount = "";
    private String mNickName = "";
    /**
     * Passed as the send_mode extra; no code in this class assigns it after initialisation.
     */
    private String mSendMode = "byPhone";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_input_phone);

        initToolBar();
        initViews();
        // setListeners uses mNextStepBtn, mPhoneEdit and mAgreementText, which initViews assigns,
        // so this order is required or listener setup fails with null views.
        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are cleared on every return to the screen, so a value from an earlier attempt is
        // never sent. mAccount is set again when next_step or the verification option is tapped.
        mAccount = "";
        mNickName = "";
    }

    @Override
    protected void initViews() {
        mAgreementText = getViewById(R.id.agreement);
        SpannableString spanableString = new SpannableString(getResources().getString(R.string.str_agreement));
        URLSpan span = new URLSpan(getResources().getString(R.string.http_agreement));
        // The URL span and the blue colour span both cover the whole string, so the entire
        // agreement text is styled as one link.
        spanableString.setSpan(span, 0, spanableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
        spanableString.setSpan(colorSpan, 0, spanableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAgreementText.setText(spanableString);

        mPhoneEdit = getViewById(R.id.input_phone_num);
        // Whatever the formatter puts in the field, onClick and the message option remove spaces
        // before using the number.
        mPhoneEdit.addTextChangedListener(new PhoneNumberFormatter(mPhoneEdit));
        mNextStepBtn = getViewById(R.id.next_step);
        // Sets the starting state; the watcher added in setListeners keeps it in step with later
        // edits.
        mNextStepBtn.setEnabled(!TextUtils.isEmpty(mPhoneEdit.getText()));
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = getViewById(R.id.toolbar);
        setSupportActionBar(toolBar);

        // The dimension is already in pixels.
        int iconSize = getResources().getDimensionPixelOffset(R.dimen.dim_24_dp);
        // Draws the localized cancel text as a square iconSize by iconSize drawable, white on the
        // theme colour, used as the toolbar's left icon.
        TextDrawable cancelDrawable = TextDrawable.builder().beginConfig()
                .textColor(0xffffffff)
                .width(iconSize)
                .height(iconSize)
                .fontSize(DensityUtils.dip2px(this, 16.0F))
                .endConfig().buildRect(getResources().getString(R.string.cancel), GzbConfiguration.getThemeColor(this));
        toolBar.setLeftImageResource(cancelDrawable);

        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to LoginInputActivity and finishes this one, so this screen is not left
                // on the back stack.
                startActivity(new Intent(InputPhoneActivity.this, LoginInputActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void setListeners() {
        // The activity handles the click itself; onClick dispatches on the view id.
        mNextStepBtn.setOnClickListener(this);
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any text, even spaces only, enables the button; real validation happens in
                // onClick.
                mNextStepBtn.setEnabled(!TextUtils.isEmpty(editable));
            }
        });

        mAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A configured URL wins; a null or empty value falls back to the bundled agreement
                // URL, since TextUtils.isEmpty treats both as empty.
                String webUrl = SharePreHelper.getGeneralConfig(InputPhoneActivity.this, "web.serviceLicense.url");
                Bundle bundle = new Bundle();
                bundle.putString("web_url", TextUtils.isEmpty(webUrl) ? getResources().getString(R.string.http_agreement) : webUrl);
                Intent intent = IntentUtils.openWebView(InputPhoneActivity.this, SimpleWebViewActivity.class, bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainThreadExecutor.newInstance().shutdownNow();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_step:
                // For example, a field showing "138 0013 8000" gives mAccount "13800138000", which
                // is then checked for emptiness and by PhoneUtils.isMobileNumber.
                mAccount = mPhoneEdit.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(mAccount)) {
                    ToastUtils.showToastText(this, getResources().getString(R.string.input_num_empty), Toast.LENGTH_SHORT);
                } else if (!PhoneUtils.isMobileNumber(mAccount)) {
                    ToastUtils.showToastText(this, getResources().getString(R.string.input_num_error), Toast.LENGTH_SHORT);
                } else {
                    // The lookup is asynchronous; both callbacks post their UI work through
                    // MainThreadExecutor instead of touching views directly.
                    GzbIMClient.getInstance().contactModule().searchUserName(mAccount, new IResult<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult,
                            GzbApisService.SearchUserNameApisService.SearchUserNameError>, GzbErrorCode>() {

                        @Override
                        public void onSuccess(GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult,
                                GzbApisService.SearchUserNameApisService.SearchUserNameError> searchUserNameResultSearchUserNameErrorJsonRpcResponse) {
                            GzbApisService.SearchUserNameApisService.SearchUserNameResult result = searchUserNameResultSearchUserNameErrorJsonRpcResponse.getResult();
                            String userName = "";
                            String status = "";
                            // A null result leaves userName and status empty, which counts as no
                            // such user and leads to verification.
                            if (result != null) {
                                userName = result.getUsername();
                                status = result.getStatus();
                            }

                            // No username means verification. A username with status "inactive"
                            // also means verification. Any other status, including an empty one,
                            // falls through to the toast.
                            if (TextUtils.isEmpty(userName)) {
                                gotoAuthCode();
                            } else if (!TextUtils.isEmpty(status) && status.equals("inactive")) {
                                gotoAuthCode();

                            } else {
                                // The string resource takes the stripped number as its format
                                // argument.
                                ToastUtils.showToastText(InputPhoneActivity.this, String.format(getResources().getString(R.string.str_phone_isregistered), mAccount), Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onError(GzbErrorCode gzbErrorCode) {
                            switch (gzbErrorCode) {
                                // A missing resource is treated the same as a lookup that found no
                                // username.
                                case ERROR_RESOURCE_NOT_EXISTS:
                                    gotoAuthCode();
                                    break;
                                default:
                                    // Other errors produce UI only when the device is offline;
                                    // with a connection, nothing is shown.
                                    if (!NetworkUtils.isNetworkConnected(InputPhoneActivity.this)) {
                                        Logger.e(TAG, "network is not connected");
                                        MainThreadExecutor.newInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Positive opens the system Settings screen;
                                                // negative only dismisses.
                                                MaterialDialog dialog = new MaterialDialog.Builder(InputPhoneActivity.this)
                                                        .theme(Theme.LIGHT)
                                                        .title(getResources().getString(R.string.tip))
                                                        .content(getResources().getString(R.string.network_unavailable))
                                                        .positiveText(R.string.goto_setting)
                                                        .negativeText(R.string.cancel)
                                                        .callback(new MaterialDialog.ButtonCallback() {
                                                            @Override
                                                            public void onPositive(MaterialDialog dialog) {
                                                                dialog.dismiss();

                                                                Logger.w(TAG, "[Login Process] go to Settings");
                                                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                                                startActivity(intent);
                                                            }

                                                            @Override
                                                            public void onNegative(MaterialDialog dialog) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                            }
                                        });
                                    }
                                    break;
                            }
                        }
                    });


                }
                break;
        }
    }

    /**
     * Shows the verification sheet on the main thread. The destroyed check skips showing it when
     * the lookup answers after the activity is gone. The dialog is created on first use only, so
     * repeated next_step taps reuse one instance.
     */
    private void gotoAuthCode() {
        MainThreadExecutor.newInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!ContextUtils.isActivityDestroyed(InputPhoneActivity.this)) {
                    if (null == mCallDialog) {
                        initCallDialog();
                    }
                    mCallDialog.show();
                }
            }
        });
    }


    //初始化选择呼叫方式的对话框
    private void initCallDialog() {
        // Builds a message-verification option, a wide separator and a cancel option, and hands
        // them to a bottom-sheet adapter.
        mCallDialog = new GzbRecyclerBottomSheetDialog(InputPhoneActivity.this);
        List<GzbRecyclerBottomSheetDialog.BaseMenuItem> menuItems = new ArrayList<>();
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.verify_message, R.color.black_111111, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // The sheet is dismissed before navigating, so it is not left attached to a
                // finishing activity.
                if (mCallDialog.isShowing()) {
                    mCallDialog.dismiss();
                }

                Intent intent = new Intent(InputPhoneActivity.this, InputAuthCodeActivity.class);
                // Reads the field again, so the intent carries the current text, which can differ
                // from the value checked in onClick if the field changed while the sheet was open.
                mAccount = mPhoneEdit.getText().toString().replace(" ", "");
                intent.putExtra("account", mAccount);
                intent.putExtra("send_mode", mSendMode);
                intent.putExtra("user_name", mNickName);
                startActivity(intent);
                // Finishing means back from the code screen does not return here.
                finish();
            }
        }));

        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
        menuItems.add(GzbRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.red_e00000, new GzbRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // Cancel only hides the sheet; the dialog and the entered number stay, so
                // next_step can show it again.
                if (mCallDialog.isShowing()) {
                    mCallDialog.dismiss();
                }
            }
        }));

        GzbRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new GzbRecyclerBottomSheetDialog.BottomSheetAdapter<GzbRecyclerBottomSheetDialog.BaseMenuItem>(
                InputPhoneActivity.this, menuItems);
        mCallDialog.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the Menu key so no options menu opens; other keys go to the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }



}
