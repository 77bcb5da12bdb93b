/*
 * Runs the camera screen in one container that swaps between a recording fragment and video or
 * image preview fragments, then hands the captured media back to the caller as an activity result.
 * onCreate reads the duration limits and the video-only flag from the starting intent, then either
 * requests the camera permission or shows the recorder at once. Permission outcomes come back
 * through the generated proxy: a grant shows the recorder after a one-second delay, and a denial
 * shows a dialog that cancels. The fragments call back through the listener interfaces to switch
 * views, remember the last camera id, or finish with a result.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.fragment.PreViewImageFragment;
import com.renlelia.gzb.ui.fragment.PreViewVideoFragment;
import com.renlelia.gzb.ui.fragment.RecordVideoFragment;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.joker.api.wrapper.Wrapper;

/**
 * 拍视频界面
 */
public class RecordVideoActivity extends BaseActivity implements PreViewImageFragment.IPlayImageFragmentInteractionListener,
        PreViewVideoFragment.IPlayVideoFragmentInteractionListener, RecordVideoFragment.IRecordVideoFragmentInteractionListener {
    public static final String VIDEO_PATH = "video_path";
    public static final String THUMBNAIL_PATH = "thumbnail_path";
    public static final String VIDEO_DURATION = "video_duration";
    public static final String THUMBNAIL_WIDTH = "thumbnail_width";
    public static final String THUMBNAIL_HEIGHT = "thumbnail_heigth";
    public static final String PARAM_MAX_DURATION = "param_max_duration";
    public static final String PARAM_MIN_DURATION = "param_min_duration";
    public static final String PARAM_IS_ONLY_SUPPORT_VIDEO = "param_is_only_support_video";
    private static final String TAG = "RecordVideoActivity";
    public static final String IMAGE_PATH = "image_path";
    public static final String REASON = "reason";
    //拍照/摄像机权限申请请求码
    private static final int CAMERA_CODE = 7;
    private RecordVideoFragment mRecordVideoFragment;
    private PreViewVideoFragment mPlayVideoFragment;
    private PreViewImageFragment mPlayImageFragment;
    /**
     * Holds the last non-empty camera id reported by the record fragment. It stays null until the
     * fragment reports one.
     */
    private String mLastCameraId;
    /**
     * These are only initial values, because onCreate overwrites both from the intent extras,
     * which fall back to the same 10 and 3.
     */
    private int maxDuration = 10;
    private int minDuration = 3;
    private Wrapper mCameraPermission;
    /**
     * Set in onDestroy so the delayed grant callback does not swap fragments on a destroyed
     * activity.
     */
    private boolean mDestroyed;
    /**
     * onCreate replaces this value with the intent extra, whose default is false, so a caller that
     * omits the extra gets false rather than true.
     */
    private boolean isOnlySupportVideo = true;

    /*************************************************相机权限组件回调****************************************************/
    /**
     * 拒绝访问相机
     */
    public void cameraDenied() {
        // Both dialog buttons end the same way, with RESULT_CANCELED, the REASON extra, and then
        // finish, so the caller cannot tell which one was pressed.
        GzbDialogUtils.showPermissionsDeniedDialog(this, getString(R.string.permission_camera_dialog_content), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(REASON, "privilege grant failed");
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(REASON, "privilege grant failed");
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }

    /**
     * 已授予相机
     */
    public void cameraGranted() {
        // The Runnable is posted to the main looper with a 1000 ms delay. mDestroyed guards
        // against the activity dying while the message waits, since the handler is not tied to the
        // lifecycle.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    switchToRecordFragment();
                }
            }
        }, 1000);
    }

    /**
     * 权限提示（CAMERA）
     */
    public void cameraCustomRationale() {
        // Re-issues the camera request with code 7, so the proxy routes the outcome back to
        // cameraGranted or cameraDenied.
        com.joker.api.Permissions4M.get(this)
                .requestOnRationale()
                .requestPermissions(new String[]{Manifest.permission.CAMERA})
                .requestCodes(new int[]{CAMERA_CODE})
                .request();
    }

    /**
     * activity中处理权限组件的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to Permissions4M so the proxy callbacks can run. Without this call,
        // cameraGranted and cameraDenied would not be reached.
        com.joker.api.Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initToolBar() {

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void switchToRecordFragment() {
        Logger.i(TAG, "switch to record fragment.");
        // Builds a new fragment from the current limits and flag each time and stores it, so
        // onShowRecordView can later put the same instance back.
        mRecordVideoFragment = RecordVideoFragment.newInstance(maxDuration, minDuration, isOnlySupportVideo);
        // commitAllowingStateLoss is needed because this can run from the delayed grant callback
        // after state was saved, where a plain commit throws IllegalStateException.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mRecordVideoFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_record_video);
        //设置状态栏颜色,近乎透明
        super.setStatusBarColor(0x01000000);
        // With no extras, maxDuration is 10, minDuration is 3 and isOnlySupportVideo is false, and
        // these values feed RecordVideoFragment.newInstance.
        maxDuration = getIntent().getIntExtra(PARAM_MAX_DURATION, 10);
        minDuration = getIntent().getIntExtra(PARAM_MIN_DURATION, 3);
        isOnlySupportVideo = getIntent().getBooleanExtra(PARAM_IS_ONLY_SUPPORT_VIDEO, false);
        //相机权限申请
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request uses code 7, and its outcome arrives later through
            // onRequestPermissionsResult and the proxy, so no fragment is shown on this path.
            mCameraPermission = com.joker.api.Permissions4M.get(this)
                    .requestForce(true)
                    .requestPermissions(new String[]{Manifest.permission.CAMERA})
                    .requestCodes(new int[]{CAMERA_CODE})
                    .requestAndGet();
        } else if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // The permission is already held here. On a fresh start, or on a restore with an empty
            // container, the recorder is shown now. A restored container already holds a fragment
            // from the fragment manager, so none is added.
            switchToRecordFragment();
        }
    }

    @Override
    public void onDetachFragment(Fragment fragment) {

    }

    /**
     * 切换到播放视频界面
     */
    @Override
    public void onShowPlayView(String path) {
        // Replaces whatever is in the container, while the record fragment instance stays in
        // mRecordVideoFragment for reuse.
        mPlayVideoFragment = PreViewVideoFragment.newInstance(path);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mPlayVideoFragment)
                .commit();
    }

    /**
     * 切换到录制视频界面
     */
    @Override
    public void onShowRecordView() {
        // If the activity was restored without switchToRecordFragment running, the field is still
        // null, so a new record fragment is created.
        if (mRecordVideoFragment == null) {
            switchToRecordFragment();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mRecordVideoFragment)
                    .commit();
        }
    }

    @Override
    public void onShowPlayImage(String imagePath, Bitmap bitmap) {
        mPlayImageFragment = PreViewImageFragment.newInstance(imagePath, bitmap);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mPlayImageFragment)
                .commit();
    }

    /**
     * 记录是前置摄像头还是后置摄像头
     */
    @Override
    public void setLastCameraId(String cameraId) {
        // Null or empty ids are ignored, so the previous camera choice is kept.
        if (!TextUtils.isEmpty(cameraId)) {
            mLastCameraId = cameraId;
        }
    }

    @Override
    public String getLastCameraId() {
        // Returns null until setLastCameraId has received a non-empty id.
        return mLastCameraId;
    }

    /**
     * 返回拍摄的视频路径
     */
    @Override
    public void onReturnVideo(String videoPath, String thumbnailPath, int duration, int width, int height) {
        Intent intent = new Intent();
        intent.putExtra(VIDEO_PATH, videoPath);
        intent.putExtra(THUMBNAIL_PATH, thumbnailPath);
        intent.putExtra(VIDEO_DURATION, duration);
        intent.putExtra(THUMBNAIL_WIDTH, width);
        intent.putExtra(THUMBNAIL_HEIGHT, height);
        // All five values go back under the public key constants with RESULT_OK, so the caller
        // must read them with those same keys.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onReturnImage(String imagePath) {
        Intent intent = new Intent();
        intent.putExtra(IMAGE_PATH, imagePath);
        // An image result carries only IMAGE_PATH and none of the video keys.
        setResult(RESULT_OK, intent);
        finish();
    }
}
