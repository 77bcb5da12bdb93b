/*
 * Turns a Glide-loaded bitmap into a round image. Glide calls transform, which hands off to
 * cropCircle. cropCircle cuts the centred square from the source and paints it as a circle onto a
 * same-sized ARGB_8888 bitmap, reused from Glide's pool when one is free. The output side always
 * equals the shorter side of the source, whatever outWidth and outHeight are.
 */
package com.ralnebex.redpacketui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CircleTransform extends BitmapTransformation {

    public CircleTransform(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return cropCircle(pool, toTransform);
    }

    private static Bitmap cropCircle(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // The square side is the shorter edge, and the offsets centre it on the longer one; for a
        // 200x100 source, size is 100, x is 50 and y is 0.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // Only the shown square bitmap is reused from the pool; when the pool has none of this
        // size and config, a new one is allocated.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        float r = size / 2f;

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // A solid circle is drawn first, so the clamped, anti-aliased image circle drawn over it
        // sits on that color rather than on transparency.
        paint.setColor(Color.parseColor("#F9F9F9"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(r, r, r, paint);
        paint.reset();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    @Override
    public String getId() {
        // Every instance returns the same class name, so Glide treats them as one transformation
        // when building cache keys.
        return getClass().getName();
    }
}
