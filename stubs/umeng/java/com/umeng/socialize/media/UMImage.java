// Stand-in for com.umeng.socialize.media.UMImage (Umeng share SDK, not served by Maven Central):
// an image to share, given as a resource, a bitmap or a URL, put into the system share intent.
package com.umeng.socialize.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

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

    /**
     * Puts the image into a share intent: a URL as text, a bitmap or resource as a PNG in the
     * app's cache, handed on through the app's file provider ("&lt;package&gt;.fileprovider").
     */
    public void putInto(Intent send) throws IOException {
        if (url != null) {
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, url);
            return;
        }
        Bitmap image = bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), resId);
        File file = new File(context.getCacheDir(), "share/" + System.currentTimeMillis() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override
    public String toString() {
        return "UMImage{" + (url != null ? url : bitmap != null ? "bitmap" : "res:" + resId)
                + (thumb != null ? ", thumb" : "") + "}";
    }
}
