/*
 * Shows images full-screen in a swipeable pager, taken either from a URL list passed in the intent
 * or from every image message of one chat. onCreate reads the extras, and initDataWithIntent fills
 * mImages from the URL list; when there is no list, ImageAsyncTask queries the chat's image
 * messages on a worker thread. In both cases initData then binds the adapter and picks the start
 * page. Page changes keep mCurrentPos, the counter text and mImageMessage in step, and a long
 * press opens a menu to forward, save, share or edit the image, or open a decoded QR code. The
 * download token sits in a static field so the static save and share tasks can add it to their
 * image requests.
 */
package com.renlelia.gzb.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.syvitec.sdk.chatmessage.GzbChatMessageModule;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.ExecutorThreadFactory;
import com.syvitec.sdk.utils.log.LogReportUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.StringUtils2;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.ImageBrowserAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.dialog.GzbMaterialListDialog;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.ForwardMessageUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.PickMemberUtils;
import com.renlelia.gzb.utils.QRCodeUtils;
import com.renlelia.gzb.utils.ShareMsgUtils;
import com.renlelia.gzb.utils.ZoomOutPageTransformer;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.renlelia.gzb.utils.linkify.JePatterns;
import com.renlelia.gzb.view.ImageCountTextView;
import com.renlelia.gzb.view.ScrollViewPager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class ImagePagerBrowserActivity extends BaseActivity implements  ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = ImagePagerBrowserActivity.class.getSimpleName();

    /**
     * Extra keys written by showUrlImages and read by initDataWithIntent; the chat-mode extras
     * read in onCreate use plain string keys instead.
     */
    private final static String INTENT_EXTRA_INDEX = "ImagePagerBrowserActivity.INTENT_EXTRA_INDEX";
    private final static String INTENT_EXTRA_URLS = "ImagePagerBrowserActivity.INTENT_EXTRA_URLS";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, which
     * acts on them only when the result is RESULT_OK.
     */
    private static final int REQUEST_CODE_PHOTO_EDIT = 777;

    private static final int REQUEST_PICKMEMBER_FORWARD = 666;
    private static final int REQUEST_CODE_GO_TO_LARGE = 888;


    /**
     * Backing list handed to the adapter, filled from the URL extra or by ImageAsyncTask;
     * onDestroy clears it and sets it to null.
     */
    private List<ImageBrowserAdapter.ImageItem> mImages = new ArrayList<>();
    private ScrollViewPager mScrollViewPager;
    private ImageBrowserAdapter mAdapter;
    private ImageCountTextView mImageTextView;
    /**
     * Set only in initData, so it stays 0 until data is bound; it is the modulus used by
     * onPageSelected and the edit menu item.
     */
    private int mTotalSize;
    /**
     * Item of the page on screen; forward, save, share and the forward result in onActivityResult
     * all act on it.
     */
    private ImageBrowserAdapter.ImageItem mImageMessage;
    private Conversation mConversation;
    private String mChatWithId;
    /**
     * Id of the message whose index ImageAsyncTask picks as the start page; mOrderBy is passed to
     * the query and falls back to "asc".
     */
    private String mImageMsgId = "";
    private String mOrderBy = "asc";
    /**
     * Static, so every onCreate overwrites it for all instances; the adapter and both static tasks
     * read it as the download token.
     */
    private static String mToken = "";

    private ImageView mBackView;
    private LinearLayout mLoadingLayout;
    private RelativeLayout mImageBrowserLayout;
    private RelativeLayout mBottomBarLayout, mTopBarLayout;
    private ImageView mPhotoMenu;
    private Button mLargeImgBtn;

    private ImageAsyncTask mAsyncTask;
    private int mCurrentPos = 0;
    private MaterialDialog mContextDialog;
    /**
     * Kept beside the dialog so a clicked position maps back to a string resource id and the QR
     * text stays reachable after the dialog is rebuilt.
     */
    private String mQRCode;
    private int[] mMenuItems;

    /**
     * hideInfo attaches this only to the bottom bar's animation, so both bars go GONE when that
     * slide-out ends and not before.
     */
    Animation.AnimationListener mHideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mTopBarLayout.setVisibility(View.GONE);
            mBottomBarLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Bars turn visible as the slide-in starts, otherwise the GONE views would animate unseen.
     */
    Animation.AnimationListener mShowListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mTopBarLayout.setVisibility(View.VISIBLE);
            mBottomBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    @Override
    protected boolean isWaterMarkEnable() {
        return true;
    }

    /**
     * Starts the URL mode; no chat id or conversation is passed, and a position past the end is
     * later clamped by initData.
     */
    public static void showUrlImages(Context context, ArrayList<String> imageUrls, int position) {
        Intent intent = new Intent(context, ImagePagerBrowserActivity.class);
        intent.putStringArrayListExtra(INTENT_EXTRA_URLS, imageUrls);
        intent.putExtra(INTENT_EXTRA_INDEX, position);
        intent.putExtra("download_token", GzbIMClient.getInstance().getDownloadToken(context));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        mChatWithId = getIntent().getStringExtra("chat_with_id");
        mImageMsgId = getIntent().getStringExtra("image_msg_id");
        mToken = getIntent().getStringExtra("download_token");
        mOrderBy = getIntent().getStringExtra("order_by");
        if (TextUtils.isEmpty(mOrderBy)) {
            mOrderBy = "asc";
        }
        // Only chat mode needs this; ImageAsyncTask reads its conversation type for the query.
        mConversation = getIntent().getParcelableExtra("conversation");
        initViews();
        initToolBar();
        setListeners();
        // Views must be found first because initData writes to the counter text and the pager; the
        // loader runs only when no URL list was given.
        if (!initDataWithIntent(getIntent())) {
            mAsyncTask = new ImageAsyncTask();
            // Each activity builds its own cached pool with named threads; the task takes no
            // parameters, hence the empty array.
            mAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(new ExecutorThreadFactory("ImagePagerBrowser Executor")), new Void[0]);
        }
    }

    @Override
    protected void initViews() {
        mScrollViewPager = (ScrollViewPager) getViewById(R.id.image_browser_pager);
        mImageTextView = getViewById(R.id.image_browser_text);
        mPhotoMenu = getViewById(R.id.photo_menu);
        mBackView = getViewById(R.id.tab_back);
        mLoadingLayout = getViewById(R.id.loading_layout);
        mImageBrowserLayout = getViewById(R.id.image_browser_layout);
        mLargeImgBtn = getViewById(R.id.image_large_btn);
        mTopBarLayout = getViewById(R.id.topBarLayout);
        mBottomBarLayout = (RelativeLayout) findViewById(R.id.bottomBarLayout);
    }

    @Override
    protected void setListeners() {
        mBackView.setOnClickListener(this);
        mLargeImgBtn.setOnClickListener(this);
        mScrollViewPager.addOnPageChangeListener(this);
        mPhotoMenu.setOnClickListener(this);
    }

    @Override
    protected void initToolBar() {
        setStatusBarColor(getResources().getColor(R.color.black_ff000000));
    }

    @Override
    protected void initOnService() {

    }

    /**
     * Hides the large-image button; it runs on every data bind and page change.
     */
    private void showLargeImageBtnWithHighQuality(){
        mLargeImgBtn.setVisibility(View.GONE);
    }

    /**
     * Returns true in URL mode even for an empty list, in which case initData finishes the
     * activity; false means the chat query must run.
     */
    private boolean initDataWithIntent(Intent intent) {
        ArrayList<String> intentUrls = intent
                .getStringArrayListExtra(INTENT_EXTRA_URLS);
        if (intentUrls != null) {
            for (String url : intentUrls) {
                ImageBrowserAdapter.ImageItem imageItem = new ImageBrowserAdapter.ImageItem(url, "");
                mImages.add(imageItem);
            }
            mCurrentPos = intent.getIntExtra(INTENT_EXTRA_INDEX, 0);
            initData();
            return true;
        } else {
            return false;
        }
    }

    /**
     * With 3 images and a requested index of 5, mCurrentPos is clamped to 2 and the counter reads
     * "3/3"; with 0 images the activity just finishes.
     */
    private void initData() {
        mTotalSize = mImages.size();
        if (mTotalSize < 1) {
            finish();
        } else {
            if (mCurrentPos >= mTotalSize) {
                mCurrentPos = mTotalSize - 1;
            }
            showLargeImageBtnWithHighQuality();
            mImageTextView.setText((mCurrentPos % mTotalSize) + 1 + "/" + mTotalSize);
            mImageMessage = mImages.get(mCurrentPos);
            mAdapter = new ImageBrowserAdapter(this, mImages, mToken);
            mScrollViewPager.setAdapter(mAdapter);
            mScrollViewPager.setCurrentItem(mCurrentPos, false);
            mScrollViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
            // Keeps one page on each side of the current one alive.
            mScrollViewPager.setOffscreenPageLimit(1);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Called by the pager; e.g. position 1 of 4 shows "2/4" and makes item 1 the target of the
     * menu actions.
     */
    @Override
    public void onPageSelected(int position) {
        mCurrentPos = position;
        mImageTextView.setText((mCurrentPos % mTotalSize) + 1 + "/" + mTotalSize);
        mImageMessage = mImages.get(mCurrentPos % mTotalSize);
        showLargeImageBtnWithHighQuality();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Per-message flag kept in user preferences, keyed by the message id; the next method stores
     * it as true.
     */
    private boolean isAlreadyViewLarge(ImageMessage msg){
        return UserPreHelper.getAlreadyViewLargeFlag(this, msg.getId());
    }

    private void saveAlreadyViewLargeFlag(ImageMessage msg){
        UserPreHelper.saveAlreadyViewLargeFlag(this, msg.getId(), true);
    }

    /**
     * Only the back view is handled here; the other views registered in setListeners reach the
     * default branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The loader is cancelled before finishing, and the exit uses the zoom_exit animation
        // instead of the default one.
        cancelAsyncTasks();
        finish();
        overridePendingTransition(0, R.anim.zoom_exit);
    }

    void cancelAsyncTasks() {
        // Skips tasks already cancelled; cancel(true) also interrupts the worker thread if it is
        // running.
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Cancels the loader before dropping the list; the loader adds to its own reference to the
     * list, so it never touches the null mImages.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAsyncTasks();
        // The adapter is detached from the pager before the list is emptied, so the pager holds
        // nothing tied to the list.
        mScrollViewPager.setAdapter(null);
        mAdapter = null;
        mImages.clear();
        mImages = null;
        // Only asks the runtime to collect; it does not force a collection.
        Runtime.getRuntime().gc();
    }

    /**
     * Only the bottom animation has a listener, so the visibility change follows its timing while
     * the top bar slides out beside it.
     */
    public void hideInfo() {
        Animation hide = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        Animation hideTitle = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);

        hide.setAnimationListener(mHideListener);
        mTopBarLayout.startAnimation(hideTitle);
        mBottomBarLayout.startAnimation(hide);

    }

    public void showInfo() {
        Animation show = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        Animation showTitle = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);

        show.setAnimationListener(mShowListener);
        mTopBarLayout.startAnimation(showTitle);
        mBottomBarLayout.startAnimation(show);
    }

    /**
     * The shared pick list is cleared first so earlier selections don't carry over; the result
     * returns with REQUEST_PICKMEMBER_FORWARD.
     */
    public void SelectMembersToForwardMessage() {
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        String title = getString(R.string.forward_pick_title);
        Intent intent = PickMemberUtils.openPickMemberForwardMsg(this, title, mImageMessage.getTag());
        startActivityForResult(intent, REQUEST_PICKMEMBER_FORWARD);
    }

    /**
     * Shows the menu at once, then scans a local file for a QR code on its own thread; on success
     * the list captured here gains one item and the open dialog is refilled.
     */
    public void handleImageLongClick(final ImageBrowserAdapter.ImageItem imageInfo) {
        final List<Integer> list = new ArrayList<>();
        if (mImageMessage != null) {
            if (!TextUtils.isEmpty(mImageMessage.getTag())){ //根据messageId
                list.add(R.string.forward);
            }
        }
        // Save, share and edit are always offered; forward is added in front only when the current
        // item has a tag.
        list.addAll(Arrays.asList(R.string.save_to_album, R.string.share_image, R.string.edit));

        showContextDialog(list, null);
        // The QR scan runs only for an existing regular local file; URL-only items never offer QR
        // recognition.
        if (imageInfo != null && !TextUtils.isEmpty(imageInfo.getLocalPath())) {
            File file = new File(imageInfo.getLocalPath());
            if (file.exists() && file.isFile()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        QRCodeUtils.analyzeBitmap(imageInfo.getLocalPath(), new QRCodeUtils.AnalyzeCallback() {
                            @Override
                            public void onAnalyzeSuccess(Bitmap result, final String url) {
                                if (!TextUtils.isEmpty(url)) {
                                    runOnWeakMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The check stops a dialog the user already closed
                                            // from being reopened when the scan finishes late.
                                            if (mContextDialog != null && mContextDialog.isShowing()) {
                                                list.add(R.string.recognize_qr_code);
                                                showContextDialog(list, url);
                                            }
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onAnalyzeFailed() {
                            }
                        });

                    }
                }, "scanQRCodeThread").start();
            }
        }
    }

    /**
     * Null or blank text is not a URL; otherwise the whole string must match the pattern, not just
     * part of it.
     */
    private static boolean isUrl(String raw) {
        if (raw == null || raw.trim().length() == 0) {
            return false;
        }
        
        return JePatterns.WEB_URL_ONLY_ENGLISH.matcher(raw).matches();
    }

    /**
     * When the dialog is already showing, as on the second call from the QR scan, its items are
     * replaced in place; otherwise a new dialog is built.
     */
    private void showContextDialog(List<Integer> items, String qrCode) {
        mMenuItems = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            mMenuItems[i] = items.get(i).intValue();
        }
        mQRCode = qrCode;

        if (mContextDialog != null && mContextDialog.isShowing()) {
            String[] itemArr = GzbMaterialListDialog.convertStringResIdArrayToStringArray(this, mMenuItems);
            mContextDialog.setItems(itemArr);
        } else {
            mContextDialog = new GzbMaterialListDialog.Builder(this)
                    .setItemRes(mMenuItems)
                    .setOnClickItemListener(new GzbMaterialListDialog.Builder.onClickItemListener() {
                        @Override
                        public void clickItem(int position, String item) {
                            // Guards against a position beyond the items the current mMenuItems
                            // array holds.
                            if (position < mMenuItems.length) {
                                if (mMenuItems[position] == R.string.forward) {
                                    SelectMembersToForwardMessage();
                                } else if (mMenuItems[position] == R.string.save_to_album) {
                                    // Each click builds a new single-thread executor, and the task
                                    // saves the MIDDLE thumbnail of the current item.
                                    new SavePhotoAsyncTask(ImagePagerBrowserActivity.this, ThumbnailType.MIDDLE).executeOnExecutor(Executors.newSingleThreadExecutor(), mImageMessage);
                                } else if (mMenuItems[position] == R.string.share_image) {
                                    new SharePhotoAsyncTask(ImagePagerBrowserActivity.this).executeOnExecutor(Executors.newSingleThreadExecutor(), mImageMessage);
                                } else if (mMenuItems[position] == R.string.edit) {
                                    // Edit reads the pager's current item rather than
                                    // mImageMessage, and it runs only when that item has a local
                                    // path; the editor reports back with REQUEST_CODE_PHOTO_EDIT.
                                    ImageBrowserAdapter.ImageItem imageItem = mImages.get(mScrollViewPager.getCurrentItem() % mTotalSize);
                                    if (!TextUtils.isEmpty(imageItem.getLocalPath())){
                                        PhotoEditor2Activity.startActivityForResult(ImagePagerBrowserActivity.this, REQUEST_CODE_PHOTO_EDIT, imageItem.getLocalPath());
                                    }
                                } else if (mMenuItems[position] == R.string.recognize_qr_code) {
                                    // A URL gets its domain replaced through the server address
                                    // and opens in the in-app web view; any other decoded text
                                    // goes to the scanner result screen.
                                    if (isUrl(mQRCode)) {
                                        String url = mQRCode;
                                        if (!TextUtils.isEmpty(url)) {
                                            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
                                        }
                                        Bundle extras = new Bundle();
                                        extras.putString("web_url", url);
                                        startActivity(IntentUtils.openWebView(ImagePagerBrowserActivity.this, AppWebViewActivity.class, extras));
                                    } else {
                                        startActivity(ScannerResultActivity.createIntent(ImagePagerBrowserActivity.this, mQRCode));
                                    }
                                }
                            }

                        }
                    })
                    .create();
            // The show is skipped while finishing, since showing a dialog for a closing activity
            // can fail.
            if (!isFinishing()) {
                mContextDialog.show();
            }
        }
    }

    /**
     * Holds the context weakly so the task keeps no finished activity alive; it returns the saved
     * copy, or null when nothing could be saved.
     */
    public static class SavePhotoAsyncTask extends AsyncTask<ImageBrowserAdapter.ImageItem, Void, File> {
        private WeakReference<Context> mContextRef;
        private ThumbnailType thumbnailType = ThumbnailType.MIDDLE;
        public SavePhotoAsyncTask(Context context, ThumbnailType type) {
            super();
            mContextRef = new WeakReference<>(context);
            thumbnailType = type;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            Context context = mContextRef.get();
            if (context != null) {
                // On success the path is shown and the file is added to the gallery; null gives
                // the same "not supported" toast used by the share task.
                if (file != null) {
                    ToastUtils.showToastText(context, context.getResources().getString(R.string.save_photo_suc) + file.getPath(), Toast.LENGTH_LONG);
                    FileManageUtils.addFileToGallery(context, file);
                } else {
                    ToastUtils.showToastText(context, context.getResources().getString(R.string.not_support_menu), Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        protected File doInBackground(ImageBrowserAdapter.ImageItem... params) {
            ImageBrowserAdapter.ImageItem imageItem = params[0];
            Context context = mContextRef.get();
            if (imageItem != null && context != null) {
                String localPath = imageItem.getLocalPath();
                File downFile = null;
                if (FileSizeUtils.isFileExist(localPath)) {
                    downFile = new File(localPath);
                }

                String  imageUrl = imageItem.getUrl();
                // no local file: download the image
                if (downFile == null && !TextUtils.isEmpty(imageUrl)) {
                    // The request carries the thumbnail size and the static token as query
                    // parameters; Integer.MIN_VALUE for both sizes is Glide's original-size value.
                    GlideUrl glideUrl = new GlideUrlNoCacheToken.Builder().url(imageUrl).appendQueryParameter("thumbnail", thumbnailType.getName()).appendQueryParameter("token", mToken).build();
                    com.bumptech.glide.request.FutureTarget futureTarget = Glide.with(context)
                            .load(glideUrl)
                            .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);

                    try {
                        // get blocks until the download ends, which is acceptable here because
                        // doInBackground runs on a worker thread.
                        downFile = (File) futureTarget.get();
                    } catch (Exception e) {
                        Logger.e(TAG, "can not download image:" + e);
                    } finally {
                        // The target is released in finally whether the download worked or threw.
                        if (futureTarget != null) {
                            futureTarget.clear();
                        }
                    }

                }
                if (downFile != null) {
                    // A random id keeps each save from overwriting earlier ones, and the extension
                    // is taken from the item's caption.
                    File dstFile = new File(PATHConstant.IMAGE_SAVE, "image_" + StringUtils2.generateUuid() + FileManageUtils.getExtensionName(imageItem.getCaption()));
                    boolean copyOk = LogReportUtils.copyFile(downFile, dstFile);
                    if (copyOk) {
                        return dstFile;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Resolves the current item to a file and hands its canonical path to the share helper; like
     * the save task it holds the context weakly.
     */
    public static class SharePhotoAsyncTask extends AsyncTask<ImageBrowserAdapter.ImageItem, Void, File> {
        private WeakReference<Context> mContextRef;

        public SharePhotoAsyncTask(Context context) {
            super();
            mContextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            Context context = mContextRef.get();
            if (context != null) {
                if (file != null) {
                    try {
                        // The context is cast to Activity, so the task must be built with an
                        // Activity.
                        ShareMsgUtils.shareImage((Activity)context, file.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    ToastUtils.showToastText(context, context.getResources().getString(R.string.not_support_menu), Toast.LENGTH_SHORT);
                }
            }
        }

        /**
         * Blocking MIDDLE-thumbnail download with the static token; interruption or a failed load
         * is logged and gives null.
         */
        private File downloadImage(Context context, String url) {
            StringBuilder builder = new StringBuilder(url);
            GlideUrl glideUrl = new GlideUrlNoCacheToken.Builder().url(builder.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                    .appendQueryParameter("token", mToken).build();
            com.bumptech.glide.request.FutureTarget futureTarget = Glide.with(context)
                    .load(glideUrl)
                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);

            try {
                return (File) futureTarget.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } finally {
                if (futureTarget != null) {
                    futureTarget.clear();
                }
            }
            return null;
        }

        @Override
        protected File doInBackground(ImageBrowserAdapter.ImageItem... params) {
            ImageBrowserAdapter.ImageItem imageItem = params[0];
            Context context = mContextRef.get();
            if (imageItem != null && context != null) {
                String localPath = imageItem.getLocalPath();
                File downFile = null;
                if (FileSizeUtils.isFileExist(localPath)){
                    if (localPath.contains(PATHConstant.IMAGE_PATH)){
                        downFile = downloadImage(context, imageItem.getUrl());
                    }else {
                        downFile = new File(localPath);
                    }
                } else {
                    downFile = downloadImage(context, imageItem.getUrl());
                }
                return downFile;
            }
            return null;
        }

    }

    /**
     * Non-static inner task, so it reads and writes the activity's fields directly and calls
     * initData when done.
     */
    private class ImageAsyncTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... params) {
            // Checked before the query and on each pass of the loop; items go to the list held
            // here, so clearing the field in onDestroy does not affect this thread.
            final List<ImageBrowserAdapter.ImageItem> images = mImages;
            if (!mAsyncTask.isCancelled()) {
                List<ImageMessage> list = GzbIMClient.getInstance().chatMessageModule()
                        .getImageMsgListByChatWithId(mChatWithId, mConversation.getConversationType(), mOrderBy);
                // Reset to 0 so the first image opens when no message matches mImageMsgId.
                mCurrentPos = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (isCancelled()) {
                        break;
                    }
                    ImageMessage message = list.get(i);
                    ImageBrowserAdapter.ImageItem  imageInfo = new ImageBrowserAdapter.ImageItem();
                    String path = message.getFilePath();
                    // Only existing files outside IMAGE_PATH are used as local paths; all others
                    // fall back to the message's image URL.
                    if (FileSizeUtils.isFileExist(path) && !path.contains(PATHConstant.IMAGE_PATH)){
                        imageInfo.setLocalPath(path);
                    } else {
                        imageInfo.setUrl(message.getImageUrl());
                    }
                    imageInfo.setTag(message.getId());
                    imageInfo.setCaption(message.getName());
                    images.add(imageInfo);
                    // With 5 messages and the wanted id at index 3, mCurrentPos ends as 3.
                    if (message.getId().equals(mImageMsgId)) {
                        mCurrentPos = i;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            mLoadingLayout.setVisibility(View.GONE);
            mImageBrowserLayout.setVisibility(View.VISIBLE);
            initData();
        }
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
        // Cancelled or failed results from the picker and editor are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICKMEMBER_FORWARD:
                    // Forwards the current item's tag and local path; the sent callback may come
                    // off the main thread, hence runOnUiThread, and the error callback does
                    // nothing.
                    ForwardMessageUtils.forwardMessage(this, mImageMessage.getTag(), mImageMessage.getLocalPath(), new GzbChatMessageModule.ISendMessageCallback() {
                        @Override
                        public void sent() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(ImagePagerBrowserActivity.this, R.string.forward_success, Toast.LENGTH_SHORT);
                                }
                            });
                        }

                        @Override
                        public void error(GzbChatMessageModule.ISendMessageCallback.ERROR error) {
                        }
                    });
                    break;
                case REQUEST_CODE_PHOTO_EDIT:
                    // Passes RESULT_OK on to whoever opened this browser and closes it once the
                    // edit is saved.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case REQUEST_CODE_GO_TO_LARGE:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
