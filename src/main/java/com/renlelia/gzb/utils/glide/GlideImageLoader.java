/*
 * Builds authenticated image requests for Glide 3 and delivers the results to ImageViews, targets,
 * files or BitmapFactory.Options. A remote url is first rewritten by
 * GzbIMClient.mServerAddr.replaceUrlDomain. It is then wrapped by GlideUrlNoCacheToken.Builder
 * with "thumbnail" and "token" query parameters; the token comes from GzbIMClient's download token
 * unless the caller passes one. The circle overloads and the Bitmap-taking overloads end in
 * loadImage(RequestManager, ...), which applies the transformation and the placeholder, error and
 * fallback drawables; those given Bitmaps first pass them through doGlideBitmapTransformation.
 * Blocking helpers and the nested loaders wait on a FutureTarget, and the nested classes add
 * tinting, request logging and size-only decoding.
 */
package com.renlelia.gzb.utils.glide;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.http.progress.listener.IProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;
import com.renlelia.gzb.loader.UriLoader;
import com.renlelia.gzb.utils.glide.config.GlideConfiguration;
import com.joanzapata.utils.Strings;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Every top-level method is static, and the one shared field is TAG, which every log call here and
 * in the nested classes uses.
 */
public class GlideImageLoader {

    private static final String TAG = "GlideImageLoader";

    /**
     * A null view is ignored. Otherwise the view is handed to Glide.clear and then its drawable is set to
     * null, so the old image does not stay visible.
     */
    public static void clear(final ImageView imageView) {
        if (imageView != null) {
            Glide.clear(imageView);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Returns false for a null context and for an Activity that is finishing or, from API 17 on,
     * destroyed. Any other Context, such as an application context, returns true. Several entry
     * points call it before Glide.with(context), so no request is started for an activity that is
     * going away. Others, such as the RequestManager overloads and loadThumbnail, do not call it.
     */
    public static boolean isShouldGoOnToLoad(final Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // The SDK check comes first so isDestroyed, added in API 17, is never called on older
            // devices; there the answer rests on isFinishing alone. Example: a finishing activity
            // on API 16 gives false, a live one gives true.
            return !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                    || !activity.isDestroyed());
        }
        return true;
    }

    /**
     * Uses the same drawable as placeholder, error and fallback and hands it over unchanged, so
     * unlike the Bitmap overloads it is not cropped to a circle. It goes through the Context
     * overload of loadImage, so the isShouldGoOnToLoad check and its warning log apply.
     */
    public static void loadCircleImage(Context context, ImageView imageView, Drawable placeholder, String url) {
        loadImage(context, imageView, placeholder, placeholder,
                placeholder, url,
                GzbIMClient.getInstance().getDownloadToken(context), new CropCircleTransformation(context));
    }

    /**
     * Takes its Context from imageView, so imageView must be non-null. It ends in
     * loadImage(RequestManager, ...) directly and skips the isShouldGoOnToLoad check, leaving the
     * lifecycle of the RequestManager to the caller.
     */
    public static void loadCircleImage(RequestManager glide, ImageView imageView, Drawable placeholder, String url) {
        Context context = imageView.getContext();
        loadImage(glide, imageView, placeholder, placeholder,
                placeholder, url,
                GzbIMClient.getInstance().getDownloadToken(context), new CropCircleTransformation(context));
    }

    /**
     * Same path as the single-placeholder Context overload, but the start, error and fallback
     * states each get their own drawable, again without circle cropping.
     */
    public static void loadCircleImage(Context context, ImageView imageView,
                                       Drawable resourceDrawable, Drawable errorDrawable, Drawable fallbackDrawable,
                                       String url) {
        loadImage(context, imageView, resourceDrawable, errorDrawable,
                fallbackDrawable, url,
                GzbIMClient.getInstance().getDownloadToken(context), new CropCircleTransformation(context));
    }

    /**
     * RequestManager form of the three-drawable overload; the context comes from imageView and no
     * activity check runs.
     */
    public static void loadCircleImage(RequestManager glide, ImageView imageView,
                                       Drawable resourceDrawable, Drawable errorDrawable, Drawable fallbackDrawable,
                                       String url) {
        Context context = imageView.getContext();
        loadImage(glide, imageView, resourceDrawable, errorDrawable,
                fallbackDrawable, url,
                GzbIMClient.getInstance().getDownloadToken(context),
                new CropCircleTransformation(context));
    }

    /**
     * The placeholder bitmap is cropped by the same CropCircleTransformation instance that is
     * later applied to the loaded image, so the start, error and fallback states share the shape
     * of the result. The cropped bitmap is wrapped in a BitmapDrawable with the context's
     * resources so it is sized for the screen density.
     */
    public static void loadCircleImage(Context context, ImageView imageView, Bitmap placeholder, String url) {
        CropCircleTransformation circleTransformation = new CropCircleTransformation(context);
        Bitmap bitmap = doGlideBitmapTransformation(context, placeholder, circleTransformation);
        Drawable resourceDrawable = new BitmapDrawable(context.getResources(), bitmap);
        loadImage(context, imageView, resourceDrawable, resourceDrawable,
                resourceDrawable, url,
                GzbIMClient.getInstance().getDownloadToken(context), circleTransformation);
    }

    /**
     * Same as the Context Bitmap overload, with the context taken from imageView and no activity
     * check. The crop runs on the calling thread before the request starts.
     */
    public static void loadCircleImage(RequestManager glide, ImageView imageView, Bitmap placeholder, String url) {
        Context context = imageView.getContext();
        CropCircleTransformation circleTransformation = new CropCircleTransformation(context);
        Bitmap bitmap = doGlideBitmapTransformation(context, placeholder, circleTransformation);
        Drawable resourceDrawable = new BitmapDrawable(context.getResources(), bitmap);
        loadImage(glide, imageView, resourceDrawable, resourceDrawable,
                resourceDrawable, url,
                GzbIMClient.getInstance().getDownloadToken(context), circleTransformation);
    }

    /**
     * Runs the circle crop three times, once per bitmap, before the request, and each result gets
     * its own BitmapDrawable.
     */
    public static void loadCircleImage(Context context, ImageView imageView,
                                       Bitmap resourceBitmap, Bitmap errorBitmap, Bitmap fallbackBitmap,
                                       String url) {
        CropCircleTransformation circleTransformation = new CropCircleTransformation(context);
        Bitmap resourceBmp = doGlideBitmapTransformation(context, resourceBitmap, circleTransformation);
        Bitmap errorBmp = doGlideBitmapTransformation(context, errorBitmap, circleTransformation);
        Bitmap fallbackBmp = doGlideBitmapTransformation(context, fallbackBitmap, circleTransformation);
        Drawable resourceDrawable = new BitmapDrawable(context.getResources(), resourceBmp);
        Drawable errorDrawable = new BitmapDrawable(context.getResources(), errorBmp);
        Drawable fallbackDrawable = new BitmapDrawable(context.getResources(), fallbackBmp);
        loadImage(context, imageView, resourceDrawable, errorDrawable,
                fallbackDrawable, url,
                GzbIMClient.getInstance().getDownloadToken(context), circleTransformation);
    }

    /**
     * RequestManager form of the three-bitmap overload; it needs a non-null imageView for the
     * context.
     */
    public static void loadCircleImage(RequestManager glide, ImageView imageView,
                                       Bitmap resourceBitmap, Bitmap errorBitmap, Bitmap fallbackBitmap,
                                       String url) {
        Context context = imageView.getContext();
        CropCircleTransformation circleTransformation = new CropCircleTransformation(context);
        Bitmap resourceBmp = doGlideBitmapTransformation(context, resourceBitmap, circleTransformation);
        Bitmap errorBmp = doGlideBitmapTransformation(context, errorBitmap, circleTransformation);
        Bitmap fallbackBmp = doGlideBitmapTransformation(context, fallbackBitmap, circleTransformation);
        Drawable resourceDrawable = new BitmapDrawable(context.getResources(), resourceBmp);
        Drawable errorDrawable = new BitmapDrawable(context.getResources(), errorBmp);
        Drawable fallbackDrawable = new BitmapDrawable(context.getResources(), fallbackBmp);
        loadImage(glide, imageView, resourceDrawable, errorDrawable,
                fallbackDrawable, url,
                GzbIMClient.getInstance().getDownloadToken(context), circleTransformation);
    }

    /**
     * Generic form of the Bitmap placeholder path: the caller's transformation shapes both the
     * placeholder and the result. The caller also supplies the token, which must be non-empty for
     * any url to be requested.
     */
    public static void loadImage(Context context, ImageView imageView, Bitmap placeholder, String url,
                                 String token, Transformation<Bitmap> transformation) {
        Bitmap bitmap = doGlideBitmapTransformation(context, placeholder, transformation);
        Drawable resourceDrawable = new BitmapDrawable(context.getResources(), bitmap);
        loadImage(context, imageView, resourceDrawable, resourceDrawable,
                resourceDrawable, url, token, transformation);
    }

    /**
     * Unlike the token-taking overloads, this builds the request whenever url is non-empty, even
     * if the download token is empty. With an empty url the model stays null, so Glide makes no
     * fetch and shows the fallback drawable, which here is the placeholder. No custom
     * transformation is applied; the bitmap is center-cropped.
     */
    public static void loadImage(final Context context, final ImageView imageView, final Drawable placeholder, String url) {
        if (!isShouldGoOnToLoad(context)) {
            return;
        }

        GlideUrl glideUrl = null;
        if (!TextUtils.isEmpty(url)) {
            // The domain is replaced before the query parameters are appended, so the thumbnail
            // and token go onto the rewritten address.
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
            final StringBuilder sb = new StringBuilder(url);
            glideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(sb.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                    .appendQueryParameter("token", GzbIMClient.getInstance().getDownloadToken(context))
                    .build();
        }

        // Passing Integer.MIN_VALUE for both sides to override is Glide 3's Target.SIZE_ORIGINAL,
        // so the image is decoded at its full source size rather than the view's size.
        Glide
                .with(context)
                .load(glideUrl)
                .asBitmap()
                .centerCrop()
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)    //缓存原始图像
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(imageView);

    }

    /**
     * Same request as the overload above, but a GlideOkHttpUrlProgressLoader built around listener
     * is set through using(), so this request is fetched by that loader instead of the default
     * one. A new loader object is created on every call.
     */
    public static void loadImage(final Context context, final ImageView imageView,
                                 Drawable placeholder, String url, IProgressListener listener) {
        if (!isShouldGoOnToLoad(context)) {
            return;
        }

        GlideUrl glideUrl = null;
        if (!TextUtils.isEmpty(url)) {
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
            final StringBuilder sb = new StringBuilder(url);
            glideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(sb.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                    .appendQueryParameter("token", GzbIMClient.getInstance().getDownloadToken(context))
                    .build();
        }

        Glide
                .with(context)
                .using(new com.renlelia.gzb.utils.glide.config.GlideOkHttpUrlProgressLoader(listener))
                .load(glideUrl)
                .asBitmap()
                .centerCrop()
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)    //缓存原始图像
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(imageView);

    }

    /**
     * Crops all three bitmaps with the caller's transformation, then enters the Context drawable
     * overload. The activity check therefore runs only after the three transforms are done.
     */
    public static void loadImage(Context context, ImageView imageView,
                                 Bitmap resourceBitmap, Bitmap errorBitmap, Bitmap fallbackBitmap,
                                 String url, String token, Transformation<Bitmap> transformation) {
        Bitmap resourceBmp = doGlideBitmapTransformation(context, resourceBitmap, transformation);
        Bitmap errorBmp = doGlideBitmapTransformation(context, errorBitmap, transformation);
        Bitmap fallbackBmp = doGlideBitmapTransformation(context, fallbackBitmap, transformation);
        Drawable resourceDrawable = new BitmapDrawable(context.getResources(), resourceBmp);
        Drawable errorDrawable = new BitmapDrawable(context.getResources(), errorBmp);
        Drawable fallbackDrawable = new BitmapDrawable(context.getResources(), fallbackBmp);
        loadImage(context, imageView, resourceDrawable, errorDrawable,
                fallbackDrawable, url, token, transformation);
    }

    /**
     * Guards Context callers: when isShouldGoOnToLoad fails, it logs a warning with the context
     * and returns without touching imageView, so any old image stays. Otherwise
     * Glide.with(context) supplies the RequestManager for the core overload.
     */
    public static void loadImage(Context context, ImageView imageView,
                                 Drawable resourceDrawable, Drawable errorDrawable, Drawable fallbackDrawable,
                                 String url, String token, Transformation<Bitmap> transformation) {
        if (!isShouldGoOnToLoad(context)) {
            Logger.w(TAG, "Prevent glide to load image when context(activity) is null or finishing or destroyed!\nactivity: " + context);
            return;
        }
        loadImage(Glide.with(context), imageView,
                resourceDrawable, errorDrawable, fallbackDrawable, url, token, transformation);
    }

    /**
     * Core request: a url is built only when both url and token are non-empty. If either is empty,
     * the null model makes Glide show fallbackDrawable; a failed download shows errorDrawable, and
     * resourceDrawable shows while loading. The thumbnail parameter is fixed to
     * ThumbnailType.MIDDLE here, and transformation is applied through bitmapTransform.
     */
    public static void loadImage(RequestManager glide, ImageView imageView,
                                 Drawable resourceDrawable, Drawable errorDrawable, Drawable fallbackDrawable,
                                 String url, String token, Transformation<Bitmap> transformation) {
        GlideUrl glideUrl = null;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
            final StringBuilder sb = new StringBuilder(url);
            glideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(sb.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                    .appendQueryParameter("token", token)
                    .build();
        }

        glide
                .load(glideUrl)
                .bitmapTransform(transformation)
                .placeholder(resourceDrawable)
                .error(errorDrawable)
                .fallback(fallbackDrawable)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)    //缓存原始图像
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(imageView);
    }

    /**
     * Progress form of the core request: it keeps the same url rule and drawables, with the fetch
     * routed through a new GlideOkHttpUrlProgressLoader that receives listener.
     */
    public static void loadImage(RequestManager glide, ImageView imageView,
                                 Drawable resourceDrawable, Drawable errorDrawable, Drawable fallbackDrawable,
                                 String url, String token, Transformation<Bitmap> transformation, IProgressListener listener) {
        GlideUrl glideUrl = null;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
            final StringBuilder sb = new StringBuilder(url);
            glideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(sb.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                    .appendQueryParameter("token", token)
                    .build();
        }

        glide
                .using(new com.renlelia.gzb.utils.glide.config.GlideOkHttpUrlProgressLoader(listener))
                .load(glideUrl)
                .bitmapTransform(transformation)
                .placeholder(resourceDrawable)
                .error(errorDrawable)
                .fallback(fallbackDrawable)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)    //缓存原始图像
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(imageView);
    }

    /**
     * Fetches the MIDDLE thumbnail into imageView, fit-centered inside width by height. It calls
     * Glide.with(context) without an isShouldGoOnToLoad check. It sets no disk cache strategy, so
     * Glide's default applies instead of the SOURCE strategy used by loadImage. An empty url or
     * token leaves the model null and shows placeholder.
     */
    public static void loadThumbnail(Context context, ImageView imageView,
                                     Drawable placeholder,
                                     int width, int height, String url) {
        final String token = GzbIMClient.getInstance().getDownloadToken(context);
        GlideUrl glideUrl = null;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
            final StringBuilder sb = new StringBuilder(url);
            glideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(sb.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                    .appendQueryParameter("token", token)
                    .build();
        }
        Glide
                .with(context)
                .load(glideUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .fitCenter()
                .override(width, height)
                .into(imageView);
    }

    /**
     * Same url rule as the ImageView thumbnail, but the result goes to a
     * GlideDrawableImageViewTarget and no fitCenter is requested.
     */
    public static void loadThumbnail(Context context, com.bumptech.glide.request.target.GlideDrawableImageViewTarget target,
                                     Drawable placeholder,
                                     int width, int height, String url) {
        final String token = GzbIMClient.getInstance().getDownloadToken(context);
        GlideUrl glideUrl = null;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
            final StringBuilder sb = new StringBuilder(url);
            glideUrl = new GlideUrlNoCacheToken.Builder()
                    .url(sb.toString())
                    .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                    .appendQueryParameter("token", token)
                    .build();
        }
        Glide
                .with(context)
                .load(glideUrl)
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .override(width, height)
                .into(target);
    }

    /**
     * Loads a local file, so no domain rewrite or token is involved. override(width, height)
     * bounds the decoded size and crossFade animates from placeholder to result; a null file is a
     * null model and shows placeholder as fallback.
     */
    public static void loadThumbnail(Context context, ImageView imageView,
                                     Drawable placeholder,
                                     int width, int height, File file) {
        Glide
                .with(context)
                .load(file)
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .override(width, height)
                .crossFade()
                .into(imageView);
    }

    /**
     * Target form of the file thumbnail, with the same size bound and cross-fade.
     */
    public static void loadThumbnail(Context context, com.bumptech.glide.request.target.GlideDrawableImageViewTarget target,
                                     Drawable placeholder,
                                     int width, int height, File file) {
        Glide
                .with(context)
                .load(file)
                .placeholder(placeholder)
                .error(placeholder)
                .fallback(placeholder)
                .override(width, height)
                .crossFade()
                .into(target);
    }

    /**
     * Blocks until task.get() returns, so this must not run on the main thread. On any failure it
     * logs the error, calls clear() on the task and returns null. A null url or type is not guarded.
     */
    public static File downloadImageOnlySync(Context context, String url, ThumbnailType type) {
        // The domain is replaced and the token added even when the token is empty; only the
        // thumbnail value varies with type. downloadOnly at Integer.MIN_VALUE asks for the source
        // data at full size, and the returned File is Glide's disk cache copy of it.
        url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
        final String token = GzbIMClient.getInstance().getDownloadToken(context);
        GlideUrl glideUrl = new GlideUrlNoCacheToken.Builder()
                .url(url)
                .appendQueryParameter("thumbnail", type.getName())
                .appendQueryParameter("token", token)
                .build();
        com.bumptech.glide.request.FutureTarget task = Glide
                .with(context)
                .load(glideUrl)
                .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
        File file = null;
        // get() waits for the download; clearing the task on failure releases the request held by
        // the FutureTarget before null is returned.
        try {
            file = (File) task.get();
        } catch (Exception e) {
            Logger.e(TAG, "GlideImageLoader.downloadImageOnlySync:", e);
            if (task != null) {
                task.clear();
            }
        }
        return file;
    }

    /**
     * Adapts a single GlideUrl download to UriLoader: it is built with an empty Uri array and
     * fetches mGlideUrl in loadInBackground, returning the cached File or null.
     */
    static public class DownloadOnlyLoader extends UriLoader<File> {
        private GlideUrl mGlideUrl;

        public DownloadOnlyLoader(@NonNull Context context, final GlideUrl glideUrl) {
            // createHandler must be static because it runs in the super() argument list, before
            // the instance exists.
            super(context, new Uri[0], createHandler());

            this.mGlideUrl = glideUrl;
        }

        private static Handler createHandler() {
            Handler ret = null;
            // new Handler() binds to the current thread's Looper and throws when the thread has
            // none, so a loader built on a thread without a Looper passes null to UriLoader
            // instead.
            if (Looper.myLooper() != null) {
                ret = new Handler();
            }
            return ret;
        }

        public GlideUrl getGlideUrl() {
            return mGlideUrl;
        }

        /**
         * Only logs the released path; the file itself is left in place.
         */
        @Override
        protected void onReleaseResources(File oldValue) {
            Logger.printlnWithLevel(TAG,
                    Strings.format("GlideImageLoader.DownloadOnlyLoader#onReleaseResources(File): {filePath}")
                            .with("filePath", oldValue)
                            .build(),
                    Log.DEBUG);
        }

        /**
         * Blocks on task.get() in the loader's background work. On any failure the error is
         * logged, the task cleared and null returned, so callers must treat null as a failed
         * download.
         */
        @Override
        public File loadInBackground() {
            final GlideUrl glideUrl = this.mGlideUrl;
            com.bumptech.glide.request.FutureTarget task = Glide
                    .with(getContext())
                    .load(glideUrl)
                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
            File file = null;
            try {
                file = (File) task.get();
            } catch (Exception e) {
                Logger.e(TAG, "GlideImageLoader.DownloadOnlyLoader:", e);
                if (task != null) {
                    task.clear();
                }
            }
            return file;
        }
    }

    /**
     * Adds a progress listener and the HTTP response code of a failed download to the plain
     * loader. mResponseCode starts at -1 and is written only when a load fails. After a success it
     * keeps whatever value an earlier failure left.
     */
    public static class ProgressDownloadOnlyLoader extends DownloadOnlyLoader {
        private long mResponseCode = -1;
        private IProgressListener mProgressListener;

        public ProgressDownloadOnlyLoader(@NonNull Context context, final GlideUrl glideUrl) {
            super(context, glideUrl);
        }

        /**
         * Must be set before loadInBackground runs to take effect; a null listener at that point
         * is replaced by a no-op one that stays in the field.
         */
        public void setProgressListener(IProgressListener progressListener) {
            this.mProgressListener = progressListener;
        }

        /**
         * A value of -1 means there has been no failure yet, or the failure's cause was not a
         * GlideIOException.
         */
        public long getResponseCode() {
            return mResponseCode;
        }

        @Override
        protected void onReleaseResources(File oldValue) {
            Logger.printlnWithLevel(TAG,
                    Strings.format("GlideImageLoader.DownloadOnlyLoader#onReleaseResources(File): {filePath}")
                            .with("filePath", oldValue)
                            .build(),
                    Log.DEBUG);
        }

        @Override
        public File loadInBackground() {
            // The no-op listener keeps GlideOkHttpUrlProgressLoader from receiving null when no
            // listener was set.
            if (mProgressListener == null) {
                mProgressListener = new IProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength,
                                       boolean done, Request fromRequest, Request newRequest,
                                       Response fromResponse, Response failureResponse) {

                    }
                };
            }

            // Reads the url through getGlideUrl because mGlideUrl is private to the parent class.
            final GlideUrl glideUrl = this.getGlideUrl();
            com.bumptech.glide.request.FutureTarget task = Glide
                    .with(getContext())
                    .using(new com.renlelia.gzb.utils.glide.config.GlideOkHttpUrlProgressLoader(mProgressListener))
                    .load(glideUrl)
                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
            File file = null;
            try {
                file = (File) task.get();
            } catch (Exception e) {
                Logger.e(TAG, "GlideImageLoader.DownloadOnlyLoader:", e);
                // task.get() reports a failed load as an ExecutionException wrapping the real
                // error, so the response code is read from the cause. An interruption or any other
                // cause resets it to -1.
                if (e.getCause() instanceof GlideIOException) {
                    final GlideIOException urlException = (GlideIOException) e.getCause();
                    mResponseCode = urlException.getResponseCode();
                } else {
                    mResponseCode = -1;
                }
                if (task != null) {
                    task.clear();
                }
            }
            return file;
        }
    }

    /**
     * Tints each drawable it shows: the placeholder at start and on clear with mPlaceholderColor,
     * the error drawable with mErrorColor, and the loaded result with mResultColor. Any of the
     * three lists may be null; a null list given to setTintList removes the tint, so that state
     * shows untinted.
     */
    public static class TintImageViewTarget extends ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable> {

        private final ColorStateList mPlaceholderColor;
        private final ColorStateList mResultColor;
        private final ColorStateList mErrorColor;

        public TintImageViewTarget(ImageView imageView,
                                   ColorStateList placeholderColor,
                                   ColorStateList resultColor,
                                   ColorStateList errorColor) {
            super(imageView);
            mPlaceholderColor = placeholderColor;
            mResultColor = resultColor;
            mErrorColor = errorColor;
        }

        /**
         * Wraps drawable with DrawableCompat, which may return a different object, so callers must
         * use the return value. MULTIPLY multiplies each pixel by the tint color, so white areas
         * take the tint and black stays black. A null drawable returns null, so a missing
         * placeholder or error drawable passes through.
         */
        public static Drawable tint(Drawable drawable, ColorStateList colorStateList) {
            if (drawable == null) {
                return null;
            }
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(wrappedDrawable, colorStateList);
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.MULTIPLY);
            return wrappedDrawable;
        }

        @Override
        public void setDrawable(Drawable drawable) {
            super.setDrawable(drawable);
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            super.onLoadStarted(tint(placeholder, mPlaceholderColor));
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, tint(errorDrawable, mErrorColor));
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            super.onLoadCleared(tint(placeholder, mPlaceholderColor));
        }

        @Override
        public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                                    com.bumptech.glide.request.animation.GlideAnimation transition) {
            // The tinted drawable is passed to the transition. If there is no transition, or
            // the transition does not handle it, the tinted drawable is set directly.
            Drawable tintedResource = tint(resource, mResultColor);
            if (transition == null || !transition.animate(tintedResource, this)) {
                setDrawable(tintedResource);
            }
        }

        /**
         * Sets the untinted resource directly; onResourceReady above shows results through
         * setDrawable instead, so tinting does not pass through here.
         */
        @Override
        protected void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
            view.setImageDrawable(resource);
        }
    }

    /**
     * Applies transformation to a bitmap outside any request. The bitmap is wrapped in a
     * BitmapResource tied to Glide's BitmapPool, transformed with Integer.MIN_VALUE as both output
     * sizes, and the resulting Bitmap is unwrapped. It runs on the calling thread, before the
     * request it feeds starts.
     */
    public static Bitmap doGlideBitmapTransformation(Context context, Bitmap placeholder,
                                                     Transformation<Bitmap> transformation) {
        return transformation
                .transform(BitmapResource.obtain(placeholder, Glide.get(context).getBitmapPool()),
                        Integer.MIN_VALUE, Integer.MIN_VALUE)
                .get();
    }

    /**
     * Builds a request that reads only image dimensions for a String model. StreamStringLoader
     * opens an InputStream and BitmapSizeSourceDecoder reads its bounds into a
     * BitmapFactory.Options, so no pixels are allocated. With cache true the raw stream is written
     * to disk through StreamEncoder and later cache hits are read by BitmapSizeCacheDecoder; with
     * false nothing is cached. The caller still supplies the model with load and starts the
     * request.
     */
    public static GenericRequestBuilder<String, InputStream, BitmapFactory.Options, BitmapFactory.Options> createGetBitmapSizeRequest(Context context, boolean cache) {
        return Glide.with(context)
                .using(new com.bumptech.glide.load.model.stream.StreamStringLoader(context), InputStream.class)
                .from(String.class)
                .as(BitmapFactory.Options.class)
                .sourceEncoder(new StreamEncoder())
                .decoder(new BitmapSizeSourceDecoder())
                .cacheDecoder(new BitmapSizeCacheDecoder())
                .diskCacheStrategy(cache ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
    }

    /**
     * Blocks the calling thread until Glide has decoded url at width by height with
     * transformation, using the MIDDLE thumbnail like the asynchronous loaders. An empty url or
     * token returns errorDrawable without a request. A failed or interrupted request returns
     * placeholder, so the two drawables tell those cases apart.
     */
    @Nullable
    @WorkerThread
    public static Drawable loadImageSynchronous(Context context,
                                                Drawable placeholder, Drawable errorDrawable, String url,
                                                Transformation<Bitmap> transformation, int width, int height) {
        final String token = GzbIMClient.getInstance().getDownloadToken(context);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(token)) {
            return errorDrawable;
        }

        url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
        final StringBuilder sb = new StringBuilder(url);
        GlideUrl glideUrl = new GlideUrlNoCacheToken.Builder()
                .url(sb.toString())
                .appendQueryParameter("thumbnail", ThumbnailType.MIDDLE.getName())
                .appendQueryParameter("token", token)
                .build();

        com.bumptech.glide.request.FutureTarget task = Glide
                .with(context)
                .load(glideUrl)
                .bitmapTransform(transformation)
                .into(width, height);
        Drawable drawable = null;
        try {
            // get() waits for the result; clearing the task on failure releases the pending
            // request before the placeholder is returned.
            drawable = (Drawable) task.get();
        } catch (Exception e) {
            if (task != null) {
                task.clear();
            }
            drawable = placeholder;
        }
        return drawable;
    }

    /**
     * Keys the lookup by a StringSignature of the url exactly as given, with no domain rewrite or
     * query parameters, so it finds only files stored under that same key.
     */
    public static File findInDiskCache(Context context, String url) {
        return findInDiskCache(context, new com.bumptech.glide.signature.StringSignature(url));
    }

    /**
     * Reads straight from the DiskCache held by GlideConfiguration; a miss returns null.
     */
    public static File findInDiskCache(Context context, Key key) {
        return GlideConfiguration.getDiskCache().get(key);
    }

    /**
     * True only when a file is found and still exists on disk; a null result from the lookup gives
     * false.
     */
    public static boolean isCachedInDisk(Context context, String url) {
        File file = findInDiskCache(context, url);
        return file != null && file.exists();
    }

    /**
     * Blocks until Glide has removed its disk cache entries; the memory cache is not touched.
     */
    @WorkerThread
    public static void clearDiskCache(Context context)  {
        Glide.get(context).clearDiskCache();//需要在子线程中执行
    }

    /**
     * Measures the "cache" directory under PATHConstant.GLIDE_PATH with FileSizeUtils, and any
     * exception while measuring yields 0.
     */
    public static long getCacheSize() {
        long size = 0L;
        final File file = new File(PATHConstant.GLIDE_PATH, "cache");
        try {
            size = FileSizeUtils.getFileSize(file);
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Logs failures with their exception and successes at debug level. Both callbacks return
     * false, so Glide still updates the target with the error drawable or the result, as it would
     * without a listener.
     */
    static public class LoggingListener<T, R> implements com.bumptech.glide.request.RequestListener<T, R> {
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            Logger.e(TAG, String.format(Locale.ROOT, "onException(%s, %s, %s, %s)", e, model, target, isFirstResource), e);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            Log.d(TAG, String.format(Locale.ROOT, "onResourceReady(%s, %s, %s, %s, %s)", resource, model, target, isFromMemoryCache, isFirstResource));
            return false;
        }
    }

    /**
     * Used when the source is served from the disk cache: it decodes only the bounds of the cached
     * file into outWidth, outHeight and outMimeType, and ignores the width and height arguments.
     */
    private static class BitmapSizeCacheDecoder implements com.bumptech.glide.load.ResourceDecoder<File, BitmapFactory.Options> {
        @Override
        public com.bumptech.glide.load.engine.Resource<BitmapFactory.Options> decode(File source, int width, int height) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            return new SimpleResource<>(options);
        }

        /**
         * Glide folds the decoder id into its cache keys, so the class name keeps this decoder's
         * entries apart from those of other decoders.
         */
        @Override
        public String getId() {
            return getClass().getName();
        }
    }

    /**
     * Reads only the header of the network stream; decodeStream returns no bitmap when
     * inJustDecodeBounds is set. If the data cannot be decoded, outWidth and outHeight are -1, so
     * callers should check them before use.
     */
    private static class BitmapSizeSourceDecoder implements com.bumptech.glide.load.ResourceDecoder<InputStream, BitmapFactory.Options> {

        @Override
        public com.bumptech.glide.load.engine.Resource<BitmapFactory.Options> decode(InputStream source, int width, int height) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(source, null, options);
            return new SimpleResource<>(options);
        }

        @Override
        public String getId() {
            return getClass().getName();
        }
    }
}
