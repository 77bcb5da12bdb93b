package com.renlelia.gzb.view.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvitec.uisdk.R;

/**
 * ImageView whose tint is applied through DrawableCompat, so the same tint attribute works on
 * platform versions without native image tinting.
 */
public class GzbTintImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;



    public GzbTintImageView(Context context) {
        super(context);

        initAttributes(context, null, 0, 0);
    }

    public GzbTintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0, 0);
    }

    public GzbTintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Reads tint_compat from XML; without that attribute, no tint is set and drawables are
        // shown as given.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GzbTintImageView, defStyleAttr, defStyleRes);

        if (a.hasValue(R.styleable.GzbTintImageView_tint_compat)) {
            setImageTintListCompat(a.getColorStateList(R.styleable.GzbTintImageView_tint_compat));
        }

        a.recycle();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if(drawable != null) {
            // Every non-null drawable is wrapped, even with no tint, so a later tint or mode call
            // can act on it.
            drawable = DrawableCompat.wrap(drawable);

            if(tintList != null) {
                DrawableCompat.setTintList(drawable, tintList);
            }
        }

        super.setImageDrawable(drawable);
    }

    /**
     * Applies a tint to the image drawable. Does not modify the current tint
     * mode.
     * <p>
     * Subsequent calls to {@link #setImageDrawable(Drawable)} will automatically
     * wrap the drawable and apply the specified tint using
     * {@link DrawableCompat#setTintList(Drawable, ColorStateList)}.
     *
     * @param tint the tint color to apply
     */
    public void setImageTintCompat(@ColorInt int tint) {
        setImageTintListCompat(ColorStateList.valueOf(tint));
    }

    /**
     * Applies a tint to the image drawable. Does not modify the current tint
     * mode.
     * <p>
     * Subsequent calls to {@link #setImageDrawable(Drawable)} will automatically
     * wrap the drawable and apply the specified tint using
     * {@link DrawableCompat#setTintList(Drawable, ColorStateList)}.
     *
     * @param tint the tint to apply
     */
    public void setImageTintListCompat(@NonNull ColorStateList tint) {
        // Compared by reference: an equal but distinct ColorStateList still counts as a change and
        // re-wraps the drawable.
        if(tintList != tint) {
            tintList = tint;

            // The new tint is stored even when no drawable is present; setImageDrawable applies it
            // later.
            if(super.getDrawable() != null && tint != null) {
                final Drawable drawable = DrawableCompat.wrap(super.getDrawable());
                DrawableCompat.setTintList(drawable, tint);
                super.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Specifies the blending mode used to apply the tint specified by
     * {@link #setImageTintListCompat(ColorStateList)}.
     *
     * @param tintMode the blending mode used to apply the tint
     */
    public void setImageTintModeCompat(@NonNull PorterDuff.Mode tintMode) {
        if(this.tintMode != tintMode) {
            this.tintMode = tintMode;

            // Only this call applies the mode; setImageDrawable reapplies the stored tint list but
            // not the stored mode, so a new drawable loses it.
            if(super.getDrawable() != null && tintMode != null) {
                final Drawable drawable = DrawableCompat.wrap(super.getDrawable());
                DrawableCompat.setTintMode(drawable, tintMode);
                super.setImageDrawable(drawable);
            }
        }
    }

}
