/*
 * Draws a touch dial for picking one of mPointNum options, laid out clockwise over 275 degrees
 * starting at 135 degrees (lower left, with screen y pointing down). The attribute constructor
 * reads the option count and scale, scales the bitmaps and derives the center and radius, then
 * places the thumb (points) and the option markers (outPoints). Dragging inside the dial turns the
 * thumb by the change in finger angle, skips the gap at the bottom, highlights the nearest option
 * and reports it to the listener. Lifting the finger snaps the thumb onto an option and reports it
 * again through both callbacks. A listener must be set before the first touch or setAtPostion
 * call.
 */
package org.zalrefen.view;

import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.zalrefen.R;

/**
 * 转盘
 *
 */
public class ViETurnBitRateView extends View implements View.OnTouchListener {

    /**
     * Extra distance beyond mRadius for the ring of option markers; the thumb runs on a ring at
     * mRadius - 45.
     */
    private static final int SPACE = 15;
    private boolean onTouch = false;
    private Vibrator mVibrator;
    private Paint mPaintText = new Paint();
    private OnTurnplateListener onTurnplateListener;

    /**
     * Option count, parsed from the "number" attribute; initPoints divides by mPointNum - 1, so it
     * must be at least 2.
     */
    private int mPointNum = 0;
    /**
     * Center of the dial. mPointX and mPointY both equal mRadius + 75, leaving room for labels
     * drawn outside the rim.
     */
    private float mPointX = 0;
    private float mPointY = 0;
    private int mRadius = 0;
    /**
     * Set to 275 / (mPointNum - 1) by integer division; for example, 12 options give 25, and the
     * remainder of the 275 degrees is dropped.
     */
    private int mDegreeDelta; //角度间隔
    private int tempDegree = 0; //记录旋转之前转盘的角度每次确认角度之后重置为0

    /**
     * The draggable thumb; its angle is moved freely while dragging and snapped to an option angle
     * on release.
     */
    private Point points;
    private Point[] outPoints;

    /**
     * Also the option drawn with the highlighted bitmap in onDraw; onSlidingSelected updates it
     * live while dragging.
     */
    private int stopPosition = 0;//滚动停止的位置
    private int slidingPosition = -1;

    /**
     * Dial background; its scaled width sets mRadius, so the other bitmaps are positioned relative
     * to it.
     */
    private Bitmap bitmap;
    private Bitmap bitmapth;
    private Bitmap mPointBitmap, mPointBitmapth;
    private Bitmap mOptionBitmap, mOptionBitmapth;
    float scale;

    /**
     * 半径点对象:
     * <p/>
     * angle是角度 每次旋转角度改变，坐标是根据角度计算的
     * <p/>
     * x,y是点的坐标
     */
    class Point {
        /**
         * Degrees measured clockwise from the positive x axis in screen coordinates, so 90 is
         * straight down. Values above 360 are valid input to the sine and cosine maths.
         */
        int angle; //每个点在圆中的角度
        int flag;
        float x; //点的X坐标
        float y; //点的Y坐标
    }

    public ViETurnBitRateView(Context context) {
        super(context);
    }

    /**
     * Only this constructor loads bitmaps, points and the vibrator; the one-argument constructor
     * leaves them unset.
     */
    public ViETurnBitRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        // "number" and "scale" are read as references to string resources, and that text is then
        // parsed.
        mPointNum = Integer.valueOf(getResources().getString(attrs.getAttributeResourceValue(null, "number",-1)));
        scale = Float.valueOf(getResources().getString(attrs.getAttributeResourceValue(null, "scale",1)));
        initBitmap(scale);
        init();
        mVibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
    }
    //震动
    public void vibrate() {
        // A 200 ms wait, then one 30 ms pulse, played once.
        long[] pattern = {200, 30};
        //      第一个参数是设置震动的模式，数组中数字依次表示（等待的毫秒数，震动的毫秒数，等待的毫秒数，震动的毫秒数，...）；
        // 第二个参数是震动次数，-1表示不重复，0 循环震动
        mVibrator.vibrate(pattern, -1);
    }

    /**
     * Rebuilds all six bitmaps at the given scale, then recomputes the radius and center from the
     * scaled background.
     */
    private void initBitmap(float scale) {
        bitmap = small(BitmapFactory.decodeResource(getResources(), R.drawable.rote), scale);
        bitmapth = small(BitmapFactory.decodeResource(getResources(), R.drawable.rote_ontouch), scale);
        mPointBitmap = small(BitmapFactory.decodeResource(getResources(), R.drawable.dian), scale);
        mPointBitmapth = small(BitmapFactory.decodeResource(getResources(), R.drawable.dian_th), scale);
        mOptionBitmap = small(BitmapFactory.decodeResource(getResources(), R.drawable.option), scale);
        mOptionBitmapth = small(BitmapFactory.decodeResource(getResources(), R.drawable.option_th), scale);

        //计算参数
        mRadius = bitmap.getWidth() / 2;
        mPointX = mRadius + 75;
        mPointY = mRadius + 75;
    }

    /**
     * Returns a filtered copy scaled evenly on both axes; a scale of 0.5 turns a 200x200 bitmap
     * into 100x100.
     */
    public Bitmap small(Bitmap map, Float scale) {
        int w = map.getWidth();
        int h = map.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(map, 0, 0, w, h, matrix, true);
    }

    /**
     * Builds fresh points and outPoints, so the thumb returns to 135 degrees. Then it places the
     * thumb 45 px inside the rim and the markers SPACE px outside it.
     */
    public void init() {

        mPaintText.setColor(Color.BLACK);
        mPaintText.setStrokeWidth(2);
        mPaintText.setAntiAlias(true);
        mPaintText.setTextSize(16);
        initPoints();

        computeCoordinates(points, mRadius - 45);
        computeCoordinates(outPoints, mRadius + SPACE);
    }

    private void initPoints() {
        // Integer division by zero throws here when mPointNum is 1.
        mDegreeDelta = 275 / (mPointNum - 1);
        int i = 0;
        points = new Point();
        points.angle = 135;
        outPoints = new Point[mPointNum];
        while (i < mPointNum) {
            Point point = new Point();
            // Option i sits at 135 + i * mDegreeDelta; with a delta of 25 the last of 12 options
            // is at 410, the same direction as 50.
            point.angle = i * mDegreeDelta + 135;
            point.flag = i;
            outPoints[i] = point;
            i++;
        }
    }

    //重置移动时point
    private void resetPointAngle(float x, float y, Point point) {
        // Adds the change in finger angle since the last move, then wraps the result into 0..360.
        point.angle = point.angle + computeMigrationAngle(x, y);
        if (point.angle > 360) {
            point.angle = point.angle - 360;
        } else if (point.angle < 0) {
            point.angle = point.angle + 360;
        }
        // Angles strictly between 50 and 135 are the unused bottom gap. The thumb's previous x
        // position shows which edge it came from: left of center pins it to 135 (the first
        // option), right pins it to 50 (the end of the arc).
        if ((point.angle > 50) && (point.angle < 135)) {
            if (point.x < mPointX) {
                point.angle = 135;
            } else {
                point.angle = 50;
            }

        }
    }

    // 根据角度计算坐标
    private void computeCoordinates(Point[] pts, int length) {
        int i = 0;
        while (i < mPointNum) {
            Point point = pts[i];
            // Converts polar to screen coordinates around the center; for angle 90 and length 100
            // the point is 100 px straight below the center.
            point.x = mPointX + (float) (length * Math.cos(point.angle * Math.PI / 180));
            point.y = mPointY + (float) (length * Math.sin(point.angle * Math.PI / 180));
            i++;
        }
    }

    // 计算point的坐标
    private void computeCoordinates(Point pts, int length) {
        pts.x = mPointX + (float) (length * Math.cos(pts.angle * Math.PI / 180));
        pts.y = mPointY + (float) (length * Math.sin(pts.angle * Math.PI / 180));

    }

    //计算要移动的角度
    private int computeMigrationAngle(float x, float y) {
        int degree = 0;
        // A touch exactly at the center makes this zero; acos then yields NaN, and the int cast
        // turns that into 0.
        float length = (float) Math.sqrt((x - mPointX) * (x - mPointX) + (y - mPointY) * (y - mPointY));
        // acos gives only 0..180, so the sign flip below is needed to tell the upper half of the
        // dial from the lower.
        degree = (int) (Math.acos((x - mPointX) / length) * 180 / Math.PI);
        //判断象限,小于mPointY时是负值
        if (y < mPointY) {
            degree = -degree;
        }
        int r = 0;
        // Zero doubles as "no previous sample", so the first move after ACTION_UP returns 0 and
        // only records its angle. Crossing the left side, say from 170 to -170, returns -340;
        // resetPointAngle's wrap turns angle 200 into -140 + 360 = 220, the intended +20.
        if (tempDegree != 0) {
            r = degree - tempDegree;
        }
        tempDegree = degree;
        return r;

    }

    //转盘选择事件接口
    public interface OnTurnplateListener {
        void onPointTouch(int position);

        void onSetVideoSize(int i);
    }

    public void setOnTurnplateListener(OnTurnplateListener onTurnplateListener) {
        this.onTurnplateListener = onTurnplateListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Overrides dispatch and never calls super, so onTouchEvent and any OnTouchListener never
        // see these events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                vibrate();
                onTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                //抬起时将point置为正常状态
                onTouch = false;
                // Snaps the thumb and fires both listener callbacks; clearing tempDegree
                // afterwards makes the next drag start fresh.
                setNomal(points);
                invalidate();
                tempDegree = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                //滑动不能在转盘外
                if ((x - mPointX) * (x - mPointX) + (y - mPointY) * (y - mPointY) <= mRadius * mRadius) {
                    onTouch = true;
                    resetPointAngle(event.getX(), event.getY(), points);
                    computeCoordinates(points, mRadius - 45);
                    // The live position is computed from the unsnapped angle before
                    // onSlidingSelected sets the highlight.
                    int position = getStopPos(points);
                    onTurnplateListener.onPointTouch(position);
                    onSlidingSelected(points);
                    invalidate();
                }
                break;

            default:
                break;
        }
        // Returning true consumes every event, including ones outside the dial.
        return true;
    }

    /**
     * Rounds the angle to the nearest option index, and exact halves round down. With delta 25:
     * angle 150 leaves remainder 15 > 12 and gives 1; angle 147 leaves 12 and gives 0.
     */
    private int getStopPos(Point point) {
        int position;
        if (point.angle >= 135) {
            int i = (point.angle - 135) / mDegreeDelta;
            position = (point.angle - 135) % mDegreeDelta > mDegreeDelta / 2 ? i + 1 : i;
        } else {
            // Angles below 135 come after the 360 wrap. The constant 9 equals (360 - 135) /
            // mDegreeDelta only when the delta is 25; then 40 gives 1 + 9 = 10, and remainder 15
            // rounds it to 11.
            int i = point.angle / mDegreeDelta + 9;
            position = point.angle % mDegreeDelta > mDegreeDelta / 2 ? i + 1 : i;
        }
        return position;
    }

    //point回归到最近的选项
    public void setNomal(Point point) {
        // The angle is always written to the points field, whatever Point is passed in; for
        // example, 150 snaps to option 1 at 160 degrees.
        stopPosition = getStopPos(point);

        points.angle = stopPosition * mDegreeDelta + 135;
        computeCoordinates(points, mRadius - 45);
        invalidate();
        // Both callbacks get the same index; onSetVideoSize is called only from here, so only on
        // release or setAtPostion.
        onTurnplateListener.onPointTouch(stopPosition);
        onTurnplateListener.onSetVideoSize(stopPosition);
    }

    //计算子项的滑动位置
    public void onSlidingSelected(Point point) {

        // Like getStopPos, but an exact half matches both tests and the second one wins, so ties
        // round up here. This can highlight a different option than getStopPos reports for the
        // same angle.
        if (point.angle >= 135) {
            if (((point.angle - 135) % mDegreeDelta) <= mDegreeDelta / 2) {
                slidingPosition = (point.angle - 135) / mDegreeDelta;
            }
            if (((point.angle - 135) % mDegreeDelta) >= mDegreeDelta / 2) {
                slidingPosition = (point.angle - 135) / mDegreeDelta + 1;
            }
        } else {
            slidingPosition = point.angle / mDegreeDelta + 9;
            if (point.angle % mDegreeDelta <= mDegreeDelta / 2) {
                slidingPosition = point.angle / mDegreeDelta + 9;
            }
            if (point.angle % mDegreeDelta >= mDegreeDelta / 2) {
                slidingPosition = point.angle / mDegreeDelta + 10;
            }

        }
        // Moves the live highlight; slidingPosition keeps the last value but is not read
        // elsewhere.
        stopPosition = slidingPosition;
    }

    /**
     * Sets the thumb to option i's angle; setNomal then recomputes the index from that angle and
     * notifies the listener, so a listener must already be set.
     */
    public void setAtPostion(int i) {
        stopPosition = i;
        points.angle = stopPosition * mDegreeDelta + 135;
        setNomal(points);
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Reset every frame because the same paint also strokes the lines and arcs.
        mPaintText.setTextSize(16);
        float endY11 = 0;
        Path path = new Path();
        Path path2 = new Path();
        Path path3 = new Path();
        Path path4 = new Path();
        //抗锯齿
        Paint presetMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//使曲线更圆滑
        presetMaskPaint.setStyle(Paint.Style.STROKE);//设置绘制Path为空心
        presetMaskPaint.setStrokeWidth(30);//给画笔设置一个比较粗的效果
        // A transparent stroke, so the label arcs themselves stay invisible and only the text laid
        // along them shows.
        presetMaskPaint.setColor(Color.TRANSPARENT);

        //通过判断当前用户的状态来设置不同的背景图
        if (onTouch) {
            // Both variants are offset by the normal bitmap's size, so the touched variant is
            // assumed to be the same size.
            canvas.drawBitmap(bitmapth, mPointX - bitmap.getWidth() / 2, mPointY - bitmap.getHeight() / 2, null);
        } else {
            canvas.drawBitmap(bitmap, mPointX - bitmap.getWidth() / 2, mPointY - bitmap.getHeight() / 2, null);

        }
        //绘制当前的point位置

        if (onTouch) {
            canvas.drawBitmap(mPointBitmapth, points.x - mPointBitmap.getWidth() / 2, points.y - mPointBitmap.getHeight() / 2, null);
        } else {
            canvas.drawBitmap(mPointBitmap, points.x - mPointBitmap.getWidth() / 2, points.y - mPointBitmap.getHeight() / 2, null);

        }
        //绘制各个节点

        // 各条标注线的终点坐标, 后面画文字和弧线时要用到
        float endY1 = 0;
        float endX9 = 0;
        float endX6 = 0;
        float endX5 = 0;
        float endX2 = 0;
        float endX1 = 0;
        double arcRadius = 0;//弧线的半径
        float endY10 = 0;
        float endY9 = 0;
        float endY5 = 0;
        RectF oval = null;
        // The branches below depend on i == 0 running first, because it creates the oval that
        // later text paths use. Leader end points recorded at lower indices are read at higher
        // ones, and indices beyond mPointNum - 1 never run.
        for (int i = 0; i < mPointNum; i++) {

            if (i == 0) {
                //0位置的拐点坐标
                float startX = outPoints[i].x - mPointBitmap.getWidth() / 3;
                float startY = mPointBitmap.getHeight() / 3 + outPoints[i].y;
                // Extends the vector from the center to the start point by a factor of (mRadius +
                // 10) / mRadius; with a radius of 100, a start 50 px left of center ends 55 px
                // left.
                float endX = mPointX - (mRadius + 10) * (mPointX - startX) / mRadius;
                float endY = mPointY - (mRadius + 10) * (mPointY - startY) / mRadius;

                // The distance from the center to this leader's end sets the radius shared by the
                // label oval (5 percent larger) and the outline arcs drawn after the loop.
                arcRadius = (float) Math.sqrt((mPointX - endX) * (mPointX - endX) + (endY - mPointY) * (endY - mPointY));
                // 放文字的路径所在的矩形
                oval = new RectF((float) (mPointX - 21.0 * arcRadius / 20.0), (float) (mPointY - 21.0 * arcRadius / 20.0),
                        (float) (mPointX + 21.0 * arcRadius / 20.0), (float) (mPointY + 21.0 * arcRadius / 20.0));

                canvas.drawLine(startX, startY, endX, endY, mPaintText);

            }
//          开始画路径画字
            if (i == 1) {
                // Text on each arc spans one mDegreeDelta, starting at the angle of the option it
                // labels.
                path.addArc(oval, 135, mDegreeDelta);

                canvas.drawPath(path, presetMaskPaint);
                canvas.drawTextOnPath("352 * 288", path, 0, 0, mPaintText);

                float startX = 6 + (outPoints[i].x - mPointBitmap.getWidth() / 2);
                float startY = 10 + (outPoints[i].y - mPointBitmap.getHeight() / 2);

                endX1 = mPointX - (mRadius + 15) * (mPointX - startX) / mRadius;
                endY1 = mPointY - (mPointY - startY) / mRadius * (mRadius + 15);

                canvas.drawLine(startX, startY, endX1, endY1, mPaintText);

            }
            if (i == 2) {
                float startX = 6 + (outPoints[i].x - mPointBitmap.getWidth() / 2);
                float startY = 10 + (outPoints[i].y - mPointBitmap.getHeight() / 2);

                endX2 = mPointX - (mRadius + 15) * (mPointX - startX) / mRadius;

                canvas.drawLine(startX, startY, endX2, mPointY - (mPointY - startY) / mRadius * (mRadius + 15),
                        mPaintText);

                // Drawn at index 2 but placed at the end of index 1's leader, half a thumb height
                // above it.
                canvas.drawText("384k", endX1, endY1 - mPointBitmap.getHeight() / 2, mPaintText);

            }


//          开始画路径画字
            if (i == 3) {
                path2.addArc(oval, 135 + mDegreeDelta * 3, mDegreeDelta);

                canvas.drawPath(path2, presetMaskPaint);
                canvas.drawTextOnPath("640 * 480", path2, 0, 0, mPaintText);

            }
            if (i == 5) {
                float startX = outPoints[i].x;
                float startY = outPoints[i].y - mPointBitmap.getHeight() / 2;

                endX5 = mPointX + (mRadius + 10) * (startX - mPointX) / mRadius;
                endY5 = mPointY - (mPointY - startY) / mRadius * (mRadius + 10) - 1;

                canvas.drawLine(startX, startY, endX5, endY5, mPaintText);
            }
//            右下方
            if (i == 6) {
                float startX = outPoints[i].x;
                float startY = outPoints[i].y - mPointBitmap.getHeight() / 3;

                endX6 = 2 + (mPointX + (mRadius + 10) * (startX - mPointX) / mRadius);

                canvas.drawLine(startX, startY, endX6, mPointY - (mPointY - startY) / mRadius * (mRadius + 10) - 2, mPaintText);
                // Placed beside the end of index 5's leader, recorded in the previous iteration.
                canvas.drawText("768k", mPointBitmap.getWidth() / 2 + endX5, mPointBitmap.getHeight() / 2 + endY5, mPaintText);


            }
//          开始画路径画字
            if (i == 7) {
                path3.addArc(oval, 135 + mDegreeDelta * 7, mDegreeDelta);

                canvas.drawPath(path3, presetMaskPaint);
                canvas.drawTextOnPath("720P", path3, 0, 0, mPaintText);

            }
            if (i == 9) {
                float startX = mPointBitmap.getWidth() / 4 + outPoints[i].x;
                float startY = outPoints[i].y;

                endX9 = 2 + (mPointX + (mRadius + 10) * (startX - mPointX) / mRadius);
                endY9 = mPointY - (mPointY - startY) / mRadius * (mRadius + 10);
                canvas.drawLine(startX, startY, endX9, endY9, mPaintText);

            }
            if (i == 10) {
                float startX = mPointBitmap.getWidth() / 3 + outPoints[i].x;
                float startY = outPoints[i].y;

                float endX = (mRadius + 15) * (startX - mPointX) / mRadius + mPointX;
                endY10 = mPointY - (mPointY - startY) / mRadius * (mRadius + 15);
                canvas.drawLine(startX, startY, endX, endY10, mPaintText);
                canvas.drawText("1.5m", endX9 - mPointBitmap.getWidth() / 2, mPointBitmap.getHeight() + endY9, mPaintText);
            }

//          开始画路径画字
            if (i == 11) {
                path4.addArc(oval, 135 + mDegreeDelta * 10, mDegreeDelta);

                canvas.drawPath(path4, presetMaskPaint);
                canvas.drawTextOnPath("1080P", path4, 0, 0, mPaintText);

                float startX = mPointBitmap.getWidth() / 4 + outPoints[i].x;
                float startY = mPointBitmap.getHeight() / 3 + outPoints[i].y;

                float endX = 2 + (mPointX + (mRadius + 10) * (startX - mPointX) / mRadius);
                endY11 = mPointY - (mPointY - startY) / mRadius * (mRadius + 10);
                canvas.drawLine(startX, startY, endX, endY11, mPaintText);

            }

            // Marks the option at stopPosition, which follows the drag live and the snapped index
            // after release.
            if (stopPosition == i) {
                canvas.drawBitmap(mOptionBitmapth,
                        outPoints[i].x - mPointBitmap.getWidth() / 2,
                        outPoints[i].y - mPointBitmap.getHeight() / 2, null);
            } else {
                //普通的选项的背景
                canvas.drawBitmap(mOptionBitmap, outPoints[i].x - mPointBitmap.getWidth() / 2,
                        outPoints[i].y - mPointBitmap.getHeight() / 2, null);
            }

            // The end labels are drawn once, after the last marker, below the first option's y
            // position.
            if (i == mPointNum - 1) {
                canvas.drawText("256k", outPoints[0].x, outPoints[0].y + mOptionBitmap.getHeight() * 3 / 2 , mPaintText);
                canvas.drawText("2m", outPoints[mPointNum - 1].x - mOptionBitmap.getWidth(), outPoints[0].y + mOptionBitmap.getHeight() * 3 / 2 , mPaintText);
            }
        }
        // Switches the shared paint to outline mode for the arcs and restores FILL at the end, so
        // next frame's text is filled.
        mPaintText.setStyle(Paint.Style.STROKE);//画弧
        RectF arcOval = new RectF(mPointX - (float) arcRadius, mPointY - (float) arcRadius,
                mPointX + (float) arcRadius, mPointY + (float) arcRadius);

        // The arc starts at 135 degrees; its sweep comes from how far index 1's leader end sits
        // above the center, plus a fixed 44 degrees.
        canvas.drawArc(arcOval, 135, (int) (Math.asin((mPointY - endY1) / arcRadius) * (180 / Math.PI)) + 44, false, mPaintText);//线
        int leftAngle = (int) (Math.asin((mPointX - endX2) / arcRadius) * (180 / Math.PI));
        int rightAngle = (int) (Math.asin((endX5 - mPointX) / arcRadius) * (180 / Math.PI));
        canvas.drawArc(arcOval, 180 + 6, 75, false, mPaintText);//线
        int startAngle = (int) (Math.asin((mPointX - endX6) / arcRadius) * (180 / Math.PI)) - 1;
        // This arc starts startAngle degrees left of the top (270). It runs past the top to the
        // angle of index 9's leader end, plus 12 degrees.
        canvas.drawArc(arcOval, 270 - startAngle,
                startAngle + (int) (Math.asin((endX9 - mPointX) / arcRadius) * (180 / Math.PI)) + 12, false, mPaintText);//线
        startAngle = (int) (Math.asin((mPointY - endY10) / arcRadius) * (180 / Math.PI));
        canvas.drawArc(arcOval, 360 - startAngle,
                startAngle + (int) (Math.asin((endY11 - mPointY) / arcRadius) * (180 / Math.PI)) + 1, false, mPaintText);//线

        mPaintText.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returning false leaves events unconsumed; all touch handling is in dispatchTouchEvent.
        return false;
    }

    /**
     * Rescales without storing the value in the scale field. init resets the thumb to 135 degrees
     * but leaves stopPosition, so the highlight and thumb can disagree until the next release.
     */
    public void setScale(float scale) {
        initBitmap(scale);
        init();
        requestLayout();
        invalidate();
    }


}
