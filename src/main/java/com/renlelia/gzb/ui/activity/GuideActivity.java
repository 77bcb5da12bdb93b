/*
 * Shows a single full-width guide image and leaves it for a setup screen when the user taps to
 * start. The image is scaled by a matrix so its width matches the screen width and its aspect
 * ratio is kept. start() picks the next screen from a boolean resource. On the customized path it
 * first stores two HTTPS server addresses, falling back to resource defaults. It clears the
 * need-guide preference before leaving. The back key sends the user to the home screen instead of
 * closing the guide.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.syvitec.sdk.preference.SharePreHelper;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.BitmapUtils;

public class GuideActivity extends BaseActivity {

    private String TAG = "GuideActivity";
    private ImageView mWizardImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mWizardImage = (ImageView) getViewById(R.id.guide_img);
        mWizardImage.setImageResource(R.drawable.guide);
        // The options come from BitmapUtils. Their width and height are then replaced by the
        // drawable's intrinsic size, so scaling is based on the image as loaded for this screen's
        // density.
        BitmapFactory.Options options = BitmapUtils.getImageOptions(this.getResources(), R.drawable.guide);
        options.outWidth = mWizardImage.getDrawable().getIntrinsicWidth();
        options.outHeight = mWizardImage.getDrawable().getIntrinsicHeight();
        setCustomScaleType(mWizardImage, options);
    }


    @Override
    protected void initToolBar() {
        GuideActivity.this.setStatusBarColor(GuideActivity.this.getResources().getColor(R.color.white_f2f2f2));
    }

    /**
     * 按屏幕宽度等比缩放图片，使用MATRIX作为ScaleType
     *
     * @param imgView
     * @param option
     */
    private void setCustomScaleType(ImageView imgView, BitmapFactory.Options option) {
        int oriImageWidth = option.outWidth;
        int oriImageHeight = option.outHeight;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int viewWidth = dm.widthPixels;
        int viewHeight = dm.heightPixels;

        // Float division gives the factor that makes the image span the screen. For example, a
        // 1080-pixel-wide screen and a 720-pixel-wide image give a scale of 1.5.
        float scale = (float) viewWidth / oriImageWidth;

        Matrix m = new Matrix(imgView.getImageMatrix());
        // The same factor is used on both axes to keep the aspect ratio, so the scaled height can
        // be taller or shorter than the screen.
        m.postScale(scale, scale);
        // The MATRIX scale type makes the ImageView draw with the matrix set here.
        imgView.setScaleType(ImageView.ScaleType.MATRIX);
        imgView.setImageMatrix(m);
    }

    public void start(View v) {
        Class start;
        //定制配置时进入登录输入界面
        if (getResources().getBoolean(R.bool.config_customized)) {
            //未配置过https地址时使用默认地址
            String mHttpsOutIp = SharePreHelper.getHttpsInnerIp(this);
            // Empty stored values fall back to the default addresses in resources.
            mHttpsOutIp = TextUtils.isEmpty(mHttpsOutIp) ? getResources().getString(R.string.config_default_in_ip) : mHttpsOutIp;
            String mHttpsInIp = SharePreHelper.getHttpsOuterIp(this);
            mHttpsInIp = TextUtils.isEmpty(mHttpsInIp) ? getResources().getString(R.string.config_default_out_ip) : mHttpsInIp;
            String portStr = "9091";
            // The string "9091" is parsed once, and the resulting port is saved for both servers.
            int port = Integer.valueOf(portStr);
            SharePreHelper.saveHttpsServers(this, mHttpsOutIp, port, mHttpsInIp, port);
            start = LoginInputActivity.class;
        } else {
            //带改企业码页面
            start = ChangeCorpCodeActivity.class;
        }
        //保存不再需要引导界面的标志
        SharePreHelper.saveNeedGuideFlagToPreference(this, false);
        // The preference is saved before navigating. finish() then removes the guide from the back
        // stack, so going back from the next screen does not return here.
        Intent intent = new Intent(GuideActivity.this, start);
        startActivity(intent);
        finish();
    }

    @Override
    protected void setListeners() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the home screen as a new task and returns true to consume the key, so the
        // guide stays in place instead of finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //处理手机back键响应
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        // All other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

}
