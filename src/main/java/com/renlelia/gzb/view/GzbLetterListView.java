/*
 * A vertical index bar that draws "#" and A to Z in equal-height slots. As the finger moves over
 * it, it highlights the slot under the finger, shows that letter in a floating overlay window and
 * reports it to a listener. init(Context) must run first: it creates the overlay and fills the
 * letter list, and until then the view draws nothing and declines touches. Lifting or cancelling
 * the gesture hides the overlay and clears the highlight.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvitec.uisdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手指按下 onTouchEvent down 手指离开 onTouchEvent up 手指在控件上 onTouchEvent move 手指滑出控件 非onTouchEvent
 * cancel
 */
public class GzbLetterListView extends View {

	OnTouchLetterChangedListener letterChangedListener ;
	/**
	 * Index of the highlighted slot, or -1 when none is highlighted.
	 */
	int currentIndex = -1;
	Paint paint = new Paint();
	private TextView overlayView;
	private Context context;
	private String currentLetter;
	private String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z" };
	/**
	 * Stays empty until init, which appends all 27 letters on each call.
	 */
	private List<String> letterList = new ArrayList<String>();

	/**
	 * 滑动 GzbLetterListView view 事件监听器
	 */
	public interface OnTouchLetterChangedListener {
		/**
		 * 滑动 GzbLetterListView view
		 * 
		 * @param letter
		 *            当前滑动区域的字母
		 */
		void onTouchLetterChanged(String letter);

	}

	public GzbLetterListView(Context context) {
		super(context);
	}

	public GzbLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GzbLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Stores the context used to inflate the overlay and reach the WindowManager.
	 */
	public void init(Context context) {
		this.context = context;
		createOverlayView();
		for (String s : letters) {
			letterList.add(s);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letterList == null || letterList.size() == 0)
			return;
		int height = getHeight();
		int width = getWidth();
		// Slot height uses integer division: a height of 540 over 27 letters gives 20 pixels, and
		// letter i gets its baseline at 20 * (i + 1).
		int singleHeight = height / letterList.size();

		for (int i = 0; i < letterList.size(); i++) {
			// Paint style is set for every letter because paint.reset() at the end of each pass
			// clears the highlight colour and bold, so they never leak into the next letter; the
			// text size is in pixels.
			paint.setColor(getResources().getColor(R.color.blue_0000ff));
			paint.setTypeface(Typeface.SANS_SERIF);
			paint.setAntiAlias(true);
			paint.setTextSize(24);
			if (i == currentIndex) {
				paint.setColor(getResources().getColor(R.color.black_ff000000));
				paint.setFakeBoldText(true);
			}
			// Centres each letter horizontally by subtracting half its measured width.
			float xPos = width / 2 - paint.measureText(letterList.get(i)) / 2;
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letterList.get(i), xPos, yPos, paint);
			paint.reset();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		int action = event.getAction();
		float num = event.getY();
		int oldIndex = currentIndex;
		if (letterList.size() == 0) {
			return false;
		}
		// Maps the touch y to a slot: with 20-pixel slots, y = 65 gives index 3, "C". Truncation
		// toward zero also maps y just above the top, down to minus one slot, to index 0.
		int index = (int) (num / (getHeight() / letterList.size()));

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// The grey background marks the bar as pressed until hideOverlay resets it.
			setBackgroundColor(getResources().getColor(R.color.white_f2f2f2));
			// The highlight and overlay change only when a listener is set, the slot differs from
			// the current one and the index is inside the list.
			if (oldIndex != index && letterChangedListener != null) {
				if (index >= 0 && index < letterList.size()) {
					String letterString = letterList.get(index);
					showLetter(letterString);
					currentIndex = index;
					invalidate();
				}
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (oldIndex != index && letterChangedListener != null) {
				if (index >= 0 && index < letterList.size()) {
					String letterString = letterList.get(index);
					showLetter(letterString);
					currentIndex = index;
					invalidate();
				}
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			hideOverlay();
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			hideOverlay();
			break;
		}

		default:
			break;
		}
		// Returning true once letters exist keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * Uses overlayView, which exists only after init.
	 */
	public void hideOverlay() {
		overlayView.setVisibility(GONE);
		setBackgroundColor(0);
		currentIndex = -1;
		currentLetter = null;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	private void showLetter(String letter) {
		// Compares references rather than contents; letters always come from the same list, so the
		// same slot gives the same reference.
		if (letter != currentLetter) {
			currentLetter = letter;
			overlayView.setText(letter);
			overlayView.setVisibility(View.VISIBLE);
			letterChangedListener.onTouchLetterChanged(letter);
		}
	}

	public void setOnTouchLetterChangedListener(
			OnTouchLetterChangedListener letterChangedListener) {
		this.letterChangedListener = letterChangedListener;
	}

	private void createOverlayView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The overlay has no parent view; it is added as its own application window that takes
		// neither touches nor focus, so input still reaches the views below.
		overlayView = (TextView) inflater.inflate(R.layout.gzb_letter_overlay, null);
		overlayView.setVisibility(View.INVISIBLE);
		overlayView.setBackgroundResource(R.drawable.contact_list_panel_background);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// If adding the window fails, the error is only printed and the overlay stays detached,
		// but later calls on it still work.
		try {
			wm.addView(overlayView, layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
