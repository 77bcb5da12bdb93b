/*
 * Shows a small draggable overlay window with an in-call label that the user can tap or drag. The
 * constructor inflates the caller's layout and builds WindowManager.LayoutParams sized from the
 * container view. The position updates need the view already added to the window manager with
 * layoutParams. onTouchEvent records the grab point on down, moves the window with the finger on
 * move, and on up either reports a tap to the listener or animates the window toward the right
 * side through PointEvaluator. The down offsets downX and downY are shared by dragging and the
 * animation, so the grabbed point stays under the finger.
 */
package com.renlelia.gzb.view;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;

import java.lang.reflect.Field;

public class SipCallFloatWindowView extends LinearLayout {
    /**
     * Window position and size that updateWindowPosition and the animator rewrite and push back
     * through updateViewLayout.
     */
    public WindowManager.LayoutParams layoutParams;
    public int viewHeight;
    public int viewWidth;
    private ValueAnimator moveAnimator;
    private static String logTag = "SipCallFloatWindowView";
    private float downX;
    private float downY;
    private float moveRawX;
    private float moveRawY;
    private float downRawX;
    private float downRawY;
    private WindowManager windowManager;
    /**
     * Static, so each new instance overwrites the value shared by all instances.
     */
    private static int statusBarHeight;
    private TextView callingButton;
    private SipCallFloatWindowView.OnClickListener clickListener;


    public SipCallFloatWindowView(Context context, int layoutId, int containerId, int inCallStringId) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(layoutId, this);
        View view = findViewById(containerId);
        // These are the container's raw layout values, so a match_parent or wrap_content container
        // yields the negative layout constants instead of pixel sizes.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        statusBarHeight = getStatusBarHeight();

        callingButton = (TextView) findViewById(R.id.sip_calling_btn);
        callingButton.setText(inCallStringId);


        layoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE makes an overlay above other apps; NOT_TOUCH_MODAL lets touches outside the
        // window reach windows behind it, and NOT_FOCUSABLE keeps key input away from it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.windowAnimations = android.R.style.Animation_Translucent;
        // LEFT|TOP makes x and y offsets from the screen's top-left corner, which the drag math
        // relies on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        layoutParams.x = (int) getScreenLongerSize();
        // Starts a fifth of the way down, for example y = 384 on a 1920-pixel-high display.
        layoutParams.y = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 5;
    }

    /**
     * Returns the larger display dimension whatever the orientation, for example 1920 for a
     * 1080x1920 screen.
     */
    private float getScreenLongerSize() {
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        return point.y > point.x ? point.y : point.x;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downRawX = event.getRawX();
                // Raw y is shifted up by the status bar height so it matches the y used for the
                // window position.
                downRawY = event.getRawY() - statusBarHeight;

                break;
            case MotionEvent.ACTION_MOVE:
                moveRawX = event.getRawX();
                moveRawY = event.getRawY() - statusBarHeight;
                updateWindowPosition();
                break;
            case MotionEvent.ACTION_UP:
                // A release within 10 pixels of the press on both axes counts as a tap: a press at
                // (100, 300) and a release at (105, 306) calls click, while a release at (130,
                // 300) starts the slide.
                if (Math.abs(downRawX - event.getRawX()) < 10 && Math.abs(downRawY - (event.getRawY() - getStatusBarHeight())) < 10) {
                    if (clickListener != null) {
                        clickListener.click();
                    }
                } else {
                    animateToEdge(new FloatPoint(event.getRawX(), event.getRawY()), new FloatPoint(getScreenLongerSize(),
                            event.getRawY()));
                }
                break;
        }
        // Always consuming the event keeps the MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    public void setOnClickListener(SipCallFloatWindowView.OnClickListener listener) {
        clickListener = listener;
    }


    public void setText(int text) {
        if (callingButton != null) {
            callingButton.setText(text);
        }
    }

    /**
     * Puts the window's top-left at the finger minus the touch offset inside the view: downX 20
     * and moveRawX 220 give x = 200.
     */
    private void updateWindowPosition() {
        layoutParams.x = (int) (moveRawX - downX);
        layoutParams.y = (int) (moveRawY - downY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Looks up the platform's internal status_bar_height dimension by reflection and converts it
     * to pixels; any failure yields 0, so no offset is applied.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object obj = clazz.newInstance();
            Field field = clazz.getField("status_bar_height");
            int temp = (Integer) field.get(obj);
            return getResources().getDimensionPixelSize(temp);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Slides the window over 500 ms from the release point to the longer screen dimension on x,
     * keeping the same y.
     */
    private void animateToEdge(FloatPoint start, FloatPoint end) {
        moveAnimator = ValueAnimator.ofObject(new PointEvaluator(), start, end);
        moveAnimator.setDuration(500);
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    FloatPoint animatedValue = (FloatPoint) animation.getAnimatedValue();
                    layoutParams.x = (int) (animatedValue.x - downX);
                    // The start and end points carry raw y, so the status bar height and the touch
                    // offset are subtracted here, as during dragging.
                    layoutParams.y = (int) (animatedValue.y - downY - getStatusBarHeight());
                    windowManager.updateViewLayout(SipCallFloatWindowView.this, layoutParams);
                } catch (Exception e) {
                    Logger.e(logTag, "onAnimationUpdate failed");
                }
            }
        });
        moveAnimator.start();
    }

    /**
     * Called only for taps, never after a drag.
     */
    public interface OnClickListener {
        void click();
    }

    class FloatPoint {
        float x;
        float y;

        public FloatPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "MyPoint{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }

    /**
     * ValueAnimator calls evaluate each frame with a fraction from 0 to 1 and uses the returned
     * FloatPoint as the animated value.
     */
    class PointEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (FloatPoint) startValue, (FloatPoint) endValue);
        }

        // Moves the start point itself toward the end point and returns it.
        public FloatPoint interpolate(float fraction, FloatPoint startValue, FloatPoint endValue) {
            startValue.x = startValue.x + (endValue.x - startValue.x) * fraction;
            startValue.y = startValue.y + (endValue.y - startValue.y) * fraction;
            return startValue;
        }
    }

}
