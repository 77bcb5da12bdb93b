/*
 * Floats a view in its own window, moves it by touch and remembers its place in SharedPreferences.
 * attach must run first: it sets the window manager, builds layout params from the saved or
 * default position and installs the drag listener. Touch moves rewrite the layout offsets and push
 * them through show, and lifting the finger saves them.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

public class FloatingViewDragger {
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private SharedPreferences prefs;
	private String keyLocationX = "locationX";
	private String keyLocationY = "locationY";
	private View view;
	/**
	 * Expected size; the drag math subtracts half its difference from the view's measured size.
	 */
	private int width;
	private int height;
	private boolean pressed;
	private boolean dragging;
	private boolean moved;
	private boolean attached;
	private boolean disabled;

	private Rect displayFrame = new Rect();
	private OnTouchListener touchListener;

	public FloatingViewDragger(View view, String storeName, int width,
			int height) {
		this.view = view;

		prefs = view.getContext().getSharedPreferences(storeName,
				Context.MODE_PRIVATE);

		this.width = width;
		this.height = height;
	}

	/**
	 * Writes the current layout offsets under fixed keys, so it needs the layoutParams that attach
	 * builds.
	 */
	private void savePosition() {
		Editor editor = prefs.edit();
		editor.putInt(this.keyLocationX, layoutParams.x);
		editor.putInt(this.keyLocationY, layoutParams.y);
		editor.commit();
	}

	/**
	 * Always returns false so events are never consumed, and forwards every event to touchListener
	 * after its own handling.
	 */
	private OnTouchListener dragListener = new OnTouchListener() {
		private float downX, downY;
		private Point originPoint = new Point();
		private Point viewSize = new Point();

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// originPoint is refilled from the clamped current layout position, not from the
				// touch.
				originPoint = clampPosition(originPoint);
				viewSize = viewSize();
				downX = event.getX();
				downY = event.getY();
				setPressed(true);

				setMoved(false);
				break;

			case MotionEvent.ACTION_MOVE:
				originPoint = clampPosition(originPoint);
				viewSize = viewSize();

				// Example: rawX 300, downX 40, width 200 and view width 100 give 300 - 40 - (200 -
				// 100) / 2 = 210, with the half difference in integer division.
				int newX = (int) (event.getRawX() - downX - (width - viewSize.x) / 2);
				int newY = (int) (event.getRawY() - downY - (height - viewSize.y) / 2);

				int dx = Math.abs(newX - originPoint.x);
				int dy = Math.abs(newY - originPoint.y);

				// Start dragging only once the finger has moved more than 20px
				if (!getDisabled() && (getDragging() || dx > 20 || dy > 20)) {
					// Once dragging is set, later moves follow the finger with no threshold.
					setPosition(newX, newY);
					show();

					setDragging(true);
					setMoved(true);
				}
				break;
			// Lifting ends the drag and saves the position even when nothing moved.
			case MotionEvent.ACTION_UP:
				setDragging(false);
				setPressed(false);
				savePosition();
				break;
			}

			if (touchListener != null) {
				touchListener.onTouch(v, event);
			}

			return false;
		}
	};

	/**
	 * Ignores p's own coordinates: clamps layoutParams x and y to at least 0 and so the view fits
	 * the visible frame's width and height, then fills p, or a new Point when p is null.
	 */
	public Point clampPosition(Point p) {
		int x = layoutParams.x;
		int y = layoutParams.y;
		view.getRootView().getWindowVisibleDisplayFrame(displayFrame);

		if (x < 0) {
			x = 0;
		} else if (x + view.getWidth() > displayFrame.width()) {
			x = displayFrame.width() - view.getWidth();
		}

		if (y < 0) {
			y = 0;
		} else if (y + view.getHeight() > displayFrame.height()) {
			y = displayFrame.height() - view.getHeight();
		}

		if (p == null) {
			p = new Point(x, y);
		} else {
			p.x = x;
			p.y = y;
		}
		return p;
	}

	public Point viewSize() {
		int width = view.getWidth();
		int height = view.getHeight();

		return new Point(width, height);
	}

	/**
	 * attached picks addView on the first call and updateViewLayout afterwards; hide clears it so
	 * show can add the view again.
	 */
	public void show() {
		if (attached) {
			windowManager.updateViewLayout(view, layoutParams);
		} else {
			windowManager.addView(view, layoutParams);
			attached = true;
		}
	}

	public void hide() {
		if (attached) {
			windowManager.removeView(view);
			attached = false;
		}
	}

	protected void setPosition(int x, int y) {
		layoutParams.x = x;
		layoutParams.y = y;
	}

	/**
	 * Must run before show or any touch, since both use the window manager and layoutParams set
	 * here.
	 */
	public void attach(WindowManager manager, int defaultX, int defaultY) {
		windowManager = manager;

		layoutParams = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		// Saved offsets win over the defaults and are measured from the centre gravity set above.
		layoutParams.x = prefs.getInt(this.keyLocationX, defaultX);
		layoutParams.y = prefs.getInt(this.keyLocationY, defaultY);
		
		view.setOnTouchListener(dragListener);
	}

	public void attach(WindowManager manager) {
		this.attach(manager, 0, 0);
	}

	public boolean getDragging() {
		return this.dragging;
	}

	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public boolean getDisabled() {
		return this.disabled;
	}

	public void setTouchListener(OnTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public void setMoved(boolean moved) {
		this.moved = moved;
	}
}
