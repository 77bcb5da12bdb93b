/*
 * Splits its area into ViETemplateView windows arranged by an AvcScrnMode, tracks which window the
 * user touched, and reports selection and double taps to a ZTouchListener. initScreenMode builds
 * one child per window the mode needs. onMeasure sizes them from the cell attributes. onLayout
 * dispatches on mFullScreen and the mode to one of the layout methods, each of which places
 * children by index and hides the rest with GONE. On every ACTION_UP, touch handling runs onFocus
 * and then onClick, so the hit test updates mCurWinID before a double tap is reported with it.
 * Window text is a label with the window number, optionally extended by rows of mTemplateScrnInfo
 * that updateLayout applies.
 */
package org.zalrefen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.zalrefen.R;
import org.zalrefen.listener.ZTouchListener;
import org.zalrefen.utils.AvcScrnMode;
import org.zalrefen.utils.AvcScrnTemplate;

/**
 * The layout is also the long-click listener of every child it creates, so a long press on any
 * window is raised again as a long click of the layout itself.
 */
public class ViETemplateLayout extends ViewGroup implements View.OnLongClickListener {

	private final String TAG = "ViETemplateLayout";

	private final int PADDING = 4;

	/**
	 * Current arrangement. It fixes both how many children initScreenMode creates and which layout
	 * method onLayout calls, so it is changed through setLayoutMode, which rebuilds the children
	 * to match.
	 */
	private AvcScrnMode mScreenMode = AvcScrnMode.Mode_1_1X1;

	/**
	 * When true, onLayout ignores mScreenMode and shows only the child at mFullScreenWinIndex. It
	 * also switches onClick to its own timing-based double-tap test and makes onFocus do nothing.
	 */
	private boolean mFullScreen = false;

	/**
	 * Chooses the coordinate source in onTouchEvent: false uses the raw screen coordinates of the
	 * event, true uses coordinates relative to this view.
	 */
	private boolean mInDialog = false;

	/**
	 * Index of the child shown alone in full-screen mode; an index outside 0 to child count minus
	 * one leaves every child hidden.
	 */
	private int mFullScreenWinIndex = 0;

	/**
	 * Identifier of this layout that is handed back with every select and double-tap callback, so
	 * one listener can tell several layouts apart.
	 */
	private int mScreenID = 0;
	/**
	 * Index of the child last hit by onFocus; onClick reports it with double taps. It starts at 0
	 * and is not reset when the children are rebuilt.
	 */
	private int mCurWinID = 0;
	/**
	 * Number of windows created for the current mode; updateLayout iterates up to it and expects a
	 * child at each index.
	 */
	private int mScreenNum = 1;
	/**
	 * Pixel gap kept between neighbouring windows and along the outer edge. Layouts add or
	 * subtract mScreenSpace / 2 on each side of an inner boundary, so with 4 px two neighbours end
	 * and start 2 px either side of it, 4 px in total. With an odd 5 the integer half is 2, so
	 * inner gaps become 4 px while the outer margins stay 5.
	 */
	private int mScreenSpace = 0;

	/**
	 * Size limit each child is measured against and, multiplied by the child count, the size this
	 * layout asks for in onMeasure. The XML constructor defaults both to -1; the one-argument
	 * constructor leaves them at 0.
	 */
	private int mCellWidth, mCellHeight;

	/**
	 * Optional receiver of raw motion, select and double-tap events; every use checks it for null
	 * first.
	 */
	private ZTouchListener mListenerMotion;

	/**
	 * The child currently marked selected by checkFocus, or null. initScreenMode clears it because
	 * the views it could point to are removed.
	 */
	private ViETemplateView mTempView;
	/**
	 * Time in milliseconds of the previous ACTION_UP handled in full-screen mode, compared with
	 * the next one to detect a double tap.
	 */
	private long mLastClickTime = 0;

	/**
	 * Private copy of the most recent ACTION_DOWN seen by onInterceptTouchEvent, exposed through
	 * getLastMotionEvent.
	 */
	private MotionEvent mLastEvent;

	/**
	 * Per-window text rows supplied by setTemplateScrnInfo: row i feeds child i, with column 0
	 * read as a name and column 1 as a broadcast type.
	 */
	private String[][] mTemplateScrnInfo;

	/**
	 * Code-only constructor: keeps the field defaults (1X1 mode, no gap, cell size 0) and builds
	 * the single window for that mode.
	 */
	public ViETemplateLayout(Context context) {
		super(context);
		initScreenMode(context);
	}

	/**
	 * XML constructor: reads the mode, gap and cell size from the CustomScreenLayout attributes,
	 * using 1X1, 1 px and -1 when an attribute is absent, then builds the windows for the chosen
	 * mode.
	 */
	public ViETemplateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomScreenLayout);
		// The attribute stores the mode's integer value, which AvcScrnMode.convert turns back into
		// the enum.
		mScreenMode = AvcScrnMode.convert(a.getInt(
				R.styleable.CustomScreenLayout_sreenMode,
				AvcScrnMode.Mode_1_1X1.getValue()));
		mScreenSpace = a.getDimensionPixelSize(R.styleable.CustomScreenLayout_padding, 1);
		mCellWidth = a.getDimensionPixelSize(R.styleable.CustomScreenLayout_cellWidth, -1);
		mCellHeight = a.getDimensionPixelSize(R.styleable.CustomScreenLayout_cellHeight, -1);
		// initScreenMode runs only after every attribute is read, so the child count matches the
		// parsed mode; the TypedArray is recycled once nothing more is read from it.
		initScreenMode(context);
		a.recycle();

	}

	/**
	 * Registers the listener for every touch event, window-selection hit and double tap; passing
	 * null stops all callbacks.
	 */
	public void setOnMotionEvent(ZTouchListener listener) {
		mListenerMotion = listener;
	}

	/**
	 * The id set here is what listener callbacks report as the screen id; it has no effect on
	 * placement.
	 */
	public void setmScreenID(int mScreenID) {
		this.mScreenID = mScreenID;
	}

	public int getmScreenID() {
		return mScreenID;
	}

	/**
	 * Index of the child last hit by onFocus, not its view id.
	 */
	public int getmCurWinID() {
		return mCurWinID;
	}

	/**
	 * Installed on every child by initScreenMode. It raises the child's long press again as a long
	 * click of this layout, so a long-click listener set on the layout fires for any window.
	 * Returning true marks the child's long press as handled.
	 */
	@Override
	public boolean onLongClick(View v) {
		super.performLongClick();

		return true;
	}

	/**
	 * Keeps an independent copy of each ACTION_DOWN before the event reaches a child, because the
	 * framework reuses MotionEvent objects after dispatch. Whether to intercept is still left to
	 * the default behaviour.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastEvent = MotionEvent.obtain(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Handles touches that reach the layout itself. On ACTION_UP it runs onFocus first, so
	 * mCurWinID names the window under the finger, and then onClick, which reports a double tap
	 * with that index. Swapping the two calls would report the previously focused window.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Outside a dialog the raw screen position is used, inside one the position relative
			// to this view; either is then compared with each child's getGlobalVisibleRect.
			if (!mInDialog) {
				onFocus((int) ev.getRawX(), (int) ev.getRawY());
				onClick((int) ev.getRawX(), (int) ev.getRawY());
			} else {
				onFocus((int) ev.getX(), (int) ev.getY());
				onClick((int) ev.getX(), (int) ev.getY());
			}
		}

		// Every action, not only ACTION_UP, goes to the listener, and it does so after the focus
		// and click handling above.
		if (mListenerMotion != null) {
			mListenerMotion.onMotionEvent(ev);
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * Returns the copy stored by onInterceptTouchEvent, or null before any ACTION_DOWN has been
	 * seen.
	 */
	public MotionEvent getLastMotionEvent() {
		return mLastEvent;
	}

	/**
	 * Hit-tests the point against each child's global visible rectangle and, on a hit, reports
	 * this layout's screen id with the child's index. Children are checked from the last index
	 * down, so where windows overlap, as in the picture-in-picture mode, the child drawn on top
	 * wins. Points on an edge count as inside. Returns false when no child contains the point.
	 */
	public boolean onSelect(int x, int y) {
		boolean flag = false;
		int nCurCount = getChildCount();

		for (int i = nCurCount - 1; i >= 0; i--) {
			View v = getChildAt(i);
			Rect rc = new Rect();
			v.getGlobalVisibleRect(rc);
			if (x >= rc.left && x <= rc.right && y >= rc.top && y <= rc.bottom) {
				if (mListenerMotion != null) {
					mListenerMotion.onSelectEvent(mScreenID, i);
				}

				flag = true;
				break;
			}
		}

		if (!flag && mListenerMotion != null) {
		}

		return flag;
	}

	/**
	 * Moves the selected state to v. A null v clears the current selection. A different view,
	 * compared by id, is selected and the old one deselected. Passing the view already selected
	 * changes nothing. v must be a ViETemplateView, as every child built by initScreenMode is, and
	 * the distinct ids given there keep windows apart.
	 */
	public void checkFocus(View v) {
		if (v == null) {
			if (mTempView != null) {
				mTempView.setSelected(false);
				mTempView = null;
			}
		} else {
			if (mTempView == null) {
				mTempView = (ViETemplateView) v;
				mTempView.setSelected(true);
			} else if (mTempView.getId() != v.getId()) {
				mTempView.setSelected(false);
				mTempView = (ViETemplateView) v;
				mTempView.setSelected(true);
			}
		}
	}

	/**
	 * Detects a double tap at the given point. In the normal layout it finds the topmost child
	 * containing the point and lets that child decide through checkDoubleClick with the current
	 * time; in full-screen mode it uses its own time window instead. Either way the event carries
	 * mScreenID and mCurWinID, so onFocus must already have run for the same point.
	 */
	public void onClick(int x, int y) {

		int count = getChildCount();
		long nClickTime = System.currentTimeMillis();

		// A point that falls in no child is ignored here; the loop simply ends without a callback.
		if (!mFullScreen) {
			for (int i = count - 1; i >= 0; i--) {
				View v = getChildAt(i);
				Rect rc = new Rect();
				v.getGlobalVisibleRect(rc);
				if (x >= rc.left && x <= rc.right && y >= rc.top && y <= rc.bottom) {
					// The decision is left to the child that was hit, given the single timestamp
					// taken for this up.
					if (((ViETemplateView) v).checkDoubleClick(nClickTime)) {
						if (mListenerMotion != null) {
							mListenerMotion.onDoubleClickEvent(mScreenID, mCurWinID);
						}
					}

					break;
				}
			}
		} else {
			// Two ups count as a double tap when they are more than 150 ms and less than 800 ms
			// apart. Example: ups at 1000 and 1400 ms differ by 400 and fire; ups at 1000 and 1100
			// differ by 100 and do not. The time is stored on every up, so a third tap is measured
			// against the second.
			if (nClickTime - mLastClickTime > 150 && nClickTime - mLastClickTime < 800) {
				// 双击事件
				if (mListenerMotion != null) {
					mListenerMotion.onDoubleClickEvent(mScreenID, mCurWinID);
				}
			}
			mLastClickTime = nClickTime;
		}
	}

	/**
	 * Points mCurWinID and the selection at the topmost child containing the point. A miss passes
	 * null to checkFocus, clearing the selection, but leaves mCurWinID at its old value. In
	 * full-screen mode nothing changes, so mCurWinID keeps whatever it held before full screen was
	 * entered.
	 */
	public void onFocus(int x, int y) {

		int count = getChildCount();
		View v = null;

		if (!mFullScreen) {
			for (int i = count - 1; i >= 0; i--) {
				View child = getChildAt(i);
				Rect rc = new Rect();
				child.getGlobalVisibleRect(rc);
				if (x >= rc.left && x <= rc.right && y >= rc.top && y <= rc.bottom) {
					v = child;
					mCurWinID = i;
					break;
				}
			}

			checkFocus(v);
		}
	}

	/**
	 * Marks the child at nWinIndex selected without recording it in mTempView, so checkFocus will
	 * not deselect it later. The index must lie between 0 and the child count minus one, since
	 * getChildAt returns null outside that range.
	 */
	public void selectLayout(int nWinIndex) {
		ViETemplateView view = (ViETemplateView) getChildAt(nWinIndex);
		view.setSelected(true);
	}

	/**
	 * Switching to a different mode discards all windows and creates as many as the new mode
	 * needs, so their text, selection and ids start over. Text from mTemplateScrnInfo is not
	 * applied again until updateLayout runs. Setting the current mode does nothing.
	 */
	public void setLayoutMode(AvcScrnMode mode) {
		if (mScreenMode != mode) {
			mScreenMode = mode;
			initScreenMode(getContext());
			requestLayout();
		}
	}

	/**
	 * Always requests a new layout, even when the values are unchanged. Leaving full screen
	 * restores the windows because every normal layout method sets each child VISIBLE or GONE
	 * again.
	 */
	public void setFullScreen(boolean full, int index) {
		mFullScreen = full;
		mFullScreenWinIndex = index;

		requestLayout();
	}

	/**
	 * Must match where the layout is hosted, since onTouchEvent chooses raw or view-relative
	 * coordinates by this flag.
	 */
	public void setmInDialog(boolean mInDialog) {
		this.mInDialog = mInDialog;
	}

	/**
	 * Keeps the array reference and immediately applies its rows to the windows.
	 */
	public void setTemplateScrnInfo(String[][] mTemplateScrnInfo) {
		this.mTemplateScrnInfo = mTemplateScrnInfo;
		updateLayout();
	}

	/**
	 * Sets each window's label and broadcast type from the matching row. A row with a name gives
	 * the label, the 1-based window number, a newline and the name, plus the type from column 1. A
	 * row with a null name resets the window to the plain label and a null type. Windows past the
	 * end of the array keep their text, and rows past mScreenNum are ignored. Each used row must
	 * be non-null and, when its name is set, hold at least two entries.
	 */
	public void updateLayout() {
		if (mTemplateScrnInfo != null) {
			int length = mTemplateScrnInfo.length;
			for (int i = 0; i < mScreenNum; i++) {
				ViETemplateView v = (ViETemplateView) getChildAt(i);

				if (i < length) {
					if (mTemplateScrnInfo[i][0] != null) {

						v.setBroadcastType(mTemplateScrnInfo[i][1]);

						// Example: index 2 with row {"Cam", "x"} yields the label, then "3", a
						// newline and "Cam", with "x" as the broadcast type.
						StringBuffer txt = new StringBuffer();
						txt.append(getContext().getString(R.string.str_HD));
						txt.append(i + 1).append("\n");
						txt.append(mTemplateScrnInfo[i][0]);
						v.setText(txt.toString());
					} else {
						v.setBroadcastType(null);
						v.setText(getContext().getString(R.string.str_HD) + (i + 1));
					}
				}
			}
		}
	}

	/**
	 * Collects the view ids of all children in child order; these are the ids that getSurface
	 * matches.
	 */
	public List<Integer> getAllSurfaceID() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			int id = v.getId();

			list.add(id);
		}

		return list;
	}

	/**
	 * Linear search for the first child with the given view id; returns null when none matches.
	 */
	public View getSurface(int id) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v.getId() == id) {
				return v;
			}
		}
		return null;
	}

	public void updateSurface(int id) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			if (v.getId() == id) {
				break;
			}
		}
	}

	/**
	 * Rebuilds the children from scratch for mScreenMode and resets the selection, since the
	 * previously selected view is among those removed. Each new window gets the label and its
	 * 1-based number, 18 size text, is clickable and sends long presses to onLongClick. Callers
	 * other than the constructors must request a layout afterwards, as setLayoutMode does.
	 */
	protected void initScreenMode(Context context) {
		// 删除所有控件
		removeAllViews();
		mTempView = null;
		// 根据模式获取窗口个数，
		mScreenNum = AvcScrnTemplate.getWinNumFormMode(mScreenMode);

		int startId = (int) Math.random();
		for (int i = 0; i < mScreenNum; i++) {
			// 创建相应个数的窗口，
			ViETemplateView v = new ViETemplateView(context);
			// Ids are startId plus the index, so they are distinct among the children and increase
			// in child order.
			v.setId(startId + i);
			v.setText(context.getString(R.string.str_HD) + (i + 1));
			v.setTextSize(18);
			v.setClickable(true);
			v.setOnLongClickListener(this);

			addView(v);
		}

	}

	/**
	 * Measures every child with at most one cell in each direction, then asks for the cell size
	 * times the child count in both directions and lets resolveSize fit that to the parent's
	 * constraint. Example: 100 by 80 cells and 4 children want 400 by 320; an exact 800 px width
	 * spec makes the width 800, an at-most 300 spec makes it 300. onLayout does not use the
	 * measured child sizes; it sets every child's bounds directly.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// AT_MOST lets a child come out smaller than a cell but never larger.
		int childWidth = MeasureSpec.makeMeasureSpec(mCellWidth,
				MeasureSpec.AT_MOST);
		int childHeight = MeasureSpec.makeMeasureSpec(mCellHeight,
				MeasureSpec.AT_MOST);

		View child = null;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);
			child.measure(childWidth, childHeight);
		}

		setMeasuredDimension(
				resolveSize(mCellWidth * count, widthMeasureSpec),
				resolveSize(mCellHeight * count, heightMeasureSpec));
	}

	/**
	 * Picks the arrangement: full screen overrides the mode; otherwise each listed mode maps to
	 * one layout method, and any other mode falls back to the single-window layout. Children are
	 * placed in this view's own coordinates, so l and t only matter through the width and height
	 * they produce.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (mFullScreen) {
			layoutFullscreenView(l, t, r, b);
		} else {
			switch (mScreenMode) {
			case Mode_1_1X1:
				layout1X1View(l, t, r, b);
				break;
			case Mode_2_P_P:
				layoutP_PView(l, t, r, b);
				break;
			case Mode_2_1X2_SPACE:
				layout1X2SpaceView(l, t, r, b);
				break;
			case Mode_4_2X2:
				layout2X2View(l, t, r, b);
				break;
			case Mode_12_3X4:
				layout3X4View(l, t, r, b);
				break;
			case Mode_10_T2_B2X4:
				layoutT2_B2X4View(l, t, r, b);
				break;
			case Mode_13_IN1_RD12:
				layoutIN1_RD12View(l, t, r, b);
				break;
			case Mode_6_LT1_RD5:
				layoutLT1_RD5View(l, t, r, b);
				break;
			case Mode_6_T2_B4:
				layoutT2_B4View(l, t, r, b);
				break;
			case Mode_8_LT1_RD7:
				layoutLT1_RD7View(l, t, r, b);
				break;

			case Mode_9_3X3:
				layout3X3View(l, t, r, b);
				break;
			case Mode_16_4X4:
				layout4X4View(l, t, r, b);
				break;
			default:
				layout1X1View(l, t, r, b);
				break;
			}
		}
	}

	/**
	 * Shows only the child at mFullScreenWinIndex, filling the view minus mScreenSpace on every
	 * side, and sets every other child GONE. Example: 800 by 600 with a 4 px gap places it at (4,
	 * 4, 796, 596).
	 */
	protected void layoutFullscreenView(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		int left = mScreenSpace;
		int top = mScreenSpace;
		int right = width - mScreenSpace;
		int bottom = height - mScreenSpace;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);
			if (i == mFullScreenWinIndex) {
				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same geometry as the full-screen layout, but always for child 0, with every other child
	 * hidden.
	 */
	protected void layout1X1View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		int left = mScreenSpace;
		int top = mScreenSpace;
		int right = width - mScreenSpace;
		int bottom = height - mScreenSpace;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);
			if (i == 0) {
				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Child 0 fills the view; child 1 is an inset in the lower-right third, pulled in by twice the
	 * gap from the right and bottom edges. Example for 800 by 600 with a 4 px gap: child 0 at (4,
	 * 4, 796, 596), child 1 at (534, 402, 792, 592). Child 1 is drawn after child 0 and hit-tested
	 * before it, so taps on the inset reach the inset rather than the window behind it.
	 */
	protected void layoutP_PView(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			// The switch index is the child index; the default case hides any child beyond the
			// slots this arrangement places.
			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = width - mScreenSpace;
				int bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				// 2 * (width / 3) divides before doubling, so a width of 800 starts the inset at
				// 532 + 2 rather than at 533 + 2.
				left = 2 * (width / 3) + mScreenSpace / 2;
				top = 2 * (height / 3) + mScreenSpace / 2;
				right = width - (mScreenSpace * 2);
				bottom = height - (mScreenSpace * 2);

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Two windows side by side in the middle half of the height, leaving the top and bottom
	 * quarters empty. Example for 800 by 600 with a 4 px gap: child 0 at (4, 154, 398, 446), child
	 * 1 at (402, 154, 796, 446); the 4 px from 398 to 402 is the gap split across the vertical
	 * centre line.
	 */
	protected void layout1X2SpaceView(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = (height / 4) + mScreenSpace;
				int right = (width / 2) - mScreenSpace / 2;
				int bottom = (height * 3 / 4) - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 4) + mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height * 3 / 4) - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Two windows side by side over the full height, split at half the width. Example for 800 by
	 * 600 with a 4 px gap: (4, 4, 398, 596) and (402, 4, 796, 596). Other children are hidden.
	 */
	protected void layout1X2FullView(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = (width / 2) - mScreenSpace / 2;
				int bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Four equal windows in two rows of two, filled row by row. Example for 800 by 600 with a 4 px
	 * gap: child 0 at (4, 4, 398, 298), child 1 at (402, 4, 796, 298), child 2 at (4, 302, 398,
	 * 596), child 3 at (402, 302, 796, 596).
	 */
	protected void layout2X2View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			int left = 0, top = 0, right = 0, bottom = 0;

			switch (i) {
			case 0:
				left = mScreenSpace;
				top = mScreenSpace;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = mScreenSpace;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One large window over the left two thirds and three stacked windows in the right third, top
	 * to bottom. Example for 900 by 600 with a 4 px gap: child 0 at (4, 4, 598, 596), then (602,
	 * 4, 896, 198), (602, 202, 896, 398) and (602, 402, 896, 596).
	 */
	protected void layoutL1_R3View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = (width * 2 / 3) - mScreenSpace / 2;
				int bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One large window over the lower two thirds and three windows across the top third, left to
	 * right; child 0 is the large one even though it sits below the others. Example for 900 by 600
	 * with a 4 px gap: child 0 at (4, 202, 896, 596), children 1 to 3 at (4, 4, 298, 198), (302,
	 * 4, 598, 198) and (602, 4, 896, 198).
	 */
	protected void layoutB1_T3View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = (height / 3) + mScreenSpace / 2;
				int right = width - mScreenSpace;
				int bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = mScreenSpace;
				top = mScreenSpace;
				right = (width / 3) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width / 3) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Twelve windows on a grid of four columns and three rows, filled row by row, with column
	 * boundaries at quarters of the width and row boundaries at thirds of the height. Example for
	 * 800 by 600 with a 4 px gap: child 0 at (4, 4, 198, 198) and child 5, the second column of
	 * the middle row, at (202, 202, 398, 398).
	 */
	protected void layout3X4View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = (width / 4) - mScreenSpace / 2;
				int bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;
			// Children 4 to 7 form the middle row, between the one-third and two-thirds lines of
			// the height.
			case 4:
				left = mScreenSpace;
				top = (height / 3) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 5:
				left = (width / 4) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 6:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 7:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 8:
				left = mScreenSpace;
				top = (height * 2 / 3) - mScreenSpace / 2;
				right = (width / 4) + mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 9:
				left = (width / 4) + mScreenSpace / 2;
				top = (height * 2 / 3) - mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 10:
				left = (width / 2) + mScreenSpace / 2;
				top = (height * 2 / 3) - mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 11:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height * 2 / 3) - mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Two windows across the top half, then eight windows in two rows of four across the bottom
	 * half, each a quarter wide and a quarter of the height tall. Example for 800 by 600 with a 4
	 * px gap: child 0 at (4, 4, 398, 298), child 2 at (4, 302, 198, 448), child 9 at (602, 452,
	 * 796, 596).
	 */
	protected void layoutT2_B2X4View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = (width / 2) - mScreenSpace / 2;
				int bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			// Children 2 to 5 form the upper row of the bottom half, between the half and
			// three-quarter lines; children 6 to 9 form the lower row below it.
			case 2:
				left = mScreenSpace;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width / 4) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;
			case 4:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 5:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 6:
				left = mScreenSpace;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 7:
				left = (width / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;
			case 8:
				left = (width / 2) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 9:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A four by four grid whose central two by two block is one window, child 0, with the twelve
	 * cells around it filled row by row: children 1 to 4 across the top, 5 and 6 at the left and
	 * right of the second row, 7 and 8 on the third, and 9 to 12 across the bottom. Example for
	 * 800 by 600 with a 4 px gap: child 0 at (202, 152, 598, 448) and child 6 at (602, 152, 796,
	 * 298).
	 */
	protected void layoutIN1_RD12View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			// No edge of the centre window touches the border, so it takes a half gap on all four
			// sides.
			case 0:
				int left = (width / 4) + mScreenSpace / 2;
				int top = (height / 4) + mScreenSpace / 2;
				int right = (width * 3 / 4) - mScreenSpace / 2;
				int bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = mScreenSpace;
				top = mScreenSpace;
				right = (width / 4) - mScreenSpace / 2;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;
			case 4:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			// Children 5 to 8 sit at the left and right edges only; the two middle columns of
			// these rows belong to child 0.
			case 5:
				left = mScreenSpace;
				top = (height / 4) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 6:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 7:
				left = mScreenSpace;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;
			case 8:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 9:
				left = mScreenSpace;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 10:
				left = (width / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 11:
				left = (width / 2) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 12:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One window over the left three quarters at full height and four stacked windows in the right
	 * quarter, each a quarter of the height. Example for 800 by 600 with a 4 px gap: child 0 at
	 * (4, 4, 598, 596), child 1 at (602, 4, 796, 148), child 4 at (602, 452, 796, 596).
	 */
	protected void layoutL1_R4View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = (width * 3 / 4) - mScreenSpace / 2;
				int bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 4:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One window over the lower two thirds and four windows across the top third, each a quarter
	 * of the width. Example for 800 by 600 with a 4 px gap: child 0 at (4, 202, 796, 596), child 1
	 * at (4, 4, 198, 198), child 4 at (602, 4, 796, 198).
	 */
	protected void layoutB1_T4View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = (height / 3) + mScreenSpace / 2;
				int right = width - mScreenSpace;
				int bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = mScreenSpace;
				top = mScreenSpace;
				right = (width / 4) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 4:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A three by three grid whose top-left two by two block is child 0. Children 1 and 2 fill the
	 * right column of the first two rows, and 3 to 5 fill the bottom row left to right. Example
	 * for 900 by 600 with a 4 px gap: child 0 at (4, 4, 598, 398), child 2 at (602, 202, 896,
	 * 398), child 5 at (602, 402, 896, 596).
	 */
	protected void layoutLT1_RD5View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = (width * 2 / 3) - mScreenSpace / 2;
				int bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = mScreenSpace;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width / 3) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 4:
				left = (width / 3) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 5:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Two windows split the top two thirds into halves, and four windows split the bottom third
	 * into quarters. Example for 800 by 600 with a 4 px gap: child 0 at (4, 4, 398, 398), child 1
	 * at (402, 4, 796, 398), child 2 at (4, 402, 198, 596), child 5 at (602, 402, 796, 596).
	 */
	protected void layoutT2_B4View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = (width / 2) - mScreenSpace / 2;
				int bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = mScreenSpace;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width / 4) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 4:
				left = (width / 2) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 5:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A four by four grid whose top-left three by three block is child 0. Children 1 to 3 fill the
	 * right column of the first three rows, and 4 to 7 fill the bottom row left to right. Example
	 * for 800 by 600 with a 4 px gap: child 0 at (4, 4, 598, 448), child 3 at (602, 302, 796,
	 * 448), child 4 at (4, 452, 198, 596).
	 */
	protected void layoutLT1_RD7View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = (width * 3 / 4) - mScreenSpace / 2;
				int bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 1:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 3:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 4:
				left = mScreenSpace;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 5:
				left = (width / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 6:
				left = (width / 2) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 7:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Nine equal windows in three rows of three, filled row by row with boundaries at thirds.
	 * Because width * 2 / 3 multiplies before dividing, a width of 800 puts the second boundary at
	 * 533, while width / 3 puts the first at 266. Example for 900 by 600 with a 4 px gap: child 4,
	 * the centre, at (302, 202, 598, 398).
	 */
	protected void layout3X3View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = width / 3 - mScreenSpace / 2;
				int bottom = height / 3 - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 1:
				left = (width / 3) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;

			case 3:
				left = mScreenSpace;
				top = (height / 3) + mScreenSpace / 2;
				right = (width / 3) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 4:
				left = (width / 3) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 5:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 6:
				left = mScreenSpace;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width / 3) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 7:
				left = (width / 3) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 8:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sixteen equal windows in four rows of four, filled row by row with boundaries at quarters of
	 * each side. Example for 800 by 600 with a 4 px gap: child 5 at (202, 152, 398, 298) and child
	 * 15 at (602, 452, 796, 596).
	 */
	protected void layout4X4View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = width / 4 - mScreenSpace / 2;
				int bottom = height / 4 - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 1:
				left = (width / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;

			case 3:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 4:
				left = mScreenSpace;
				top = (height / 4) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 5:
				left = (width / 4) + mScreenSpace / 2;
				top = (height / 4) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 6:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 4) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 7:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 8:
				left = mScreenSpace;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 9:
				left = (width / 4) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 10:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 11:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 3 / 4) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 12:
				left = mScreenSpace;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 13:
				left = (width / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 14:
				left = (width / 2) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = (width * 3 / 4) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 15:
				left = (width * 3 / 4) + mScreenSpace / 2;
				top = (height * 3 / 4) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Twenty-five windows in five rows of five, filled row by row with boundaries at fifths of
	 * each side; children past index 24 are hidden. Example for 1000 by 500 with a 4 px gap: child
	 * 12, the centre, at (402, 202, 598, 298).
	 */
	protected void layout5X5View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = width / 5 - mScreenSpace / 2;
				int bottom = height / 5 - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 1:
				left = (width / 5) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 2 / 5) - mScreenSpace / 2;
				bottom = (height / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width * 2 / 5) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 3 / 5) - mScreenSpace / 2;
				bottom = (height / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;

			case 3:
				left = (width * 3 / 5) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 4 / 5) - mScreenSpace;
				bottom = (height / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;

			case 4:
				left = (width * 4 / 5) + mScreenSpace;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 5:
				left = mScreenSpace;
				top = (height / 5) + mScreenSpace / 2;
				right = (width / 5) - mScreenSpace / 2;
				bottom = (height * 2 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 6:
				left = (width / 5) + mScreenSpace / 2;
				top = (height / 5) + mScreenSpace / 2;
				right = (width * 2 / 5) - mScreenSpace / 2;
				bottom = (height * 2 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 7:
				left = (width * 2 / 5) + mScreenSpace / 2;
				top = (height / 5) + mScreenSpace / 2;
				right = (width * 3 / 5) - mScreenSpace / 2;
				bottom = (height * 2 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 8:
				left = (width * 3 / 5) + mScreenSpace / 2;
				top = (height / 5) + mScreenSpace / 2;
				right = (width * 4 / 5) - mScreenSpace / 2;
				bottom = (height * 2 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 9:
				left = (width * 4 / 5) + mScreenSpace / 2;
				top = (height / 5) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 2 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 10:
				left = mScreenSpace;
				top = (height * 2 / 5) + mScreenSpace / 2;
				right = (width / 5) - mScreenSpace / 2;
				bottom = (height * 3 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 11:
				left = (width / 5) + mScreenSpace / 2;
				top = (height * 2 / 5) + mScreenSpace / 2;
				right = (width * 2 / 5) - mScreenSpace / 2;
				bottom = (height * 3 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 12:
				left = (width * 2 / 5) + mScreenSpace / 2;
				top = (height * 2 / 5) + mScreenSpace / 2;
				right = (width * 3 / 5) - mScreenSpace / 2;
				bottom = (height * 3 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 13:
				left = (width * 3 / 5) + mScreenSpace / 2;
				top = (height * 2 / 5) + mScreenSpace / 2;
				right = (width * 4 / 5) - mScreenSpace / 2;
				bottom = (height * 3 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 14:
				left = (width * 4 / 5) + mScreenSpace / 2;
				top = (height * 2 / 5) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 3 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 15:
				left = mScreenSpace;
				top = (height * 3 / 5) + mScreenSpace / 2;
				right = (width / 5) - mScreenSpace / 2;
				bottom = (height * 4 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 16:
				left = (width / 5) + mScreenSpace / 2;
				top = (height * 3 / 5) + mScreenSpace / 2;
				right = (width * 2 / 5) - mScreenSpace / 2;
				bottom = (height * 4 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 17:
				left = (width * 2 / 5) + mScreenSpace / 2;
				top = (height * 3 / 5) + mScreenSpace / 2;
				right = (width * 3 / 5) - mScreenSpace / 2;
				bottom = (height * 4 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 18:
				left = (width * 3 / 5) + mScreenSpace / 2;
				top = (height * 3 / 5) + mScreenSpace / 2;
				right = (width * 4 / 5) - mScreenSpace / 2;
				bottom = (height * 4 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 19:
				left = (width * 4 / 5) + mScreenSpace / 2;
				top = (height * 3 / 5) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 4 / 5) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 20:
				left = mScreenSpace;
				top = (height * 4 / 5) + mScreenSpace / 2;
				right = (width / 5) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 21:
				left = (width / 5) + mScreenSpace / 2;
				top = (height * 4 / 5) + mScreenSpace / 2;
				right = (width * 2 / 5) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 22:
				left = (width * 2 / 5) + mScreenSpace / 2;
				top = (height * 4 / 5) + mScreenSpace / 2;
				right = (width * 3 / 5) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 23:
				left = (width * 3 / 5) + mScreenSpace / 2;
				top = (height * 4 / 5) + mScreenSpace / 2;
				right = (width * 4 / 5) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 24:
				left = (width * 4 / 5) + mScreenSpace / 2;
				top = (height * 4 / 5) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Thirty-six windows in six rows of six, filled row by row with boundaries at sixths; the
	 * second, third and fourth boundaries are written as thirds and halves, which are the same
	 * lines. Example for 1200 by 600 with a 4 px gap: child 14, the third column of the third row,
	 * at (402, 202, 598, 298).
	 */
	protected void layout6X6View(int l, int t, int r, int b) {
		View v = null;

		int count = getChildCount();
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < count; i++) {
			v = getChildAt(i);

			switch (i) {
			case 0:
				int left = mScreenSpace;
				int top = mScreenSpace;
				int right = width / 6 - mScreenSpace / 2;
				int bottom = height / 6 - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 1:
				left = (width / 6) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width / 3) - mScreenSpace / 2;
				bottom = (height / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 2:
				left = (width / 3) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;

			case 3:
				left = (width / 2) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = (height / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;

			case 4:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = mScreenSpace;
				right = (width * 5 / 6) - mScreenSpace / 2;
				bottom = (height / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;

			case 5:
				left = (width * 5 / 6) + mScreenSpace / 2;
				top = mScreenSpace;
				right = width - mScreenSpace;
				bottom = (height / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);

				break;
			case 6:
				left = mScreenSpace;
				top = (height / 6) + mScreenSpace / 2;
				right = (width / 6) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 7:
				left = (width / 6) + mScreenSpace / 2;
				top = (height / 6) + mScreenSpace / 2;
				right = (width / 3) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 8:
				left = (width / 3) + mScreenSpace / 2;
				top = (height / 6) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 9:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 6) + mScreenSpace / 2;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 10:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height / 6) + mScreenSpace / 2;
				right = (width * 5 / 6) - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 11:
				left = (width * 5 / 6) + mScreenSpace / 2;
				top = (height / 6) + mScreenSpace / 2;
				right = width - mScreenSpace / 2;
				bottom = (height / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 12:
				left = mScreenSpace;
				top = (height / 3) + mScreenSpace / 2;
				right = (width / 6) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 13:
				left = (width / 6) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = (width / 3) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 14:
				left = (width / 3) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 15:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 16:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = (width * 5 / 6) - mScreenSpace / 2;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 17:
				left = (width * 5 / 6) + mScreenSpace / 2;
				top = (height / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height / 2) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 18:
				left = mScreenSpace;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 6) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 19:
				left = (width / 6) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 3) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 20:
				left = (width / 3) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 21:
				left = (width / 2) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 22:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = (width * 5 / 6) - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 23:
				left = (width * 5 / 6) + mScreenSpace / 2;
				top = (height / 2) + mScreenSpace / 2;
				right = width - mScreenSpace / 2;
				bottom = (height * 2 / 3) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 24:
				left = mScreenSpace;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width / 6) - mScreenSpace / 2;
				bottom = (height * 5 / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 25:
				left = (width / 6) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width / 3) - mScreenSpace / 2;
				bottom = (height * 5 / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 26:
				left = (width / 3) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = (height * 5 / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 27:
				left = (width / 2) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = (height * 5 / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 28:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = (width * 5 / 6) - mScreenSpace / 2;
				bottom = (height * 5 / 6) - mScreenSpace / 2;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 29:
				left = (width * 5 / 6) + mScreenSpace / 2;
				top = (height * 2 / 3) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = (height * 5 / 6) - mScreenSpace / 2;
				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 30:
				left = mScreenSpace;
				top = (height * 5 / 6) + mScreenSpace / 2;
				right = (width / 6) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 31:
				left = (width / 6) + mScreenSpace / 2;
				top = (height * 5 / 6) + mScreenSpace / 2;
				right = (width / 3) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 32:
				left = (width / 3) + mScreenSpace / 2;
				top = (height * 5 / 6) + mScreenSpace / 2;
				right = (width / 2) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 33:
				left = (width / 2) + mScreenSpace / 2;
				top = (height * 5 / 6) + mScreenSpace / 2;
				right = (width * 2 / 3) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 34:
				left = (width * 2 / 3) + mScreenSpace / 2;
				top = (height * 5 / 6) + mScreenSpace / 2;
				right = (width * 5 / 6) - mScreenSpace / 2;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			case 35:
				left = (width * 5 / 6) + mScreenSpace / 2;
				top = (height * 5 / 6) + mScreenSpace / 2;
				right = width - mScreenSpace;
				bottom = height - mScreenSpace;

				v.setVisibility(View.VISIBLE);
				v.layout(left, top, right, bottom);
				break;

			default:
				v.setVisibility(View.GONE);
			}
		}
	}

}
