/*
 * Applies one solid color to a SeekBar or ProgressBar, choosing the mechanism by API level.
 * Lollipop and later use the tint-list setters. For SeekBar only, the versions between
 * GINGERBREAD_MR1 and Lollipop tint wrapped drawables through DrawableCompat. Older versions apply
 * color filters. The two-argument ProgressBar overload delegates with skipIndeterminate false.
 */
package com.renlelia.gzb.photo_shop_lib.utils;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class MDTintHelper {


    @SuppressWarnings("deprecation")
    public static void setTint(SeekBar seekBar, int color) {
        ColorStateList sl = ColorStateList.valueOf(color);

        // API 21 and up uses tint lists. API 11 to 20 takes the wrap branch. The final else runs
        // only at GINGERBREAD_MR1 or below, so its mode always ends as MULTIPLY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setThumbTintList(sl);
            seekBar.setProgressTintList(sl);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Tinting applies to the wrapper that DrawableCompat returns, so the wrapper must be
            // installed back on the SeekBar.
            Drawable drawable = DrawableCompat.wrap(seekBar.getProgressDrawable());
            seekBar.setProgressDrawable(drawable);
            DrawableCompat.setTintList(drawable, sl);
            // The thumb is retinted only from JELLY_BEAN, the level where SeekBar.getThumb is
            // available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                drawable = DrawableCompat.wrap(seekBar.getThumb());
                DrawableCompat.setTintList(drawable, sl);
                seekBar.setThumb(drawable);
            }
        } else {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                mode = PorterDuff.Mode.MULTIPLY;
            // A drawable may be absent, so a filter is applied only to those present.
            if (seekBar.getIndeterminateDrawable() != null)
                seekBar.getIndeterminateDrawable().setColorFilter(color, mode);
            if (seekBar.getProgressDrawable() != null)
                seekBar.getProgressDrawable().setColorFilter(color, mode);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static void setTint(ProgressBar p, int color) {
        setTint(p, color, false);
    }

    @SuppressWarnings("ConstantConditions")
    public static void setTint(ProgressBar p, int color, boolean skipIndeterminate) {
        ColorStateList sl = ColorStateList.valueOf(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            p.setProgressTintList(sl);
            // Secondary progress receives the same color as primary progress.
            p.setSecondaryProgressTintList(sl);
            if (!skipIndeterminate) p.setIndeterminateTintList(sl);
        } else {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            // ProgressBar has no wrap branch: API 11 to 20 uses SRC_IN filters and GINGERBREAD_MR1
            // or below uses MULTIPLY.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) mode = PorterDuff.Mode.MULTIPLY;
            if (!skipIndeterminate && p.getIndeterminateDrawable() != null){
                p.getIndeterminateDrawable().setColorFilter(color, mode);
            }
            if (p.getProgressDrawable() != null){
                p.getProgressDrawable().setColorFilter(color, mode);
            }
        }
    }

}
