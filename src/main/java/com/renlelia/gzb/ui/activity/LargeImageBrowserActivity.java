/*
 * Shows the image of one chat message full screen and lets the user hide the top bar, retry a
 * failed load and open the file in an editor. A download-only loader fetches the image to a local
 * file, using large-thumbnail and token query parameters. Its completion listener checks the MIME
 * type and routes PNG and JPEG to the SubsamplingScaleImageView with Exif rotation, and GIF to the
 * PhotoView as a GifDrawable. Any other type or a missing file shows the retry text instead.
 * onLoadStarted, onLoadSuccess and onLoadFailed switch between the progress bar and the retry
 * text. An OK result from the editor closes this screen with OK as well.
 */
package com.renlelia.gzb.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.model.GlideUrl;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.dialog.GzbMaterialListDialog;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.joanzapata.utils.Strings;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class LargeImageBrowserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that matches the editor's result in onActivityResult.
     */
    private static final int REQUEST_CODE_PHOTO_EDIT = 777;
    private static final String TAG = LargeImageBrowserActivity.class.getSimpleName();
    private ImageView mBackView;
    private PhotoView mLargeView;
    private SubsamplingScaleImageView mSubsamplingScaleImageView;
    /**
     * True while the top bar is hidden; it starts false, so the first tap hides the bar.
     */
    private boolean hideBar;
    private ImageMessage mImageMessage;
    private RelativeLayout mTopBarLayout;
    private GlideImageLoader.DownloadOnlyLoader mImageAsyncTaskLoader;
    private TextView mLoadFailText;
    private ProgressBar mLoadingProgressBar;
    private ImageView mPhotoMenu;
    /**
     * One-element holder for the downloaded file path; it stays empty until a PNG, JPEG or GIF has
     * been shown, and the edit action does nothing while it is empty.
     */
    private String[] mEditFile;
    /**
     * Exif orientation value read from the last PNG or JPEG file, or null when it could not be
     * read.
     */
    private String mOrientationAttr;
    private Loader.OnLoadCompleteListener<File> mOnLoadCompleteListener;
    private static String mToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because a window feature cannot be requested after
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_image);
        mEditFile = new String[1];
        mImageMessage = getIntent().getParcelableExtra("image_message");
        mToken = getIntent().getStringExtra("download_token");
        // Raises the memory category of the shared Glide instance so its caches may use more
        // memory while large images are browsed.
        Glide.get((Context) this).setMemoryCategory(MemoryCategory.HIGH);
        initViews();
        initToolBar();
        setListeners();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get((Context) this).trimMemory(level);
        // The trim level is passed both to Glide and to the object returned by getBitmapPool().
        Glide.get((Context) this).getBitmapPool().trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Empties Glide's memory cache and bitmap pool entirely, whereas onTrimMemory only trims
        // them to the given level.
        Glide.get((Context) this).clearMemory();
        Glide.get((Context) this).getBitmapPool().clearMemory();
    }

    @Override
    protected void initViews() {
        mLargeView = (PhotoView) getViewById(R.id.large_image);
        // Keeps the GIF view from being zoomed out below its fitted size.
        mLargeView.setMinimumScale(1.0f);
        mSubsamplingScaleImageView = (SubsamplingScaleImageView) getViewById(R.id.subsampling_scale_imageView);
        mLoadingProgressBar = (ProgressBar) getViewById(R.id.loading_progressbar);
        mLoadFailText = (TextView) getViewById(R.id.retry);
        mBackView = (ImageView) getViewById(R.id.tab_back);
        mTopBarLayout = (RelativeLayout) getViewById(R.id.topBarLayout);
        mPhotoMenu = (ImageView) getViewById(R.id.photo_menu);
        startLoadLargeBitmap();
    }

    @Override
    protected void setListeners() {
        mBackView.setOnClickListener(this);
        mLoadFailText.setOnClickListener(this);
        mPhotoMenu.setOnClickListener(this);
        mLargeView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // Both image views toggle the bar on a tap, so the toggle works whichever view is
                // visible.
                toggleImageInfoBar();
            }
        });
        mSubsamplingScaleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleImageInfoBar();
            }
        });
        mSubsamplingScaleImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Menu rows are matched by the string id stored at the tapped position, so the
                // order of this array decides which action each row triggers.
                final int[] items = {R.string.edit, R.string.save_to_album, R.string.share_image};
                android.app.Dialog dialog = new GzbMaterialListDialog.Builder(LargeImageBrowserActivity.this).setItemRes(items).setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                    @Override
                    public void clickItem(int position, String text) {
                        if (items[position] == R.string.forward) {
                            GzbDialogUtils.showInputDialog(LargeImageBrowserActivity.this
                                    , mImageMessage.getId());
                        } else if (items[position] == R.string.edit) {
                            // Edit is ignored until a downloaded file path has been recorded.
                            if (!TextUtils.isEmpty(mEditFile[0])) {
                                PhotoEditor2Activity.startActivityForResult(LargeImageBrowserActivity.this, REQUEST_CODE_PHOTO_EDIT, mEditFile[0]);
                            }
                        }
                    }
                }).create();
                dialog.show();
                return true;
            }
        });

        final SubsamplingScaleImageView subsamplingScaleImageView = mSubsamplingScaleImageView;
        subsamplingScaleImageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                // Once the image is ready, the scale it was fitted at becomes the minimum, so it
                // cannot be zoomed out below the fit.
                subsamplingScaleImageView.setMinScale(subsamplingScaleImageView.getScale());
                float maxAllowedScale = subsamplingScaleImageView.getMinScale() * 3;//最大允许达到初始大小的3倍
                float needForOFS = subsamplingScaleImageView.getSWidth() / subsamplingScaleImageView.getWidth();
                float maxScale = Math.max(maxAllowedScale, needForOFS);
                // The maximum is the larger of three times the fitted scale and source width
                // divided by view width, then raised to at least 10. For example, a fit of 0.25
                // with a 4000 px source in a 1000 px view gives max(0.75, 4) = 4, and max(10, 4) =
                // 10.
                subsamplingScaleImageView.setMaxScale(Math.max(10, maxScale));
                // Applies the new limits by returning to the minimum scale, centered.
                subsamplingScaleImageView.resetScaleAndCenter();
            }

            @Override
            public void onImageLoaded() {

            }
        });
    }

    private void toggleImageInfoBar() {
        hideBar = !hideBar;
        if (hideBar) {
            hideInfo();
        } else {
            showInfo();
        }
    }


    /**
     * Builds the authenticated URL, then starts the download. The first call creates the loader
     * and registers the completion listener. Later calls, such as one from the retry text, stop
     * that same loader and start it again.
     */
    private void startLoadLargeBitmap() {
        String imageUrl = mImageMessage.getImageUrl();
        GlideUrl glideUrl = null;
        // With an empty image URL or token, glideUrl stays null and is passed to the loader as
        // null.
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(mToken)) {
            StringBuilder builder = new StringBuilder(imageUrl);
            glideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(builder.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.LARGE.getName())
                    .appendQueryParameter("token", mToken).build();
        }
        if (null != mImageAsyncTaskLoader) {
            mImageAsyncTaskLoader.stopLoading();
        } else {
            mImageAsyncTaskLoader = new GlideImageLoader.DownloadOnlyLoader(this, glideUrl);
            mOnLoadCompleteListener = new Loader.OnLoadCompleteListener<File>() {
                @Override
                public void onLoadComplete(Loader<File> loader, File imageFile) {
                    // A null or missing file, or a type other than PNG, JPEG or GIF, shows the
                    // retry text.
                    if (null != imageFile && imageFile.exists()) {
                        if (BitmapUtils.isPngByMimeType(imageFile) || BitmapUtils.isJpegByMimeType(imageFile)) {
                            displayPngOrJpegFromLocal(imageFile);
                            // The path is recorded only after the file is displayed, so the edit
                            // action opens the file that is on screen.
                            mEditFile[0] = imageFile.getPath();
                        } else if (BitmapUtils.isGifByMimeType(imageFile)) {
                            displayGifFromLocal(imageFile);
                            mEditFile[0] = imageFile.getPath();
                        } else {
                            onLoadFailed();
                        }
                    } else {
                        onLoadFailed();
                    }
                }
            };
            mImageAsyncTaskLoader.registerListener(-1, mOnLoadCompleteListener);
        }
        // Starts or restarts the download; its result arrives in onLoadComplete above.
        mImageAsyncTaskLoader.startLoading();
    }


    /**
     * Shows a GIF file in the PhotoView and hides the subsampling view. If the GifDrawable cannot
     * be created, the IOException leaves gifFromFile null, so the retry text is shown and the
     * success step is skipped.
     */
    private void displayGifFromLocal(File localPath) {
        mLargeView.setVisibility(View.VISIBLE);
        mSubsamplingScaleImageView.setVisibility(View.GONE);
        onLoadStarted();
        GifDrawable gifFromFile = null;
        try {
            gifFromFile = new GifDrawable(localPath);

        } catch (IOException e) {
            e.printStackTrace();
            onLoadFailed();
        }
        if (null != gifFromFile) {
            mLargeView.setImageDrawable(gifFromFile);
            onLoadSuccess();
        }
    }


    /**
     * load png/jpeg ,display with SubsamplingScaleImageView
     *
     * @param localPath the downloaded image file
     */
    private void displayPngOrJpegFromLocal(File localPath) {
        mLargeView.setVisibility(View.GONE);
        mSubsamplingScaleImageView.setVisibility(View.VISIBLE);
        onLoadStarted();
        // Stays null if getCanonicalPath throws, which skips display. When only the Exif read
        // throws, the path is already set and the image is shown unrotated.
        String filePath = null;
        try {
            filePath = localPath.getCanonicalPath();
            mOrientationAttr = (new ExifInterface(filePath)).getAttribute(ExifInterface.TAG_ORIENTATION);
            Logger.i(TAG, "mOrientationAttr:" + mOrientationAttr);
        } catch (IOException e) {
            Logger.printlnWithLevel(TAG, Strings.format("LargeImageBrowserActivity#displayPngOrJpegFromLocal(File) IOException: {filePath}")
                    .with("filePath", String.valueOf(localPath)).build(), e, 6);
        }

        if (!TextUtils.isEmpty(filePath)) {
            // The view decodes the file from its URI in tiles, so a large image is not held as one
            // full-resolution bitmap.
            mSubsamplingScaleImageView.setImage(ImageSource.uri(filePath));
            onLoadSuccess();
            // Exif orientations 6, 3 and 8 are handled, by rotating 90, 180 and 270 degrees. Other
            // orientation values are left as decoded.
            if (!TextUtils.isEmpty(mOrientationAttr) && mOrientationAttr.equals(String.valueOf(6))) {
                mSubsamplingScaleImageView.setOrientation(90);
            } else if (!TextUtils.isEmpty(mOrientationAttr) && mOrientationAttr.equals(String.valueOf(3))) {
                mSubsamplingScaleImageView.setOrientation(180);
            } else if (!TextUtils.isEmpty(mOrientationAttr) && mOrientationAttr.equals(String.valueOf(8))) {
                mSubsamplingScaleImageView.setOrientation(270);
            }
        }
    }


    @Override
    protected void initToolBar() {
        this.setStatusBarColor(getResources().getColor(R.color.black_ff000000));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                onBackPressed();
                break;
            case R.id.retry:
                // Retry reuses startLoadLargeBitmap, which restarts the existing loader.
                startLoadLargeBitmap();
                break;
        }
    }


    @Override
    public void onBackPressed() {
        finish();
        // Called after finish so the closing screen plays the zoom_exit animation with no entering
        // animation.
        overridePendingTransition(0, R.anim.zoom_exit);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }


    /**
     * Hides the bar only when the slide-out ends, so it stays visible while the animation runs.
     */
    Animation.AnimationListener mHideListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            mTopBarLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    };


    /**
     * Makes the bar visible at the start of the slide-in so the animation can be seen.
     */
    Animation.AnimationListener mShowListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            mTopBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }
    };

    public void hideInfo() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        animation.setAnimationListener(mHideListener);
        mTopBarLayout.startAnimation(animation);
    }

    public void showInfo() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        animation.setAnimationListener(mShowListener);
        mTopBarLayout.startAnimation(animation);
    }


    /**
     * Callback indicating that the load has started
     */
    public void onLoadStarted() {
        // Hiding the retry text here means a retry shows only the progress bar until the load
        // finishes.
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        mLoadFailText.setVisibility(View.GONE);
    }

    public void onLoadSuccess() {
        mLoadingProgressBar.setVisibility(View.GONE);
        mLoadFailText.setVisibility(View.GONE);
    }

    public void onLoadFailed() {
        mLoadingProgressBar.setVisibility(View.GONE);
        mLoadFailText.setVisibility(View.VISIBLE);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PHOTO_EDIT:
                // An OK result from the editor is passed on to the caller and this screen closes;
                // any other result keeps the browser open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

}
