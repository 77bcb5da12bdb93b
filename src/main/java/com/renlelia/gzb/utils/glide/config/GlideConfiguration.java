package com.renlelia.gzb.utils.glide.config;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.syvitec.sdk.constant.PATHConstant;

import java.io.File;
import java.io.InputStream;

/**
 * The app's Glide setup (declared as a GlideModule in the manifest): the disk cache lives in the
 * "cache" folder under {@link PATHConstant#GLIDE_PATH}, and URLs are fetched with the app's OkHttp
 * client ({@link GlideOkHttpUrlProgressLoader}).
 */
public class GlideConfiguration implements GlideModule {

    private static DiskCache sDiskCache;
    private static File sDiskCacheDir;

    /**
     * @return The disk cache that Glide uses, so that callers can look entries up directly.
     */
    public static synchronized DiskCache getDiskCache() {
        File dir = new File(PATHConstant.GLIDE_PATH, "cache");
        // GLIDE_PATH follows the current root directory, which can change.
        if (sDiskCache == null || !dir.equals(sDiskCacheDir)) {
            sDiskCacheDir = dir;
            sDiskCache = DiskLruCacheWrapper.get(dir, DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE);
        }
        return sDiskCache;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                return getDiskCache();
            }
        });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new GlideOkHttpUrlProgressLoader.Factory());
    }
}
