/*
 * Creates one rendering SurfaceView per window of the current screen mode and arranges them either
 * in a split-screen layout or with a single window shown full-screen. initScreenMode rebuilds the
 * children whenever the mode changes and gives child i the id mIDSeq + i and the tag i, so window
 * numbers, child indices and ids stay in step. onLayout picks a layout from mFullScreen and
 * mScreenMode; each layout places its children with mScreenSpace gaps and hides the rest. Touches
 * go through onInterceptTouchEvent, which keeps a copy of the last down event, and then
 * onTouchEvent, which on release moves the focus (mCurWinID and the red frame) before detecting
 * clicks and double-clicks and reporting them to the ZTouchListener.
 */
package org.zalrefen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.zalrefen.R;
import org.zalrefen.listener.ZTouchListener;
import org.zalrefen.utils.AvcScrnMode;
import org.zalrefen.utils.AvcScrnTemplate;
import org.zalrefen.video.ZRender;

/** 视频显示区域 */
public class ZScreenLayout extends ViewGroup implements View.OnLongClickListener {

    /** 当前屏幕模式 */
    private AvcScrnMode mScreenMode = AvcScrnMode.Mode_1_1X1;
    /** 是否可以响应事件 */
    private boolean mClickable = false;
    /** 是否全屏显示 */
    private boolean mFullScreen = false;
    /** 是否保持宽高比 */
    private boolean mScale = false;
    /** 当前焦点视频窗口 */
    private SurfaceView mTempView;
    /** 最后一次按下事件 */
    private MotionEvent mLastEvent;
    /** 监听器 */
    private ZTouchListener mListenerMotion;

    /** surface的id起始编号 */
    private int mIDSeq = -1995890431;
    /** 当前焦点窗口或全屏显示的窗口编号 */
    private int mCurWinID = 0;
    /** 当前屏幕个数 */
    private int mScreenNum = 1;
    /** 屏幕的间隔 */
    private int mScreenSpace = 0;
    /** 默认视频窗口的宽度 */
    private int mCellWidth = 0;
    /** 默认视频窗口的高度 */
    private int mCellHeight = 0;

    /** 最后一次点击的窗口号码 */
    private int mLastClickWin = 0;
    /** 最后一次点击的时间点 */
    private long mLastClickTime = 0;

    /**
     * Code-only constructor: the field defaults stay in force, so the mode is 1x1, there is no gap
     * between windows and the cell size is 0.
     */
    public ZScreenLayout(Context context) {
        super(context);
        // Builds the single surface required by the default 1x1 mode.
        initScreenMode(context);
    }

    public ZScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads mode, clickability, gap and cell size from the CustomScreenLayout XML attributes.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomScreenLayout);
        mScreenMode = AvcScrnMode.convert(a.getInt(
                R.styleable.CustomScreenLayout_sreenMode, AvcScrnMode.Mode_1_1X1.getValue()));
        // When false, releases still reach the listener but never move the focus or count as
        // clicks.
        mClickable = a.getBoolean(
                R.styleable.CustomScreenLayout_clickable, false);
        // In the XML path the gap defaults to 1 pixel, unlike the 0 used by the code-only
        // constructor.
        mScreenSpace = a.getDimensionPixelSize(
                R.styleable.CustomScreenLayout_padding, 1);
        // MATCH_PARENT is negative, and onMeasure reads a negative cell size as "no cell size, use
        // the parent's spec size".
        mCellWidth = a.getDimensionPixelSize(
                R.styleable.CustomScreenLayout_cellWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        mCellHeight = a.getDimensionPixelSize(
                R.styleable.CustomScreenLayout_cellHeight, ViewGroup.LayoutParams.MATCH_PARENT);

        // Runs only after the mode attribute is read, so the number of surfaces created matches
        // the configured mode.
        initScreenMode(context);

        a.recycle();
    }

    /**
     * Forwards a long click to this group's own long-click handling and returns true so the event
     * counts as consumed.
     */
    @Override
    public boolean onLongClick(final View view) {
        super.performLongClick();
        return true;
    }

    /*
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Only down events are kept. obtain makes a copy, because the framework may reuse the
        // original event object once dispatch ends.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastEvent = MotionEvent.obtain(ev);
        }

        // The default decision is kept, so the children still receive the gesture after the copy
        // is made.
        return super.onInterceptTouchEvent(ev);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Focus and click handling run only on release. onFocus must run first because onClick
        // reports mCurWinID, which onFocus has just updated.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mClickable) {
                // Raw (screen) coordinates are used because the hit tests compare them against
                // each child's global visible rectangle.
                onFocus((int) ev.getRawX(), (int) ev.getRawY());
                onClick((int) ev.getRawX(), (int) ev.getRawY());
            }
        }
        // The listener receives every event, whatever its action and whether or not mClickable is
        // set.
        if (mListenerMotion != null) {
            mListenerMotion.onMotionEvent(ev);
        }

        return super.onTouchEvent(ev);
    }

    /** 获取上次按下事件 */
    public MotionEvent getLastMotionEvent() {
        // Null until the first down event has been intercepted.
        return mLastEvent;
    }

    /** 监听点击事件 */
    public void setOnMotionEvent(final ZTouchListener listener) {
        mListenerMotion = listener;
    }

    /** 根据设置的格式进行宽高变换 */
    public void setScale(final boolean scale) {
        // Only the single-window layout reads this flag. No relayout is requested here, so the
        // change shows at the next layout pass.
        mScale = scale;
    }

    /**
     * 窗口的ID <br>
     * 在多窗口显示时，表示当前获取焦点的窗口；全屏显示时，一定是全屏显示的窗口
     */
    public int getWinID() {
        // A child index, not a view id. getSurface needs this index, and it adds mIDSeq to get the
        // id.
        return mCurWinID;
    }

    /** 是否全屏显示 */
    public boolean isFullScreen() {
        return mFullScreen;
    }

    /** 检测焦点是不是发生变化 */
    public void checkFocus(final View view) {
        // Keeps at most one highlighted surface in mTempView. A null view clears the highlight
        // back to the white frame.
        if (view == null) {
            if (null != mTempView) {
                mTempView.setSelected(false);
                mTempView.setBackgroundResource(R.drawable.bg_frame_white);
                mTempView = null;
            }
        }
        else if (mTempView == null) {
            // The view must be a SurfaceView. Every child built by initScreenMode is one, so
            // passing a child of this layout meets this.
            mTempView = (SurfaceView) view;
            mTempView.setBackgroundResource(R.drawable.bg_frame_red);
        }
        else if (mTempView.getId() != view.getId()) {
            mTempView.setBackgroundResource(R.drawable.bg_frame_white);
            mTempView = (SurfaceView) view;
            mTempView.setBackgroundResource(R.drawable.bg_frame_red);
        }
    }

    /** 检测点击 */
    public void onClick(final int x, final int y) {
        // Detects single and double clicks. A double click is two releases whose times differ by
        // more than 150 ms and less than 800 ms.
        int num = getChildCount();
        long time = System.currentTimeMillis();
        // In split mode the release must fall inside a child and be on the same child index as the
        // previous hit. In full-screen mode any release counts.
        if (!mFullScreen) {
            // Scans from the last child down, so where rectangles overlap the child added later
            // wins. Both edges are inclusive.
            for (int i = num - 1; i >= 0; i--) {
                View view = getChildAt(i);
                Rect frame = new Rect();
                view.getGlobalVisibleRect(frame);

                if (x >= frame.left && x <= frame.right
                        && y >= frame.top && y <= frame.bottom) {
                    // The time is recorded only when the hit child equals the previous one.
                    // Example: releases at 1000 and 1400 ms on child 2 differ by 400, which is
                    // inside the window, so a double click fires and the time resets to 0. A third
                    // release at 1600 differs by 1600 and is just recorded.
                    if (mLastClickWin == i) {
                        if ((time - mLastClickTime) > 150
                                && (time - mLastClickTime) < 800) {
                            if (mListenerMotion != null) {
                                mListenerMotion.onDoubleClickEvent(0, mCurWinID);
                            }
                            // Resetting to 0 makes the next release count as a first click, so
                            // three quick taps give one double click, not two.
                            mLastClickTime = 0;
                        }
                        else {
                            mLastClickTime = time;
                        }
                    }

                    // Fires on every hit, including the release that also produced a double click,
                    // and it carries the focused window rather than the hit index i.
                    if (mListenerMotion != null) {
                        mListenerMotion.onClickEvent(0, mCurWinID);
                    }
                    mLastClickWin = i;
                    break;
                }
            }
        }
        else {
            // Same timing rule as the split case, but with no hit test, since only one window is
            // visible.
            if ((time - mLastClickTime) > 150
                    && (time - mLastClickTime) < 800) {
                if (mListenerMotion != null) {
                    mListenerMotion.onDoubleClickEvent(0, mCurWinID);
                }
                mLastClickTime = 0;
            }
            else {
                mLastClickTime = time;
            }
        }
    }

    /** 选中 */
    public void onSelect(final int x, final int y) {
        // Unlike onFocus and onClick, this reports the hit child index i itself rather than
        // mCurWinID.
        int num = getChildCount();
        View selected = null;
        for (int i = num - 1; i >= 0; i--) {
            selected = getChildAt(i);
            Rect frame = new Rect();
            selected.getGlobalVisibleRect(frame);

            if (x >= frame.left && x <= frame.right
                    && y >= frame.top && y <= frame.bottom) {
                if (mListenerMotion != null) {
                    mListenerMotion.onSelectEvent(0, i);
                }
                break;
            }
            else {
                // Cleared on a miss, so that after the loop selected is non-null only if some
                // child contained the point.
                selected = null;
            }
        }

        // A point outside every child reports a removal instead of a selection. With no children
        // this always happens.
        if (selected == null && mListenerMotion != null) {
            mListenerMotion.onRemoveEvent();
        }
    }

    /** 检测焦点 */
    public void onFocus(final int x, final int y) {
        int num = getChildCount();
        View view = null;
        // With a single window there is nothing to move the focus between, so both mCurWinID and
        // the highlight stay as they are.
        if (num == 1) {
            return;
        }
        for (int i = num - 1; i >= 0; i--) {
            view = getChildAt(i);
            Rect frame = new Rect();
            view.getGlobalVisibleRect(frame);

            if (x >= frame.left && x <= frame.right
                    && y >= frame.top && y <= frame.bottom) {
                // Stores the child index, which is the same as the window number because
                // initScreenMode adds surfaces in index order.
                mCurWinID = i;
                break;
            }
            else {
                view = null;
            }
        }

        // A miss passes null, which clears the highlight while mCurWinID keeps its old value.
        checkFocus(view);
    }

    /** 设置显示的屏幕布局 */
    public void setLayoutMode(final AvcScrnMode mode) {
        // Setting the current mode again returns early, so the existing surfaces are neither
        // removed nor recreated.
        if (mScreenMode != mode) {
            mScreenMode = mode;

            // Rebuilds the surfaces for the new window count before the relayout places them.
            initScreenMode(getContext());
            requestLayout();
        }
    }

    /** 全屏显示 */
    public void setFullScreen(final boolean fullscreen, final int winId) {
        // winId is a child index. In full-screen mode only the child with this index stays
        // visible, and if no child has it, none is shown.
        mFullScreen = fullscreen;
        mCurWinID = winId;
        requestLayout();
    }

    /** 获取所有surface的id */
    public List<Integer> getAllSurfaceID() {
        // Ids are listed in child order, which for surfaces built by initScreenMode is mIDSeq,
        // mIDSeq + 1, and so on.
        List<Integer> idlist = new ArrayList<Integer>();

        for (int i = 0, num = getChildCount(); i < num; i++) {
            View view = getChildAt(i);
            idlist.add((Integer) view.getId());
        }

        return idlist;
    }

    /** 获取屏幕 */
    public View getSurface(final int win) {
        // win is a zero-based window number. Adding mIDSeq gives the id set in initScreenMode.
        // Returns null if no child has that id.
        for (int i = 0, num = getChildCount(); i < num; i++) {
            View view = getChildAt(i);
            if (view.getId() == win + mIDSeq) {
                return view;
            }
        }

        return null;
    }

    /** 当前屏幕的显示模式 */
    public AvcScrnMode getScreenMode() {
        // Reports the mode that was last set. In full-screen mode this is still the split mode
        // that applies once full-screen ends.
        return mScreenMode;
    }

    /** 查找某个窗口，不做任何刷新 */
    public void updateSurface(final int id) {
        for (int i = 0, num = getChildCount(); i < num; i++) {
            if (getChildAt(i).getId() == id) {
                break;
            }
        }
    }

    /** 初始化屏幕模式 */
    public void initScreenMode(Context context) {
        // Old surfaces are dropped first. mTempView is cleared because it could point at a removed
        // view.
        removeAllViews();
        mTempView = null;

        // The window count for the mode comes from AvcScrnTemplate, and one surface is created for
        // each window.
        mScreenNum = AvcScrnTemplate.getWinNumFormMode(mScreenMode);
        for (int i = 0; i < mScreenNum; i++) {
            SurfaceView surface = ZRender.CreateRenderer(context, false);
            // A single window gets no frame. With several windows each starts with the white
            // frame, and checkFocus switches the focused one to red.
            if (mScreenNum > 1) {
                surface.setBackgroundResource(R.drawable.bg_frame_white);
            }
            // Consecutive ids from mIDSeq let getSurface map a window number to its view. The tag
            // keeps the window number on the view itself.
            surface.setId(mIDSeq + i);
            surface.setTag(i);

            addView(surface);
        }
    }

    /** 移除所有屏幕 */
    public void removeAllSurfaces() {
        // Removes the views only. The mode and window count stay as they are until initScreenMode
        // runs again.
        removeAllViews();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is limited to one cell in each direction, and the layout pass then sets its
        // real bounds.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mCellWidth,
                MeasureSpec.AT_MOST);
        int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(
                mCellHeight, MeasureSpec.AT_MOST);
        int num = getChildCount();
        for (int index = 0; index < num; index++) {
            final View child = getChildAt(index);
            child.measure(childWidthMeasureSpec, childheightMeasureSpec);
        }
        // The wanted size is one cell per child in both directions, and resolveSize caps it to
        // what the parent spec allows. Without a cell size the wanted size is the spec size.
        setMeasuredDimension(
                resolveSize(mCellWidth < 0 ? MeasureSpec.getSize(widthMeasureSpec)
                        : mCellWidth * num, widthMeasureSpec),
                resolveSize(mCellHeight < 0 ? MeasureSpec.getSize(heightMeasureSpec)
                        : mCellHeight * num, heightMeasureSpec));
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, final int left,
            final int top, final int right, final int bottom) {
        // Full-screen mode takes priority over the split mode, which stays unchanged and is used
        // again once full-screen ends.
        if (mFullScreen) {
            layoutFullscreenView(left, top, right, bottom);
        }
        else {
            switch (mScreenMode) {
                case Mode_1_1X1:
                    layoutOneView(left, top, right, bottom);
                    break;
                case Mode_2_1X2_SPACE:
                    layoutOneByOneView(left, top, right, bottom);
                    break;
                case Mode_4_2X2:
                    layoutTwoByTwoView(left, top, right, bottom);
                    break;
                case Mode_6_LT1_RD5:
                    layoutLT1_RD5View(left, top, right, bottom);
                    break;
                // Any mode without its own case is shown as a single window.
                default:
                    layoutOneView(left, top, right, bottom);
                    break;
            }
        }
    }

    /** 全屏显示 */
    protected void layoutFullscreenView(int left, int top, int right, int bottom) {
        // Converts the parent-relative bounds into bounds within this view, inset by the gap.
        // Example: (0,100,1080,1000) with a gap of 1 gives (1,1,1079,899).
        int num = getChildCount();
        right = right - left - mScreenSpace;
        bottom = bottom - top - mScreenSpace;
        left = mScreenSpace;
        top = mScreenSpace;

        for (int index = num - 1; index >= 0; index--) {
            View child = getChildAt(index);
            // mCurWinID is a child index. All other children are set to GONE, so they take no
            // space and are not drawn.
            if (index == mCurWinID) {
                child.setVisibility(View.VISIBLE);
                child.layout(left, top, right, bottom);
            }
            else {
                child.setVisibility(View.GONE);
            }
        }
    }

    /** 一分屏的布局 */
    protected void layoutOneView(int left, int top, int right, int bottom) {
        // Insets the bounds by the gap on all four sides before the aspect-ratio adjustment.
        int num = getChildCount();
        left = left + mScreenSpace;
        top = top + mScreenSpace;
        right = right - mScreenSpace;
        bottom = bottom - mScreenSpace;

        for (int index = num - 1; index >= 0; index--) {
            View child = getChildAt(index);
            if (index == 0) {
                int height = 0;

                child.setVisibility(View.VISIBLE);
                if (mScale) {
                    int width_chg = right - left;
                    int height_chg = bottom - top;
                    // With scaling on, the area shrinks to a 3:2 box centred in the space.
                    // Example: 900x700 gives 600 <= 700, so 50 is trimmed from the top and the
                    // bottom, leaving 900x600.
                    if (width_chg * 2 / 3 <= height_chg) {
                        height = (height_chg - width_chg * 2 / 3) / 2;
                        top = top + height;
                        bottom = bottom - height;
                    }
                    else {
                        // Example for a wide area: 900x500 gives 600 > 500, so (900 - 750) / 2 =
                        // 75 is trimmed from each side, leaving 750x500.
                        height = (width_chg - height_chg * 3 / 2) / 2;
                        left = left + height;
                        right = right - height;
                    }
                }
                // Only the size of the adjusted box is kept. The child is placed at this view's
                // top-left corner, so the centring offsets do not move it.
                child.layout(0, 0, right - left, bottom - top);
                break;
            }
            else {
                child.setVisibility(View.GONE);
            }
        }
    }

    /** 两分屏的布局 */
    protected void layoutOneByOneView(int left, int top, int right, int bottom) {
        final int num = getChildCount();
        // These bounds are relative to this view, like the layouts below.
        final int width = right - left;
        final int height = bottom - top;

        // Two side-by-side halves that fill the middle half of the height. Example: 1000x800 with
        // a gap of 4 gives child 0 (4,204,498,596) and child 1 (502,204,996,596), with a 4-pixel
        // gap between them.
        for (int index = num - 1; index >= 0; index--) {
            View child = getChildAt(index);
            switch (index) {
                case 0:
                    child.setVisibility(View.VISIBLE);
                    child.layout(mScreenSpace,
                            height / 4 + mScreenSpace,
                            width / 2 - mScreenSpace / 2,
                            height * 3 / 4 - mScreenSpace);
                    break;
                case 1:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width / 2 + mScreenSpace / 2,
                            height / 4 + mScreenSpace,
                            width - mScreenSpace,
                            height * 3 / 4 - mScreenSpace);
                    break;
                default:
                    child.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /** 四分屏的布局 */
    protected void layoutTwoByTwoView(int left, int top, int right, int bottom) {
        final int num = getChildCount();
        // Four equal quadrants relative to this view, with half a gap on each side of the centre
        // lines.
        final int width = right - left;
        final int height = bottom - top;

        for (int index = num - 1; index >= 0; index--) {
            View child = getChildAt(index);
            switch (index) {
                // Example: 1000x800 with a gap of 4 gives child 0 (4,4,498,398) and child 3
                // (502,402,996,796).
                case 0:
                    child.setVisibility(View.VISIBLE);
                    child.layout(mScreenSpace,
                            mScreenSpace,
                            width / 2 - mScreenSpace / 2,
                            height / 2 - mScreenSpace / 2);
                    break;
                case 1:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width / 2 + mScreenSpace / 2,
                            mScreenSpace,
                            width - mScreenSpace,
                            height / 2 - mScreenSpace / 2);
                    break;
                case 2:
                    child.setVisibility(View.VISIBLE);
                    child.layout(mScreenSpace,
                            height / 2 + mScreenSpace / 2,
                            width / 2 - mScreenSpace / 2,
                            height - mScreenSpace);
                    break;
                case 3:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width / 2 + mScreenSpace / 2,
                            height / 2 + mScreenSpace / 2,
                            width - mScreenSpace,
                            height - mScreenSpace);
                    break;
                default:
                    child.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /** 左1右3分屏的布局 */
    protected void layoutL1_R3View(int left, int top, int right, int bottom) {
        // Child 0 fills the left two-thirds at full height, and children 1 to 3 stack in the right
        // third, each a third of the height tall.
        final int num = getChildCount();
        final int width = right - left;
        final int height = bottom - top;

        for (int index = num - 1; index >= 0; index--) {
            View child = getChildAt(index);
            switch (index) {
                case 0:
                    child.setVisibility(View.VISIBLE);
                    // These bounds add left and top, so they are in the parent's coordinates.
                    // Example: left=top=0, 900x900, gap 2 gives child 0 (2,2,599,898) and child 1
                    // (601,2,898,299).
                    child.layout(left + mScreenSpace,
                            top + mScreenSpace,
                            left + width * 2 / 3 - mScreenSpace / 2,
                            bottom - mScreenSpace);
                    break;
                case 1:
                    child.setVisibility(View.VISIBLE);
                    child.layout(left + width * 2 / 3 + mScreenSpace / 2,
                            top + mScreenSpace,
                            right - mScreenSpace,
                            top + height / 3 - mScreenSpace / 2);
                    break;
                case 2:
                    child.setVisibility(View.VISIBLE);
                    child.layout(left + width * 2 / 3 + mScreenSpace / 2,
                            top + height / 3 + mScreenSpace / 2,
                            right - mScreenSpace,
                            top + height * 2 / 3 - mScreenSpace / 2);
                    break;
                case 3:
                    child.setVisibility(View.VISIBLE);
                    child.layout(left + width * 2 / 3 + mScreenSpace / 2,
                            top + height * 2 / 3 + mScreenSpace / 2,
                            right - mScreenSpace,
                            bottom - mScreenSpace);
                    break;
                default:
                    child.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /** 上3下一分屏的布局，坐标相对于本控件 */
    protected void layoutB1_T3View(int left, int top, int right, int bottom) {
        final int num = getChildCount();
        final int width = right - left;
        final int height = bottom - top;

        // Child 0 takes the bottom two-thirds at full width, and children 1 to 3 share the top
        // third, each a third of the width wide.
        for (int index = 0; index < num; index++) {
            View child = getChildAt(index);
            switch (index) {
                case 0:
                    child.setVisibility(View.VISIBLE);
                    // Example: 900x600 with a gap of 2 gives child 0 (2,201,898,598) and child 1
                    // (2,2,299,199).
                    child.layout(mScreenSpace,
                            height / 3 + mScreenSpace / 2,
                            width - mScreenSpace,
                            height - mScreenSpace);
                    break;
                case 1:
                    child.setVisibility(View.VISIBLE);
                    child.layout(mScreenSpace,
                            mScreenSpace,
                            width / 3 - mScreenSpace / 2,
                            height / 3 - mScreenSpace / 2);
                    break;
                case 2:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width / 3 + mScreenSpace / 2,
                            mScreenSpace,
                            width * 2 / 3 - mScreenSpace / 2,
                            height / 3 - mScreenSpace / 2);
                    break;
                case 3:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 2 / 3 + mScreenSpace / 2,
                            mScreenSpace,
                            width - mScreenSpace,
                            height / 3 - mScreenSpace / 2);
                    break;
                default:
                    child.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /** 左1右4分屏的布局，坐标相对于本控件 */
    protected void layoutL1_R4View(int left, int top, int right, int bottom) {
        final int num = getChildCount();
        final int width = right - left;
        final int height = bottom - top;

        // Child 0 fills the left three-quarters at full height, and children 1 to 4 stack in the
        // right quarter, each a quarter of the height tall.
        for (int index = 0; index < num; index++) {
            View child = getChildAt(index);
            switch (index) {
                case 0:
                    child.setVisibility(View.VISIBLE);
                    // Example: 800x800 with a gap of 4 gives child 0 (4,4,598,796) and child 1
                    // (602,4,796,198).
                    child.layout(mScreenSpace,
                            mScreenSpace,
                            width * 3 / 4 - mScreenSpace / 2,
                            height - mScreenSpace);
                    break;
                case 1:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 3 / 4 + mScreenSpace / 2,
                            mScreenSpace,
                            width - mScreenSpace,
                            height / 4 - mScreenSpace / 2);
                    break;
                case 2:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 3 / 4 + mScreenSpace / 2,
                            height / 4 + mScreenSpace / 2,
                            width - mScreenSpace,
                            height / 2 - mScreenSpace / 2);
                    break;
                case 3:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 3 / 4 + mScreenSpace / 2,
                            height / 2 + mScreenSpace / 2,
                            width - mScreenSpace,
                            height * 3 / 4 - mScreenSpace / 2);
                    break;
                case 4:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 3 / 4 + mScreenSpace / 2,
                            height * 3 / 4 + mScreenSpace / 2,
                            width - mScreenSpace,
                            height - mScreenSpace);
                    break;
                default:
                    child.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /** 上4下一分屏的布局，坐标相对于本控件 */
    protected void layoutB1_T4View(int left, int top, int right, int bottom) {
        final int num = getChildCount();
        final int width = right - left;
        final int height = bottom - top;

        // Child 0 takes the bottom two-thirds at full width, and children 1 to 4 share the top
        // third, each a quarter of the width wide.
        for (int index = 0; index < num; index++) {
            View child = getChildAt(index);
            switch (index) {
                case 0:
                    child.setVisibility(View.VISIBLE);
                    child.layout(mScreenSpace,
                            height / 3 + mScreenSpace / 2,
                            width - mScreenSpace,
                            height - mScreenSpace);
                    break;
                case 1:
                    child.setVisibility(View.VISIBLE);
                    // Example: 800x600 with a gap of 4 gives child 1 (4,4,198,198) and child 4
                    // (602,4,796,198).
                    child.layout(mScreenSpace,
                            mScreenSpace,
                            width / 4 - mScreenSpace / 2,
                            height / 3 - mScreenSpace / 2);
                    break;
                case 2:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width / 4 + mScreenSpace / 2,
                            mScreenSpace,
                            width / 2 - mScreenSpace / 2,
                            height / 3 - mScreenSpace / 2);
                    break;
                case 3:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width / 2 + mScreenSpace / 2,
                            mScreenSpace,
                            width * 3 / 4 - mScreenSpace / 2,
                            height / 3 - mScreenSpace / 2);
                    break;
                case 4:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 3 / 4 + mScreenSpace / 2,
                            mScreenSpace,
                            width - mScreenSpace,
                            height / 3 - mScreenSpace / 2);
                    break;
                default:
                    child.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /** 左上1右下5分屏的布局，坐标相对于本控件 */
    protected void layoutLT1_RD5View(int left, int top, int right, int bottom) {
        final int num = getChildCount();
        final int width = right - left;
        final int height = bottom - top;

        // Works on a 3x3 grid. Child 0 spans the top-left 2x2 cells, children 1 and 2 fill the
        // right column of the top two rows, and children 3 to 5 fill the bottom row.
        for (int index = 0; index < num; index++) {
            View child = getChildAt(index);
            switch (index) {
                case 0:
                    child.setVisibility(View.VISIBLE);
                    // Example: 900x600 with a gap of 2 gives child 0 (2,2,599,399) and child 5
                    // (601,401,898,598).
                    child.layout(mScreenSpace,
                            mScreenSpace,
                            width * 2 / 3 - mScreenSpace / 2,
                            height * 2 / 3 - mScreenSpace / 2);
                    break;
                case 1:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 2 / 3 + mScreenSpace / 2,
                            mScreenSpace,
                            width - mScreenSpace,
                            height / 3 - mScreenSpace / 2);
                    break;
                case 2:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 2 / 3 + mScreenSpace / 2,
                            height / 3 + mScreenSpace / 2,
                            width - mScreenSpace,
                            height * 2 / 3 - mScreenSpace / 2);
                    break;
                case 3:
                    child.setVisibility(View.VISIBLE);
                    child.layout(mScreenSpace,
                            height * 2 / 3 + mScreenSpace / 2,
                            width / 3 - mScreenSpace / 2,
                            height - mScreenSpace);
                    break;
                case 4:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width / 3 + mScreenSpace / 2,
                            height * 2 / 3 + mScreenSpace / 2,
                            width * 2 / 3 - mScreenSpace / 2,
                            height - mScreenSpace);
                    break;
                case 5:
                    child.setVisibility(View.VISIBLE);
                    child.layout(width * 2 / 3 + mScreenSpace / 2,
                            height * 2 / 3 + mScreenSpace / 2,
                            width - mScreenSpace,
                            height - mScreenSpace);
                    break;
                default:
                    child.setVisibility(View.GONE);
                    break;
            }
        }
    }

}
