/*
 * Shows an image whose alpha pulses between two values read from XML for as long as it runs. A
 * single ValueAnimator built in the constructor repeats forever in reverse mode and writes each
 * animated value to setAlpha; start shows the view and runs it, while stop cancels it and hides
 * the view.
 */
package com.renlelia.gzb.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.syvitec.uisdk.R;

public class FlickerImageView extends AppCompatImageView {
    private final static String TAG = FlickerImageView.class.getSimpleName();

    /**
     * Defaults 0.4, 1.0 and 500 ms per half cycle: alpha climbs from 0.4 to 1.0 in 500 ms and
     * falls back in the next 500, a full pulse every 1000 ms.
     */
    private float fromAlpha;
    private float toAlpha;
    private long duration;
    private ValueAnimator animator;

    public FlickerImageView(Context context) {
        this(context, null);
    }

    public FlickerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlickerImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlickerImageView, defStyleAttr, 0);
        fromAlpha = a.getFloat(R.styleable.FlickerImageView_fromAlpha, 0.4f);
        toAlpha = a.getFloat(R.styleable.FlickerImageView_toAlpha, 1.0f);
        duration = a.getInt(R.styleable.FlickerImageView_duration, 500);
        a.recycle();

        animator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Object alpha = animator.getAnimatedValue();
                float av = (float) alpha;
                FlickerImageView.this.setAlpha(av);
            }
        });
    }

    /**
     * isStarted stays true from start until cancel.
     */
    public boolean isAnimating() {
        return animator.isStarted();
    }

    public void start() {
        setVisibility(VISIBLE);
        animator.start();
    }

    /**
     * cancel leaves alpha at its last animated value; INVISIBLE still keeps the view's space in
     * the layout.
     */
    public void stop() {
        animator.cancel();
        setVisibility(INVISIBLE);
    }
}
