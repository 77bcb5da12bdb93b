/*
 * Draws a round level meter: a circle in the background colour, two translucent waves clipped to
 * it and an icon on top. The wave surface sits at height·(maxVolume − volume)/maxVolume, so it
 * rises as volume grows. setVolume turns each new level into a 500 ms linear animation of
 * baselineY, while an endless ticker shifts both waves sideways and redraws. enqueueVolumeCtrls
 * queues batches of levels and applies them one at a time, each after the interval the previous
 * entry carried. The first layout places the baseline without animation, and window focus stops
 * and restarts both animations.
 */
package com.renlelia.gzb.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import com.syvitec.sdk.conf.VolumeCtrlPkg;
import com.syvitec.sdk.conf.VolumeCtrlPkg.VolumeCtrl;
import com.syvitec.uisdk.R;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 音量波动效果view
 */
public class VolumeWaveView extends View {

    private final String TAG = "VolumeWaveView";
    /**
     * Pixels moved per animation update; buildPoints copies this into speed, so a change takes
     * effect at the next build.
     */
    public static float defaultSpeed = 3;
    private int waveColor = 0xFF00FF00;
    private Context context;
    private int backgroundColor = 0xFF888888;
    private float width = 0;
    private float height = 0;
    private float waveWidth = 0;
    private float waveAmplitude = 6;
    /**
     * SRC_ATOP keeps wave pixels only where the circle has already painted the layer, which clips
     * the waves to the round shape.
     */
    private final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    private Paint fillPaint;
    private Paint wavePaint;
    private Path topWavePath;
    private Path bottomWavePath;
    private List<Point> topPoints = new ArrayList<Point>();
    private List<Point> bottomPoints = new ArrayList<Point>();
    /**
     * Cleared by the first buildPoints, so later measure passes keep the points; after that, only
     * rebuildPoints refreshes them.
     */
    private boolean needsRebuild = true;
    private boolean animationStarted = false;
    private ObjectAnimator waveAnimator;

    /**
     * True once layout or a decay animation drives the baseline; onMeasure then leaves width and
     * height alone.
     */
    private boolean animating = false;
    private boolean layoutReady = false;
    boolean hasFocus = true;

    private ValueAnimator decayAnimator;
    /**
     * Y of the wave surface in view pixels: height means empty and 0 means full.
     */
    private float baselineY = 0;
    /**
     * Baseline at the moment the current decay began; the decay animation subtracts from it.
     */
    private float previousBaseline = 0;
    /**
     * Full travel of the baseline, taken from height.
     */
    private float levelHeight = 0;
    /**
     * How far the level stands above the bottom, levelHeight·(1 − volumeRatio).
     */
    private float decayOffset = 0;
    /**
     * Sideways shifts of the two waves, advanced on each update and wrapped at two wave widths.
     */
    private float topPhase = 0;
    private float bottomPhase = 0;
    private float bottomAmplitudeScale = 1.5f;
    private float speed = defaultSpeed;

    private int volume = 0;
    //音量最大值
    private int maxVolume = 15;
    /**
     * Equals (maxVolume − volume) / maxVolume: 1 when silent and 0 at full volume.
     */
    private float volumeRatio = 0;
    private IVolumeUpdateListener volumeUpdateListener;

    /**
     * Unbounded, so put does not block; the chain started in enqueueVolumeCtrls drains the entries
     * one by one.
     */
    private LinkedBlockingQueue<VolumeCtrl> volumeQueue = new LinkedBlockingQueue<VolumeCtrl>();
    private long version = -1;
    /**
     * True from the first scheduled delay until a delayed poll finds the queue empty; posted
     * runnables write it and enqueueVolumeCtrls reads it.
     */
    private volatile boolean volumeChainRunning = false;

    public void setVolumeUpdateListener(IVolumeUpdateListener listener) {
        this.volumeUpdateListener = listener;
    }

    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
    }

    public void setbgColor(int color) {
        backgroundColor = color;
    }

    public void setWaveColor(int color) {
        waveColor = color;
    }

    public void setVolume(VolumeCtrl volume){
        // Applies the level first, then reports the entry's interval so the listener schedules the
        // next entry. This happens even when setVolume(int) drops the value, so the queue keeps
        // moving.
        setVolume(volume.getVolume());
        if (volumeUpdateListener != null){
            volumeUpdateListener.onVolumeUpdate(volume.getInterval());
        }
    }


    private void setVolume(int volume){
        // Restores the circle colour at full alpha, picking up any setbgColor call.
        fillPaint.setColor(backgroundColor);
        fillPaint.setAlpha(255);
        // Example with maxVolume 15: a 20 arriving at level 10 is clamped to 15; a 20 arriving at
        // 15 is dropped, and nothing below runs.
        if (volume > maxVolume) {
            if (this.volume < maxVolume) {
                volume = maxVolume;
            } else {
                return;
            }
        }
        if (waveAnimator == null) {
            startWaveAnimation();
        }
        // end, unlike cancel, fires onAnimationEnd, which snaps baselineY to the previous target,
        // so the new decay starts from a settled level.
        if (decayAnimator != null && decayAnimator.isRunning()) {
            decayAnimator.end();
        }

        this.volume = volume;

        // reset puts the baseline at the bottom and clears decayOffset, so the decay that follows
        // moves by zero.
        if (volume == 0) {
            reset();
        }

        // Before the first layout the value is only stored; onGlobalLayout later places the
        // baseline from it.
        if (!layoutReady) {
            return;
        }

        long inc = (maxVolume - volume);
        if (maxVolume >= volume) {
            // Example with height 100 and maxVolume 15: from silence, volume 6 gives ratio 0.6 and
            // offset 40, and the baseline slides from 100 to 60; a later 3 gives ratio 0.8 and
            // offset 20, sliding it back to 80.
            volumeRatio = (float) inc / maxVolume;
            startDecayAnimation();
        }
    }

    public long getVolume() {
        return volume;
    }

    public void enqueueVolumeCtrls(VolumeCtrlPkg volumeCtrlPkg) {
        // A null package, or one with no entries, changes nothing, not even version.
        if (volumeCtrlPkg != null && !CollectionUtils.isEmpty(volumeCtrlPkg.getVolumeCtrlList())) {
            version = volumeCtrlPkg.getVersion();
            try {
                for (VolumeCtrl v : volumeCtrlPkg.getVolumeCtrlList()) {
                    volumeQueue.put(v);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Applies the head of the queue at once unless a chain is already pending; later
            // entries are chained through onVolumeUpdate delays.
            if (!volumeChainRunning) {
                VolumeCtrl head = volumeQueue.poll();
                if (head != null) {
                    setVolume(head);
                }
            }

        }
    }

    public long getMaxVolume() {
        return maxVolume;
    }

    public VolumeWaveView(Context context){
        this(context,null);
    }

    public VolumeWaveView(Context context, AttributeSet attrs){
        this(context, attrs,0);
    }
    public VolumeWaveView(Context context,@Nullable  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet){
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.VolumeWaveView);
            backgroundColor = typedArray.getColor(R.styleable.VolumeWaveView_backgroudColor, backgroundColor);
            waveColor = typedArray.getColor(R.styleable.VolumeWaveView_waveColor,waveColor);
            maxVolume = typedArray.getInt(R.styleable.VolumeWaveView_maxVolume,maxVolume);
            volume = typedArray.getInteger(R.styleable.VolumeWaveView_volume,volume);
            typedArray.recycle();
        }

        // The view is an 18 dp square until an EXACTLY measure spec replaces a side.
        width = DensityUtils.dp2px(context, 18);
        height = DensityUtils.dp2px(context, 18);

        topWavePath = new Path();
        bottomWavePath = new Path();

        // Only the top path uses even-odd filling; the bottom path keeps the default winding rule.
        topWavePath.setFillType(Path.FillType.EVEN_ODD);

        this.context = context;

        fillPaint = new Paint();
        fillPaint.setColor(backgroundColor);
        fillPaint.setStrokeWidth(1);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        wavePaint = new Paint();
        wavePaint.setColor(backgroundColor);
        wavePaint.setStrokeWidth(1);
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setAntiAlias(true);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutReady = true;
                if (maxVolume >= volume) {
                    // Example: maxVolume 15 and volume 0 give ratio 1.
                    volumeRatio = (float) (maxVolume - volume) / maxVolume;
                    computeDecay();
                    // The baseline is placed directly at levelHeight·volumeRatio, without
                    // animation, because computeDecay has just set decayOffset to the matching
                    // target.
                    baselineY = levelHeight - decayOffset;
                    // The listener is removed only after a successful placement; setting animating
                    // to true then stops onMeasure from resizing the view.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    animating = true;
                }
            }
        });
        setVolumeUpdateListener(new IVolumeUpdateListener() {

            @Override
            public void onVolumeUpdate(int interval) {
                // Each entry's interval is the delay before the next entry is applied. An empty
                // poll ends the chain, so the next enqueue applies its head at once.
                volumeChainRunning = true;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VolumeCtrl poll = volumeQueue.poll();
                        if (poll != null) {
                            setVolume(poll);
                        } else {
                            volumeChainRunning = false;
                        }
                    }
                },interval);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // While animating, the measured size comes from super.onMeasure alone, and the width and
        // height fields keep their values.
        if (!animating) {
            measureWidth(widthMeasureSpec);
            measureHeight(heightMeasureSpec);

            // The view is forced square on its larger side; for example, 40 by 30 becomes 40 by
            // 40.
            if (height > width) width = height;
            else height = width;
            setMeasuredDimension((int) width, (int) height);
        }
        buildPoints();
    }

    private void buildPoints() {
        if (!needsRebuild) return;
        needsRebuild = false;

        topPoints.clear();
        bottomPoints.clear();

        // Example: width 50 gives waveWidth 20 and numWaves round(2.5) = 3, so each list gets 13
        // points. Top x runs from 0 to 240 and bottom x from 50 down to −190, wide enough that a
        // shift of up to two wave widths still covers the view.
        waveWidth = (float) (width / 2.5);

        int deltaX = 0;
        baselineY = height;

        int numWaves = Math.round(width / waveWidth);
        for (int i = 0; i < ((numWaves * 4) + 1); ++i) {
            Point pt = new Point();
            pt.y = (int) baselineY;
            if (i == 0) {
                pt.x = deltaX;
            } else {
                // deltaX is an int, so each step drops the fraction of waveWidth.
                deltaX += waveWidth;
                pt.x = deltaX;
            }
            topPoints.add(pt);
        }

        deltaX = (int) width;
        for (int i = 0; i < ((numWaves * 4) + 1); ++i) {
            Point pt = new Point();
            pt.y = (int) baselineY;
            if (i == 0) {
                pt.x = deltaX;
            } else {
                deltaX -= waveWidth;
                pt.x = deltaX;
            }

            bottomPoints.add(pt);
        }
        speed = defaultSpeed;
    }

    private void rebuildPoints() {
        topPoints.clear();
        bottomPoints.clear();

        // Top points start shifted left by topPhase; bottom points are rebuilt unshifted because
        // onDraw adds bottomPhase itself.
        int deltaX = (int) -topPhase;
        // Uses the waveWidth set by buildPoints, which must already have run.
        int numWaves = Math.round(width / waveWidth);
        for (int i = 0; i < ((numWaves * 4) + 1); ++i) {
            Point pt = new Point();
            pt.y = (int) baselineY;
            if (i == 0) {
                pt.x = deltaX;
            } else {
                deltaX += waveWidth;
                pt.x = deltaX;
            }
            topPoints.add(pt);
        }

        deltaX = (int) width;
        for (int i = 0; i < ((numWaves * 4) + 1); ++i) {
            Point pt = new Point();
            pt.y = (int) baselineY;
            if (i == 0) {
                pt.x = deltaX;
            } else {
                deltaX -= waveWidth;
                pt.x = deltaX;
            }

            bottomPoints.add(pt);
        }
    }

    public void reset() {
        baselineY = height;
        decayOffset = 0;
    }

    private int computeDecay() {
        // levelHeight is seeded from height only when it is still zero and the window has focus.
        if (levelHeight == 0 && hasFocus) {
            levelHeight = height;
        }
        previousBaseline = baselineY;
        // Returns the change in offset, which the decay animation subtracts from the baseline;
        // decayOffset then holds the new target.
        int result = (int) (levelHeight - (levelHeight * volumeRatio) - decayOffset);
        decayOffset = levelHeight - (levelHeight * volumeRatio);
        return result;
    }

    // @formatter:off

    //==============================================================================
    // Measure
    //==============================================================================

    // @formatter:on

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // AT_MOST and UNSPECIFIED keep the current width, 18 dp unless an earlier exact spec
        // changed it; either way the current width is returned.
        if (specMode == MeasureSpec.AT_MOST) {
            // Not shown.. don't care
        } else if (specMode == MeasureSpec.EXACTLY) {
            width = specSize;
            result = specSize;
        }

        result = (int) width;

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            // Not shown.. don't care
        } else if (specMode == MeasureSpec.EXACTLY) {
            height = specSize;
            result = specSize;
        }

        // Without focus the level is recomputed from the current ratio; with focus the baseline
        // and level are reset to the bottom of the new height.
        if (!hasFocus) {
            computeDecay();
        } else {
            baselineY = height;
            previousBaseline = baselineY;
            levelHeight = baselineY;
        }

        result = (int) height;

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        topWavePath.reset();
        bottomWavePath.reset();
        float x = 0;
        float cx = width / 2;
        float cy = height / 2;
        float radius = cx;
        // Drawing into a separate layer lets SRC_ATOP clip the waves to the circle; restore at the
        // end composites the layer.
        canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);

        canvas.drawCircle(cx, cy, radius, fillPaint);

        wavePaint.setXfermode(xfermode);
        wavePaint.setColor(waveColor);
        wavePaint.setAlpha(100);

        for (int i = 0; i < topPoints.size(); ++i) {
            int iDelta = i + 1;
            if (topPoints.size() > i) {
                x = topPoints.get(i).x;

                topWavePath.moveTo(x, baselineY);
                // When i is odd the half-wave bends below the baseline (y grows downward), and
                // when i is even it bends above, so consecutive half-waves form a sine-like line.
                if (iDelta % 2 == 0 && iDelta >= 2) {
                    topWavePath.quadTo(x + (waveWidth / 2), baselineY + waveAmplitude, x + waveWidth, baselineY);
                } else {
                    topWavePath.quadTo(x + (waveWidth / 2), baselineY - waveAmplitude, x + waveWidth, baselineY);
                }
            }
        }
        // With 13 points spanning 4.8 widths and the phase under 0.8 widths, the last point lies
        // past the right edge, so the area below the baseline is closed and filled here.
        if (x >= width) {
            topWavePath.lineTo(width, height);
            topWavePath.lineTo(0, height);
            topWavePath.lineTo(0, baselineY);
            topWavePath.close();
            canvas.drawPath(topWavePath, wavePaint);
        }

        // The bottom wave is more opaque and 1.5 times taller, and it runs right to left, shifted
        // by bottomPhase.
        wavePaint.setAlpha(200);

        for (int i = 0; i < bottomPoints.size(); ++i) {
            int iDelta = i + 1;
            if (bottomPoints.size() > i) {
                x = bottomPoints.get(i).x + bottomPhase;

                bottomWavePath.moveTo(x, baselineY);
                if (iDelta % 2 == 0 && iDelta >= 2) {
                    bottomWavePath.quadTo(x - (waveWidth / 2), baselineY + (waveAmplitude * bottomAmplitudeScale), x - waveWidth, baselineY);
                } else {
                    bottomWavePath.quadTo(x - (waveWidth / 2), baselineY - (waveAmplitude * bottomAmplitudeScale), x - waveWidth, baselineY);
                }
            }
        }
        if (x <= -width) {
            bottomWavePath.lineTo(0, height);
            bottomWavePath.lineTo(width, height);
            bottomWavePath.lineTo(width, baselineY);
            bottomWavePath.close();
            canvas.drawPath(bottomWavePath, wavePaint);
        }

        // Cleared so the icon is drawn normally.
        wavePaint.setXfermode(null);

        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_meet_speak);
        drawIcon(drawable, canvas);
        canvas.restore();
    }
// @formatter:off

    //==============================================================================
    // Other overridden methods
    //==============================================================================

    // @formatter:on

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // computeDecay and measureHeight read this flag.
        hasFocus = hasWindowFocus;

        // The first focus change, whether gained or lost, makes sure a wave animator exists.
        if (!animationStarted) {
            animationStarted = true;
            if (waveAnimator == null) {
                startWaveAnimation();
            }
        }

        // Losing focus stops the waves and ends any decay at its target; setting animating to
        // false lets the next measure recompute the size.
        if (!hasWindowFocus) {
            if (waveAnimator != null) {
                waveAnimator.cancel();
            }
            if (decayAnimator != null) {
                decayAnimator.end();
            }

            animating = false;
        } else {
            if (waveAnimator != null && !waveAnimator.isRunning()) {
                startWaveAnimation();
            }
            // Re-applying the stored volume runs the decay again; with an unchanged level
            // computeDecay returns 0 and the baseline stays put.
            if (decayAnimator != null && !decayAnimator.isRunning()) {
                setVolume(volume);
            }
        }
    }

    // @formatter:off

    //==============================================================================
    // Private methods
    //==============================================================================

    // @formatter:on

    private void startWaveAnimation() {
        // The animated values only pace the updates: the 100 ms cycle repeats forever, and each
        // update advances the phases and redraws.
        waveAnimator = ObjectAnimator.ofFloat(this, "SoundWave", 0, 100).setDuration(100);
        waveAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                topPhase = topPhase + speed;
                bottomPhase = bottomPhase + (speed / 2);

                // Wrapping at two wave widths, one full crest and trough, keeps the shifted
                // pattern continuous.
                if (bottomPhase >= (waveWidth * 2)) {
                    bottomPhase = 0;
                }

                if (topPhase >= (waveWidth * 2)) {
                    topPhase = 0;
                }

                rebuildPoints();
                postInvalidate();
            }
        });
        waveAnimator.start();
    }

    private void startDecayAnimation() {
        // Marks the view as animating so measure passes leave its size alone.
        animating = true;

        // Animates the offset change over 500 ms; the update listener subtracts it from
        // previousBaseline, so the baseline moves linearly to levelHeight − decayOffset.
        decayAnimator = ValueAnimator.ofFloat(0, computeDecay()).setDuration(500);
        decayAnimator.setInterpolator(new LinearInterpolator());
        decayAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                baselineY = levelHeight - decayOffset;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        decayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float delta = (Float) animation.getAnimatedValue();
                baselineY = previousBaseline - delta;
            }
        });

        decayAnimator.start();
    }

    private void drawIcon(Drawable drawable, Canvas canvas) {
        int w = (int) width;
        int h = (int) height;

        // A bitmap the size of the view, with an alpha channel when the drawable is not opaque, is
        // drawn with fillPaint before the icon is drawn over the full bounds.
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

        canvas.drawBitmap(bitmap, 0, 0, fillPaint);

        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
    }

    /**
     * interval is in milliseconds, as passed to postDelayed.
     */
    interface IVolumeUpdateListener {
        void onVolumeUpdate(int interval);
    }
}
