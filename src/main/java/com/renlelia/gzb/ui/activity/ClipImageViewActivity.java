/*
 * Lets the user crop an image and return the crop to the caller, optionally uploading it first as
 * the current user's avatar. onCreate reads the image source and upload mode from the Intent.
 * initData then decodes and, if needed, rotates the image on a background thread and posts it to
 * WorkerHandler, which shows it and enables the confirm button. On confirm the clipped region is
 * written to a temp file. If upload is requested and the IM connection is up, the SDK upload runs
 * and its callbacks are moved to the main thread; otherwise the result is returned at once.
 * Handler message codes are 1 for a decoded bitmap, 2 to finish with a result, and 3 for an upload
 * failure.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.im.GzbConnection;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.utils.WeakReferenceHandler;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.view.GzbClipImageView;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.io.File;

public class ClipImageViewActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = ClipImageViewActivity.class.getSimpleName();

    /**
     * Result extra holding the uploaded avatar URL, or an empty string when nothing was uploaded
     * or the server returned no URL.
     */
    public static final String IMAGE_URL = "image_url";

    /**
     * Intent extra with either a content:/file: URI string or a plain filesystem path; it must be
     * non-null, because initData calls startsWith on it.
     */
    public static final String IMAGE_SOURCE = "image_source";

    /**
     * Result extra holding the path of the clipped image file saved by getImagePath.
     */
    public static final String IMAGE_RET = "image_ret";

    private Button mConfirmBtn;

    private GzbClipImageView mImageView;

    private String mImageSource = null;

    private Bitmap mBitmap;

    private Bitmap mSendBitmap;

    /**
     * Written on the worker thread in initData and then passed as message 1, so it ends up
     * referencing the same bitmap as mBitmap.
     */
    private Bitmap mTmpBitmap;

    private Dialog mProgressDialog;

    private String mMyId;

    /**
     * Real path resolved from the source URI; it stays empty until initData has run, and
     * getBitmapPath receives it with the clipped bitmap.
     */
    private String mFilePath = "";

    /**
     * Set on each confirm click, then read both by the upload call and by the message 2 handler
     * that returns the result.
     */
    private String imagePath;

    private int mUploadTime = ImageUpLoadType.UPLOAD_NOW;

    /**
     * Intent key and values that choose whether the crop is uploaded immediately or only returned;
     * any value other than UPLOAD_NOW takes the return-only path in onClick.
     */
    public static class ImageUpLoadType {
        public final static String UPLOAD_TIME = "upload_time";

        public final static int UPLOAD_NOW = 1;

        public final static int UPLOAD_LATER = 2;
    }

    public class WorkerHandler extends WeakReferenceHandler<ClipImageViewActivity> {

        public WorkerHandler(ClipImageViewActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(ClipImageViewActivity activity, Message msg) {
            // A decode that yields a null bitmap arrives with a null obj and falls through to the
            // final else branch, which disables confirm and shows the open-failure toast.
            if (msg.what == 1 && msg.obj != null) {
                mBitmap = (Bitmap) msg.obj;

                if (mBitmap == null) {
                    setImageView(true);
                    Logger.e(TAG, "setImageView called, but bitmap is null");
                    ToastUtils.showToastText(ClipImageViewActivity.this,
                            getResources().getString(R.string.open_image_fail), Toast.LENGTH_LONG);

                } else {
                    setImageView(false);
                }

            } else if (msg.what == 2) {
                String avatarUrl = (String) msg.obj;
                // A null or empty URL is normalized to an empty string, so the caller never
                // receives a null IMAGE_URL.
                if (TextUtils.isEmpty(avatarUrl)) {
                    avatarUrl = "";
                }
                Intent intent = new Intent();
                intent.putExtra(IMAGE_RET, imagePath);
                intent.putExtra(IMAGE_URL, avatarUrl);
                setResult(RESULT_OK, intent);
                ClipImageViewActivity.this.finish();
            } else if (msg.what == 3) {
                // The activity stays open after an upload failure, so the user can press confirm
                // again.
                ToastUtils.showToast(ClipImageViewActivity.this, R.string.upload_image_fail,
                        Toast.LENGTH_LONG);
            } else {
                setImageView(true);
                Logger.e(TAG, "setImageView called, but bitmap is null");
                ToastUtils.showToast(ClipImageViewActivity.this, R.string.open_image_fail,
                        Toast.LENGTH_LONG);
            }
        }
    }

    private WorkerHandler mHandler = new WorkerHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_imageview);
        mImageSource = getIntent().getStringExtra(IMAGE_SOURCE);
        mUploadTime = getIntent().getIntExtra(ImageUpLoadType.UPLOAD_TIME,
                ImageUpLoadType.UPLOAD_NOW);
        mMyId = GzbIMClient.getInstance().getCurrentUserId();
        initToolBar();
        initViews();
        setListeners();
    }

    /**
     * 初始化toolbar
     */
    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.modify_img);
        toolBar.setBackgroundColor(GzbConfiguration.getThemeColor(this));
        toolBar.setRightLayoutVisibility(View.GONE);
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        mImageView = getViewById(R.id.imageview);
        mConfirmBtn = getViewById(R.id.button_confirm);

        initData();
    }

    @Override
    protected void setListeners() {
        mConfirmBtn.setOnClickListener(this);
    }

    @Override
    protected void initOnService() {

    }

    private void initData() {
        // Decoding and rotation run off the main thread; the result is handed back only through
        // mHandler as message 1.
        ExecutorHelper.executeParallel(new Runnable() {

            @Override
            public void run() {
                Uri uri;
                if (mImageSource.startsWith("content:") || mImageSource.startsWith("file:")) {
                    uri = Uri.parse(mImageSource);
                } else {
                    uri = Uri.fromFile(new File(mImageSource));
                }
                String newPath = BitmapUtils.getRealPath(ClipImageViewActivity.this, uri);
                mFilePath = newPath;

                // Rotation in degrees reported for the photo; for example 90 makes the block below
                // rotate the bitmap by 90 degrees.
                int degree = BitmapUtils.getPhotoOrientationRotate(newPath);

                mTmpBitmap = BitmapUtils.getAppositeBitmap(ClipImageViewActivity.this, uri,
                        newPath, 1024);
                if (mTmpBitmap != null && degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    Bitmap temBitmap = Bitmap.createBitmap(mTmpBitmap, 0, 0, mTmpBitmap.getWidth(),
                            mTmpBitmap.getHeight(), matrix, true);
                    // The degree is nonzero, so createBitmap produced a new rotated copy, and the
                    // unrotated source is recycled to free its memory.
                    mTmpBitmap.recycle();
                    mTmpBitmap = temBitmap;
                }

                Message msg = mHandler.obtainMessage(1);
                msg.obj = mTmpBitmap;
                msg.sendToTarget();
            }
        });
    }

    /**
     * Passing true means loading failed, so confirm is disabled; false enables confirm and
     * displays mBitmap.
     */
    public void setImageView(boolean isClickablle) {

        if (isClickablle) {
            this.mConfirmBtn.setClickable(false);
        } else {
            this.mConfirmBtn.setClickable(true);
            this.mImageView.setImageBitmap(mBitmap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tab_back:
            finish();
            break;
        case R.id.button_confirm:
            // Clips the visible region and saves it; a null result means no bitmap was loaded yet
            // or saving produced no path.
            imagePath = getImagePath();
            if (imagePath == null) {
                Logger.e(TAG, "getImagePath called, but path is null");
                ToastUtils.showToastText(ClipImageViewActivity.this,
                        getResources().getString(R.string.upload_image_fail), Toast.LENGTH_SHORT);
                return;
            }
            // Only UPLOAD_NOW with a CONNECTED state triggers the upload; every other case sends
            // message 2 with an empty URL, so only the local path is returned.
            if (ImageUpLoadType.UPLOAD_NOW == mUploadTime) {
                if (GzbIMClient.getInstance().getConnState() == GzbConnection.ConnState.CONNECTED) {
                    // 调SDK接口修改头像
                    startUploadAvatar();
                } else {
                    // 修改本地头像，但不调接口上传修改
                    Message msg = mHandler.obtainMessage(2);
                    msg.obj = "";
                    mHandler.sendMessage(msg);
                }
            } else {
                // 修改本地头像，但不调接口上传修改
                Message msg = mHandler.obtainMessage(2);
                msg.obj = "";
                mHandler.sendMessage(msg);
            }
            break;
        default:
            break;
        }
    }

    public String getImagePath() {
        // This guards against confirming before decoding finishes or after it failed.
        if (mBitmap == null) {
            Logger.d(TAG, "mBitmap getImage to SuperImageView, but mBitmap is null");
            return null;
        }
        // The clipped bitmap is written under TEMP_FILES_PATH using the original file path, and
        // the returned path becomes IMAGE_RET.
        return BitmapUtils.getBitmapPath(mImageView.clip(), PATHConstant.TEMP_FILES_PATH, mFilePath,
                false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All three bitmap fields are released when the screen is destroyed.
        BitmapUtils.recycleBitmap(mBitmap);
        BitmapUtils.recycleBitmap(mSendBitmap);
        BitmapUtils.recycleBitmap(mTmpBitmap);
        MainThreadExecutor.newInstance().shutdownNow();
    }

    private void startUploadAvatar() {
        mProgressDialog = GzbDialogUtils.showProgressDialog(this, getResources().getString(
                R.string.tip), getResources().getString(R.string.modify_avatar));
        // The back key is consumed while the progress dialog is shown, so the upload cannot be
        // dismissed that way and finishes through one of the callbacks.
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        GzbIMClient.getInstance().contactModule()
                .upLoadAvatar(mMyId, imagePath, new IResult<String, GzbErrorCode>() {

                    @Override
                    public void onSuccess(final String result) {
                        // A non-empty URL from the server is stored as the current user's avatar
                        // before the screen returns it.
                        if (!TextUtils.isEmpty(result)) {
                            GzbIMClient.getInstance()
                                    .contactModule()
                                    .updateUserAvatarUrl(
                                            GzbIMClient.getInstance().getCurrentUserId(), result);
                        }
                        // Dialog dismissal and the handler message are posted through
                        // MainThreadExecutor, so they run on the main thread.
                        MainThreadExecutor.newInstance().execute(new Runnable() {

                            @Override
                            public void run() {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }

                                Message msg = mHandler.obtainMessage(2);
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        });
                    }

                    @Override
                    public void onError(GzbErrorCode error) {
                        MainThreadExecutor.newInstance().execute(new Runnable() {

                            @Override
                            public void run() {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }

                                // Message 3 shows the upload-failure toast without setting a
                                // result.
                                Message msg = mHandler.obtainMessage(3);
                                msg.obj = "";
                                mHandler.sendMessage(msg);
                            }
                        });
                    }
                });
    }
}
