/*
 * Draws a filled circular background with a drop shadow behind an ImageView. On Lollipop and later
 * the shadow comes from view elevation. On older versions a custom oval shape paints a shadow
 * circle plus a paint shadow layer, and the view is padded and measured larger by the shadow
 * radius on each side to leave room for it. The view also forwards its own animation start and end
 * callbacks to an optional listener.
 */
package com.renlelia.gzb.view.v4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.animation.Animation;
import android.widget.ImageView;

public class CircleImageView extends ImageView {

    private int shadowRadius;

    private Animation.AnimationListener animationListener;

    /**
     * radius is in dp; with density 2 and radius 20 the circle is 80 px across, the shadow radius
     * 7 px and its vertical offset 3 px.
     */
    public CircleImageView(Context context, int color, float radius) {
        super(context);

        final float density = getContext().getResources().getDisplayMetrics().density;
        final int diameter = (int) (radius * density * 2);
        final int shadowYOffset = (int) (1.75f * density);
        final int shadowXOffset = (int) (0.0f * density);

        shadowRadius = (int) (3.5f * density);

        ShapeDrawable circle;
        if (supportsElevation()) {
            circle = new ShapeDrawable(new OvalShape());
            ViewCompat.setElevation(this, 4f * density);
        } else {
            Shape oval = new ShadowOvalShape(shadowRadius, diameter);
            circle = new ShapeDrawable(oval);
            // A shadow layer on a shape paint is only drawn with software rendering, so the view's
            // layer is switched to software on this path.
            ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, circle.getPaint());
            // The shadow is blurred over shadowRadius and shifted down only, since the horizontal
            // offset is zero.
            circle.getPaint().setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset,
                    0x1E000000);
            final int padding = shadowRadius;
            // set padding so the inner image sits correctly within the shadow.
            setPadding(padding, padding, padding, padding);
        }
        circle.getPaint().setColor(color);
        setBackgroundDrawable(circle);
    }

    private boolean supportsElevation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Before Lollipop, adds the shadow on both sides of each axis: a measured 80 px becomes 94
        // px with a 7 px shadow radius.
        if (!supportsElevation()) {
            setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2, getMeasuredHeight()
                    + shadowRadius * 2);
        }
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Called by the view system when an animation on this view starts; the listener receives the
     * running Animation.
     */
    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null) {
            animationListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null) {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    public void setBackgroundColorRes(int colorRes) {
        setBackgroundColor(getContext().getResources().getColor(colorRes));
    }

    /**
     * Recolours the circle's paint rather than replacing the background, so the shape and shadow
     * stay; with any other background the call does nothing.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
        }
    }

    /**
     * Paints a larger shadow circle under the filled one, both centred on the view.
     */
    private class ShadowOvalShape extends OvalShape {
        private RadialGradient gradient;
        private Paint shadowPaint;
        private int diameter;

        public ShadowOvalShape(int radius, int d) {
            shadowPaint = new Paint();
            // Assigns the enclosing view's field, the same value the constructor already stored.
            shadowRadius = radius;
            diameter = d;
            gradient = new RadialGradient(
                    diameter / 2,
                    diameter / 2,
                    shadowRadius,
                    new int[]{
                            0x3D000000,
                            Color.TRANSPARENT
                    },
                    null,
                    Shader.TileMode.CLAMP);
            shadowPaint.setShader(gradient);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            final int viewWidth = CircleImageView.this.getWidth();
            final int viewHeight = CircleImageView.this.getHeight();
            // The shadow circle extends shadowRadius past the fill on every side; with diameter 80
            // and shadow 7 its radius is 47 against the fill's 40.
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, (diameter / 2 + shadowRadius), shadowPaint);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, (diameter / 2), paint);
        }
    }

}
