package com.renlelia.gzb.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.LocalMediaAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.model.GroupMember;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures from the device's gallery (newest first), or takes a new one with the camera tile.
 * The paths are returned in the order picked, as the string array list extra "select_result".
 */
public class MultiImageSelectorActivity extends BaseActivity {

    private static final String TAG = "MultiImageSelector";

    /**
     * Result extra: the picked file paths.
     */
    public static final String EXTRA_RESULT = "select_result";

    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";

    /**
     * One picture; a tap returns it at once.
     */
    public static final int MODE_SINGLE = 0;
    /**
     * Up to the given count; the commit button returns them.
     */
    public static final int MODE_MULTI = 1;

    private static final int REQUEST_CAMERA = 100;

    private int mMaxCount = 9;
    private int mMode = MODE_MULTI;

    private final ArrayList<String> mResultList = new ArrayList<>();
    private LocalMediaAdapter mAdapter;
    private Button mCommitBtn;
    private File mCameraFile;

    /**
     * @param maxCount most pictures that may be picked
     * @param mode     {@link #MODE_SINGLE} or {@link #MODE_MULTI}
     */
    public static void startSelect(Activity activity, int requestCode, int maxCount, int mode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(EXTRA_SELECT_COUNT, maxCount);
        intent.putExtra(EXTRA_SELECT_MODE, mode);
        intent.putExtra(EXTRA_SHOW_CAMERA, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);
        mMaxCount = Math.max(1, getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9));
        mMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        if (savedInstanceState != null) {
            String cameraPath = savedInstanceState.getString("camera_file");
            if (!TextUtils.isEmpty(cameraPath)) {
                mCameraFile = new File(cameraPath);
            }
            ArrayList<String> picked = savedInstanceState.getStringArrayList(EXTRA_RESULT);
            if (picked != null) {
                mResultList.addAll(picked);
            }
        }
        initToolBar();
        initViews();
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCameraFile != null) {
            outState.putString("camera_file", mCameraFile.getAbsolutePath());
        }
        outState.putStringArrayList(EXTRA_RESULT, mResultList);
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.image);
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        GridView gridView = (GridView) getViewById(R.id.grid);
        mCommitBtn = (Button) getViewById(R.id.btn_commit);
        mAdapter = new LocalMediaAdapter(this, getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true));
        mAdapter.setSelectable(mMode == MODE_MULTI);
        mAdapter.setItemSize(getResources().getDisplayMetrics().widthPixels / 3);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = mAdapter.getItem(position);
                if (item == null && mAdapter.isShowCamera() && position == 0) {
                    openCamera();
                } else if (item instanceof GroupMember) {
                    onImageClicked((GroupMember) item);
                }
            }
        });
        mCommitBtn.setVisibility(mMode == MODE_MULTI ? View.VISIBLE : View.GONE);
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mResultList.isEmpty()) {
                    finishWithResult();
                }
            }
        });
        updateCommitButton();
    }

    private void onImageClicked(GroupMember image) {
        if (mMode == MODE_SINGLE) {
            mResultList.clear();
            mResultList.add(image.jid);
            finishWithResult();
            return;
        }
        if (mResultList.contains(image.jid)) {
            mResultList.remove(image.jid);
        } else {
            if (mResultList.size() >= mMaxCount) {
                ToastUtils.showToastText(this, getString(R.string.msg_amount_limit, mMaxCount), Toast.LENGTH_SHORT);
                return;
            }
            mResultList.add(image.jid);
        }
        mAdapter.toggleImage(image);
        updateCommitButton();
    }

    private void updateCommitButton() {
        mCommitBtn.setEnabled(!mResultList.isEmpty());
        mCommitBtn.setText(getString(R.string.action_button_string, mResultList.size(), mMaxCount));
    }

    private void openCamera() {
        File folder = new File(PATHConstant.IMAGE_SAVE);
        if (!folder.exists() && !folder.mkdirs()) {
            Logger.w(TAG, "can't create " + folder);
        }
        mCameraFile = new File(folder, BitmapUtils.getPhotoFileName());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            Logger.e(TAG, "no camera app " + e);
            ToastUtils.showToast(this, R.string.msg_no_camera, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode == RESULT_OK && mCameraFile != null && mCameraFile.exists()) {
            // The new photo is returned together with what was picked so far.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mCameraFile)));
            if (mMode == MODE_SINGLE) {
                mResultList.clear();
            }
            if (mResultList.size() < mMaxCount || mMode == MODE_SINGLE) {
                mResultList.add(mCameraFile.getAbsolutePath());
            }
            finishWithResult();
        } else if (mCameraFile != null && mCameraFile.exists() && mCameraFile.length() == 0) {
            mCameraFile.delete();
        }
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(mResultList));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads the gallery off the main thread, newest first.
     */
    private void loadImages() {
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                final List<GroupMember> images = queryImages();
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setImages(images);
                        mAdapter.selectImagesByPaths(mResultList);
                    }
                });
            }
        });
    }

    private List<GroupMember> queryImages() {
        List<GroupMember> images = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Images.Media.SIZE + ">?", new String[]{"0"},
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        continue;
                    }
                    // DATE_ADDED is in seconds; the adapter sorts by milliseconds.
                    images.add(new GroupMember(path, cursor.getString(1), cursor.getLong(2) * 1000L));
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "query images failed " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return images;
    }
}
