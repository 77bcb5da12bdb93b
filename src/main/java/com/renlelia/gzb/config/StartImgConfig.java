/*
 * Picks the launch image URL and keeps the candidates in Glide's disk cache. load() reads the
 * general config "client.start.img", decodes it and parses it into JSONStartImgConfig. When that
 * works, it keeps only the priority images active now and queues downloads for active and future
 * priority images and the default image. Without a parsed config it falls back to separate
 * priority and default URL settings. getPreparedStartImgUrl returns only an image already on disk,
 * while getSuitableImageUrl ranks the same way but skips the disk check. The singleton keeps its
 * state between calls, so load() must run before either getter can see a config.
 */
package com.renlelia.gzb.config;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.annotation.JSONField;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.BytesUtils;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DateTimeUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class StartImgConfig {
    private static final String TAG = StartImgConfig.class.getSimpleName();

    /**
     * fastjson model of the launch-image config. Its top-level JSON keys are version, defaultItem
     * and items.
     */
    public static class JSONStartImgConfig {

        @JSONField(name = "version")
        private String version;

        @JSONField(name = "defaultItem")
        private DefaultImage defaultImages;

        @JSONField(name = "items")
        private ArrayList<PriorityImage> priorityImages;

        public String getVersion() {
            return JSONStartImgConfig.escape(version);
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public DefaultImage getDefaultImages() {
            return defaultImages;
        }

        public void setDefaultImages(DefaultImage defaultImages) {
            this.defaultImages = defaultImages;
        }

        public ArrayList<PriorityImage> getPriorityImages() {
            return priorityImages;
        }

        public void setPriorityImages(ArrayList<PriorityImage> priorityImages) {
            this.priorityImages = priorityImages;
        }

        /**
         * Turns null into an empty string, trims, and doubles every single quote; for example "
         * it's " becomes "it''s". Every string getter passes through this, while the toString
         * methods print the raw fields.
         */
        private static String escape(String original) {
            return (original == null) ? "" : original.trim().replace("'", "''");
        }

        public static class ImageItem {
            @JSONField(name = "type")
            private String type;

            @JSONField(name = "url")
            private String url;

            /**
             * width and height are primitive ints, so they read 0 when the JSON omits them.
             */
            @JSONField(name = "width")
            private int width;

            @JSONField(name = "height")
            private int height;


            public String getType() {
                return JSONStartImgConfig.escape(type);
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getUrl() {
                return JSONStartImgConfig.escape(url);
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public int getWidth() {
                return width;
            }

            public void setWidth(int width) {
                this.width = width;
            }

            public int getHeight() {
                return height;
            }

            public void setHeight(int height) {
                this.height = height;
            }

            @Override
            public String toString() {
                return "ImageItem{" +
                        "type='" + type + '\'' +
                        ", url='" + url + '\'' +
                        ", width=" + width +
                        ", height=" + height +
                        '}';
            }
        }

        /**
         * Common base that lets load() put priority and default images into one list for
         * downloading.
         */
        public static abstract class StartImage {

            public abstract ArrayList<ImageItem> getImages();

            /**
             * Returns the URL of the first image whose type is exactly "default" and whose URL is
             * non-empty, or "" when there is none. For example, with
             * [{type:"large",url:a},{type:"default",url:""},{type:"default",url:b}] it returns b.
             * A null type becomes "" through escape, so it never matches and never throws.
             */
            public String getSuitableImageUrl() {
                if(!CollectionUtils.isEmpty(getImages())) {
                    for (ImageItem image : getImages()) {
                        if(image.getType().equals("default")
                            && !TextUtils.isEmpty(image.getUrl())) {
                            return image.getUrl();
                        }
                    }
                }
                return "";
            }
        }

        public static class PriorityImage extends StartImage {
            @JSONField(name = "title")
            private String title;

            /**
             * Sort key in the getters: a lower value wins. An absent order reads as 0.
             */
            @JSONField(name = "order")
            private long order;

            /**
             * startTime and endTime are handed unchanged, apart from escape, to
             * DateTimeUtils.isNowBetween and isInFuture. Their format is whatever those methods
             * accept.
             */
            @JSONField(name = "startTime")
            private String startTime;

            @JSONField(name = "endTime")
            private String endTime;

            @JSONField(name = "images")
            private ArrayList<ImageItem> images;

            public String getTitle() {
                return JSONStartImgConfig.escape(title);
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public long getOrder() {
                return order;
            }

            public void setOrder(long order) {
                this.order = order;
            }

            public String getStartTime() {
                return JSONStartImgConfig.escape(startTime);
            }

            public void setStartTime(String startTime) {
                this.startTime = startTime;
            }

            public String getEndTime() {
                return JSONStartImgConfig.escape(endTime);
            }

            public void setEndTime(String endTime) {
                this.endTime = endTime;
            }

            @Override
            public ArrayList<ImageItem> getImages() {
                return images;
            }

            public void setImages(ArrayList<ImageItem> images) {
                this.images = images;
            }

            @Override
            public String toString() {
                return "PriorityImage{" +
                        "title='" + title + '\'' +
                        ", order=" + order +
                        ", startTime='" + startTime + '\'' +
                        ", endTime='" + endTime + '\'' +
                        ", images=" + images +
                        '}';
            }
        }

        public static class DefaultImage extends StartImage {
            @JSONField(name = "images")
            private ArrayList<ImageItem> images;

            @Override
            public ArrayList<ImageItem> getImages() {
                return images;
            }

            public void setImages(ArrayList<ImageItem> images) {
                this.images = images;
            }
        }
    }

    /**
     * Lazily created singleton. The Context from the first getInstance call is kept, and contexts
     * passed on later calls are ignored.
     */
    private static StartImgConfig sStartImgConfig = null;
    private Context mContext;

    /**
     * Set only by a successful parse in load(). A later load() with an empty or unparseable
     * setting leaves the earlier object in place.
     */
    private JSONStartImgConfig mJSONStartImgConfig = null;
    /**
     * mPriorityImgUrl and mDefaultImgUrl are filled only by load()'s fallback branch. The getters
     * read them only while mJSONStartImgConfig is null.
     */
    private String mPriorityImgUrl;
    private String mDefaultImgUrl;

    private StartImgConfig(Context context) {
        this.mContext = context;
    }

    public static StartImgConfig getInstance(Context context) {
        if (sStartImgConfig == null) {
            sStartImgConfig = new StartImgConfig(context);
        }
        return sStartImgConfig;
    }

    public StartImgConfig load() {
        // Defaults to an empty string, so a missing key skips parsing entirely.
        String jsonStartImgConfigStr = SharePreHelper.getGeneralConfig(mContext, "client.start.img", "");
        if(!TextUtils.isEmpty(jsonStartImgConfigStr)) {
            try {
                // The stored string is decoded before it is parsed. Either an IOException from
                // decoding or a JSONException from parsing is logged, and the field stays as it
                // was.
                mJSONStartImgConfig = JSON.parseObject(BytesUtils.decode(jsonStartImgConfigStr), JSONStartImgConfig.class);
            } catch (IOException | JSONException e) {
                Logger.e(TAG, "StartImgConfig json数据格式有误: " + jsonStartImgConfigStr, e);
            }
        }

        if(mJSONStartImgConfig != null) {
            // Collects every image that should be on disk: active priority images, future ones,
            // and the default image.
            List<StartImgConfig.JSONStartImgConfig.StartImage> imageItemList = new ArrayList<>();
            if(!CollectionUtils.isEmpty(mJSONStartImgConfig.getPriorityImages())) {
                List<StartImgConfig.JSONStartImgConfig.PriorityImage> priorityItemList = new ArrayList<>();
                for (StartImgConfig.JSONStartImgConfig.PriorityImage item : mJSONStartImgConfig.getPriorityImages()) {
                    // An item with no usable default-type URL is logged and skipped. It goes into
                    // neither list, so the retainAll below also removes it from the config.
                    if (TextUtils.isEmpty(item.getSuitableImageUrl()) == true) {
                        Logger.w(TAG, item.toString());
                        continue;
                    }
                    // Active items are kept and downloaded. Future items are downloaded ahead of
                    // their start but dropped from the config. Expired items are neither kept nor
                    // downloaded.
                    if (DateTimeUtils.isNowBetween(item.getStartTime(), item.getEndTime()) == true) {
                        priorityItemList.add(item);
                        imageItemList.add(item);
                    } else {
                        if(DateTimeUtils.isInFuture(item.getStartTime()) == true) {
                            imageItemList.add(item);
                        }
                        continue;
                    }
                }

                // PriorityImage does not override equals, so retainAll matches by identity and
                // keeps exactly the objects gathered above. After load(), priorityImages holds
                // only items that were active at that moment.
                if(!CollectionUtils.isEmpty(priorityItemList))
                    mJSONStartImgConfig.priorityImages.retainAll(priorityItemList);
                else {
                    mJSONStartImgConfig.priorityImages.clear();
                }
            }

            if(mJSONStartImgConfig.getDefaultImages() != null) {
                if(!TextUtils.isEmpty(mJSONStartImgConfig.defaultImages.getSuitableImageUrl())) {
                    imageItemList.add(mJSONStartImgConfig.defaultImages);
                }
            }

            // Only images missing from Glide's disk cache are queued, so repeated load() calls do
            // not download again once a file is cached.
            if(!CollectionUtils.isEmpty(imageItemList)) {
                for(StartImgConfig.JSONStartImgConfig.StartImage item : imageItemList) {
                    File file = GlideImageLoader.findInDiskCache(mContext, item.getSuitableImageUrl());
                    if (file == null || !file.exists()) {
                        downloadLaunchImage(item.getSuitableImageUrl());
                    }
                }
            }
        } else {
            // Fallback used when no JSON config was parsed: one priority URL with its own start
            // and end time settings, plus one default URL.
            String priorityImgUrl = SharePreHelper.getGeneralConfig(mContext, "client.start.priority.img");
            String defaultImgUrl = SharePreHelper.getGeneralConfig(mContext, "client.start.default.img");
            if (!TextUtils.isEmpty(priorityImgUrl)) {
                String priorityImgStartTime = SharePreHelper.getGeneralConfig(
                        mContext, "client.start.priority.img.start.time");
                String priorityImgEndTime = SharePreHelper.getGeneralConfig(
                        mContext, "client.start.priority.img.end.time");

                // Only an active window sets mPriorityImgUrl. A future window downloads the image
                // now but leaves the field unset, so the getters return the default URL until a
                // later load() runs inside the window. This future-window branch downloads without
                // checking the cache first.
                if (DateTimeUtils.isNowBetween(priorityImgStartTime, priorityImgEndTime) == true) {
                    mPriorityImgUrl = priorityImgUrl;

                    File file = GlideImageLoader.findInDiskCache(mContext, priorityImgUrl);
                    if (file == null || !file.exists()) {
                        downloadLaunchImage(priorityImgUrl);
                    }
                } else {
                    if(DateTimeUtils.isInFuture(priorityImgStartTime) == true) {
                        downloadLaunchImage(priorityImgUrl);
                    }
                }
            }

            // The default URL is remembered whenever it is non-empty, and it is downloaded only
            // when it is not already cached.
            if (!TextUtils.isEmpty(defaultImgUrl)) {
                mDefaultImgUrl = defaultImgUrl;

                File file = GlideImageLoader.findInDiskCache(mContext, defaultImgUrl);
                if (file == null || !file.exists()) {
                    downloadLaunchImage(defaultImgUrl);
                }
            }
        }
        // Returns this so a caller can chain getInstance(context).load() with a getter.
        return this;
    }


    /**
     * Returns a URL only if its file is already in Glide's disk cache; otherwise it tries the
     * cached default image and then returns "". In fallback mode it returns the remembered URLs
     * without a disk check and can return null when neither was set.
     */
    public String getPreparedStartImgUrl() {
        String url;
        if (mJSONStartImgConfig != null) {
            if (!CollectionUtils.isEmpty(mJSONStartImgConfig.getPriorityImages())) {
                List<StartImgConfig.JSONStartImgConfig.PriorityImage> imageItemList = new ArrayList<>();
                for (StartImgConfig.JSONStartImgConfig.PriorityImage item : mJSONStartImgConfig.getPriorityImages()) {
                    // The time window is checked again because an item kept by load() may have
                    // expired since then.
                    if (DateTimeUtils.isNowBetween(item.getStartTime(), item.getEndTime()) == true) {
                        imageItemList.add(item);
                    }
                }

                if (!CollectionUtils.isEmpty(imageItemList)) {
                    // Sorts by ascending order, so order 1 comes before order 5. Collections.sort
                    // is stable, so ties keep their config order.
                    Collections.sort(imageItemList, new Comparator<StartImgConfig.JSONStartImgConfig.PriorityImage>() {
                        @Override
                        public int compare(StartImgConfig.JSONStartImgConfig.PriorityImage item1,
                                           StartImgConfig.JSONStartImgConfig.PriorityImage item2) {
                            return Long.valueOf(item1.getOrder()).compareTo(item2.getOrder());
                        }
                    });

                    for(StartImgConfig.JSONStartImgConfig.PriorityImage availableItem : imageItemList) {
                        Logger.i(TAG, "availableItem: " + availableItem.getTitle()
                                + ", url: " + availableItem.getSuitableImageUrl());
                    }

                    // Only the top-ranked item is tried. If its file is not cached, lower-ranked
                    // active items are skipped and the default image is used instead.
                    url = imageItemList.get(0).getSuitableImageUrl();

                    File file = GlideImageLoader.findInDiskCache(mContext, url);
                    if (file != null && file.exists()) {
                        return url;
                    } else {
                        url = getPreparedDefaultStartImageUrl();
                    }
                } else {
                    url = getPreparedDefaultStartImageUrl();
                }
            } else {
                url = getPreparedDefaultStartImageUrl();
            }
        } else {
            Logger.e(TAG, "mJSONStartImgConfig is NULL");
            if(!TextUtils.isEmpty(mPriorityImgUrl)) {
                Logger.e(TAG, "mPriorityImgUrl: " + mPriorityImgUrl);
                url = mPriorityImgUrl;
            } else {
                Logger.e(TAG, "mDefaultImgUrl: " + mDefaultImgUrl);
                url = mDefaultImgUrl;
            }
        }
        return url;
    }

    /**
     * Uses the same ranking as getPreparedStartImgUrl but returns the chosen URL whether or not it
     * has been downloaded.
     */
    public String getSuitableImageUrl() {
        String url;
        if (mJSONStartImgConfig != null) {
            if (!CollectionUtils.isEmpty(mJSONStartImgConfig.getPriorityImages())) {
                List<StartImgConfig.JSONStartImgConfig.PriorityImage> imageItemList = new ArrayList<>();
                for (StartImgConfig.JSONStartImgConfig.PriorityImage item : mJSONStartImgConfig.getPriorityImages()) {
                    if (DateTimeUtils.isNowBetween(item.getStartTime(), item.getEndTime()) == true) {
                        imageItemList.add(item);
                    }
                }

                if (!CollectionUtils.isEmpty(imageItemList)) {
                    Collections.sort(imageItemList, new Comparator<StartImgConfig.JSONStartImgConfig.PriorityImage>() {
                        @Override
                        public int compare(StartImgConfig.JSONStartImgConfig.PriorityImage item1,
                                           StartImgConfig.JSONStartImgConfig.PriorityImage item2) {
                            return Long.valueOf(item1.getOrder()).compareTo(item2.getOrder());
                        }
                    });

                    for(StartImgConfig.JSONStartImgConfig.PriorityImage availableItem : imageItemList) {
                        Logger.i(TAG, "availableItem: " + availableItem.getTitle()
                                + ", url: " + availableItem.getSuitableImageUrl());
                    }

                    url = imageItemList.get(0).getSuitableImageUrl();
                } else {
                    url = getDefaultStartImageUrl();
                }
            } else {
                url = getDefaultStartImageUrl();
            }
        } else {
            Logger.e(TAG, "mJSONStartImgConfig is NULL");
            if(!TextUtils.isEmpty(mPriorityImgUrl)) {
                Logger.e(TAG, "mPriorityImgUrl: " + mPriorityImgUrl);
                url = mPriorityImgUrl;
            } else {
                Logger.e(TAG, "mDefaultImgUrl: " + mDefaultImgUrl);
                url = mDefaultImgUrl;
            }
        }
        return url;
    }

    /**
     * Expects mJSONStartImgConfig to be non-null, which the JSON branch of getPreparedStartImgUrl
     * guarantees. It returns "" when there is no default image, no usable URL, or no cached file.
     */
    private String getPreparedDefaultStartImageUrl() {
        String url = "";
        Logger.i(TAG, "getPreparedDefaultStartImageUrl");
        if(mJSONStartImgConfig.getDefaultImages() != null) {
            url = mJSONStartImgConfig.getDefaultImages().getSuitableImageUrl();
            if(!TextUtils.isEmpty(url)) {
                Logger.i(TAG, "mJSONStartImgConfig##DefaultStartImageUrl: " + url);
                File file = GlideImageLoader.findInDiskCache(mContext, url);
                if (file != null && file.exists()) {
                    return url;
                } else {
                    Logger.i(TAG, "mJSONStartImgConfig##DefaultStartImageUrl, file not exists");
                }
            }
        }
        return "";
    }

    /**
     * Unlike the prepared variant it does not check the disk, and it returns "" when defaultImages
     * is null.
     */
    private String getDefaultStartImageUrl() {
        Logger.i(TAG, "getDefaultStartImageUrl");
        String url = "";
        if(mJSONStartImgConfig.getDefaultImages() != null) {
            url = mJSONStartImgConfig.getDefaultImages().getSuitableImageUrl();
        }
        return url;
    }

    /**
     * Queues the download on ExecutorHelper and returns at once. An empty URL is ignored.
     */
    private void downloadLaunchImage(final String imgUrl) {
        Logger.i(TAG, "downloadLaunchImage, url: " + imgUrl);

        if (TextUtils.isEmpty(imgUrl)) {
            return;
        }

        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                // fetch the image at its original size so it lands in Glide's disk cache
                com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(
                        GzbIMClient.mServerAddr.replaceUrlDomain(imgUrl));
                // The host in the URL is rewritten through
                // GzbIMClient.mServerAddr.replaceUrlDomain before Glide loads it.
                FutureTarget futureTarget = Glide.with(mContext.getApplicationContext()).load(glideUrl)
                        .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);

                try {
                    Logger.i(TAG, "downloadLaunchImage start, imgUrl: " + imgUrl);
                    // Blocks the worker thread until Glide finishes or fails. A failure is only
                    // logged with no retry, so the next load() queues it again because the file is
                    // still missing.
                    futureTarget.get();
                    Logger.i(TAG, "downloadLaunchImage finished, imgUrl: " + imgUrl);
                } catch (InterruptedException | ExecutionException e) {
                    Logger.e(TAG, "Download priorityImg Task:", e);
                } finally {
                    if (futureTarget != null) {
                        // Runs on success and failure alike, releasing the request so Glide can
                        // free what it holds.
                        futureTarget.clear();
                    }
                }
            }
        });
    }
}
