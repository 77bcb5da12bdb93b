/*
 * An Android screen that edits one vcard attribute passed in through intent extras and saves it
 * through the contact module. onCreate reads every extra into the fields before building the
 * toolbar and text field, because initToolBar and initViews read mTitle, mMaxLength and
 * mEditContent. The toolbar's right item trims the text, rejects empty input when the field is
 * required, checks the format by category, then calls updateVcard. On success it returns id, tid
 * and the saved content with RESULT_OK. The left item and the back key close the screen without
 * saving.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.utils.linkify.JePatterns;
import com.renlelia.gzb.view.GzbCountableEditText;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;

public class EditAttrActivity extends BaseActivity {

    private static final String TAG = "EditAttrActivity";
    private String mId = "";
    private String mTid = "";
    private String mTitle = "";
    private String mEditContent = "";
    private boolean mIsRequired = false;
    /**
     * The 100 here is always replaced in onCreate, where a missing maxLength extra yields 0.
     */
    private int mMaxLength = 100;
    private GzbCountableEditText mCountableEditText;
    private String mCategory = "normal";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_attr);
        mId = getIntent().getStringExtra("id");
        mTid = getIntent().getStringExtra("tid");
        mTitle = getIntent().getStringExtra("title");
        mEditContent = getIntent().getStringExtra("content");
        // Kept non-null so initViews can call length() on it without a null check.
        if (mEditContent == null) {
            mEditContent = "";
        }
        mIsRequired = getIntent().getBooleanExtra("isRequired", false);
        // Without the extra this is 0, not the field's initial 100.
        mMaxLength = getIntent().getIntExtra("maxLength", 0);
        // Overwrites the "normal" default; without a "Category" extra the "normal" default is
        // kept.
        mCategory = getIntent().getStringExtra("Category");
        if (mCategory == null) {
            mCategory = "normal";
        }

        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mCountableEditText = (GzbCountableEditText) getViewById(R.id.cet_edit_content);
        mCountableEditText.setMaxLength(mMaxLength);
        mCountableEditText.setText(mEditContent);
        // Keeps the cursor within the limit: 120 characters of content with a limit of 100 put the
        // cursor at 100. A negative limit skips the clamp and puts it at the end of the text.
        if (mMaxLength >= 0) {
            mCountableEditText.setSelection(mEditContent.length() > mMaxLength ? mMaxLength : mEditContent.length());
        } else {
            mCountableEditText.setSelection(mEditContent.length());
        }
    }

    @Override
    protected void initToolBar() {
        final GzbToolBar gzbToolBar = (GzbToolBar) ViewUtils.findViewById(this, R.id.toolbar);
        setSupportActionBar(gzbToolBar);
        gzbToolBar.setTitle(mTitle);
        gzbToolBar.setBackgroundColor(GzbConfiguration.getThemeColor(this));

        gzbToolBar.setRightLayoutVisibility(View.VISIBLE);
        gzbToolBar.setRightText(R.string.save);

        gzbToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditAttrActivity.this.finish();
            }
        });

        gzbToolBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed value is the one validated, saved and returned to the caller.
                final String value = mCountableEditText.getText().toString().trim();
                // Only a required field with empty text takes the else branch. An optional field
                // may go on with empty text.
                if (!mIsRequired || !TextUtils.isEmpty(value)) {
                    // Empty text skips checkValidity, so an optional field can be cleared. For
                    // example, an optional email set to "" goes straight to updateVcard.
                    // checkValidity shows its own toast on failure, so the else branch only logs.
                    if (TextUtils.isEmpty(value) || checkValidity(value)) {
                        List<VcardItem> itemArrayList = new ArrayList<VcardItem>();
                        // The constructor takes tid first and id second, the reverse of the field
                        // order above.
                        itemArrayList.add(new VcardItem(mTid, mId, value));
                        GzbIMClient.getInstance().contactModule().updateVcard(itemArrayList, new IResult<String, GzbErrorCode>() {
                            @Override
                            public void onSuccess(String s) {
                                Intent intent = new Intent();
                                intent.putExtra("id", mId);
                                intent.putExtra("tid", mTid);
                                intent.putExtra("content", value);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onError(GzbErrorCode gzbErrorCode) {
                                // The screen stays open after a failed save, so the user can retry
                                // with the text still in place.
                                ToastUtils.showToast(EditAttrActivity.this, R.string.save_failed, Toast.LENGTH_SHORT);
                            }
                        });
                    } else {
                        Logger.e(TAG, "Invalide Format, category: " + mCategory + ", value: " + value);
                    }
                } else {
                    ToastUtils.showToast(EditAttrActivity.this, R.string.cannot_be_empty, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    protected void setListeners() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also hides the keyboard when the screen is closed through the toolbar's left item, which
        // calls finish() directly.
        KeyBoardUtils.hideKeyboard(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            // Returning true consumes the back key, so the default back handling does not also
            // run.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void goBack() {
        KeyBoardUtils.hideKeyboard(this);
        finish();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyBord() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView()
                        .getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Categories starting with "callNum", such as "callNum2", use the phone check. "email" and
     * "url" must match exactly. Any other category, including the default "normal", passes
     * unchecked. Each failing check shows the format-error toast before returning false.
     */
    private boolean checkValidity(String value) {
        if (mCategory.startsWith("callNum")) {
            if (!PhoneUtils.isPhoneNumeric(value)) {
                ToastUtils.showToast(this, R.string.namecard_edit_format_error, Toast.LENGTH_SHORT);
                return false;
            }
        } else if (mCategory.equals("email")) {
            if (!JePatterns.EMAIL_ADDRESS.matcher(value).matches()) {
                ToastUtils.showToast(this, R.string.namecard_edit_format_error, Toast.LENGTH_SHORT);
                return false;
            }
        } else if (mCategory.equals("url")) {
            if (!JePatterns.WEB_URL.matcher(value).matches()) {
                ToastUtils.showToast(this, R.string.namecard_edit_format_error, Toast.LENGTH_SHORT);
                return false;
            }
        }
        return true;
    }
}
