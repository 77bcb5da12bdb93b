// Stand-in for com.umeng.socialize.media.UMImage (Umeng share SDK, not served by Maven Central):
// an image to share, given as a resource, a bitmap or a URL.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    private final Context context;
    private final int resId;
    private final Bitmap bitmap;
    private final String url;
    private UMImage thumb;

    public UMImage(Context context, int resId) {
        this(context, resId, null, null);
    }

    public UMImage(Context context, Bitmap bitmap) {
        this(context, 0, bitmap, null);
    }

    public UMImage(Context context, String url) {
        this(context, 0, null, url);
    }

    private UMImage(Context context, int resId, Bitmap bitmap, String url) {
        this.context = context;
        this.resId = resId;
        this.bitmap = bitmap;
        this.url = url;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    @Override
    public String toString() {
        return "UMImage{" + (url != null ? url : bitmap != null ? "bitmap" : "res:" + resId)
                + (thumb != null ? ", thumb" : "") + "}";
    }
}
