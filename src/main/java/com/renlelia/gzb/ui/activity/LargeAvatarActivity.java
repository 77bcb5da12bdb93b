/*
 * Shows one avatar full screen in a zoomable PhotoView and closes on a tap. initViews reads the
 * user id, name, URL, sex, download token and address pairs from the launching Intent. It then
 * waits until the view has been laid out with a nonzero size before loading. The load picks a
 * default drawable from the id type, rewrites the URL domain with the address pairs, and adds
 * large-thumbnail and token query parameters. Glide loads the result into a target that shows the
 * progress layout while loading and hides it on success or failure.
 */
package com.renlelia.gzb.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.syvitec.sdk.AddrPair;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.rpc.ServerAddr;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.renlelia.gzb.view.ProgressLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class LargeAvatarActivity extends BaseActivity {
    private String TAG = LargeAvatarActivity.class.getSimpleName();
    private ProgressLayout mProgressLayout;
    private PhotoView photoView;
    private GzbId mUserId;
    private String mName;
    private String mAvatarUrl;
    private String mToken;
    private String mSex;
    /**
     * Address pairs used to rewrite the avatar URL's domain; initViews replaces this empty list
     * with whatever the "addr_pair" extra holds.
     */
    private List<AddrPair> mAdjustUrl = new ArrayList<>();

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_larger_avatar_browser);
        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        photoView = (PhotoView) getViewById(R.id.photoView);
        mProgressLayout = (ProgressLayout) getViewById(R.id.progress_layout);
        Intent intent = getIntent();
        mUserId = intent.getParcelableExtra("user_id");
        mName = intent.getStringExtra("user_name");
        mAvatarUrl = intent.getStringExtra("avatar_url");
        mSex = intent.getStringExtra("sex");
        mToken = intent.getStringExtra("download_token");
        mAdjustUrl = (List<AddrPair>) (List) getIntent().getCharSequenceArrayListExtra("addr_pair");
        // Loading is deferred to a layout listener because initViews runs from onCreate, before
        // the PhotoView has been measured.
        startLoadAvatarAfterLayoutFinished(photoView);
    }


    private void startLoadAvatarAfterLayoutFinished(final PhotoView photoView) {
        photoView.getViewTreeObserver().addOnGlobalLayoutListener(
            // the avatar is loaded only once the view has a real size
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    Logger.i(TAG, "PhotoView OnGlobalLayoutListener width x height : "
                            + photoView.getWidth() + " x " + photoView.getHeight());
                    // Layout passes that report a zero width or height are ignored and leave the
                    // listener registered, so it fires again on the next pass.
                    if (photoView.getWidth() > 0 && photoView.getHeight() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener unregisters itself before loading so later layout
                            // passes cannot start the load a second time; below API 16 the older
                            // removal method is used because the newer one does not exist there.
                            photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        startToLoadAvatar();
                    }
                }
            });
    }

    private void startToLoadAvatar() {
        Drawable errorDrawable = null;
        GlideUrl glideUrl = null;

        // Cancels any request still attached to the view before a new one is set up.
        Glide.clear(photoView);

        // The id type only chooses the default image: PRIVATE gets the default user circle, PUBLIC
        // gets the customer-service icon, and any other type leaves errorDrawable null.
        if (mUserId.getGzbIdType() == GzbIdType.PRIVATE) {

            // Any sex value other than "1" or "2", including null or empty, is normalized to "0".
            if (TextUtils.isEmpty(mSex) || (!mSex.equals("1") && !mSex.equals("2"))) {
                mSex = "0";
            }
            errorDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(this);

        } else if (mUserId.getGzbIdType() == GzbIdType.PUBLIC) {

            errorDrawable = getResources().getDrawable(R.drawable.gzb_ic_default_customer_service);

        }

        // A URL is built only when both the avatar URL and the token are present; otherwise
        // glideUrl stays null and is loaded as null.
        if (!TextUtils.isEmpty(mAvatarUrl)
                && !TextUtils.isEmpty(mToken)) {
            // The domain is rewritten before the query parameters are appended, so the thumbnail
            // and token parameters end up on the rewritten URL.
            mAvatarUrl = ServerAddr.getInstance().replaceUrlDomain(mAvatarUrl, mAdjustUrl);
            StringBuilder builder = new StringBuilder(mAvatarUrl);
            glideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(builder.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.LARGE.getName())
                    .appendQueryParameter("token", mToken).build();
        }

        // The same error drawable is passed to both the error and fallback options. A missing or failed
        // avatar therefore shows the same default image.
        Glide.with(this).load(glideUrl)
                .fitCenter().dontAnimate()
                .placeholder(R.drawable.empty_photo)
                .error(errorDrawable)
                .fallback(errorDrawable)
                .into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(photoView) {
                    // Runs when Glide starts the request, after the placeholder is applied, so the
                    // progress indicator appears over the empty-photo placeholder.
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        mProgressLayout.showProgress();
                    }


                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        mProgressLayout.hideProgress();
                    }



                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        mProgressLayout.hideProgress();
                    }


                });
    }

    @Override
    protected void setListeners() {
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // A tap anywhere on the photo closes the screen.
                finish();

            }
        });
    }

    @Override
    protected void initToolBar() {
        this.setStatusBarColor(getResources().getColor(R.color.black_ff171b19));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (photoView != null) {
            // Releases the Glide request tied to the view as the activity is destroyed.
            Glide.clear(photoView);
        }
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
