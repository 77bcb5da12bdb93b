/*
 * Runs a camera barcode and QR scanner screen. It asks for camera permission, opens the camera
 * once the activity is resumed and the preview surface exists, and passes preview frames through a
 * message handler to background decode tasks. Each frame is rotated 90 degrees, cropped to the
 * on-screen scan window and decoded with ZXing. A failed decode asks for the next frame; a success
 * beeps, vibrates and then either returns the text to the caller or opens a web page or result
 * screen. The isResumed and isHasSurface flags, shared by the lifecycle and SurfaceHolder
 * callbacks, decide which of them calls initCamera.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syvitec.sdk.AddrPair;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.rpc.ServerAddr;
import com.syvitec.sdk.utils.ExecutorThreadFactory;
import com.syvitec.sdk.utils.WeakReferenceHandler;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.scanner.ScanFormats;
import com.renlelia.gzb.scanner.camera.CameraManager2;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.linkify.JePatterns;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 二维码扫描
 */
public final class ScannerActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = ScannerActivity.class.getSimpleName();

    /**
     * 普通条形码模式
     */
    public static final int BARCODE_MODE = 0x100;
    /**
     * 二维码模式
     */
    public static final int QRCODE_MODE = 0x200;
    /**
     * 复合模式，既解析条形码，也解析二维码
     */
    public static final int ALL_MODE = 0x300;
    /**
     * Vibration length in milliseconds, used once per successful decode in
     * playBeepSoundAndVibrate.
     */
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Request code shared by the permission request and onRequestPermissionsResult; results with
     * any other code go to the superclass untouched.
     */
    private static final int REQUEST_PERMISSION_CODE_FOR_CAMERA = 7;
    /**
     * Both detectors are built in setListeners and receive every touch from onTouchEvent: a double
     * tap and a pinch drive the camera zoom.
     */
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleGestureDetector = null;
    /**
     * 扫描成功后是否需要返回codeText,false:默认解析Url;
     */
    private boolean isNeedResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false, so a plain launch handles the scanned text itself instead of
        // returning it to the caller.
        this.isNeedResult = getIntent().getBooleanExtra("needResult", false);
        // The double cast turns the CharSequence list extra into an AddrPair list without checking
        // its elements; handleText later passes this list to replaceUrlDomain. If the extra is
        // absent, the getter returns null and replaces the empty list set in the field
        // initializer.
        mAdjustUrl = (List<AddrPair>) (List) getIntent().getCharSequenceArrayListExtra(
                "addr_pair");
        // Only a denial has a visible effect here, through displayFrameworkError. The camera
        // itself is opened from onResume or surfaceCreated, not from the permission result.
        requestCameraPermissions();

        initViews();
        setListeners();
        initToolBar();
    }

    /**
     * 已授予所有权限
     *
     * @param requestCode 请求号码
     * @param permissions 已授予的权限
     */
    public void onAllPermissionsGranted(int requestCode, @NonNull List<String> permissions) {
        // No case exists for the camera request code, so a grant does nothing here; preview starts
        // through the surface and lifecycle path.
        switch (requestCode) {

            default:
                break;
        }
    }

    /**
     * 已拒绝所有权限中的一个或多个包括“不再提示”
     *
     * @param requestCode                  请求号码
     * @param permissions                  已授予的权限
     * @param permanentlyDeniedPermissions 被拒绝的权限
     */
    public void onAnyPermissionPermanentlyDenied(int requestCode, @NonNull List<String> permissions,
                                                 @NonNull List<String> permanentlyDeniedPermissions) {
        // Any denied camera permission shows the dialog from displayFrameworkError, whose buttons
        // both close the screen.
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_FOR_CAMERA:
                displayFrameworkError();
                break;
            default:
                break;
        }
    }

    /**
     * 已拒绝所有权限中的一个或多个包括“不再提示”，但再次申请权限时需要提示用户
     *
     * @param fragmentActivity              请求权限的activity
     * @param permissionsToDisplayRationale 需要提示的权限
     * @param permissionsToRequest          需要请求的权限
     * @param requestCode                   请求号码
     */
    public static void onPermissionRationaleShouldBeShown(FragmentActivity fragmentActivity, List<String> permissionsToDisplayRationale,
                                                          List<String> permissionsToRequest, int requestCode) {
        // Instead of showing an explanation, this asks the system again straight away, with the
        // full list of ungranted permissions rather than only the ones that need a rationale.
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_FOR_CAMERA:
                ActivityCompat.requestPermissions(fragmentActivity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
                break;
            default:
                break;
        }
    }

    /**
     * 请求结果 帮助类
     *
     * @param requestCode  请求号码
     * @param permissions  权限数组
     * @param grantResults 请求结果数组
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is matched to permissions by index. Each entry goes to the granted list or
        // the denied list, and any other result value is dropped.
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_FOR_CAMERA: {
                List<String> successList = new LinkedList<String>();
                List<String> failList = new LinkedList<String>();
                for (int i = 0, len = permissions.length; i < len; i++) {
                    //允许
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        successList.add(permissions[i]);
                    }
                    //拒绝
                    else if (PackageManager.PERMISSION_DENIED == grantResults[i]) {
                        failList.add(permissions[i]);
                    }
                }
                // An empty denied list counts as full success. This includes a result with empty
                // arrays, where both lists stay empty and onAllPermissionsGranted gets an empty
                // list.
                if (failList.isEmpty()) // 已授予所有权限
                {
                    this.onAllPermissionsGranted(requestCode, successList);

                } else { // 已拒绝所有权限中的一个或多个包括“不再提示”
                    this.onAnyPermissionPermanentlyDenied(requestCode, successList, failList);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * 请求一组权限
     *
     * @param fragmentActivity 请求权限的fragment activity 或者 activity
     * @param requestCode      请求号码
     * @param permissions      要请求的一组权限
     */
    public final void requestMultiplePermissions(FragmentActivity fragmentActivity, int requestCode, List<String> permissions) {
        // 未授权的List
        List<String> permissionAlreadyGranted = new LinkedList<String>();
        // 拒绝但是要提示的list
        List<String> permissionsToDisplayRationale = new LinkedList<String>();

        // Blank names are skipped. Only permissions not yet granted are collected, so
        // permissionAlreadyGranted actually holds the ones that still need requesting.
        for (String permission : permissions) {
            if (!TextUtils.isEmpty(permission) && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(fragmentActivity, permission))  // 没有授权
            {
                // 需要请求的权限
                permissionAlreadyGranted.add(permission);
                // 版本兼容包中，
                // 如果app第一次请求权限或者用户拒绝权限请求并选择了不再显示，并且此次只判断一次，返回false
                // 如果用户拒绝权限请求并没有选择不再显示，返回true
                if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, permission)) {
                    permissionsToDisplayRationale.add(permission);
                }
            }
        }

        // When nothing needs requesting, onAllPermissionsGranted is called with the empty list.
        if (permissionAlreadyGranted.size() > 0)  // 未授权
        {
            // shouldShowRequestPermissionRationale returns true only after an earlier plain
            // denial, so that case takes the rationale path; a first request and a "don't ask
            // again" denial both use the direct request.
            if (permissionsToDisplayRationale.size() > 0) // 拒绝但是要提示
            {
                this.onPermissionRationaleShouldBeShown(fragmentActivity, permissionsToDisplayRationale, permissionAlreadyGranted, requestCode);
            } else {
                ActivityCompat.requestPermissions(fragmentActivity, permissionAlreadyGranted.toArray(new String[permissionAlreadyGranted.size()]), requestCode);
            }
        } else { // 全部授权
            this.onAllPermissionsGranted(requestCode, permissionAlreadyGranted);
        }
    }

    private void requestCameraPermissions() {
        List<String> permissions = new LinkedList<String>();
        permissions.add("android.permission.CAMERA");
        // Below API 23, permissions are granted at install time, so the list goes straight to the
        // granted handler. An exception there is routed to the denial handler, with an empty
        // granted list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMultiplePermissions(this, REQUEST_PERMISSION_CODE_FOR_CAMERA, permissions);
        } else {
            // 6.0以下直接视为已授权
            try {
                onAllPermissionsGranted(REQUEST_PERMISSION_CODE_FOR_CAMERA, permissions);
            } catch (Exception e) {
                onAnyPermissionPermanentlyDenied(REQUEST_PERMISSION_CODE_FOR_CAMERA, new LinkedList<String>(), permissions);
            }
        }
    }

    @Override
    protected void initViews() {
        // Keeps the display on for as long as this window is shown, so the preview does not dim
        // while the user aims.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_qr_scan);
        scanPreview = (SurfaceView) findViewById(R.id.capture_preview);
        scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
        scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) findViewById(R.id.capture_scan_line);
        switchFlash = (TextView) getViewById(R.id.switch_flash);

        //开始动画
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.9f);
        // The scan line slides from the top of its parent to 90% of the parent's height over 2.5
        // seconds, then jumps back and repeats forever.
        animation.setDuration(2500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);
    }

    @Override
    protected void setListeners() {
        switchFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFlashOn is this screen's own record of the torch state and is never read back
                // from the camera. Each branch sets the drawable's bounds because
                // setCompoundDrawables draws nothing without them.
                if (isFlashOn) {
                    isFlashOn = false;
                    cameraManager.closeFlashLight();
                    Drawable drawableOff = getResources().getDrawable(R.drawable.icon_flashlight_n);
                    drawableOff.setBounds(0, 0, drawableOff.getMinimumWidth(),
                            drawableOff.getMinimumHeight());
                    switchFlash.setCompoundDrawables(null, drawableOff, null, null);
                    switchFlash.setCompoundDrawablePadding(DensityUtils.dip2px(ScannerActivity.this, 10f));
                    switchFlash.setText(getResources().getString(R.string.turn_on_flash));
                } else {
                    isFlashOn = true;
                    cameraManager.openFlashLight();
                    Drawable drawableOn = getResources().getDrawable(R.drawable.icon_flashlight_s);
                    drawableOn.setBounds(0, 0, drawableOn.getMinimumWidth(),
                            drawableOn.getMinimumHeight());
                    switchFlash.setCompoundDrawables(null, drawableOn, null, null);
                    switchFlash.setCompoundDrawablePadding(DensityUtils.dip2px(ScannerActivity.this, 10f));
                    switchFlash.setText(getResources().getString(R.string.turn_off_flash));
                }
            }
        });
        // cameraManager exists only after onResume, so each gesture callback checks it for null
        // before zooming.
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (cameraManager != null) {
                    cameraManager.doubleTapZoom();
                }
                return super.onDoubleTap(e);
            }
        });
        // The zoom base is refreshed at the start and end of each pinch. Each scale event in
        // between passes the detector's scale factor to zoom.
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (cameraManager != null) {
                    cameraManager.updateZoomBase();
                }
                return super.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleDelta = detector.getScaleFactor();
                if (cameraManager != null) {
                    cameraManager.zoom(scaleDelta);
                }
                return super.onScale(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (cameraManager != null) {
                    cameraManager.updateZoomBase();
                }
                super.onScaleEnd(detector);
            }
        });
    }

    @Override
    protected void initToolBar() {
        // The toolbar height is also used by initCrop to shift the crop window's window-relative y
        // position.
        mHeadView = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        mHeadView.setBackgroundColor(getResources().getColor(R.color.gray_292929));
        setSupportActionBar(mHeadView);
        setStatusBarColor(getResources().getColor(R.color.gray_292929));
        mHeadView.setTitle(getResources().getString(R.string.scan));
        mHeadView.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume, isHasSurface: " + isHasSurface);
        // Set before initCamera runs below, so that surfaceCreated sees the resumed state if it
        // fires later.
        isResumed = true;
        // A new manager is created on every resume because onPause closes the camera held by the
        // previous one.
        cameraManager = new CameraManager2(getApplication());
        if (isHasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() wont be called, so init the camera here.
            initCamera(scanPreview.getHolder());
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            scanPreview.getHolder().addCallback(this);
        }
        super.onResume();

    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause");
        // Cleared first so that a surfaceCreated arriving after pause will not open the camera.
        // The preview is stopped and the decode task cancelled in quitSynchronously before the
        // camera is closed.
        isResumed = false;
        quitSynchronously();
        if (mediaPlayer != null) {
            Logger.d(TAG, "onPause, mediaPlay release");
            mediaPlayer.release();
            mediaPlayer = null;
        }
        cameraManager.closeCamera();
        Logger.i(TAG, "onPause, isResumed: " + isResumed);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Logger.i(TAG, "onDestroy, isHasSurface: " + isHasSurface);
        // The callback is removed only when no surface is recorded; with a surface present the
        // holder keeps this activity as its callback.
        if (!isHasSurface) {
            scanPreview.getHolder().removeCallback(this);
        }
        if (mHandler != null) {
            // Drops pending decode messages and the delayed handleText runnable so none of them
            // runs after destroy.
            mHandler.removeCallbacksAndMessages(null);// 移除全部callback&message
        }
        // Ends the application's entire process after the cleanup above, so nothing else running
        // in it outlives this screen.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; the return value comes only from the superclass.
        mGestureDetector.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceCreated");
        if (holder == null) {
            Logger.d(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // initCamera runs here only when the activity is resumed and no surface was already
        // recorded. The flag is set in every case, so the next onResume calls initCamera directly
        // instead of waiting.
        if (isResumed) {
            if (!isHasSurface) {
                initCamera(holder);
            }
        }
        isHasSurface = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceDestroyed");
        // Cleared so that the next onResume registers the callback and waits for a new surface.
        isHasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Called by the handler on decode_succeeded. No new frame is requested after a success, so
     * scanning stops, and the text is handled 150 ms after the beep.
     */
    public void handleDecode(final Result rawResult) {
        playBeepSoundAndVibrate();
        // 稍作延迟后再处理扫描结果
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                handleText(rawResult.getText());
            }
        }, 150);
    }

    /**
     * With isNeedResult set, the raw text is returned to the caller. Otherwise a URL has its
     * domain rewritten with the addr_pair list and opens in the web view, and any other text opens
     * the result screen; both of these finish this activity.
     */
    private void handleText(String text) {
        Logger.d(TAG, "result : " + text);
        if (!isNeedResult) {
            String url;
            if (isUrl(text)) {
                // 进行url的地址切换
                if (!TextUtils.isEmpty(text)) {
                    url = ServerAddr.getInstance().replaceUrlDomain(text, mAdjustUrl);
                } else {
                    url = text;
                }
                Bundle bundle = new Bundle();
                bundle.putString("web_url", url);
                startActivity(IntentUtils.openWebView(this, AppWebViewActivity.class, bundle));
            } else {
                startActivity(ScannerResultActivity.createIntent(this, text));
            }
            finish();
        } else {
            setScanResult(text);
        }
    }

    /**
     * Returns the text under "scan_result" with RESULT_OK and closes the screen.
     */
    private void setScanResult(String scanText) {
        Intent intent = new Intent();
        intent.putExtra("scan_result", scanText);
        setResult(RESULT_OK, intent);
        finish();
    }

    public boolean isUrl(String text) {
        if (text == null || text.trim().length() == 0) {
            return false;
        }
        boolean isMatch = false;
        String urlRegex = SharePreHelper.getGeneralConfig(this, "url.regex", "");
        if (!TextUtils.isEmpty(urlRegex)) {
            try {
                isMatch = Pattern.compile(urlRegex).matcher(text).matches();
            } catch (PatternSyntaxException e) {
                Logger.e(TAG, e.getMessage());
                isMatch = JePatterns.WEB_URL_ONLY_ENGLISH.matcher(text).matches();
            }
        } else {
            isMatch = JePatterns.WEB_URL_ONLY_ENGLISH.matcher(text).matches();
        }
        return isMatch;
    }

    /**
     * A null holder throws, and an already open camera returns early so a late surface callback
     * cannot open it twice. Preview starts before the first frame is requested, and initCrop comes
     * after openCamera because it needs the camera resolution.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            Logger.d(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openCamera(surfaceHolder);
            // Starting the preview can also throw a RuntimeException.
            cameraManager.startPreview();
            cameraManager.requestPreviewFrame(mHandler, R.id.decode);
            initCrop();
        } catch (IOException ioe) {
            Logger.e(TAG, "", ioe);
            displayFrameworkError();
        } catch (RuntimeException e) {
            Logger.e(TAG, "Unexpected error initializing camera", e);
            displayFrameworkError();
        }
    }

    /**
     * 显示提示
     */
    private void displayFrameworkError() {
        // Both dialog buttons only finish the activity, so the screen closes whichever one is
        // pressed.
        GzbDialogUtils.showPermissionsDeniedDialog(this, getString(R.string.permission_camera_dialog_content), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Read from DecodeTask's background thread; it stays null until initCrop first succeeds.
     */
    public Rect getCropRect() {
        return mCropRect;
    }

    /**
     * 初始化裁剪
     */
    private void initCrop() {
        // The frame is rotated 90 degrees before decoding, so the rotated width is the camera
        // resolution's y and the height is its x.
        int cameraWidth = cameraManager.getCameraResolution().y;
        int cameraHeight = cameraManager.getCameraResolution().x;

        int[] location = new int[2];
        scanCropView.getLocationInWindow(location);

        int cropLeft = location[0];
        // getLocationInWindow measures from the window's top. Subtracting the toolbar height moves
        // the y position to the container's coordinates, and the mapping below takes the container
        // to fill the frame.
        int cropTop = location[1] - mHeadView.getHeight();

        int cropWidth = scanCropView.getWidth();
        int cropHeight = scanCropView.getHeight();

        int containerWidth = scanContainer.getWidth();
        int containerHeight = scanContainer.getHeight();

        // Each value is scaled from the container's size to the rotated frame's size, multiplying
        // before the integer division. For example, with resolution 1920x1080, a 1080x1800
        // container, a 150 px toolbar and an 800x800 crop view at window position (140, 400): x =
        // 140, y = 250*1920/1800 = 266, width = 800 and height = 853, giving Rect(140, 266, 940,
        // 1119).
        int x = cropLeft * cameraWidth / containerWidth;
        int y = cropTop * cameraHeight / containerHeight;

        int width = cropWidth * cameraWidth / containerWidth;
        int height = cropHeight * cameraHeight / containerHeight;

        mCropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * 播放音效
     */
    public synchronized void playBeepSoundAndVibrate() {
        // One player is reused across scans; reset returns it to the idle state so a new data
        // source can be set.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Resetting on completion and on error leaves the player idle, so the next call can reset
        // or configure it again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 当发生错误时，让mediaPlayer回到idle状态
                mp.reset();
                return false;
            }
        });
        AssetFileDescriptor file = null;
        try {
            // The asset descriptor is closed in finally; closing it once setDataSource has
            // returned is allowed by MediaPlayer.
            file = getAssets().openFd("beep.mp3");
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            mediaPlayer.prepare();
        } catch (IOException ioe) {
            Logger.e(TAG, "", ioe);
            mediaPlayer.release();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The sound plays only in normal ringer mode, while the vibration below happens every
        // time.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            mediaPlayer.start();
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    /**
     * The quit message is queued rather than run at once, so the current decode task is cancelled
     * when the handler reaches it. Removing queued success and failure messages keeps any of them
     * from being handled after pause.
     */
    private void quitSynchronously() {
        // 停止相机预览
        cameraManager.stopPreview();
        if (mHandler != null) {
            Message quit = Message.obtain(mHandler, R.id.quit);
            quit.sendToTarget();
            // Be absolutely sure we don't send any queued up messages
            mHandler.removeMessages(R.id.decode_succeeded);
            mHandler.removeMessages(R.id.decode_failed);
        }
    }

    /**
     * Replaced on every onResume; the touch, flash and decode callbacks all reach the camera
     * through this field.
     */
    private CameraManager2 cameraManager;
    private MediaPlayer mediaPlayer;
    private GzbToolBar mHeadView;
    private WeakHandler mHandler = new WeakHandler(this);
    /**
     * The handler keeps at most one referenced task, cancelling the previous one whenever a new
     * frame or a quit arrives.
     */
    private DecodeTask mDecodeTask = null;
    private final Executor mDecodeExecutor = Executors.newCachedThreadPool(new ExecutorThreadFactory("Decode Scanner Executor"));

    /**
     * Drives the decode loop on the handler's thread: a decode message starts a task for a frame,
     * a failure requests the next frame, a success hands the result to handleDecode, and quit
     * cancels the task.
     */
    private class WeakHandler extends WeakReferenceHandler<ScannerActivity> {

        public WeakHandler(ScannerActivity view) {
            super(view);
        }

        @Override
        protected void handleMessage(ScannerActivity view, Message message) {
            switch (message.what) {
                case R.id.decode:
                    if (mDecodeTask != null && !mDecodeTask.isCancelled()) {
                        // cancel(false) lets a running doInBackground finish, but AsyncTask then
                        // calls onCancelled instead of onPostExecute, so a cancelled task posts no
                        // follow-up message.
                        mDecodeTask.cancel(false);
                        mDecodeTask = null;
                    }
                    mDecodeTask = new DecodeTask(ALL_MODE, (byte[]) message.obj);
                    // One cached pool is shared by all frames, and its idle threads end on their
                    // own.
                    mDecodeTask.executeOnExecutor(mDecodeExecutor);
                    break;
                case R.id.decode_succeeded:
                    handleDecode((Result) message.obj);
                    break;
                case R.id.decode_failed:// We're decoding as fast as possible, so when one decode fails, start another.
                    cameraManager.requestPreviewFrame(mHandler, R.id.decode);
                    break;
                case R.id.quit:
                    if (mDecodeTask != null && !mDecodeTask.isCancelled()) {
                        mDecodeTask.cancel(false);
                        mDecodeTask = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    ;

    /**
     * Each task decodes one frame. onPreExecute configures the reader, doInBackground rotates,
     * crops and decodes the frame, and onPostExecute posts exactly one succeeded or failed
     * message, which keeps the request-decode cycle going.
     */
    public class DecodeTask extends AsyncTask<Void, Void, Result> {
        private final MultiFormatReader multiFormatReader;
        private final Map<DecodeHintType, Object> hints;
        private byte[] mData;
        /**
         * The constructor always overwrites this default; the handler always passes ALL_MODE.
         */
        private int mDecodeMode = QRCODE_MODE;

        public DecodeTask(int decodeMode, byte[] data) {
            this.mDecodeMode = decodeMode;
            this.mData = data;
            multiFormatReader = new MultiFormatReader();
            hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

        }

        @Override
        protected void onPreExecute() {
            // AZTEC and PDF_417 are always added, whatever the mode; an unknown mode leaves only
            // these two formats.
            Collection<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();
            decodeFormats.addAll(EnumSet.of(BarcodeFormat.AZTEC));
            decodeFormats.addAll(EnumSet.of(BarcodeFormat.PDF_417));

            switch (mDecodeMode) {
                case BARCODE_MODE:
                    decodeFormats.addAll(ScanFormats.getBarCodeFormats());
                    break;
                case QRCODE_MODE:
                    decodeFormats.addAll(ScanFormats.getQrCodeFormats());
                    break;
                case ALL_MODE:
                    decodeFormats.addAll(ScanFormats.getBarCodeFormats());
                    decodeFormats.addAll(ScanFormats.getQrCodeFormats());
                    break;
                default:
                    break;
            }

            // Each task owns its reader, so the hints are set again for every frame.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            multiFormatReader.setHints(hints);
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result rawResult = null;
            Camera.Size size;
            try {
                // A missing preview size or a runtime error, for example after the camera is
                // closed, returns null, which onPostExecute reports as a failed decode.
                size = cameraManager.getPreviewSize();
                if (size == null) {
                    return null;
                }
            } catch (RuntimeException e) {
                return null;
            }

            // 将相机预览的图像旋转90度，方便识别
            byte[] rawData = new byte[mData.length];
            // Pixel (x, y) of a W-wide, H-high luminance plane moves to index x*H + (H-1-y), a
            // 90-degree clockwise turn. With W=4 and H=3, source index 1 (x=1, y=0) lands at 1*3+2
            // = 5, which is row 1, column 2 of the 3-wide result. Only the first W*H bytes are
            // rotated.
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++)
                    rawData[x * size.height + size.height - y - 1] = mData[x + y * size.width];
            }
            // The size fields are swapped so that width and height describe the rotated frame
            // passed to buildLuminanceSource.
            int width = size.width;
            size.width = size.height;
            size.height = width;

            PlanarYUVLuminanceSource source = buildLuminanceSource(rawData, size.width, size.height);
            if (source != null) {
                // A null source means no crop rectangle yet; rawResult then stays null and this
                // frame counts as a failed decode.
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // A ReaderException means no code was found in this frame; the reader is reset
                    // in every case before it is discarded.
                    rawResult = multiFormatReader.decodeWithState(bitmap);
                } catch (ReaderException re) {
                    // continue
                } finally {
                    multiFormatReader.reset();
                }
            }

            return rawResult;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result != null) {
                Message message = Message.obtain(mHandler, R.id.decode_succeeded, result);
                message.sendToTarget();
            } else {
                Message message = Message.obtain(mHandler, R.id.decode_failed);
                message.sendToTarget();
            }
            // Drops the frame reference after the result has been posted.
            mData = null;
        }

        /**
         * The crop rectangle from initCrop is already in rotated-frame coordinates, so it is
         * passed straight through as the luminance source's crop area.
         */
        public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
            Rect rect = getCropRect();
            if (rect == null) {
                return null;
            }
            return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
        }
    }

    private SurfaceView scanPreview = null;
    private RelativeLayout scanContainer;
    private RelativeLayout scanCropView;
    private ImageView scanLine;
    private Rect mCropRect = null;
    /**
     * Set and cleared by the surface callbacks; onResume reads it to choose between initCamera now
     * and waiting for surfaceCreated.
     */
    private boolean isHasSurface = false;
    // 是否处于 onResume 与 onPause 之间
    private boolean isResumed = false;
    /**
     * Replaced in onCreate by the addr_pair extra.
     */
    private List<AddrPair> mAdjustUrl = new ArrayList<AddrPair>();
    // 闪光灯
    private TextView switchFlash;
    /**
     * Starts false and is only flipped by the flash button; it mirrors the button's label, not the
     * camera's actual state.
     */
    private boolean isFlashOn = false;
}
