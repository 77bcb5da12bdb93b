/*
 * Supplies ViewPager pages that each show one image, using a local file when the item has a path
 * and otherwise downloading it first. instantiateItem inflates a page, wires tap and long-press
 * handlers, and picks the local or remote load path; a finished download stores the file path on
 * the item and then reuses the local path. GIFs go to a PhotoView, while PNG and JPEG files go to
 * a SubsamplingScaleImageView, and only one of the two is visible at a time. A LoaderHolder kept
 * as a view tag ties each page to its downloader and listener, so destroyItem can detach and stop
 * them. Taps and long presses are forwarded to the hosting ImagePagerBrowserActivity.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.syvitec.sdk.http.progress.listener.impl.UIProgressListener;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ImagePagerBrowserActivity;
import com.renlelia.gzb.utils.BitmapUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.joanzapata.utils.Strings;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageBrowserAdapter extends PagerAdapter {

    /**
     * Must be an ImagePagerBrowserActivity: toggleInfo and onImageLongClick cast it, and any other
     * context throws ClassCastException on the first tap or long press.
     */
    private Context context;

    /**
     * The caller's list is held by reference, not copied, so outside changes show up after
     * notifyDataSetChanged.
     */
    private List<ImageItem> items = new ArrayList<>();

    /**
     * Flipped on each tap and decides whether the activity is told to hide or to show its info.
     */
    private boolean infoVisible;

    /**
     * Appended as a query parameter to every remote URL; when it is empty, no model URL is built.
     */
    private String token;

    public ImageBrowserAdapter(Context context, List<ImageItem> data, String token) {
        this.context = context;
        // A null list leaves the empty default in place, so getCount returns 0 and no page is
        // created.
        if (data != null) {
            this.items = data;
        }
        this.token = token;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every page makes notifyDataSetChanged destroy and rebuild
        // all live pages, so replaced items are never left on screen.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.image_broswer_item, container, false);
        // The modulo maps the position back into the list; because getCount equals the list size,
        // an empty list never reaches this line.
        final ImageItem item = items.get(position % items.size());
        bindListeners(itemView, item);
        // A known local path wins over the URL, so an item downloaded earlier is shown from disk
        // without another request.
        if (!TextUtils.isEmpty(item.getLocalPath())) {
            loadLocalImage(itemView, item);
        } else {
            loadRemoteImage(itemView, item);
        }

        // ViewPager requires the page to be added to the container here; the view itself is
        // returned as the key that isViewFromObject compares.
        container.addView(itemView);
        return itemView;
    }

    private void bindListeners(View itemView, final ImageItem item) {
        final PhotoView photoView = itemView.findViewById(R.id.image);
        final SubsamplingScaleImageView subsamplingScaleImageView = itemView.findViewById(R.id.subsampling_scale_imageView);
        // Both image views get handlers here, because the load path chooses only later which one
        // stays visible.
        subsamplingScaleImageView.setMinimumScaleType(1);
        subsamplingScaleImageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                // The fitted scale becomes the floor, so the user cannot zoom out past the first
                // fit. The ceiling is the larger of three times that scale, the image-to-view
                // width ratio, and 10. Example: minScale 0.27 gives 0.81; a 4000-pixel source in a
                // 1080-pixel view gives the integer ratio 3; max(0.81, 3) is 3, so maxScale is 10.
                subsamplingScaleImageView.setMinScale(subsamplingScaleImageView.getScale());
                float scale = Math.max(subsamplingScaleImageView.getMinScale() * 3, subsamplingScaleImageView.getSWidth() / subsamplingScaleImageView.getWidth());
                subsamplingScaleImageView.setMaxScale(Math.max(10f, scale));
                subsamplingScaleImageView.resetScaleAndCenter();
            }

            @Override
            public void onImageLoaded() {
            }
        });

        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                toggleInfo();
            }
        });

        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onImageLongClick(item);
                return true;
            }
        });

        subsamplingScaleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleInfo();
            }
        });

        subsamplingScaleImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onImageLongClick(item);
                return true;
            }
        });
    }

    private void recycleItem(View itemView) {
        // Undoes what instantiateItem and loadRemoteImage set up, so a destroyed page no longer
        // holds a running download, its listener or its bitmap.
        final PhotoView photoView = itemView.findViewById(R.id.image);
        final SubsamplingScaleImageView subsamplingScaleImageView = itemView.findViewById(R.id.subsampling_scale_imageView);

        LoaderHolder holder = getHolder(itemView);
        GlideImageLoader.DownloadOnlyLoader downloadOnlyLoader = holder.getLoader();
        if (downloadOnlyLoader != null) {
            Loader.OnLoadCompleteListener<File> loadCompleteListener = holder.getListener();
            if (loadCompleteListener != null) {
                // The listener is unregistered before stopping, so a late result cannot call back
                // into a page that has left the container.
                downloadOnlyLoader.unregisterListener(loadCompleteListener);
            }
            downloadOnlyLoader.stopLoading();
        }

        if (photoView != null) {
            photoView.setOnViewTapListener(null);
            photoView.setImageDrawable(null);
        }

        if (subsamplingScaleImageView != null) {
            subsamplingScaleImageView.setOnClickListener(null);
            subsamplingScaleImageView.setOnImageEventListener(null);
        }

        // Must run last: the holder was still needed above to reach the loader and listener.
        releaseHolder(itemView);
    }

    private void toggleInfo() {
        // The flag is flipped before the branch, so the first tap, moving it from false to true,
        // calls hideInfo.
        infoVisible = !infoVisible;
        if (infoVisible) {
            ((ImagePagerBrowserActivity) context).hideInfo();
        } else {
            ((ImagePagerBrowserActivity) context).showInfo();
        }

    }

    private void onImageLongClick(ImageItem imageItem) {
        ((ImagePagerBrowserActivity) context).handleImageLongClick(imageItem);
    }

    /**
     * 加载本地图像
     */
    private void loadLocalImage(View itemView, ImageItem item) {
        // Hides the progress and retry views from any earlier state; the branches below show retry
        // again only on failure.
        final ProgressBar progressBar = itemView.findViewById(R.id.progress);
        final TextView percentageView = itemView.findViewById(R.id.progress_text);
        TextView retry = itemView.findViewById(R.id.retry_large_image);
        percentageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);

        // File construction throws only on a null path; the catch leaves file null, and that falls
        // through to the missing-file branch.
        File file = null;
        try {
            String path = item.getLocalPath();
            file = new File(path);
        } catch (Exception e) {
        }

        if (file != null && file.exists()) {
            // Any format other than GIF, PNG or JPEG is converted to JPEG in place within the 2000
            // by 2000 arguments, and the format is then checked again. A file that is still
            // unrecognised ends in the retry view.
            if (!BitmapUtils.isGifByMimeType(file) && !BitmapUtils.isPngByMimeType(file) && !BitmapUtils.isJpegByMimeType(file)) {
                BitmapUtils.convertImageToJpeg(context, file, file, 2000, 2000);
            }
            if (BitmapUtils.isGifByMimeType(file)) {
                showGifFromLocal(itemView, file);
            } else if (BitmapUtils.isPngByMimeType(file) || BitmapUtils.isJpegByMimeType(file)) {
                showImageFromLocal(itemView, file);
            } else {
                retry.setVisibility(View.VISIBLE);
                Logger.e("ImageBrowserAdapter", "NOT support image file:" + file);
            }
        } else {
            // Reached when the path is unusable or the file is gone, for example after a download
            // that produced no file.
            retry.setVisibility(View.VISIBLE);
            retry.setText(context.getResources().getString(R.string.retry_large_image));
            Logger.e("ImageBrowserAdapter", "CAN NOT download image:" + file);
        }

    }

    /**
     * 展示GIF图片
     */
    private void showGifFromLocal(@NonNull View itemView, @NonNull File file) {
        // A GIF is shown in the PhotoView so it animates; the subsampling view is hidden because
        // it shows only still images.
        final PhotoView photoView = itemView.findViewById(R.id.image);
        photoView.setVisibility(View.VISIBLE);
        final SubsamplingScaleImageView subsamplingScaleImageView = itemView.findViewById(R.id.subsampling_scale_imageView);
        subsamplingScaleImageView.setVisibility(View.GONE);

        final ProgressBar progressBar = itemView.findViewById(R.id.progress);
        TextView retry = itemView.findViewById(R.id.retry_large_image);
        retry.setVisibility(View.GONE);
        retry.setText(context.getResources().getString(R.string.retry_large_image));
        progressBar.setVisibility(View.VISIBLE);
        GifDrawable drawable = null;
        try {
            drawable = new GifDrawable(file);
        } catch (IOException e) {
            retry.setVisibility(View.VISIBLE);
            Logger.e("ImageBrowserAdapter", Strings.format("ImageBrowserAdapter#displayGifFromLocal(View, File): " +
                    "解析Gif图片文件出现IO错误!\nfilePath = {filePath}")
                    .with("filePath", file).build(), e);
        } finally {
            // The progress bar is hidden whether or not decoding succeeds. On IOException the
            // drawable stays null, so the PhotoView keeps whatever it showed before.
            progressBar.setVisibility(View.GONE);
        }

        if (drawable != null) {
            photoView.setImageDrawable(drawable);
        }
    }

    /**
     * 展示PNG/JPEG图片
     */
    private void showImageFromLocal(@NonNull View itemView, @NonNull File file) {
        // PNG and JPEG are shown in the subsampling view, which loads large images in tiles;
        // setting the EXIF orientation makes rotated camera photos display upright.
        final PhotoView photoView = itemView.findViewById(R.id.image);
        photoView.setVisibility(View.GONE);
        final SubsamplingScaleImageView subsamplingScaleImageView = itemView.findViewById(R.id.subsampling_scale_imageView);
        subsamplingScaleImageView.setVisibility(View.VISIBLE);
        subsamplingScaleImageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);

        final ProgressBar progressBar = itemView.findViewById(R.id.progress);
        TextView retry = itemView.findViewById(R.id.retry_large_image);
        retry.setVisibility(View.GONE);
        retry.setText(context.getResources().getString(R.string.retry_large_image));
        progressBar.setVisibility(View.VISIBLE);
        String filePathInCanonical = null;
        try {
            // Resolving the canonical path is the only step that can fail here; if it does, the
            // retry view is shown and no image is set.
            filePathInCanonical = file.getCanonicalPath();
        } catch (IOException e) {
            retry.setVisibility(View.VISIBLE);
            Logger.e("ImageBrowserAdapter", Strings.format("ImageBrowserAdapter#displayPngOrJpegFromLocal(View, File): " +
                    "解析png jpeg图片文件出现IO错误!\nfilePath = {filePath}")
                    .with("filePath", String.valueOf(file)).build(), e);
        } finally {
            progressBar.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(filePathInCanonical)) {
            subsamplingScaleImageView.setImage(ImageSource.uri(filePathInCanonical));
        }
    }

    /**
     * 图片找不到
     */
    private void showNotFound(@NonNull View itemView) {
        // Used only when a download answers HTTP 404, to show the not-found message in place of
        // the retry prompt.
        final ProgressBar progressBar = itemView.findViewById(R.id.progress);
        final TextView percentageView = itemView.findViewById(R.id.progress_text);
        TextView retry = itemView.findViewById(R.id.retry_large_image);
        percentageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        retry.setVisibility(View.VISIBLE);
        retry.setText(context.getResources().getString(R.string.image_not_found));
    }

    /**
     * 加载远程图片
     */
    private void loadRemoteImage(View itemView, ImageItem item) {
        final TextView percentageView = itemView.findViewById(R.id.progress_text);
        // The MIDDLE thumbnail name and the token are sent as query parameters. If the URL or the
        // token is empty, modelUrl stays null and is still passed to the loader.
        ThumbnailType size = ThumbnailType.MIDDLE;
        com.bumptech.glide.load.model.GlideUrl modelUrl = null;
        String url = item.getUrl();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(token)) {
            StringBuilder stringBuilder = new StringBuilder(url);
            modelUrl = new GlideUrlNoCacheToken.Builder().url(stringBuilder.toString()).appendQueryParameter("thumbnail", size.getName())
                    .appendQueryParameter("token", token).build();
        }

        LoaderHolder holder = getHolder(itemView);
        // The view comes freshly inflated from instantiateItem, so the holder starts empty and the
        // else branch creates and registers the loader. A reused holder only has its loader
        // stopped before the restart below.
        GlideImageLoader.ProgressDownloadOnlyLoader downloadOnlyLoader = (GlideImageLoader.ProgressDownloadOnlyLoader) holder.getLoader();
        if (downloadOnlyLoader != null) {
            downloadOnlyLoader.stopLoading();
        } else {
            downloadOnlyLoader = new GlideImageLoader.ProgressDownloadOnlyLoader(itemView.getContext(), modelUrl);
            holder.setLoader(downloadOnlyLoader);
            Loader.OnLoadCompleteListener loadCompleteListener = new Loader.OnLoadCompleteListener<File>() {
                @Override
                public void onLoadComplete(Loader loader, File o) {
                    handleLoadComplete(loader, o);
                }

                // A file result is saved as the item's local path, so later pages for this item
                // skip the download. The response code starts at -1 and is read only from a
                // progress loader. Only a 404 shows not-found; every other outcome goes through
                // loadLocalImage, which itself shows retry when the file is missing.
                public void handleLoadComplete(Loader<File> loader, File data) {
                    if (data != null) {
                        item.setLocalPath(data.getAbsolutePath());
                    }

                    long responseCode = -1;
                    if (loader instanceof GlideImageLoader.ProgressDownloadOnlyLoader) {
                        responseCode = ((GlideImageLoader.ProgressDownloadOnlyLoader) loader).getResponseCode();
                    }
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        showNotFound(itemView);
                    } else {
                        loadLocalImage(itemView, item);
                    }
                }
            };

            UIProgressListener progressListener = new UIProgressListener() {

                @Override
                public void onStart(long bytesWrite, long totalSize, boolean done) {
                    percentageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(long bytesWrite, long totalSize, boolean done) {
                    // The percentage is worked out in double and then truncated. Example: 512 of
                    // 2048 bytes gives 25.0, shown as "25%".
                    percentageView.setText(String.format("%d%%", (long) ((bytesWrite * 100.0) / totalSize)));
                }

                @Override
                public void onFinish(long bytesWrite, long totalSize, boolean done) {
                }
            };

            // The listener is kept in the holder because recycleItem needs the same instance to
            // unregister it from the loader.
            holder.setListener(loadCompleteListener);
            downloadOnlyLoader.setProgressListener(progressListener);
            downloadOnlyLoader.registerListener(-7, loadCompleteListener);
        }
        // Runs on both branches, so a reused loader restarts and a new one begins its first
        // download.
        downloadOnlyLoader.startLoading();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View itemView = (View) object;
        // Recycling runs before removal while the view's tag still holds the loader; removeView
        // alone would leave the download running.
        recycleItem(itemView);
        container.removeView(itemView);
    }

    private LoaderHolder getHolder(View itemView) {
        // The holder lives in the view's tag under R.id.view_holder and is created on first
        // access, so this never returns null.
        LoaderHolder holder = (LoaderHolder) itemView.getTag(R.id.view_holder);
        if (holder == null) {
            holder = new LoaderHolder();
            itemView.setTag(R.id.view_holder, holder);
        }
        return holder;
    }

    private void releaseHolder(final View itemView) {
        if (itemView != null) {
            // Nulling the fields and then the tag drops the loader and listener references; a view
            // without a holder gets one created here and at once discarded.
            getHolder(itemView).clear();
            itemView.setTag(R.id.view_holder, null);
        }
    }

    /**
     * Entry for a single page. A non-empty localPath takes precedence over url, and the download
     * callback fills localPath in.
     */
    public static class ImageItem {

        private String url;

        private String localPath;

        private String caption;

        private String tag;

        public ImageItem() {

        }

        public ImageItem(String url, String localPath) {
            this.url = url;
            this.localPath = localPath;
        }

        public String getUrl() {
            return url;
        }

        public String getLocalPath() {
            return localPath;
        }

        public String getCaption() {
            return caption;
        }

        public String getTag() {
            return tag;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }
    }

    /**
     * Loader的封装
     */
    public static class LoaderHolder {
        private GlideImageLoader.DownloadOnlyLoader loader;

        private Loader.OnLoadCompleteListener<File> listener;


        public GlideImageLoader.DownloadOnlyLoader getLoader() {
            return loader;
        }

        public void setLoader(GlideImageLoader.DownloadOnlyLoader loader) {
            this.loader = loader;
        }

        public Loader.OnLoadCompleteListener<File> getListener() {
            return listener;
        }

        public void setListener(Loader.OnLoadCompleteListener<File> listener) {
            this.listener = listener;
        }

        /**
         * Clears both references together; the tag itself is removed separately by releaseHolder.
         */
        public void clear() {
            this.loader = null;
            this.listener = null;
        }
    }
}
