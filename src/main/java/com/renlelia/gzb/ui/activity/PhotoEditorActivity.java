/*
 * Edits an image whose path comes in the launching Intent and returns both the original path and
 * the saved file's path to the caller. Tapping save renders the board on the UI thread and writes
 * it from work handed to ExecutorHelper.executeParallel. The progress dialog's show and the final
 * result are posted back through the clicked view. mDialog links onBeforeSave to onAfterSaved,
 * which sets RESULT_OK with the two path extras and finishes.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.photo_shop_lib.facade.PhotoShopView;
import com.renlelia.gzb.utils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @Description 编辑图片
 */

public class PhotoEditorActivity extends BaseActivity {

    public static final String TAG = "PhotoEditorActivity";

    private static final String EXTRA_PHOTO_PATH = "extra_photo_path";

    /**
     * Result extra holding the path the editor was opened with.
     */
    public static final String RESULT_DATA_BEFORE_EDIT = "result_data_before_edit";

    /**
     * Result extra holding the path of the newly written edited image.
     */
    public static final String RESULT_DATA_AFTER_EDITED = "result_data_after_edited";

    private String mBeforeEditFilePath;
    private MaterialDialog mDialog;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initToolBar() {

    }

    public static void startActivityForResult(Activity activity, int requestCode, String intentImagePath) {
        Intent intent = new Intent(activity, PhotoEditorActivity.class);
        intent.putExtra(PhotoEditorActivity.EXTRA_PHOTO_PATH, intentImagePath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        mBeforeEditFilePath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
        final PhotoShopView photoShopView = (PhotoShopView) this.findViewById(R.id.ps_view);
        Bitmap bitmap = BitmapFactory.decodeFile(mBeforeEditFilePath);
        photoShopView.setBoardBg(bitmap);


        final TextView saveButton = (TextView) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The board is captured on the UI thread before the background hand-off, so the
                // worker never reads the view.
                final Bitmap boardBmp = photoShopView.boardToBmp();

                ExecutorHelper.executeParallel(new Runnable() {
                    @Override
                    public void run() {
                        // Posting through the clicked view runs onBeforeSave on the UI thread,
                        // queued ahead of the later onAfterSaved post.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                onBeforeSave();
                            }
                        });

                        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                        if (BitmapUtils.isJpegByMimeType(mBeforeEditFilePath)) {
                            format = Bitmap.CompressFormat.JPEG;
                        }
                        // The directory is joined to the file name as it stands, with no added
                        // separator.
                        String outDirPath = PATHConstant.IMAGE_SAVE;
                        String outFileName = "PhotoEdit_" + (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date())) + ".png";
                        // JPEG is chosen only for JPEG sources, and 80 is the quality argument;
                        // the file name always ends in .png.
                        PhotoShopView.saveBoard(v.getContext(), boardBmp, outDirPath, outFileName, format, 80);
                        final String afterEditedFilePath = outDirPath + outFileName;

                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                onAfterSaved(afterEditedFilePath);
                            }
                        });
                    }
                });
            }
        });

        ((TextView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @MainThread
    @UiThread
    private void onBeforeSave() {
        mDialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .progress(true, 0)
                .content("保存中...")
                .cancelable(false)
                .build();
        mDialog.show();
    }

    @MainThread
    @UiThread
    private void onAfterSaved(String afterEditedFilePath) {
        // The result carries both paths, so the caller can tell the original from the edited copy.
        Intent intent = new Intent();
        intent.putExtra(RESULT_DATA_BEFORE_EDIT, mBeforeEditFilePath);
        intent.putExtra(RESULT_DATA_AFTER_EDITED, afterEditedFilePath);
        this.setResult(RESULT_OK, intent);
        this.finish();
        // The dialog is dismissed after finish is requested, and only if it is still showing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
