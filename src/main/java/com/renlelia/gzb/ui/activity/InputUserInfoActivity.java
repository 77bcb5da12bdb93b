package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.io.File;

/**
 * Registration step after the SMS code: the user's name, sex and (optionally) avatar. The values
 * are passed on to SetPasswordActivity together with the account and code; the avatar is only
 * clipped here and uploaded after the first login.
 */
public class InputUserInfoActivity extends BaseActivity {

    private static final String TAG = "InputUserInfoActivity";

    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_CLIP_IMAGE = 2;

    /**
     * Sex values as the vCard stores them.
     */
    private static final String SEX_MALE = "1";
    private static final String SEX_FEMALE = "2";

    private String mAccount = "";
    private String mAuthCode = "";
    private String mAvatarPath = "";
    private String mSex = SEX_MALE;

    private ImageView mAvatarView;
    private EditText mNameEdit;
    private RadioGroup mSexGroup;
    private Button mNextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_user_info);
        mAccount = getIntent().getStringExtra("account");
        mAuthCode = getIntent().getStringExtra("auth_code");
        if (savedInstanceState != null) {
            mAvatarPath = savedInstanceState.getString("avatar_path", "");
            mSex = savedInstanceState.getString("sex", SEX_MALE);
        }
        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("avatar_path", mAvatarPath);
        outState.putString("sex", mSex);
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.input_user_info);
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        mAvatarView = (ImageView) getViewById(R.id.iv_user_avatar);
        mNameEdit = (EditText) getViewById(R.id.input_user_name);
        mSexGroup = (RadioGroup) getViewById(R.id.rg_sex);
        mNextBtn = (Button) getViewById(R.id.next_btn);
        mSexGroup.check(SEX_FEMALE.equals(mSex) ? R.id.rb_female : R.id.rb_male);
        mNextBtn.setEnabled(!TextUtils.isEmpty(mNameEdit.getText().toString().trim()));
        showAvatar();
    }

    @Override
    protected void setListeners() {
        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                } catch (Exception e) {
                    Logger.e(TAG, "no gallery to pick an avatar: " + e);
                }
            }
        });
        mSexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mSex = checkedId == R.id.rb_female ? SEX_FEMALE : SEX_MALE;
            }
        });
        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mNextBtn.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                showAvatar();
            }
        });
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mNameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(InputUserInfoActivity.this, R.string.name_not_empty, Toast.LENGTH_SHORT);
                    return;
                }
                KeyBoardUtils.hideKeyboard(InputUserInfoActivity.this);
                Intent intent = new Intent(InputUserInfoActivity.this, SetPasswordActivity.class);
                intent.putExtra("account", mAccount);
                intent.putExtra("auth_code", mAuthCode);
                intent.putExtra("user_name", name);
                intent.putExtra("avatar_path", mAvatarPath);
                intent.putExtra("sex", mSex);
                startActivity(intent);
                finish();
            }
        });
    }

    private void showAvatar() {
        Drawable placeHolder = GzbAvatarUtils.getNameAvatarDrawable(this, mNameEdit.getText().toString().trim());
        if (!TextUtils.isEmpty(mAvatarPath) && new File(mAvatarPath).exists()) {
            mAvatarView.setImageURI(Uri.fromFile(new File(mAvatarPath)));
        } else {
            mAvatarView.setImageDrawable(placeHolder);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_IMAGE && data.getData() != null) {
            // Not logged in yet, so the clipped image is kept locally and uploaded after login.
            Intent intent = new Intent(this, ClipImageViewActivity.class);
            intent.putExtra(ClipImageViewActivity.IMAGE_SOURCE, data.getData().toString());
            intent.putExtra(ClipImageViewActivity.ImageUpLoadType.UPLOAD_TIME, ClipImageViewActivity.ImageUpLoadType.UPLOAD_LATER);
            startActivityForResult(intent, REQUEST_CLIP_IMAGE);
        } else if (requestCode == REQUEST_CLIP_IMAGE) {
            String path = data.getStringExtra(ClipImageViewActivity.IMAGE_RET);
            mAvatarPath = path == null ? "" : path;
            showAvatar();
        }
    }
}
