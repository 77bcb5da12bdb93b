/*
 * Previews one image and returns a saved copy of it to the caller. showPhoto launches it for
 * result with a source string and a camera flag; onCreate reads these, and initViews starts a
 * background task that resolves the real path, decodes with a size limit, applies the orientation
 * rotation and posts the bitmap to a main-thread handler. The handler either shows the image or
 * disables confirm and toasts a failure. Confirm saves a copy through BitmapUtils, returns its
 * path plus the "original" choice, and deletes a camera-captured source when "original" is off;
 * leaving by back deletes that source too. onDestroy clears pending messages, recycles both
 * bitmaps and kills the process.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.thread.RequestHelper;
import com.renlelia.gzb.thread.core.Task;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class CameraPhotoActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = CameraPhotoActivity.class.getSimpleName();

    public static final String IMAGE_URL = "image_url";
    /**
     * Result extra key holding the saved image path returned on confirm.
     */
    public static final String IMAGE_RET = "image_ret";
    public static final String IMAGE_SOURCE = "image_source";
    public static final String CAMERA_PHOTO = "camera_photo";

    /**
     * The caller gets the result in onActivityResult under requestCode; bCamera marks the source
     * as a camera capture that this screen may delete.
     */
    public static void showPhoto(Activity context, int requestCode, String imageSource, boolean bCamera) {
        Intent intent = new Intent(context, CameraPhotoActivity.class);
        intent.putExtra(IMAGE_SOURCE, imageSource);
        intent.putExtra(CAMERA_PHOTO, bCamera);
        context.startActivityForResult(intent, requestCode);
    }

    private PhotoView mImageView;

    private Button mConfirmBtn;

    private CheckBox mOriginalBtn;

    /**
     * Either a "content:" or "file:" URI string or a plain file path.
     */
    private String mImageSource = null;

    /**
     * Set only by the handler on the main thread; it is both displayed and saved by getImagePath.
     */
    public Bitmap mBitmap;

    /**
     * Written on the background thread and handed to the handler; after a successful load it is
     * the same bitmap as mBitmap.
     */
    public Bitmap mTmpBitmap;

    /**
     * Real path of the source, used for orientation, decoding, saving and deletion; empty until
     * the background task resolves it.
     */
    private String mOriginalImagePath = "";

    private boolean mIsCameraPhoto = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_photo);

        mImageSource = getIntent().getStringExtra(IMAGE_SOURCE);
        mIsCameraPhoto = getIntent().getBooleanExtra(CAMERA_PHOTO, false);

        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolbar = ViewUtils.findViewById(this, R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setRightLayoutVisibility(View.GONE);
        toolbar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGoBack();
            }
        });
    }

    @Override
    protected void initViews() {
        mImageView = getViewById(R.id.imageView);
        mConfirmBtn = getViewById(R.id.button_confirm);
        mOriginalBtn = getViewById(R.id.original_btn);

        // Until the load finishes mBitmap is null, so confirming early makes getImagePath return
        // null and the screen finishes with a failure toast.
        initData();
        setListeners();
    }

    @Override
    protected void setListeners() {
        mConfirmBtn.setOnClickListener(this);
        mOriginalBtn.setOnClickListener(this);
    }

    @Override
    protected void initOnService() {
    }

    /**
     * Created on the main thread, so handleMessage runs there; a message other than what 1 with a
     * bitmap, including the null bitmap after a failed decode, disables confirm and toasts.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1 && msg.obj != null) {
                mBitmap = (Bitmap) msg.obj;
                if (mBitmap == null) {
                    setImageView(true);
                    Logger.d(TAG, "setImageView called, but bitmap is null");
                    ToastUtils.showToastText(CameraPhotoActivity.this, getResources().getString(R.string.open_image_fail), Toast.LENGTH_LONG);
                } else {
                    setImageView(false);
                }
            } else {
                setImageView(true);
                Logger.d(TAG, "setImageView called, but bitmap is null");
                ToastUtils.showToastText(CameraPhotoActivity.this, getResources().getString(R.string.open_image_fail), Toast.LENGTH_LONG);
            }
        }

    };

    private void initData() {

        RequestHelper.with(this)
                .execute("initData", new Task<Void>() {

                    @Override
                    public Void doInBackground() {
                        Uri uri = null;
                        if (mImageSource.startsWith("content:") || mImageSource.startsWith("file:")) {
                            uri = Uri.parse(mImageSource);
                        } else {
                            File file = new File(mImageSource);
                            uri = Uri.fromFile(file);
                        }
                        try {
                            mOriginalImagePath = BitmapUtils.getRealPath(CameraPhotoActivity.this, uri);
                            int rotate = BitmapUtils.getPhotoOrientationRotate(mOriginalImagePath);
                            // Passed to decodeBitmapFromSD as its size limit.
                            int maxSize = 2048;
                            mTmpBitmap = BitmapUtils.decodeBitmapFromSD(mOriginalImagePath, maxSize);
                            if (mTmpBitmap != null && rotate != 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotate);
                                // A rotated copy replaces the decoded bitmap, which is recycled to
                                // free memory; a 2048x1536 bitmap turned 90 degrees becomes
                                // 1536x2048.
                                Bitmap temp = Bitmap.createBitmap(mTmpBitmap, 0, 0, mTmpBitmap.getWidth(), mTmpBitmap.getHeight(), matrix, true);
                                mTmpBitmap.recycle();
                                mTmpBitmap = temp;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Message msg = handler.obtainMessage(1);
                        msg.obj = mTmpBitmap;
                        msg.sendToTarget();
                        return null;
                    }
                });
    }


    /**
     * With isNull true confirm is disabled and the view keeps its current content.
     */
    public void setImageView(boolean isNull) {
        if (isNull) {
            mConfirmBtn.setClickable(false);
        } else {
            mConfirmBtn.setClickable(true);
            mImageView.setImageBitmap(mBitmap);
        }
    }

    /**
     * remove the original image
     */
    private void deleteOriginalImage() {
        // Only camera captures are removed; images picked from elsewhere are never deleted.
        if (!mIsCameraPhoto) {
            return;
        }
        File file = new File(mOriginalImagePath);
        if (!file.delete()) {
            Logger.e(TAG, "can not delete the original image file:" + mOriginalImagePath);
        }
    }

    /**
     * Leaving without confirming deletes the source image file if it was captured by the camera.
     */
    private void handleGoBack() {
        deleteOriginalImage();
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_confirm:
                // On a null path no result is set, so the caller receives RESULT_CANCELED.
                String imagePath = getImagePath();
                if (imagePath == null) {
                    Logger.d(TAG, "getImagePath called, but path is null");
                    ToastUtils.showToastText(CameraPhotoActivity.this, getResources().getString(R.string.send_image_fail), Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                // With "original" unchecked a camera-captured source file is deleted, and only the processed
                // copy from getImagePath is returned.
                if (!mOriginalBtn.isChecked()) {
                    deleteOriginalImage();
                }

                Intent intent = new Intent();
                intent.putExtra(IMAGE_RET, imagePath);
                // Tells the caller whether the saved copy was made with the "original" option.
                intent.putExtra("is_original", mOriginalBtn.isChecked());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;

            case R.id.tab_back:
                handleGoBack();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back deletes a camera capture and finishes, and the key still goes on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleGoBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    public String getImagePath() {
        String path = null;
        if (null != mBitmap) {
            // Saves under PATHConstant.IMAGE_SAVE, passing the source path and the "original"
            // choice.
            path = BitmapUtils.getBitmapPath(mBitmap, PATHConstant.IMAGE_SAVE, mOriginalImagePath, mOriginalBtn.isChecked());
        } else {
            Logger.d(TAG, "mBitmap getImage to SuperImageView, but mBitmap is null");
        }
        return path;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Drops a decode result still queued so handleMessage does not touch a destroyed
            // screen.
            handler.removeCallbacksAndMessages(null);
        }

        BitmapUtils.recycleBitmap(mBitmap);
        BitmapUtils.recycleBitmap(mTmpBitmap);

        // Ends this app process once cleanup is done, taking every other component running in it
        // along.
        Process.killProcess(Process.myPid());
    }

}
