/*
 * Draws a semicircular selector: a dial image centred at a fixed point, option markers spaced
 * evenly along its upper half, and a slider marker the user drags around the arc. Each move event
 * is turned into a change of angle, and the slider is kept on the upper half. On release the
 * slider snaps to the nearest option, and that option's index goes to the listener. Angles are
 * degrees in screen coordinates, so 180 is left, 270 is top and 360 is right. The listener must be
 * set before any touch or setAtPostion call.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.zalrefen.R;

// 自定义view选择策略
public class ViETurnFrameRateView extends View implements View.OnTouchListener {

	/**
	 * Gap in pixels, used both outside the dial radius for the option markers and in the centre
	 * offset.
	 */
	private static final int SPACE = 10;
	private Bitmap bitmapth;
	private Bitmap bitmap;
	private Bitmap mPointBitmap;
	private Bitmap mPointBitmapth;
	private Bitmap mOptionBitmap;
	private Bitmap mOptionBitmapth;
	
	private Paint mPaintText = new Paint();//画笔

	private int mPointNum = 0; // 个数
	private float mPointX = 0; // 原点x坐标
	private float mPointY = 0; // 原点y坐标
	private int mRadius = 0; // 半径
	private int mDegreeDelta; // 每yi个点之间度数

	/**
	 * The single slider marker, kept on a circle 30 pixels inside the dial radius.
	 */
	private Point points; // 滑动到的点
	/**
	 * One marker per option, on a circle SPACE pixels outside the dial radius; the array index
	 * equals each marker's flag.
	 */
	private Point[] outPoints; // 展示点坐标

	boolean onTouch = false; // 触屏移动状态
	private OnTurnplateListener onTurnplateListener;//回调对象
	/**
	 * Signed angle of the previous move event; 0 means this drag has no previous event yet.
	 */
	private int tempDegree = 0; // 临时角
	/**
	 * Index of the selected option, highlighted in onDraw and reported to the listener.
	 */
	private int stopPosition = 0; // 停止位置
	private int slidingPosition = -1; // 滑块位置
	private Vibrator mVibrator;
	private String leftText;	//左边文字
	private String rightText;	//右边文字
	float scale;				//缩放比例

	public ViETurnFrameRateView(Context context) {
		super(context);
	}

	public ViETurnFrameRateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(android.R.color.transparent);//设置Viedw背景颜色是透明的
		// Each attribute is read without a namespace as a resource id and resolved with getString,
		// so number, scale, left and right must refer to string resources; number needs at least
		// 2, because initPoints divides by number - 1.
		mPointNum = Integer.valueOf(this.getResources().getString(
				attrs.getAttributeResourceValue(null, "number", -1)));//点个数
		scale = Float.valueOf(this.getResources().getString(
				attrs.getAttributeResourceValue(null, "scale", 1)));//变焦比例
		leftText = this.getResources().getString(
				attrs.getAttributeResourceValue(null, "left", -1));//左边文字
		rightText = this.getResources().getString(
				attrs.getAttributeResourceValue(null, "right", -1));//右边文字
		// Bitmaps load before init because the radius and centre come from the dial image.
		initBitmap(scale);
		init();
		mVibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * 震动
	 */
	public void vibrate() {
		// Waits 200 ms and then vibrates for 30 ms; a repeat index of -1 plays the pattern once.
		long[] pattern = { 200, 30 }; // 停止 开启
		mVibrator.vibrate(pattern, -1);
	}

	private void initBitmap(float scale) {
		bitmap = small(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.rote), scale);
		bitmapth = small(BitmapFactory.decodeResource(this.getResources(),
				R.drawable.rote_ontouch), scale);
		mPointBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.dian);
		mPointBitmapth = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.dian_th);
		mOptionBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.option);
		mOptionBitmapth = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.option_th);
		// Radius and centre follow the scaled dial width, and the centre sits SPACE + 40 pixels in
		// from the top-left so the outer markers keep a margin; e.g. a 200 px dial gives radius
		// 100 and centre (150, 150).
		mRadius = bitmap.getWidth() / 2;
		mPointX = mRadius + SPACE + 40;
		mPointY = mRadius + SPACE + 40;
	}
    public Bitmap small(Bitmap bitmap,Float scale) {   
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();  
         //计算缩放比例  
        float scaleWidth = scale;  
        float scaleHeight = scale;  
         //取得想要缩放的matrix参数  
        Matrix matrix = new Matrix();  
        // The same factor on both axes, with filtering, so a scale of 0.5 turns a 200x200 image
        // into 100x100.
        matrix.postScale(scaleWidth, scaleHeight);  
         //得到新的图片  
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);   
   } 

	public void init() {
		mPaintText.setColor(Color.BLACK);  //设置画笔颜色
		mPaintText.setStrokeWidth(2);	   //设置画笔粗细
		mPaintText.setAntiAlias(true);	   //设置是否使用抗锯齿功能
		mPaintText.setTextSize(12+6);
		initPoints();
		computeCoordinates(points, mRadius - 30);
		computeCoordinates(outPoints, mRadius + SPACE);

	}

	/**
	 * 初始化角度值
	 */
	private void initPoints() {
		// Integer division: 5 points give 45 degrees, so markers sit at 180, 225, 270, 315 and
		// 360; when 180 does not divide evenly, the last marker falls short of 360.
		mDegreeDelta = 180 / (mPointNum - 1);// 设置角度
		points = new Point(); // 滑动点
		// The slider starts at the left end, on option 0.
		points.angle = 180;
		// 初始化个点
		outPoints = new Point[mPointNum];
		int angle = 180;
		for (int i = 0; i < mPointNum; i++) {
			Point point = new Point();
			point.angle = angle;
			angle = angle + mDegreeDelta;
			point.flag = i;
			outPoints[i] = point;
		}

	}

	/**
	 * 根据触屏位置做相应计算
	 * 
	 * @param x
	 * @param y
	 * @param point
	 */
	private void resetPointAngle(float x, float y, Point point) {
		// Adds the move delta and wraps the angle into 0..360. Angles strictly between 0 and 180
		// are on the lower half, so the slider is pinned to the nearer end. Its x, not yet
		// recomputed for this move, decides which end: left of centre gives 180, otherwise 360.
		int a = computeMigrationAngle(x, y);
		point.angle += a;
		if (point.angle > 360) {
			point.angle -= 360;
		} else if (point.angle < 0) {
			point.angle += 360;
		}

		if (point.angle > 0 && point.angle < 180) {
			if (point.x < mPointX) {
				point.angle = 180;
			} else {
				point.angle = 360;
			}

		}
	}

	/**
	 * 通过角度计算坐标
	 * 
	 * @param points
	 * @param radius
	 *            半径
	 */
	private void computeCoordinates(Point[] points, int radius) {
		for (int i = 0; i < mPointNum; i++) {
			Point point = points[i];
			double angel = point.angle;
			// Degrees become radians; because screen y grows downward, angles 180..360 land on the
			// upper half.
			point.x = mPointX + (float) (radius * Math.cos(angel * Math.PI
					/ 180));
			point.y = mPointY + (float) (radius * Math.sin(angel * Math.PI
					/ 180));
		}
	}

	/**
	 * 通过角度计算坐标
	 * 
	 * @param point
	 * @param radius
	 *            半径
	 */
	private void computeCoordinates(Point point, int radius) {

		double alpha = point.angle;
		point.x = mPointX + (float) (radius * Math.cos(alpha * Math.PI / 180));
		point.y = mPointY + (float) (radius * Math.sin(alpha * Math.PI / 180));
	}

	/**
	 * 计算触屏点相对上一次触屏点偏移的角度
	 * 
	 * @param xTouch
	 * @param yTouch
	 * @return
	 */
	private int computeMigrationAngle(float xTouch, float yTouch) {
		int result;
		float PathX = xTouch - mPointX;
		float PathY = yTouch - mPointY;
		float FXieDu = (float) Math.sqrt(PathX * PathX + PathY * PathY);
		// acos of the normalised x offset gives 0..180, which is negated above the centre; only
		// the change between events is used.
		double PathAngle = Math.acos(PathX / FXieDu);
		int angle = (int) (PathAngle * 180 / Math.PI);
		if (yTouch < mPointY) {
			angle = -angle;
		}
		// The first move of a drag returns 0 because release resets tempDegree; e.g. previous -100
		// and now -90 returns +10, turning the slider clockwise on screen.
		if (tempDegree != 0) {
			result = angle - tempDegree;
		} else {
			result = 0;
		}
		tempDegree = angle;
		return result;
	}

	public interface OnTurnplateListener {

		void onPointTouch(int position);
		void onSetVideoFrame(int position);
	}
    //设置
	public void setOnTurnplateListener(OnTurnplateListener onTurnplateListener) {
		this.onTurnplateListener = onTurnplateListener;

	}

	private int getStopPos(Point point) {
		// Rounds the offset from the left end to the nearest option. E.g. with delta 45 and angle
		// 250 the offset is 70, and 70 / 45 = 1 remainder 25 > 22, so the index is 2. An exact
		// half rounds down.
		int refromAngle = point.angle - 180;
		int id = (refromAngle / mDegreeDelta);
		if (refromAngle % mDegreeDelta > mDegreeDelta / 2) {
			id++;
		}
		
		return id;
	}

	public void setAtPostion(int position) {
		slidingPosition = position;
		stopPosition = position;
		// Puts the slider on the option's angle, and then setNomal snaps it, notifies the listener
		// and redraws.
		points.angle = stopPosition * mDegreeDelta + 180;
		setNomal(points);
	}

	public void setNomal(Point point) {
		// Both callbacks fire with the snapped index, so onTurnplateListener must be non-null
		// here.
		stopPosition = getStopPos(point);

		points.angle = stopPosition * mDegreeDelta + 180;

		computeCoordinates(points, mRadius - 30);
		onTurnplateListener.onPointTouch(stopPosition);
		onTurnplateListener.onSetVideoFrame(stopPosition);
		invalidate();
	}

	public void onSlidingSelected(Point point) {
		// Rounds like getStopPos, except that a remainder equal to half the step passes both tests
		// and the second wins. E.g. delta 45 and offset 67 give remainder 22, so the index is 2.
		int refromAngle = point.angle - 180;
		if (refromAngle % mDegreeDelta <= mDegreeDelta / 2) {
			slidingPosition = refromAngle / mDegreeDelta;
		}
		if (refromAngle % mDegreeDelta >= mDegreeDelta / 2) {
			refromAngle = point.angle - 180;
			slidingPosition = refromAngle / mDegreeDelta + 1;
		}
		stopPosition = slidingPosition;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning false leaves the event unconsumed.
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// All gesture handling happens here, and returning true for every action keeps the whole
		// gesture coming to this view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press only vibrates and switches to the pressed images; it does not move the
			// slider.
			vibrate();
			onTouch = true;
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves count only inside the dial radius, compared as squared distances; outside it
			// the slider stays put and tempDegree keeps its last value.
			if ((event.getX() - mPointX) * (event.getX() - mPointX)
					+ (event.getY() - mPointY) * (event.getY() - mPointY) <= (mRadius)
					* mRadius) {
				onTouch = true;
				resetPointAngle(event.getX(), event.getY(), points);
				computeCoordinates(points, mRadius - 30);
				int position = getStopPos(points);
				// While dragging, only onPointTouch fires with the rounded index; onSetVideoFrame
				// waits for release.
				onTurnplateListener.onPointTouch(position);
				onSlidingSelected(points);

				invalidate();

			}
			break;

		case MotionEvent.ACTION_UP:
			onTouch = false;
			setNomal(points);
			// The reset means the first move of the next drag causes no jump.
			tempDegree = 0;
			break;
		}
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		mPaintText.setTextSize(16);
		if (onTouch) {
			// Both dial images are offset by the unpressed image's size.
			canvas.drawBitmap(bitmapth, mPointX - bitmap.getWidth() / 2, mPointY
					- bitmap.getHeight() / 2, null);
		} else {
			canvas.drawBitmap(bitmap, mPointX - bitmap.getWidth() / 2, mPointY
					- bitmap.getHeight() / 2, null);
		}
		if (onTouch) {
			canvas.drawBitmap(mPointBitmapth, points.x
					- mPointBitmap.getWidth() / 2, points.y
					- mPointBitmap.getHeight() / 2, null);
	
		} else {
			canvas.drawBitmap(mPointBitmap, points.x - mPointBitmap.getWidth()
					/ 2, points.y - mPointBitmap.getHeight() / 2, null);
			
		}
		for (int i = 0; i < mPointNum; i++) {
			// Only the selected option uses the highlighted image, and the offsets use the slider
			// image's size.
			if (stopPosition == i) {
				canvas.drawBitmap(mOptionBitmapth, outPoints[i].x
						- mPointBitmap.getWidth() / 2, outPoints[i].y
						- mPointBitmap.getHeight() / 2, null);	
			} else {

				canvas.drawBitmap(mOptionBitmap, outPoints[i].x
						- mPointBitmap.getWidth() / 2, outPoints[i].y
						- mPointBitmap.getHeight() / 2, null);
				
			}
		}
		

		// Labels sit below the two end markers, and both use outPoints[0].y because angles 180 and
		// 360 share the centre's y; the left label shifts 5 px further left per character.
		canvas.drawText(leftText, outPoints[0].x - mOptionBitmap.getWidth() / 2 - leftText.length()*5, outPoints[0].y
				+ mOptionBitmap.getHeight() / 2 + 20, mPaintText);
		canvas.drawText(rightText,outPoints[mPointNum - 1].x - mOptionBitmap.getWidth() / 2, outPoints[0].y
				+ mOptionBitmap.getHeight() / 2 + 20, mPaintText);

	}

	/**
	 * 设置缩放大小
	 * @param scale
	 */
	public void setScale(float scale){
		// init rebuilds the markers with the slider back at 180, so the slider's angle is restored
		// from stopPosition before redrawing.
		initBitmap(scale);
		init();
		points.angle = stopPosition * mDegreeDelta + 180;
		computeCoordinates(points, mRadius - 30);
		this.requestLayout();
		invalidate();
	}
	/**
	 * angle is in degrees, flag is the option index (unused for the slider), and x and y are the
	 * computed screen position.
	 */
	class Point {
		int angle;
		int flag;
		float x;
		float y;

	}
}
