/*
 * Callbacks for select, click and double-click at x/y, removal, and raw motion events.
 */
package org.zalrefen.listener;

import android.view.MotionEvent;

public interface ZTouchListener {
	void onSelectEvent(int x, int y);

	void onClickEvent(int x, int y);

	void onDoubleClickEvent(int x, int y);

	void onRemoveEvent();

	void onMotionEvent(MotionEvent event);
}
