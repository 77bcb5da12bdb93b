/*
 * Lets the user drag this layout with one finger, shifting it by the finger's offset on each move
 * event. A press outside its locally visible area is declined.
 */
package org.zalrefen.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ZDragRLayout extends RelativeLayout {

	private int mPreviousx = 0;
	private int mPreviousy = 0;

	public ZDragRLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 检测是否被选中返回true；没有被选中返回false
	 * 
	 * @param x
	 * @param y
	 * @return boolean;
	 */

	protected boolean checkIsSlectedIn(int x, int y) {
		Rect rectBounds = new Rect();
		this.getLocalVisibleRect(rectBounds);
		return rectBounds.contains(x, y);
	}

	/** 处理触摸事件 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int eventaction = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			mPreviousx = x;
			mPreviousy = y;
			// Returning false on ACTION_DOWN means the rest of this gesture is not delivered here.
			if (!checkIsSlectedIn(x, y))
				return false;
			break;
		case MotionEvent.ACTION_MOVE:

			int offsetx = x - mPreviousx;
			int offsety = y - mPreviousy;
			int left = getLeft();
			int top = getTop();
			if (offsetx != 0 || offsety != 0) {
				layout(left+offsetx, top+offsety, left + offsetx + getWidth(),
						top + offsety + getHeight());
			}
			// Event coordinates are relative to this view, which has just moved by the offset, so
			// the anchor stays where it was; e.g. previous 50 and x 60 give offset 10 and an
			// anchor of 50 again.
			mPreviousx = x - offsetx;
			mPreviousy = y - offsety;
			break;
		default:
			break;
		}
		return true;
	}
}
