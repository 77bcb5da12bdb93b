/*
 * Lays out a grid of selectable image tiles and tracks which one is chosen. initScreenMode
 * rebuilds the children from mScreenNum, tags each with its index and picks a wide or standard
 * image by offset. onLayout places them by mMode into a fixed grid with an mScreenSpace gap and
 * hides children beyond the grid's cells. Clicks go through mListenerClick to checkFocus, which
 * keeps at most one tile selected in mFormView and stores its tag in mCurWinID. mCurWinID survives
 * rebuilds, so updateLayout and setmWideScreen restore the selection on the new children.
 */
package org.zalrefen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.zalrefen.R;
import org.zalrefen.utils.AvcFormworkMode;
import org.zalrefen.utils.AvcScrnMode;

public class ViEFormworkLayout extends ViewGroup {

	private final String TAG = "ViFormworkLayout";

	/**
	 * Currently selected child, or null when nothing is selected; cleared on every rebuild and set
	 * again only if a new child's tag matches mCurWinID.
	 */
	private ViEFormworkView mFormView;

	/**
	 * Chooses which layoutXxxView routine onLayout uses.
	 */
	private AvcFormworkMode mMode;

	/**
	 * Number of tiles initScreenMode creates; a grid with fewer cells hides the surplus.
	 */
	private int mScreenNum;

	/**
	 * Gap in pixels around and between cells; halved with integer division between neighbours, so
	 * the default 2 leaves 1 on each side of a shared edge.
	 */
	private int mScreenSpace;

	/**
	 * Per-child cap passed to children in onMeasure; multiplied by the child count for this view's
	 * own requested size.
	 */
	private int mCellWidth;

	private int mCellHeight;

	/**
	 * Selects the wide drawable family instead of the standard one when tiles are built.
	 */
	private boolean mIsWideScreen = false;

	/**
	 * Tag (creation index) of the selected tile, -1 when none has ever been chosen; clearing the
	 * focus does not reset it.
	 */
	private int mCurWinID = -1;

	/**
	 * Inflation path: the formworkMode attribute is read as a tile count, defaulting to the count
	 * of Mode_18_3X6, and the mode is then derived from that count.
	 */
	public ViEFormworkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMode = AvcFormworkMode.Mode_18_3X6;
		mScreenNum = 18;
		mScreenSpace = 2;
		mCellWidth = 0;
		mCellHeight = 0;

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.FormworkLayout);
		// The attribute holds a screen count, not an enum ordinal, which is why it goes through
		// convert rather than being used as the mode directly.
		int mode = a.getInt(R.styleable.FormworkLayout_formworkMode,
				AvcFormworkMode.Mode_18_3X6.getScrnNum());
		mScreenNum = mode;
		mMode = AvcFormworkMode.convert(mScreenNum);

		// Children are built here, so the layout already holds its tiles before it is attached.
		initScreenMode(context);
	}

	/**
	 * Code path: the mode is given and the tile count follows from it, the reverse of the XML
	 * constructor.
	 */
	public ViEFormworkLayout(Context context, AvcFormworkMode mode) {
		super(context);
		mMode = AvcFormworkMode.Mode_18_3X6;
		mScreenNum = 18;
		mScreenSpace = 2;
		mCellWidth = 0;
		mCellHeight = 0;
		mMode = mode;
		mScreenNum = mMode.getScrnNum();
		initScreenMode(context);
	}

	public int getmCurWinID() {
		return mCurWinID;
	}

	public void setmCurWinID(int mCurWinID) {
		this.mCurWinID = mCurWinID;
	}

	/**
	 * Maps the selected tile index to a screen mode; returns null when nothing has been selected,
	 * and any index without a case (for example 1) keeps the initial Mode_1_1X1.
	 */
	public AvcScrnMode getmCurScrMode() {
		if (mCurWinID == -1) {
			return null;
		}
		AvcScrnMode mode = AvcScrnMode.Mode_1_1X1;
		switch (mCurWinID) {
		case 0:
			mode = AvcScrnMode.Mode_1_1X1;
			break;
		case 2:
			mode = AvcScrnMode.Mode_2_1X2_SPACE;
			break;
		case 3:
			mode = AvcScrnMode.Mode_4_2X2;
			break;
		}
		return mode;
	}

	/**
	 * Shared by every tile, so all clicks funnel into the same single-selection logic.
	 */
	protected OnClickListener mListenerClick = new OnClickListener() {
		public void onClick(View v) {
			checkFocus(v);
		}
	};

	/**
	 * 做出相应选定效果，点击一次，选定一个view
	 * 
	 * @param view
	 */
	public void checkFocus(View view) {
		// 所点击的view
		if (null == view) {
			// 触点之外，点击取消所有的选定效果
			if (mFormView != null) {
				mFormView.setSelected(false);
				mFormView = null;
			}
		} else {
			if (null == mFormView) {
				mFormView = (ViEFormworkView) view;
				mFormView.setSelected(true);
			} else if (mFormView.getId() != view.getId()) {
				mFormView.setSelected(false);
				mFormView = (ViEFormworkView) view;
				mFormView.setSelected(true);
			}
			// Recorded even when the selection did not change, so mCurWinID always follows the
			// tile last passed in.
			mCurWinID = (Integer) mFormView.getTag();
		}
	}

	/**
	 * 通过位置选中布局
	 * 
	 * @param position
	 */
	public void selectLayout(int position) {
		// An index outside the children makes getChildAt return null, which takes the
		// clear-selection branch above.
		checkFocus(getChildAt(position));
	}

	/**
	 * 是否为宽屏模式
	 * 
	 * @param isWide
	 */
	public void setmWideScreen(boolean isWide) {
		// Rebuilds all tiles even when the value does not change, because the drawables differ
		// between the two families.
		this.mIsWideScreen = isWide;
		updateLayout();
	}

	/**
	 * 是否为宽屏模式
	 * 
	 * @return
	 */
	public boolean getmWideScreen() {
		return mIsWideScreen;
	}

	/**
	 * 获得全部的surfaceID列表
	 * 
	 * @return
	 */
	public List<Integer> getAllSurfaceID() {
		// Ids are returned in child order, so list index i holds the id of the tile tagged i.
		List<Integer> idList = new ArrayList<Integer>();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			idList.add(getChildAt(i).getId());
		}

		return idList;
	}

	/**
	 * 通过surfaceID获得所在的view
	 * 
	 * @param surfaceID
	 * @return
	 */
	public View getSurface(int surfaceID) {
		// Returns the first child with a matching id, or null when none matches.
		View retSurface = null;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (view.getId() == surfaceID) {
				retSurface = view;
				break;
			}
		}

		return retSurface;
	}

	/**
	 * 刷新 Surface
	 */
	public void updateSurface(int surfaceID) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (view.getId() == surfaceID) {

				break;
			}
		}
	}

	/**
	 * 更新布局
	 */
	public void updateLayout() {
		// Rebuilding discards the old children and mFormView; the selection comes back only
		// through mCurWinID matching a new child's tag.
		initScreenMode(getContext());
		requestLayout();
	}

	protected void initScreenMode(Context context) {
		// Clearing first keeps child indices equal to tags, which the layout switches and
		// getAllSurfaceID rely on.
		removeAllViews();
		mFormView = null;

		int random = (int) Math.random();
		// 按mScreenNum个数创建，多余的在布局时通过可见性隐藏
		for (int i = 0; i < mScreenNum; i++) {
			ViEFormworkView formView = new ViEFormworkView(context);
			formView.setId(random + i);
			formView.setTag(i);

			if (mIsWideScreen) {
				// 宽屏
				formView.setImageResource(R.drawable.img_form_wide_a + i);
			} else {
				// 标准屏
				formView.setImageResource(R.drawable.img_form_nor_a + i);
			}

			// Restores the previous selection after a rebuild, for example mCurWinID 3 reselects
			// the fourth tile.
			if (mCurWinID == i) {
				formView.setSelected(true);
				mFormView = formView;
			}
			formView.setPadding(2, 2, 2, 2);
			formView.setClickable(true);
			formView.setOnClickListener(mListenerClick);
			addView(formView);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST lets each child be as small as it wants, up to one cell.
		int widthSpec = MeasureSpec
				.makeMeasureSpec(mCellWidth, MeasureSpec.AT_MOST);
		int heightSpec = MeasureSpec.makeMeasureSpec(mCellHeight,
				MeasureSpec.AT_MOST);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthSpec, heightSpec);
		}

		// resolveSize reconciles the requested total (one cell per child along each axis) with the
		// parent's constraint, so an EXACTLY spec from the parent wins.
		setMeasuredDimension(
				resolveSize(mCellWidth * count, widthMeasureSpec),
				resolveSize(mCellHeight * count, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the six modes listed here get positions; any other mode value leaves the children
		// where they were.
		switch (mMode) {
		case Mode_2_1X1:
			layoutOneByOneView(l, t, r, b);
			break;
		case Mode_4_2X2:
			layoutTwoByTwoView(l, t, r, b);
			break;
		case Mode_9_3X3:
			layoutThreeByThreeView(l, t, r, b);
			break;
		case Mode_12_3X4:
			layoutThreeByFourView(l, t, r, b);
			break;
		case Mode_16_4X4:
			layoutFourByFourView(l, t, r, b);
			break;
		case Mode_18_3X6:
			layoutThreeBySixView(l, t, r, b);
			break;
		}
	}

	/**
	 * 一拖二布局
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	protected void layoutOneByOneView(int l, int t, int r, int b) {
		// Two cells side by side, each taking the middle half of the height. With width 600,
		// height 400 and gap 2, child 0 is (2,102,299,298) and child 1 is (301,102,598,298).
		int count = getChildCount();
		// Child coordinates are relative to this view, so only the size is taken from l, t, r and
		// b.
		int width = r - l;
		int height = b - t;
		View child;
		for (int i = count - 1; i >= 0; i--) {
			child = getChildAt(i);

			switch (i) {
			case 0:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height / 4 + mScreenSpace,
						width / 2 - mScreenSpace / 2, height * 3 / 4
								- mScreenSpace);
				break;
			case 1:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, height / 4
						+ mScreenSpace, width - mScreenSpace, height
						* 3 / 4 - mScreenSpace);
				break;
			default:
				// Every child after the first two is hidden, so surplus tiles neither draw nor
				// take clicks.
				child.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 两行两列
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	protected void layoutTwoByTwoView(int l, int t, int r, int b) {
		// Equal quarters split at half width and height. With 600 by 300 and gap 2, child 0 is
		// (2,2,299,149) and child 3 is (301,151,598,298), leaving a 2-pixel gap between
		// neighbours.
		int count = getChildCount();
		int width = r - l;
		int height = b - t;
		View child;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);

			switch (i) {
			case 0:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, mScreenSpace, width / 2
						- mScreenSpace / 2, height / 2 - mScreenSpace / 2);
				break;
			case 1:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, mScreenSpace, width
						- mScreenSpace, height / 2 - mScreenSpace / 2);
				break;
			case 2:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height / 2 + mScreenSpace / 2,
						width / 2 - mScreenSpace / 2, height - mScreenSpace);
				break;
			case 3:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, height / 2
						+ mScreenSpace / 2, width - mScreenSpace, height
						- mScreenSpace);
				break;
			default:
				child.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 三行三列
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	protected void layoutThreeByThreeView(int l, int t, int r, int b) {
		// Thirds in both directions, with row-major index order. With 300 by 300 and gap 2, the
		// centre child 4 is (101,101,199,199).
		int count = getChildCount();
		int width = r - l;
		int height = b - t;
		View child;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);

			switch (i) {
			case 0:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, mScreenSpace, width / 3
						- mScreenSpace / 2, height / 3 - mScreenSpace / 2);
				break;
			case 1:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 3 + mScreenSpace / 2, mScreenSpace, width
						* 2 / 3 - mScreenSpace / 2, height / 3 - mScreenSpace
						/ 2);
				break;
			case 2:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 2 / 3 + mScreenSpace / 2, mScreenSpace,
						width - mScreenSpace, height / 3 - mScreenSpace / 2);
				break;
			case 3:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height / 3 + mScreenSpace / 2, width
						/ 3 - mScreenSpace / 2, height * 2 / 3 - mScreenSpace
						/ 2);
				break;
			case 4:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 3 + mScreenSpace / 2,
						height / 3 + mScreenSpace / 2, width * 2 / 3
								- mScreenSpace / 2, height * 2 / 3 - mScreenSpace
								/ 2);
				break;
			case 5:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 2 / 3 + mScreenSpace / 2,
						height / 3 + mScreenSpace / 2, width - mScreenSpace,
						height * 2 / 3 - mScreenSpace / 2);
				break;
			case 6:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height * 2 / 3 + mScreenSpace / 2,
						width / 3 - mScreenSpace / 2, height - mScreenSpace);
				break;
			case 7:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 3 + mScreenSpace / 2, height * 2 / 3
						+ mScreenSpace / 2, width * 2 / 3 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 8:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 2 / 3 + mScreenSpace / 2, height * 2 / 3
						+ mScreenSpace / 2, width - mScreenSpace, height
						- mScreenSpace);
				break;
			default:
				child.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 三行四列
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	protected void layoutThreeByFourView(int l, int t, int r, int b) {
		// Four columns at quarter widths and three rows at third heights, indices row-major. With
		// 400 by 300 and gap 2, child 5 is (101,101,199,199).
		int count = getChildCount();
		int width = r - l;
		int height = b - t;
		View child;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);

			switch (i) {
			case 0:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, mScreenSpace, width / 4
						- mScreenSpace / 2, height / 3 - mScreenSpace / 2);
				break;
			case 1:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 4 + mScreenSpace / 2, mScreenSpace, width
						/ 2 - mScreenSpace / 2, height / 3 - mScreenSpace / 2);
				break;
			case 2:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, mScreenSpace, width
						* 3 / 4 - mScreenSpace / 2, height / 3 - mScreenSpace
						/ 2);
				break;
			case 3:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 3 / 4 + mScreenSpace / 2, mScreenSpace,
						width - mScreenSpace, height / 3 - mScreenSpace / 2);
				break;
			case 4:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height / 3 + mScreenSpace / 2, width
						/ 4 - mScreenSpace / 2, height * 2 / 3 - mScreenSpace
						/ 2);
				break;
			case 5:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 4 + mScreenSpace / 2, height / 3
						+ mScreenSpace / 2, width / 2 - mScreenSpace / 2,
						height * 2 / 3 - mScreenSpace / 2);
				break;
			case 6:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, height / 3
						+ mScreenSpace / 2, width * 3 / 4 - mScreenSpace / 2,
						height * 2 / 3 - mScreenSpace / 2);
				break;
			case 7:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 3 / 4 + mScreenSpace / 2, height / 3
						+ mScreenSpace / 2, width - mScreenSpace, height * 2
						/ 3 - mScreenSpace / 2);
				break;
			case 8:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height * 2 / 3 - mScreenSpace / 2,
						width / 4 + mScreenSpace / 2, height - mScreenSpace);
				break;
			case 9:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 4 + mScreenSpace / 2, height * 2 / 3
						- mScreenSpace / 2, width / 2 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 10:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, height * 2 / 3
						- mScreenSpace / 2, width * 3 / 4 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 11:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 3 / 4 + mScreenSpace / 2, height * 2 / 3
						- mScreenSpace / 2, width - mScreenSpace, height
						- mScreenSpace);
				break;
			default:
				child.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 四行四列
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	protected void layoutFourByFourView(int l, int t, int r, int b) {
		// Quarter splits on both axes, indices row-major. With 400 by 400 and gap 2, child 5 is
		// (101,101,199,199) and child 15 is (301,301,398,398).
		int count = getChildCount();
		int width = r - l;
		int height = b - t;
		View child;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);

			switch (i) {
			case 0:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, mScreenSpace, width / 4
						- mScreenSpace / 2, height / 4 - mScreenSpace / 2);
				break;
			case 1:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 4 + mScreenSpace / 2, mScreenSpace, width
						/ 2 - mScreenSpace / 2, height / 4 - mScreenSpace / 2);
				break;
			case 2:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, mScreenSpace, width
						* 3 / 4 - mScreenSpace / 2, height / 4 - mScreenSpace
						/ 2);
				break;
			case 3:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 3 / 4 + mScreenSpace / 2, mScreenSpace,
						width - mScreenSpace, height / 4 - mScreenSpace / 2);
				break;
			case 4:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height / 4 + mScreenSpace / 2, width
						/ 4 - mScreenSpace / 2, height / 2 - mScreenSpace / 2);
				break;
			case 5:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 4 + mScreenSpace / 2, height / 4
						+ mScreenSpace / 2, width / 2 - mScreenSpace / 2,
						height / 2 - mScreenSpace / 2);
				break;
			case 6:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, height / 4
						+ mScreenSpace / 2, width * 3 / 4 - mScreenSpace / 2,
						height / 2 - mScreenSpace / 2);
				break;
			case 7:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 3 / 4 + mScreenSpace / 2, height / 4
						+ mScreenSpace / 2, width - mScreenSpace, height / 2
						- mScreenSpace / 2);
				break;
			case 8:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height / 2 + mScreenSpace / 2,
						width / 4 - mScreenSpace / 2, height * 3 / 4
								- mScreenSpace / 2);
				break;
			case 9:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 4 + mScreenSpace / 2, height / 2
						+ mScreenSpace / 2, width / 2 - mScreenSpace / 2,
						height * 3 / 4 - mScreenSpace / 2);
				break;
			case 10:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, height / 2
						+ mScreenSpace / 2, width * 3 / 4 - mScreenSpace / 2,
						height * 3 / 4 - mScreenSpace / 2);
				break;
			case 11:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 3 / 4 + mScreenSpace / 2, height / 2
						+ mScreenSpace / 2, width - mScreenSpace, height * 3
						/ 4 - mScreenSpace / 2);
				break;
			case 12:
				child.setVisibility(View.VISIBLE);
				child.layout(mScreenSpace, height * 3 / 4 + mScreenSpace / 2,
						width / 4 - mScreenSpace / 2, height - mScreenSpace);
				break;
			case 13:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 4 + mScreenSpace / 2, height * 3 / 4
						+ mScreenSpace / 2, width / 2 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 14:
				child.setVisibility(View.VISIBLE);
				child.layout(width / 2 + mScreenSpace / 2, height * 3 / 4
						+ mScreenSpace / 2, width * 3 / 4 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 15:
				child.setVisibility(View.VISIBLE);
				child.layout(width * 3 / 4 + mScreenSpace / 2, height * 3 / 4
						+ mScreenSpace / 2, width - mScreenSpace, height
						- mScreenSpace);
				break;
			default:
				child.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 三行六列
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	protected void layoutThreeBySixView(int l, int t, int r, int b) {
		// Six columns at sixth widths and three rows at third heights, indices row-major. With 600
		// by 300 and gap 2, child 7 is (101,101,199,199).
		int count = getChildCount();
		int width = r - l;
		int height = b - t;
		View child;
		for (int i = 0; i < count; i++) {
			child = getChildAt(i);

			// Unlike the other grids, cells here are only positioned and their visibility is left
			// as it is.
			switch (i) {
			case 0:
				child.layout(mScreenSpace, mScreenSpace, width / 6
						- mScreenSpace / 2, height / 3 - mScreenSpace / 2);
				break;
			case 1:
				child.layout(width / 6 + mScreenSpace / 2, mScreenSpace, width
						/ 3 - mScreenSpace / 2, height / 3 - mScreenSpace / 2);
				break;
			case 2:
				child.layout(width / 3 + mScreenSpace / 2, mScreenSpace, width
						/ 2 - mScreenSpace / 2, height / 3 - mScreenSpace / 2);
				break;
			case 3:
				child.layout(width / 2 + mScreenSpace / 2, mScreenSpace, width
						* 2 / 3 - mScreenSpace / 2, height / 3 - mScreenSpace
						/ 2);
				break;
			case 4:
				child.layout(width * 2 / 3 + mScreenSpace / 2, mScreenSpace,
						width * 5 / 6 - mScreenSpace / 2, height / 3
								- mScreenSpace / 2);
				break;
			case 5:
				child.layout(width * 5 / 6 + mScreenSpace / 2, mScreenSpace,
						width - mScreenSpace, height / 3 - mScreenSpace / 2);
				break;
			case 6:
				child.layout(mScreenSpace, height / 3 + mScreenSpace / 2, width
						/ 6 - mScreenSpace / 2, height * 2 / 3 - mScreenSpace
						/ 2);
				break;
			case 7:
				child.layout(width / 6 + mScreenSpace / 2, height / 3
						+ mScreenSpace / 2, width / 3 - mScreenSpace / 2,
						height * 2 / 3 - mScreenSpace / 2);
				break;
			case 8:
				child.layout(width / 3 + mScreenSpace / 2, height / 3
						+ mScreenSpace / 2, width / 2 - mScreenSpace / 2,
						height * 2 / 3 - mScreenSpace / 2);
				break;
			case 9:
				child.layout(width / 2 + mScreenSpace / 2, height / 3
						+ mScreenSpace / 2, width * 2 / 3 - mScreenSpace / 2,
						height * 2 / 3 - mScreenSpace / 2);
				break;
			case 10:
				child.layout(width * 2 / 3 + mScreenSpace / 2, height / 3
						+ mScreenSpace / 2, width * 5 / 6 - mScreenSpace / 2,
						height * 2 / 3 - mScreenSpace / 2);
				break;
			case 11:
				child.layout(width * 5 / 6 + mScreenSpace / 2, height / 3
						+ mScreenSpace / 2, width - mScreenSpace, height * 2
						/ 3 - mScreenSpace / 2);
				break;
			case 12:
				child.layout(mScreenSpace, height * 2 / 3 + mScreenSpace / 2,
						width / 6 - mScreenSpace / 2, height - mScreenSpace);
				break;
			case 13:
				child.layout(width / 6 + mScreenSpace / 2, height * 2 / 3
						+ mScreenSpace / 2, width / 3 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 14:
				child.layout(width / 3 + mScreenSpace / 2, height * 2 / 3
						+ mScreenSpace / 2, width / 2 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 15:
				child.layout(width / 2 + mScreenSpace / 2, height * 2 / 3
						+ mScreenSpace / 2, width * 2 / 3 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 16:
				child.layout(width * 2 / 3 + mScreenSpace / 2, height * 2 / 3
						+ mScreenSpace / 2, width * 5 / 6 - mScreenSpace / 2,
						height - mScreenSpace);
				break;
			case 17:
				child.layout(width * 5 / 6 + mScreenSpace / 2, height * 2 / 3
						+ mScreenSpace / 2, width - mScreenSpace, height
						- mScreenSpace);
				break;
			default:
				// Children past the eighteenth are hidden.
				child.setVisibility(View.GONE);
				break;
			}
		}
	}
}
