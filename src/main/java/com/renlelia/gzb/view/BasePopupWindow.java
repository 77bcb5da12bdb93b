/*
 * Wraps an Android PopupWindow that dismisses itself on outside touches. Subclasses supply a view
 * through setContentView, may override onPrepare, and call show, which fails without a content
 * view and then applies background, wrap-content size and touch and focus settings.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopupWindow {
	protected PopupWindow popupWindow;
	protected Context context;
	protected View contentView;
	protected WindowManager windowManager;
	protected Drawable background = null;

	public BasePopupWindow(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outside touches arrive here because show turns on outside touchability;
				// returning true consumes the event after dismissing.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}

				return false;
			}
		});

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
	}

	protected void onPrepare() {
		
	}

	protected void onDismiss() {

	}

	protected void show() {
		if (contentView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}

		// Runs before the settings below, so a subclass can still pick a background here.
		onPrepare();
		if (background == null) {
			// With no background given, an empty BitmapDrawable is set so the popup always has
			// one.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
	}

	public void setContentView(View view) {
		this.contentView = view;
		popupWindow.setContentView(view);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

}
