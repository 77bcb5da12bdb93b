/*
 * Lays out children like a RelativeLayout while letting chosen children be dragged by one shared
 * ViewDragHelper. A child becomes draggable when captured: it gets its own ViewDragDelegate stored
 * in a view tag, and DispatchCallback, the helper's single callback, reads that tag to route each
 * drag event to the child's delegate. Ids declared in XML are queued during construction and
 * captured only in onFinishInflate, once the children exist. On each layout the delegates either
 * record a child's laid-out position or put it back where the last drag left it. A released child
 * can be slid back to its origin after a delay through DelayedAutoBack on the main looper.
 */
package com.renlelia.gzb.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvitec.sdk.utils.WeakReferenceHandler;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.Preconditions;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ViewGroup which enable inner children view afforded the Feature that support drag with ViewDragHelper !
 */
public class DragRelativeLayout extends RelativeLayout {
    private final static String TAG = DragRelativeLayout.class.getSimpleName();

    /**
     * Children that are currently draggable, in capture order; created lazily by getCapturedViews
     * and pruned in onLayout when a child no longer belongs to this layout.
     */
    private Set<View> capturedViews;
    /**
     * Ids read from XML that wait for the children to be inflated; null until the first id is
     * queued and again after captureDeferredViews consumes them.
     */
    private Set<Integer> pendingViewIds;

    /**
     * Defaults copied onto each new delegate in captureChildView; the horizontal, vertical and
     * capture setters also push their changes to delegates that already exist.
     */
    private boolean dragEdgeEnabled;
    private int trackedEdges;
    private boolean dragHorizontalEnabled;
    private boolean dragVerticalEnabled;
    private boolean dragCaptureEnabled;

    /**
     * The one callback given to dragHelper; it keeps no per-view state itself and reads each
     * child's delegate from that child's tag.
     */
    private DispatchCallback<ViewDragDelegate> callback;
    private ViewDragHelper dragHelper;

    /**
     * Handed only to delegates created while it is set, in captureChildView.
     */
    private OnViewPositionChanged positionListener;


    public DragRelativeLayout(Context context) {
        this(context, null);
    }

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds the helper with sensitivity 1, which keeps the helper's default touch slop, applies
     * the defaults, then overrides them from XML attributes.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        callback = new DispatchCallback<>();
        dragHelper = ViewDragHelper.create(this, 1f, callback);
        dragEdgeEnabled = false;
        trackedEdges = ViewDragHelper.EDGE_LEFT;
        dragHorizontalEnabled = true;
        dragVerticalEnabled = true;
        dragCaptureEnabled = true;

        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ViewDragHelper, defStyleAttr, defStyleRes);
        // The TypedArray must be recycled whatever happens, hence the finally.
        try {
            dragEdgeEnabled = a.getBoolean(R.styleable.ViewDragHelper_enable_drag_edge, dragEdgeEnabled);
            trackedEdges = a.getInt(R.styleable.ViewDragHelper_affected_edge, trackedEdges);
            dragHorizontalEnabled = a.getBoolean(R.styleable.ViewDragHelper_enable_drag_horizontal, dragHorizontalEnabled);
            dragVerticalEnabled = a.getBoolean(R.styleable.ViewDragHelper_enable_drag_vertical, dragVerticalEnabled);

            // The attribute points to an array resource of view ids; 0 means the attribute is
            // absent, so nothing is queued.
            int capturedViewIdsRawResId = a.getResourceId(R.styleable.ViewDragHelper_multiple_captured_views, 0);
            if (capturedViewIdsRawResId > 0) {//Parse capture view ids defined by Android XML
                TypedArray capturedViewIdsRawArray = res.obtainTypedArray(capturedViewIdsRawResId);
                try {
                    int capturedViewIdsRawCount = capturedViewIdsRawArray.length();
                    Logger.i(TAG, "The id's name of captured views defined by 'Attribute:multiple_captured_views' " + "int XML: \n" + "(Total count = " + capturedViewIdsRawCount + ")");

                    int[] capturedViewsIds = new int[capturedViewIdsRawCount];
                    for (int i = 0; i < capturedViewIdsRawCount; i++) {
                        int capturedViewId = capturedViewIdsRawArray.getResourceId(i, 0);

                        capturedViewsIds[i] = capturedViewId;
                        Logger.i(TAG, "capturedViewsIds[" + i + "] = " + res.getResourceName(capturedViewId) + "(" + Integer.toHexString(capturedViewId) + ")");
                        // Only queued here, because the children do not exist yet during
                        // construction; they are looked up in onFinishInflate.
                        addCapturedViewId(capturedViewId);
                    }
                } finally {
                    capturedViewIdsRawArray.recycle();
                }
            }

            // Queued after the array entries, so the LinkedHashSet keeps it last and ignores it if
            // the array already held the same id.
            int capturedViewIdRaw = a.getResourceId(R.styleable.ViewDragHelper_single_captured_view, 0);
            if (capturedViewIdRaw > 0) {//Parse capture view ids defined by Android XML
                Logger.i(TAG, "The id's name of single captured view defined by 'Attribute:single_captured_view' " + "int XML: \n" + res.getResourceName(capturedViewIdRaw) + "(" + Integer.toHexString(capturedViewIdRaw) + ")");

                addCapturedViewId(capturedViewIdRaw);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * A LinkedHashSet keeps XML order and drops an id given twice.
     */
    private void addCapturedViewId(@IdRes int capturedViewId) {
        if (pendingViewIds == null) {
            pendingViewIds = new LinkedHashSet<>(5);
        }
        pendingViewIds.add(capturedViewId);
    }

    /**
     * Resolves each queued id with findViewById; an id that matches no view is skipped, because
     * captureChildViewById just returns false. The queue is then discarded, so a second call does
     * nothing.
     */
    private void captureDeferredViews() {
        Set<Integer> capturedViewIds = pendingViewIds;
        if (capturedViewIds != null && !capturedViewIds.isEmpty()) {
            for (Integer capturedViewId : capturedViewIds) {
                captureChildViewById(capturedViewId);
            }
            capturedViewIds.clear();
            pendingViewIds = null;
        }
    }

    /**
     * findViewById searches all descendants, but captureChildView accepts only direct children, so
     * a deeper match ends in an IllegalArgumentException. The view's name tag becomes the full
     * resource name of the id.
     */
    public boolean captureChildViewById(@IdRes int capturedViewId) {
        View capturedView;
        if ((capturedView = findViewById(capturedViewId)) != null) {
            return captureNamedChildView(capturedView, getResources().getResourceName(capturedViewId));
        }

        return false;
    }

    /**
     * Rejects a view with no parent or whose parent is not this layout (indexOfChild gives -1),
     * then builds a fresh delegate carrying the layout's current flags and listener and stores it
     * in the view's tag. Capturing the same view again replaces its delegate, and the set's add
     * returns false.
     */
    protected boolean captureChildView(View capturedView) {
        Preconditions.checkNotNull(capturedView);
        if (capturedView.getParent() == null) {
            throw new IllegalArgumentException("captureChildView(parent == null): " + "parameter(" + capturedView.getTag(R.id.view_name)
                    + " must be a descendant of the ViewDragHelper's tracked parent view" + " (" + this.toString() + ")");
        }

        if (indexOfChild(capturedView) == -1) {
            throw new IllegalArgumentException("captureChildView(parent == other ViewGroup): " + "parameter(" + capturedView.getTag(R.id.view_name)
                    + " must be a descendant of the ViewDragHelper's tracked parent view" + " (" + this.toString() + ")");
        }

        ViewDragDelegate delegate = new ViewDragDelegate(capturedView, dragHelper);
        // Posted to the view, so the hide runs after the current work on the UI thread.
        delegate.hideAutoBackProgress();
        delegate.setEdgeDragEnabled(dragEdgeEnabled);
        delegate.setCaptureEnabled(dragCaptureEnabled);
        delegate.setHorizontalEnabled(dragHorizontalEnabled);
        delegate.setVerticalEnabled(dragVerticalEnabled);

        if (this.positionListener != null) {
            delegate.setPositionListener(this.positionListener);
        }

        this.callback.setDelegate(capturedView, delegate);

        return getCapturedViews().add(capturedView);
    }

    /**
     * The name is stored as a tag and only shows up in log and exception messages.
     */
    public boolean captureNamedChildView(View capturedView, String name) {
        Preconditions.checkNotNull(capturedView);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotEmpty(name);

        capturedView.setTag(R.id.view_name, name);
        return captureChildView(capturedView);
    }

    public boolean releaseChildViewById(@IdRes int capturedViewId) {
        View capturedView;
        if ((capturedView = findViewById(capturedViewId)) != null) {
            return releaseChildView(capturedView);
        }

        return false;
    }

    /**
     * Clearing the tag first makes DispatchCallback refuse to capture the view at once; the return
     * value is false when the view was not in the set.
     */
    public boolean releaseChildView(View capturedView) {
        Preconditions.checkNotNull(capturedView);
        this.callback.clearDelegate(capturedView);
        return getCapturedViews().remove(capturedView);
    }

    protected Set<View> getCapturedViews() {
        if (capturedViews == null) {
            capturedViews = new LinkedHashSet<>(5);
        }
        return capturedViews;
    }

    /**
     * A copied array, so callers can iterate it while captures and releases change the set.
     */
    public View[] getCapturedViewsSnap() {
        return getCapturedViews().toArray(new View[]{});
    }

    /**
     * Children declared in XML exist only from here on, so the queued ids can now be resolved.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        captureDeferredViews();
    }

    /**
     * Every view in the set carries a delegate tag, because captureChildView tags before adding
     * and releaseChildView clears and removes together.
     */
    public void setDragHorizontalEnabled(boolean enable) {
        this.dragHorizontalEnabled = enable;
        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View captureView : capturedViews) {
                callback.getDelegate(captureView).setHorizontalEnabled(enable);
            }
        }
    }

    public void setDragVerticalEnabled(boolean enable) {
        this.dragVerticalEnabled = enable;
        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View captureView : capturedViews) {
                callback.getDelegate(captureView).setVerticalEnabled(enable);
            }
        }
    }

    /**
     * Stores the flag for children captured later and re-applies the tracked edges to the helper.
     */
    public void setDragEdgeEnabled(boolean enable) {
        this.dragEdgeEnabled = enable;
        setEdgeTrackingEnabled(this.trackedEdges);
    }

    /**
     * edgeFlags are ViewDragHelper EDGE_* bits combined with OR.
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.trackedEdges = edgeFlags;
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setDragCaptureEnabled(boolean enable) {
        this.dragCaptureEnabled = enable;
        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View captureView : capturedViews) {
                callback.getDelegate(captureView).setCaptureEnabled(enable);
            }
        }
    }

    public boolean getDragCaptureEnabled() {
        return this.dragCaptureEnabled;
    }

    /**
     * UP or CANCEL ends the gesture: cancel resets the helper's tracking and the layout does not
     * intercept. For other actions the helper decides, intercepting once a capturable child is
     * dragged past touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept;

        final int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {//abort
            dragHelper.cancel();
            intercept = false;
        } else {
            intercept = dragHelper.shouldInterceptTouchEvent(ev);
        }

        return intercept;
    }

    /**
     * Returning true keeps the rest of the gesture coming here after a DOWN reaches this layout,
     * even when no child is under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        return true;
    }

    /**
     * super.onLayout places children by RelativeLayout rules, which would snap a dragged child
     * back; settle then either records that position or restores the dragged one.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Set<View> capturedViews = getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            // An explicit iterator allows removal while iterating without a
            // ConcurrentModificationException.
            for (Iterator<View> it = capturedViews.iterator(); it.hasNext(); ) {
                View capturedView = it.next();
                // A captured child that was removed or moved to another parent is dropped from
                // the captured views.
                if (capturedView.getParent() != null && indexOfChild(capturedView) != -1) {
                    callback.getDelegate(capturedView).settle();
                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * Runs during drawing; continueSettling(true) advances a smoothSlideViewTo animation by one
     * frame, and postInvalidate asks for the next frame while settling goes on.
     */
    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            this.postInvalidate();
        }
    }

    public void setOnViewPositionChangedListener(OnViewPositionChanged positionListener) {
        this.positionListener = positionListener;
    }

    /**
     * Reports each drag move with the child's new left and top and the change from the last move.
     */
    interface OnViewPositionChanged {
        void onPositionChanged(View changedView, int left, int top, int dx, int dy);
    }

    /**
     * Runs delegate.autoBack for one remembered view after a delay, on the main thread. The
     * delegate and view are held through WeakReference, so run does nothing once either has been
     * collected.
     */
    @MainThread
    public static class DelayedAutoBack<DELEGATOR extends ViewDragDelegate> implements Runnable {
        private WeakReference<View> viewRef;
        private WeakReference<DELEGATOR> delegateRef;
        private WeakReferenceHandler<DelayedAutoBack> handler;

        public DelayedAutoBack(DELEGATOR delegate) {
            super();
            this.delegateRef = new WeakReference<>(delegate);
            // Bound to the main looper, so run executes on the UI thread whichever thread
            // scheduled it.
            this.handler = new WeakReferenceHandler<DelayedAutoBack>(this, Looper.getMainLooper()) {
                @Override
                protected void handleMessage(DelayedAutoBack ref, Message msg) {
                    handleAutoBackMessage(ref, msg);
                }

                protected void handleAutoBackMessage(DelayedAutoBack ref, Message msg) {
                    // 7: message what of the auto back schedule
                    if (msg.what == 7 && msg.obj == ref) {
                        ref.run();
                    }
                }
            };
        }

        /**
         * Remembers the view, then posts a message carrying this task as obj; the result is
         * sendMessageDelayed's, false when the looper is quitting.
         */
        public boolean scheduleAutoBack(View capturedView, long delayMillis) {
            rememberView(capturedView);
            Message message = this.handler.obtainMessage(7, this);
            return this.handler.sendMessageDelayed(message, delayMillis);
        }

        /**
         * Removes only messages whose obj is this task, so schedules of other delegates stay
         * pending; true means a pending auto back was really cancelled.
         */
        public boolean cancelAutoBack(View capturedView) {
            if (handler.hasMessages(7, this)) {
                handler.removeMessages(7, this);
                return true;
            }

            return false;
        }

        @Override
        public void run() {
            DELEGATOR delegate = this.delegateRef.get();
            View capturedView = this.viewRef.get();
            if (delegate != null && capturedView != null) {
                delegate.autoBack(capturedView);
            }
        }

        public void rememberView(View capturedView) {
            viewRef = new WeakReference<>(capturedView);
        }
    }

    /**
     * The helper's single callback. Each override looks up the view's delegate in its tag and
     * forwards to it; with no delegate, tryCaptureView refuses and ranges and clamps fall back to
     * the base Callback defaults.
     */
    public static class DispatchCallback<DELEGATOR extends ViewDragDelegate> extends ViewDragHelper.Callback {

        /**
         * Unchecked cast of whatever setDelegate stored; null when the view has no delegate.
         */
        @SuppressWarnings("unchecked")
        public DELEGATOR getDelegate(View capturedView) {
            return (DELEGATOR) capturedView.getTag(R.id.viewdraghelper_callback_delegator);
        }

        public void setDelegate(View capturedView, DELEGATOR delegate) {
            capturedView.setTag(R.id.viewdraghelper_callback_delegator, delegate);
        }

        public void clearDelegate(View capturedView) {
            capturedView.setTag(R.id.viewdraghelper_callback_delegator, null);
        }

        // =========================The follows do delegate the real callback methods=========================
        @Override
        public boolean tryCaptureView(View capturedView, int pointerId) {
            DELEGATOR delegate = this.getDelegate(capturedView);
            return (delegate != null) ? delegate.tryCaptureView(capturedView, pointerId) : false;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            DELEGATOR delegate = this.getDelegate(changedView);
            if (delegate != null) {
                delegate.onViewPositionChanged(changedView, left, top, dx, dy);
            }
        }

        @Override
        public void onViewCaptured(View capturedView, int activePointerId) {
            super.onViewCaptured(capturedView, activePointerId);

            DELEGATOR delegate = this.getDelegate(capturedView);
            if (delegate != null) {
                delegate.onViewCaptured(capturedView, activePointerId);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            DELEGATOR delegate = this.getDelegate(releasedChild);
            if (delegate != null) {
                delegate.onViewReleased(releasedChild, xvel, yvel);
            }
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            super.onEdgeDragStarted(edgeFlags, pointerId);
        }

        /**
         * A range above zero lets the helper intercept drags that start over clickable children.
         */
        @Override
        public int getViewHorizontalDragRange(View child) {
            final DELEGATOR delegate = this.getDelegate(child);
            return (delegate != null) ? delegate.getViewHorizontalDragRange(child) : super.getViewHorizontalDragRange(child);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            final DELEGATOR delegate = this.getDelegate(child);
            return (delegate != null) ? delegate.getViewVerticalDragRange(child) : super.getViewVerticalDragRange(child);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            final DELEGATOR delegate = this.getDelegate(child);
            return (delegate != null) ? delegate.clampViewPositionHorizontal(child, left, dx) : super.clampViewPositionHorizontal(child, left, dx);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final DELEGATOR delegate = this.getDelegate(child);
            return (delegate != null) ? delegate.clampViewPositionVertical(child, top, dy) : super.clampViewPositionVertical(child, top, dy);
        }
    }

    /**
     * Per-child callback state: whether its view was captured, where the last drag left it, the
     * auto back origin, and the axis and capture flags.
     */
    public static class ViewDragDelegate extends ViewDragHelper.Callback {
        /**
         * Static, so it is shared by every delegate in the process: one capture anywhere makes
         * isCaptured return true, and each new delegate resets it to false.
         */
        private static boolean hasCaptured;
        /**
         * Set once this delegate's own view has been captured; settle restores the stored
         * position only then.
         */
        private boolean viewCaptured;

        private View capturedView;
        private ViewDragHelper dragHelper;

        /**
         * Last left and top reported during a drag, or the laid-out position before the first
         * capture; settleToCapturedPosition moves the view back here.
         */
        private Point capturedPosition;
        //region Auto back
        private boolean autoBackEnabled;
        /**
         * When true, autoBack slides only horizontally and keeps the view's current top.
         */
        private boolean keepCapturedY;
        /**
         * Origin recorded by recordSettledPosition and used as the auto back target.
         */
        private Point autoBackPosition;
        /**
         * Milliseconds to wait after a release before sliding back, 2000 by default; also passed
         * to showAutoBackProgress.
         */
        private long autoBackDelay;
        private DelayedAutoBack<ViewDragDelegate> autoBackTask;
        //endregion

        private boolean captureEnabled;
        private boolean edgeDragEnabled;
        private boolean horizontalEnabled;
        private boolean verticalEnabled;

        private OnViewPositionChanged positionListener;

        /**
         * The capture and axis flags start false; captureChildView sets them right after
         * construction. Auto back starts off, so a release only invalidates.
         */
        public ViewDragDelegate(View capturedView, ViewDragHelper dragHelper) {
            super();
            this.capturedView = capturedView;
            this.dragHelper = dragHelper;
            this.autoBackTask = new DelayedAutoBack<>(this);

            hasCaptured = false;
            autoBackEnabled = false;
            keepCapturedY = false;
            this.autoBackPosition = new Point(0, 0);
            autoBackDelay = 2000L;
            this.capturedPosition = new Point(0, 0);
        }

        public void setPositionListener(OnViewPositionChanged listener) {
            this.positionListener = listener;
        }

        /**
         * Capture depends only on captureEnabled, not on the pointer.
         */
        @Override
        public boolean tryCaptureView(View capturedView, int activePointerId) {
            return captureEnabled;
        }

        /**
         * Each move is stored as the captured position so the next layout restores it.
         */
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);

            setCapturedPosition(left, top);

            if (positionListener != null) {
                positionListener.onPositionChanged(changedView, left, top, dx, dy);
            }
        }

        /**
         * A new touch cancels a pending auto back and hides its progress. bringChildToFront makes
         * the child draw above its siblings and requests a layout; viewCaptured is already true by
         * then, so settle keeps the dragged position.
         */
        @Override
        public void onViewCaptured(View capturedView, int activePointerId) {
            super.onViewCaptured(capturedView, activePointerId);

            if (!hasCaptured) {
                hasCaptured = true;
            }
            viewCaptured = true;

            if (this.autoBackTask.cancelAutoBack(capturedView)) {
                Logger.i(TAG, "cancel the previous \"auto back animation\" schedule(" + capturedView.getTag(R.id.view_name) + " success !");
                hideAutoBackProgress();
            }

            ViewGroup parent = (ViewGroup) capturedView.getParent();
            if (parent != null) {
                parent.bringChildToFront(capturedView);
                parent.postInvalidate();
            }
        }

        /**
         * With auto back on, the slide is scheduled and a countdown shown; otherwise the child
         * stays where it was dropped.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            if (autoBackEnabled) {
                autoBackTask.scheduleAutoBack(releasedChild, this.autoBackDelay);
                showAutoBackProgress(this.autoBackDelay);
            } else {
                ViewGroup parent = (ViewGroup) releasedChild.getParent();
                if (parent != null) {
                    parent.postInvalidate();
                }
            }
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            super.onEdgeTouched(edgeFlags, pointerId);
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (edgeDragEnabled) {
            }
        }

        /**
         * Allows left from the parent's left padding up to parent width minus child width. For
         * example, with a 1080 wide parent, padding 16 and a 200 wide child, left -30 becomes 16,
         * 950 becomes 880, and 500 stays. With horizontal dragging off, the current left is
         * returned, so the child does not move.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int minLeft, maxLeft;

            ViewGroup parent = (ViewGroup) child.getParent();
            if (parent != null) {
                if (horizontalEnabled) {
                    minLeft = parent.getPaddingLeft();
                    maxLeft = parent.getWidth() - child.getWidth();
                    return Math.min(Math.max(left, minLeft), maxLeft);
                }
                return child.getLeft();
            }

            return super.clampViewPositionHorizontal(child, left, dx);
        }

        /**
         * Same rule on the vertical axis: top is kept between the parent's top padding and parent
         * height minus child height, or held at the current top when vertical dragging is off.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int minTop, maxTop;

            ViewGroup parent = (ViewGroup) child.getParent();
            if (parent != null) {
                if (verticalEnabled) {
                    minTop = parent.getPaddingTop();
                    maxTop = parent.getHeight() - child.getHeight();
                    return Math.min(Math.max(top, minTop), maxTop);
                }
                return child.getTop();
            }

            return super.clampViewPositionVertical(child, top, dy);
        }

        /**
         * For example, a 1080 wide parent and a 200 wide child give a range of 880.
         */
        @Override
        public int getViewHorizontalDragRange(View child) {
            ViewGroup parent = (ViewGroup) child.getParent();
            return (parent != null) ? parent.getWidth() - child.getWidth() : super.getViewHorizontalDragRange(child);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            ViewGroup parent = (ViewGroup) child.getParent();
            return (parent != null) ? parent.getHeight() - child.getHeight() : super.getViewVerticalDragRange(child);
        }

        /**
         * Before this child is captured, the laid-out position is recorded as the drag and auto
         * back origin; after that, the child is moved back to where the last drag left it.
         */
        public final void settle() {
            if (!viewCaptured) {
                recordSettledPosition();
            } else {
                settleToCapturedPosition();
            }
        }

        /**
         * Both the auto back origin and the captured position take the laid-out position, so
         * before the first capture the origin follows the latest layout.
         */
        protected void recordSettledPosition() {
            View changedView = this.capturedView;
            int left = changedView.getLeft();
            int top = changedView.getTop();
            setAutoBackPosition(left, top);
            setCapturedPosition(left, top);//The captured position need to settle !
        }

        /**
         * offsetLeftAndRight and offsetTopAndBottom move the view without another layout pass.
         */
        protected void settleToCapturedPosition() {
            View changedView = this.capturedView;
            int left = this.capturedPosition.x;
            int top = this.capturedPosition.y;

            int dx = left - changedView.getLeft();
            int dy = top - changedView.getTop();
            if (dx != 0) {
                changedView.offsetLeftAndRight(dx);
            }
            if (dy != 0) {
                changedView.offsetTopAndBottom(dy);
            }
        }

        /**
         * Posted to the view so it runs on the UI thread; only a view implementing
         * IProgressPresenter shows anything.
         */
        public void showAutoBackProgress(final long autoBackDelay) {
            this.capturedView.post(new Runnable() {
                @Override
                public void run() {
                    if (capturedView instanceof IProgressPresenter) {
                        ((IProgressPresenter) capturedView).showProgress(autoBackDelay);
                    }
                }
            });
        }

        public void hideAutoBackProgress() {
            this.capturedView.post(new Runnable() {
                @Override
                public void run() {
                    if (capturedView instanceof IProgressPresenter) {
                        ((IProgressPresenter) capturedView).hideProgress();
                    }
                }
            });
        }

        /**
         * smoothSlideViewTo returns true when the view still has distance to travel; invalidating
         * the parent starts the computeScroll loop that drives the slide.
         */
        protected final void autoBack(View capturedView) {
            if (dragHelper.smoothSlideViewTo(capturedView, autoBackPosition.x, (keepCapturedY) ? capturedView.getTop() : autoBackPosition.y)) {
                ViewGroup parent = (ViewGroup) capturedView.getParent();
                if (parent != null) {
                    parent.postInvalidate();
                }
            }
        }

        public static final boolean isCaptured() {
            return hasCaptured;
        }

        /**
         * Also updated on every drag move by onViewPositionChanged.
         */
        public void setCapturedPosition(int left, int top) {
            this.capturedPosition.set(left, top);
        }

        public void setAutoBackPosition(int left, int top) {
            this.autoBackPosition.set(left, top);
        }

        public void setCaptureEnabled(boolean captureEnable) {
            this.captureEnabled = captureEnable;
        }

        public void setEdgeDragEnabled(boolean edgeDragEnable) {
            this.edgeDragEnabled = edgeDragEnable;
        }

        public void setVerticalEnabled(boolean verticalEnable) {
            this.verticalEnabled = verticalEnable;
        }

        public void setHorizontalEnabled(boolean horizontalEnable) {
            this.horizontalEnabled = horizontalEnable;
        }
    }

    /**
     * Implemented by a captured child to show the auto back countdown; showProgress receives the
     * delay in milliseconds.
     */
    public interface IProgressPresenter {
        void hideProgress();

        void showProgress(long autoBackDelay);
    }
}
