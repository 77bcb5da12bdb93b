/*
 * Lets the direct children of this layout be dragged, using one shared ViewDragHelper. Touch
 * events pass from onInterceptTouchEvent and onTouchEvent into the helper. The helper's only
 * callback, DragCallbackDelegate, finds the ViewDragCallback stored in the touched child's view
 * tag and forwards capture, clamp, range, move and release calls to it. Children become draggable
 * through ids listed in XML, which wait as pending ids until onFinishInflate resolves them, or
 * later through captureViewById and captureNamedView. Each layout pass reapplies every captured
 * view's dragged position. A released view can be scheduled on the main looper to slide back to
 * its recorded home position, optionally showing a progress display on the view itself.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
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
import android.widget.FrameLayout;

import com.syvitec.sdk.utils.WeakReferenceHandler;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.Preconditions;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 基于{@link ViewDragHelper}实现的拖拽FrameLayout, 使其直接子视图可以被拖拽。
 * <p/>
 * 可拖拽的子视图可以通过XML属性"R.styleable.ViewDragHelper"(multiple_captured_views、single_captured_view)指定,
 * 也可以调用{@link DragFrameLayout#captureViewById(int)}、{@link DragFrameLayout#captureNamedView(View, String)}来指定。
 */
public class DragFrameLayout extends FrameLayout {
    /**
     * Tag shared by the layout and its nested callback classes for all of their log output.
     */
    public static final String LOG_TAG = DragFrameLayout.class.getSimpleName();
    /**
     * ViewDragHelper managed by the host layout. The ViewDragHelper manages captured views as a group.
     *
     * @see ViewDragHelper#create(ViewGroup, float, ViewDragHelper.Callback)
     */
    private ViewDragHelper dragHelper;
    /**
     * A non-null callback delegate for implementing the callback of view-dragging for multiple captured views.
     */
    private DragCallbackDelegate<ViewDragCallback> callback;

    /**
     * Configuration property determines whether the edge-dragging is enabled or not, false by default
     * </p>
     * {@literal Attribute: <strong>(R.styleable.ViewDragHelper_enable_drag_edge)</strong>}
     */
    private boolean dragEdgeEnabled;
    /**
     * Configuration property indicate which edges that can be selected to affect the drag behavior
     * ({@link ViewDragHelper#EDGE_LEFT}, {@link ViewDragHelper#EDGE_TOP}, and so on),
     * {@link ViewDragHelper#EDGE_LEFT} by default
     * </p>
     * {@literal Attribute: <strong>(R.styleable.ViewDragHelper_affected_edge)</strong>}
     */
    private int edgeTrackingMode;
    /**
     * Configuration property determines whether the horizontal dragging is enabled or not, <code>true</code>
     * by default
     * </p>
     * {@literal Attribute: <strong>(R.styleable.ViewDragHelper_enable_drag_horizontal)</strong>}
     */
    private boolean dragHorizontalEnabled;
    /**
     * Configuration property determines whether the vertical dragging is enabled or not, <code>true</code>
     * by default
     * </P>
     * {@literal Attribute: <strong>(R.styleable.ViewDragHelper_enable_drag_vertical)</strong>}
     */
    private boolean dragVerticalEnabled;
    /**
     * Configuration property determines whether the drag-capturing is enabled or not, <code>true</code> by
     * default, it is passed on to the {@link ViewDragCallback} of every captured view.
     */
    private boolean dragCaptureEnabled;
    /**
     * View ids read from XML that are waiting to be captured once the layout is inflated
     */
    private Set<Integer> pendingCapturedViewIds;
    /**
     * Views that have been captured for dragging
     */
    private Set<View> capturedViews;

    // Constructors ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public DragFrameLayout(Context context) {
        this(context, null);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here with defStyleRes 0. Attributes are read before any child exists,
     * so XML-listed ids can only be resolved later, in onFinishInflate.
     */
    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
    }

    // Initialize Methods ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Step: Init defaults cached result
        this.callback = new DragCallbackDelegate<>();
        // The helper is created with sensitivity 1 and the delegate as its only callback, so every
        // per-view decision has to pass through the delegate's tag lookup.
        this.dragHelper = ViewDragHelper.create(this, 1f, callback);
        // Defaults are assigned before reading so that each attribute lookup below can pass the
        // current field as its fallback when the XML gives no value.
        this.dragEdgeEnabled = false;
        this.edgeTrackingMode = ViewDragHelper.EDGE_LEFT;
        this.dragHorizontalEnabled = true;
        this.dragVerticalEnabled = true;
        this.dragCaptureEnabled = true;
        // Step: Try read the attributes defined in XML
        Resources resources = getResources();
        // Values are resolved from the XML attributes, then the default style attribute, then the
        // default style resource; the returned TypedArray is recycled in the finally block.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ViewDragHelper, defStyleAttr,
                defStyleRes);
        // Declared outside the try so the finally block can recycle it even when a later read
        // throws.
        TypedArray arrays = null;
        try {
            dragEdgeEnabled = attributes.getBoolean(R.styleable.ViewDragHelper_enable_drag_edge, dragEdgeEnabled);
            // The affected edges are read as an int bit mask of ViewDragHelper edge flags and
            // stored here; they reach the helper only when setEdgeTrackingEnabled or
            // setDragEdgeEnabled is called.
            edgeTrackingMode = attributes.getInt(R.styleable.ViewDragHelper_affected_edge, edgeTrackingMode);
            dragHorizontalEnabled = attributes.getBoolean(R.styleable.ViewDragHelper_enable_drag_horizontal,
                    dragHorizontalEnabled);
            dragVerticalEnabled = attributes.getBoolean(R.styleable.ViewDragHelper_enable_drag_vertical,
                    dragVerticalEnabled);

            // A resource id of 0 means the attribute is absent; only a positive id is opened as an
            // array resource of view ids.
            int idCollectionsResId = attributes.getResourceId(R.styleable.ViewDragHelper_multiple_captured_views, 0);
            if (idCollectionsResId > 0) {
                arrays = resources.obtainTypedArray(idCollectionsResId);
                final int size = arrays.length();
                Logger.i(LOG_TAG, "The id's name of captured views defined by 'Attribute:multiple_captured_views' int XML: " +
                        "\n(Total count = " + size + ")");
                final int[] capturedViewsIds = new int[size];
                for (int i = 0; i < size; i++) {
                    // When the layout is inflated from XML, children are added after the
                    // constructor returns, so each id is only logged and queued here, not looked
                    // up.
                    @IdRes int id = arrays.getResourceId(i, 0);
                    capturedViewsIds[i] = id;
                    Logger.i(LOG_TAG, "capturedViewsIds[" + i + "] = " + resources.getResourceName(id) + "(" +
                            Integer.toHexString(id) + ")");
                    // Ids go into a LinkedHashSet, so an id listed twice, or listed again as the
                    // single view, is captured once, in first-seen order.
                    addPendingCapturedViewId(id);
                }
            }
            // The single-view attribute is read independently and joins the same pending set, so
            // both attributes can be used together.
            int capturedSingleResId = attributes.getResourceId(R.styleable.ViewDragHelper_single_captured_view, 0);
            if (capturedSingleResId > 0) {
                Logger.i(LOG_TAG, "The id's name of single captured view defined by 'Attribute:single_captured_view' int XML: " +
                        "\n" + resources.getResourceName(capturedSingleResId) + "(" + Integer.toHexString
                        (capturedSingleResId) + ")");
                addPendingCapturedViewId(capturedSingleResId);
            }
        } finally {
            // arrays is non-null only when the multiple-views attribute was present and opened.
            if (arrays != null) {
                arrays.recycle();
            }
            attributes.recycle();
        }
    }

    /**
     * The pending set is created lazily, so a layout without XML ids never allocates it; insertion
     * order later decides the capture order.
     */
    private void addPendingCapturedViewId(@IdRes int viewId) {
        if (pendingCapturedViewIds == null) {
            pendingCapturedViewIds = new LinkedHashSet<>(5);
        }
        pendingCapturedViewIds.add(viewId);
    }

    /**
     * Resolves every pending id against the children that now exist, then drops the set so each id
     * is tried only once. An id with no matching view is skipped, because captureViewById returns
     * false for it.
     */
    private void capturePendingViews() {
        final Set<Integer> viewIds = pendingCapturedViewIds;
        if (viewIds != null && !viewIds.isEmpty()) {
            for (Integer id : viewIds) {
                captureViewById(id);
            }
            // The set is cleared and released only after the loop, so it is never modified while
            // being iterated.
            viewIds.clear();
            pendingCapturedViewIds = null;
        }
    }

    // API Methods  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Captures the child view with the given id, naming it after its resource name.
     *
     * @param viewId view ID to capture
     * @return true if the view has been newly captured, false otherwise.
     * @see View#getId()
     * @see #captureView(View)
     */
    public boolean captureViewById(@IdRes int viewId) {
        // findViewById searches this layout and all of its descendants. A grandchild can therefore
        // be found here, but captureView then throws IllegalArgumentException because it accepts
        // only direct children.
        final View view = this.findViewById(viewId);
        if (view != null) {
            Resources resources = this.getResources();
            // The full resource name of the id becomes the view's name tag, which appears in the
            // log lines and exception messages about this view.
            return captureNamedView(view, resources.getResourceName(viewId));
        } else {
            return false;
        }
    }

    /**
     * Like {@link ViewDragHelper#captureChildView(View, int)}, it makes the given view draggable
     * if and only if the view is a child of <code>this</code>(the host layout).
     *
     * @param child the child to capture
     * @return true if the view has been newly added to the captured views
     * @throws IllegalArgumentException if the <code>child</code> is not a child of the host layout
     * @see ViewDragHelper#captureChildView(View, int)
     */
    protected boolean captureView(View child) {
        // The null check comes first so the parent and index lookups below never run on a null
        // child.
        Preconditions.checkNotNull(child);
        // The two failures are told apart in their messages: a detached view with no parent, and a
        // view whose parent is another group, since indexOfChild returns -1 for anything but a
        // direct child.
        if (child.getParent() == null) {
            throw new IllegalArgumentException("captureChildView(parent == null): parameter(" +
                    child.getTag(R.id.view_name) + " must be a descendant of the ViewDragHelper's tracked parent view (" + this.toString()
                    + ")");
        } else if (this.indexOfChild(child) == -1) {
            throw new IllegalArgumentException("captureChildView(parent == other ViewGroup): parameter(" +
                    child.getTag(R.id.view_name) + " must be a descendant of the ViewDragHelper's tracked parent view (" + this.toString()
                    + ")");
        } else {
            // A fresh callback is built on every capture and copies the layout-wide switches as
            // they are now. Capturing the same view again replaces its callback, which restarts at
            // (0,0) positions with auto-back off until the next layout records real coordinates.
            ViewDragCallback perCallback = new ViewDragCallback(child, this.dragHelper);
            // Posts a hide to the view so any progress display left by an earlier callback is
            // cleared; it has an effect only if the view implements IProgressPresenter.
            perCallback.hideAutoBackProgress();
            perCallback.setEdgeDragEnabled(this.dragEdgeEnabled);
            perCallback.setCaptureEnabled(this.dragCaptureEnabled);
            perCallback.setHorizontalClampEnabled(this.dragHorizontalEnabled);
            perCallback.setVerticalClampEnabled(this.dragVerticalEnabled);

            // The callback is kept in the child's own tag, so the delegate needs no map from views
            // to callbacks.
            this.callback.setDelegator(child, perCallback);
            // Returns false when the view was already in the set, even though its callback has
            // just been replaced above.
            return getCapturedViews().add(child);
        }
    }

    /**
     * Capture the named view if and only if it is a child of this group
     *
     * @param view the instance of the named view that is the child of this group
     * @param name the name of the information that indicate a view and make the view be easy to find
     * @return true if the view has been newly added to the captured views, false otherwise
     * @see #captureView(View)
     */
    public boolean captureNamedView(View view, String name) {
        // The name must be non-null and non-empty because it is stored as the view's name tag and
        // printed in every log line about this view.
        Preconditions.checkNotNull(view);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotEmpty(name);
        // The tag is set before captureView runs, so captureView's exception messages can already
        // print the name.
        view.setTag(R.id.view_name, name);
        return captureView(view);
    }

    // Getters & Setters /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected Set<View> getCapturedViews() {
        // The set is created on first use, so the getter never returns null; callers receive the
        // live set, not a copy.
        if (capturedViews == null) {
            capturedViews = new LinkedHashSet<>(5);
        }
        return capturedViews;
    }

    /**
     * Snapshot all captured-views
     *
     * @return a non-null instance of the all captured-views
     */
    public View[] getCapturedViewsSnap() {
        // Copies the set into a new array in capture order, so later captures, or removals during
        // onLayout, do not change the returned snapshot.
        return getCapturedViews().toArray(new View[0]);
    }

    // Event and Callback Methods  ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation has finished, so this is the first point where ids
        // from XML can be resolved; views added to the layout later must be captured through the
        // API.
        capturePendingViews();
    }

    /**
     * Stores the flag for views captured later and pushes it to every existing callback. When
     * disabled, clampViewPositionHorizontal returns the child's current left, so the view cannot
     * move sideways.
     */
    public void setDragHorizontalEnabled(boolean enabled) {
        this.dragHorizontalEnabled = enabled;
        Set<View> capturedViews = this.getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View view : capturedViews) {
                this.callback.getDelegator(view).setHorizontalClampEnabled(enabled);
            }
        }
    }

    /**
     * Same pattern as the horizontal setter. When disabled, clampViewPositionVertical returns the
     * child's current top, which keeps every captured view at its height.
     */
    public void setDragVerticalEnabled(boolean enabled) {
        this.dragVerticalEnabled = enabled;
        Set<View> capturedViews = this.getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View view : capturedViews) {
                this.callback.getDelegator(view).setVerticalClampEnabled(enabled);
            }
        }
    }

    /**
     * Stores the flag and hands the current edge mask to the helper again; the flag itself reaches
     * only callbacks created by later captures.
     */
    public void setDragEdgeEnabled(boolean enabled) {
        this.dragEdgeEnabled = enabled;
        setEdgeTrackingEnabled(edgeTrackingMode);
    }

    /**
     * Enable edge tracking for the selected edges of the parent view.
     * The callback's {@link ViewDragHelper.Callback#onEdgeTouched(int, int)} and {@link ViewDragHelper.Callback#onEdgeDragStarted(int, int)} methods
     * will only be invoked for edges for which edge tracking has been enabled.
     *
     * @param edgeFlags Combination of edge flags describing the edges to watch
     * @see ViewDragHelper.Callback#onEdgeTouched(int, int)
     * @see ViewDragHelper.Callback#onEdgeDragStarted(int, int)
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        // The mask is remembered so setDragEdgeEnabled can reapply it; flags combine bitwise, for
        // example EDGE_LEFT | EDGE_TOP watches two edges.
        this.edgeTrackingMode = edgeFlags;
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    /**
     * Enables or disables capturing for all captured views.
     */
    public void setDragCaptureEnabled(boolean enabled) {
        // Each callback's tryCaptureView returns exactly this flag, so turning it off stops any
        // captured view from starting a new drag and leaves current positions untouched.
        this.dragCaptureEnabled = enabled;
        Set<View> capturedViews = this.getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (View view : capturedViews) {
                this.callback.getDelegator(view).setCaptureEnabled(enabled);
            }
        }
    }

    public boolean getDragCaptureEnabled() {
        return this.dragCaptureEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Masking removes the pointer-index bits, so the comparison below also matches events from
        // multi-touch gestures.
        final int action = MotionEventCompat.getActionMasked(event);
        // Always handle the case of the touch gesture being complete.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Release the drag.
            dragHelper.cancel();
            // The helper has already dropped any drag on up or cancel; returning false lets the
            // event continue to the children.
            return false;
        }
        // The helper starts intercepting only after a move passes touch slop over a child that
        // tryCaptureView accepts; the rest of that gesture then arrives in onTouchEvent.
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the whole gesture, including touches that land on no captured
        // view, so the helper keeps receiving every move and up event.
        dragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * After layout, records or reapplies the drag position of every captured view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout puts every child back at its layout position, which discards offsets
        // applied while dragging, so the restore loop below has to run after it.
        super.onLayout(changed, left, top, right, bottom);
        Set<View> capturedViews = this.getCapturedViews();
        if (capturedViews != null && !capturedViews.isEmpty()) {
            for (Iterator<View> it = capturedViews.iterator(); it.hasNext(); ) {
                View view = it.next();
                // Views removed from this layout since they were captured are dropped through the
                // iterator, the only way to remove entries while iterating the set.
                if (view.getParent() == null || this.indexOfChild(view) == -1) {
                    it.remove();
                } else {
                    // Every view still in the set received a callback in its tag when it was
                    // captured.
                    ViewDragCallback callback = this.callback.getDelegator(view);
                    // Before a view's first drag this records its laid-out position as home.
                    // Afterwards it restores the drag: a child laid out at left 0 that was dragged
                    // to left 120 is offset by +120 again.
                    callback.restorePosition();
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        // While a settle started by smoothSlideViewTo is running, continueSettling moves the view
        // one step and returns true, so another frame is requested until the view arrives.
        if (dragHelper.continueSettling(true)) {
            postInvalidate();
        }
    }

    // Inner classes  ////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static class DragCallbackDelegate<DELEGATOR extends ViewDragCallback> extends ViewDragHelper.Callback {
        @SuppressWarnings("unchecked")
        public DELEGATOR getDelegator(View view) {
            // Unchecked cast of whatever setDelegator stored; a view that was never captured
            // yields null.
            return (DELEGATOR) view.getTag(R.id.viewdraghelper_callback_delegator);
        }

        public void setDelegator(View view, DELEGATOR delegator) {
            view.setTag(R.id.viewdraghelper_callback_delegator, delegator);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            DELEGATOR delegator = getDelegator(child);
            return delegator != null ? delegator.tryCaptureView(child, pointerId) : false;
        }

        @Override
        public void onViewPositionChanged(View view, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(view, left, top, dx, dy);
            ViewDragCallback perCallback = getDelegator(view);
            if (perCallback != null) {
                perCallback.onViewPositionChanged(view, left, top, dx, dy);
            }
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
            ViewDragCallback delegator = getDelegator(capturedChild);
            if (delegator != null) {
                delegator.onViewCaptured(capturedChild, activePointerId);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            ViewDragCallback delegator = getDelegator(releasedChild);
            if (delegator != null) {
                delegator.onViewReleased(releasedChild, xvel, yvel);
            }
        }

        /**
         * Edge-drag starts are handled only by the base class and are not forwarded to any
         * per-view callback.
         */
        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            super.onEdgeDragStarted(edgeFlags, pointerId);
        }

        /**
         * The helper uses these ranges when it checks whether a move exceeds touch slop on each
         * axis, so they influence when a drag over a child begins.
         */
        @Override
        public int getViewHorizontalDragRange(View child) {
            DELEGATOR delegator = getDelegator(child);
            return delegator != null ? delegator.getViewHorizontalDragRange(child) : super.getViewHorizontalDragRange(child);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            DELEGATOR delegator = getDelegator(child);
            return delegator != null ? delegator.getViewVerticalDragRange(child) : super.getViewVerticalDragRange(child);
        }

        /**
         * The value returned here is the left position the helper actually moves the child to on
         * each move event.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            DELEGATOR delegator = getDelegator(child);
            return delegator != null ? delegator.clampViewPositionHorizontal(child, left, dx) : super
                    .clampViewPositionHorizontal(child, left, dx);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            DELEGATOR delegator = getDelegator(child);
            return delegator != null ? delegator.clampViewPositionVertical(child, top, dy) : super.clampViewPositionVertical(child, top, dy);
        }
    }

    /**
     * Per-view callback for {@link ViewDragHelper} that controls how a captured {@link View} responds to
     * drag events: clamping, bringing to front, and the optional auto-back behavior after release.
     */
    public static class ViewDragCallback extends ViewDragHelper.Callback {
        /**
         * Whether a view has been captured; shared by all instances and reset when one is created
         */
        private static boolean captured;
        /**
         * Whether this callback's own view has been captured
         */
        private boolean viewCaptured;
        /**
         * The view that need a special dragging behavior
         */
        private View capturedView;
        /**
         * The manager of the {@link #capturedView}
         */
        private ViewDragHelper dragHelper;
        /**
         * A task that describes the auto-back behavior after dragging operation is completed
         */
        private AutoBackRunner<ViewDragCallback> autoBackTask;
        /**
         * Configuration of the feature that auto back the <code>capturedView</code> to the auto-back position
         * after the drag operation
         */
        private boolean autoBackEnabled;
        /**
         * Auto-back position for its parent view, relative to the parent view
         */
        private Point autoBackPosition;
        /**
         * Auto-back delay time by millis, which is also passed as the duration of the progress display
         */
        private long autoBackDelay;
        /**
         * The latest position of the view, updated while it is dragged and on layout before its capture
         */
        private Point lastPosition;
        /**
         * Default configuration property determines whether to enable the capture-mechanism or not
         */
        private boolean captureEnabled;
        /**
         * Default configuration property for {@link #setEdgeDragEnabled(boolean)},
         * {@link ViewDragHelper.Callback#onEdgeDragStarted(int, int)}
         */
        private boolean edgeDragEnabled;
        /**
         * Default configuration property determines whether to enable the drag-vertically mechanism or not
         *
         * @see #clampViewPositionVertical(View, int, int)
         */
        private boolean verticalClampEnabled;
        /**
         * Default configuration property determines whether to enable the drag-horizontally mechanism or not
         *
         * @see #clampViewPositionHorizontal(View, int, int)
         */
        private boolean horizontalClampEnabled;

        // Constructors //////////////////////////////////////////////////////////////////////////////////////////////
        public ViewDragCallback(View child, ViewDragHelper helper) {
            // Starts with auto-back off, a 2000 ms delay, and both positions at (0,0) until the
            // first layout records real coordinates. The capture and clamp switches stay false
            // until the host layout sets them.
            this.capturedView = child;
            this.dragHelper = helper;
            // The runner holds this callback only through a weak reference.
            this.autoBackTask = new AutoBackRunner<>(this);
            this.captured = false;
            this.autoBackEnabled = false;
            this.autoBackPosition = new Point(0, 0);
            this.autoBackDelay = 2 * 1000;
            this.lastPosition = new Point(0, 0);
        }

        // Overrides /////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Child and pointer are ignored, because the delegate has already routed the call to
            // this view's own callback; only the switch decides.
            return captureEnabled;

        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // Every drag step is saved so that a later layout pass can put the view back here
            // through reapplyOffsets.
            this.setLastPosition(left, top);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
            // The static flag records that some view has been grabbed since the last callback was
            // created. viewCaptured, set below and never cleared, switches restorePosition from
            // recording to reapplying for this view only.
            if (!captured) {
                captured = true;
            }
            viewCaptured = true;
            Logger.i(LOG_TAG, "onViewCaptured(" + capturedChild.getTag(R.id.view_name) + ") !");
            // A new grab during the wait cancels the pending slide back; the progress is hidden
            // only when a slide was actually pending.
            if (autoBackTask.cancelAutoBack(capturedChild)) {
                Logger.i(LOG_TAG, "cancel the previous \"auto back animation\" schedule(" + capturedChild.getTag(R.id.view_name) + " success" +
                        " !");
                hideAutoBackProgress();
            }
            ViewGroup parent = (ViewGroup) capturedChild.getParent();
            if (parent != null) {
                // Raises the dragged view above its siblings. This requests a new layout, and
                // because viewCaptured is already true, the onLayout that follows reapplies
                // lastPosition instead of overwriting the home position.
                parent.bringChildToFront(capturedChild);
                parent.postInvalidate();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            Logger.i(LOG_TAG, "onViewReleased(" + releasedChild.getTag(R.id.view_name) + ") IsAutoBackEnabled = " + this.autoBackEnabled + " !");
            // step: schedule auto back task
            if (autoBackEnabled) {
                // The slide waits autoBackDelay milliseconds, and the same value is passed as the
                // progress duration, so the display runs for the whole wait.
                autoBackTask.scheduleAutoBack(releasedChild, autoBackDelay);
                showAutoBackProgress(autoBackDelay);
            } else {
                // Without auto-back the view stays where it was dropped; only a redraw of the
                // parent is posted.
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

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            ViewGroup parent = (ViewGroup) child.getParent();
            // Keeps left between the parent's left padding and the parent width minus the child
            // width: with padding 10, parent 500 and child 100, a request of -30 gives 10 and 450
            // gives 400. When disabled, the child's current left is kept.
            return parent != null ? (horizontalClampEnabled ? Math.min(Math.max(left, parent.getPaddingLeft()), (parent.getWidth() - child
                    .getWidth())) :
                    child.getLeft()) : super.clampViewPositionHorizontal(child, left, dx);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            ViewGroup parent = (ViewGroup) child.getParent();
            // Same bounds vertically: with top padding 0, parent height 800 and child height 200,
            // a request of 700 gives 600 and -50 gives 0. When disabled, the current top is kept.
            return parent != null ? (verticalClampEnabled ? Math.min(Math.max(top, parent.getPaddingTop()), parent.getHeight() - child.getHeight
                    ()) : child.getTop()) : super.clampViewPositionVertical(child, top, dy);
        }

        @Override

        public int getViewHorizontalDragRange(View child) {
            ViewGroup parent = ((ViewGroup) child.getParent());
            // Parent width minus child width, for example 500 - 100 = 400, the same maximum the
            // horizontal clamp allows.
            return parent != null ? (parent.getWidth() - child.getWidth()) : super.getViewHorizontalDragRange(child);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            ViewGroup parent = ((ViewGroup) child.getParent());
            return parent != null ? (parent.getHeight() - child.getHeight()) : super.getViewVerticalDragRange(child);
        }

        // Inner Methods  ////////////////////////////////////////////////////////////////////////////////////////////////
        // Inner Methods for this view  ////////////////////////////////////////////////////////////////////
        /**
         * Persist the offset of the dragged-view when the host view is laid out.
         * <p/>
         * Before this view is captured, the current position is recorded; afterwards the <code>last-position</code>
         * is reapplied to the dragged-view so that the position the user dragged it to is held.
         *
         * @see DragFrameLayout#onLayout(boolean, int, int, int, int)
         */
        public final void restorePosition() {
            if (!viewCaptured) {
                recordPosition();
            } else {
                reapplyOffsets();
            }
        }

        /**
         * Uses the laid-out position as both the slide-back target and the last position, so
         * reapplying it to a view that was never dragged would not move it.
         */
        protected void recordPosition() {
            final View view = capturedView;
            final int originLeft = view.getLeft();
            final int originTop = view.getTop();
            setAutoBackPosition(originLeft, originTop);
            setLastPosition(originLeft, originTop);
        }

        /**
         * Reapply the <code>lastPosition</code>'s offset to the dragged-view
         */
        protected void reapplyOffsets() {
            final View view = capturedView;
            final Point lastPos = this.lastPosition;
            // Each offset is the saved position minus the current one, for example saved left 120
            // and laid-out left 0 gives dx 120; a zero delta skips that offset call.
            final int dx = lastPos.x - view.getLeft();
            final int dy = lastPos.y - view.getTop();
            if (dx != 0) {
                view.offsetLeftAndRight(dx);
            }
            if (dy != 0) {
                view.offsetTopAndBottom(dy);
            }
            if (dx != 0 || dy != 0) {
                Logger.i(LOG_TAG, "onLayout() reapply vdh offsets: (" + view.getTag(R.id.view_name) + " ) lastPos = " + lastPos.toString());
            }
        }

        public void showAutoBackProgress(final long progressDuration) {
            // Posted to the view's queue so the presenter runs on the UI thread, whatever thread
            // the drag callback runs on; nothing happens unless the view implements
            // IProgressPresenter.
            capturedView.post(new Runnable() {
                @Override
                public void run() {
                    if (capturedView instanceof DragFrameLayout.IProgressPresenter) {
                        ((DragFrameLayout.IProgressPresenter) capturedView).showProgress(progressDuration);
                    }
                }
            });
        }

        public void hideAutoBackProgress() {
            // Posted to the same queue as the show call, so a hide issued after a show also runs
            // after it.
            capturedView.post(new Runnable() {
                @Override
                public void run() {
                    if (capturedView instanceof DragFrameLayout.IProgressPresenter) {
                        ((DragFrameLayout.IProgressPresenter) capturedView).hideProgress();
                    }
                }
            });
        }

        /**
         * Smoothly slides the target view back to the auto-back position
         *
         * @param target the view to slide
         */
        protected final void slideToAutoBackPosition(View target) {
            // if: Operate void if fail performing animation
            if (!dragHelper.smoothSlideViewTo(target, autoBackPosition.x, autoBackPosition.y)) {
                // smoothSlideViewTo returns false when no further motion is needed, for example
                // when the view already sits at its home position, and then no redraw is
                // requested.
                return;
            }
            ViewGroup parent = (ViewGroup) target.getParent();
            if (parent != null) {
                // The redraw leads to computeScroll on the host layout, which steps the settle
                // animation until the view arrives.
                parent.postInvalidate();
            }
        }

        // Basic Inner Methods ////////////////////////////////////////////////////////////////////////////////////////////////
        public static final boolean isCaptured() {
            // Reads the static flag shared by every callback, not this callback's own viewCaptured
            // state.
            return captured;
        }

        public void setLastPosition(int x, int y) {
            // The Point is updated in place, so no object is allocated on each drag step.
            this.lastPosition.set(x, y);
        }

        public void setAutoBackPosition(int x, int y) {
            // Changes where a released view slides back to; recordPosition overwrites it on every
            // layout until the view is first grabbed.
            this.autoBackPosition.set(x, y);
        }

        public void setCaptureEnabled(boolean captureEnabled) {
            this.captureEnabled = captureEnabled;
        }

        public void setEdgeDragEnabled(boolean edgeDragEnabled) {
            this.edgeDragEnabled = edgeDragEnabled;
        }

        public void setVerticalClampEnabled(boolean verticalClampEnabled) {
            this.verticalClampEnabled = verticalClampEnabled;
        }

        public void setHorizontalClampEnabled(boolean horizontalClampEnabled) {
            this.horizontalClampEnabled = horizontalClampEnabled;
        }
    }

    /**
     * A task that takes effect when the captured-view is released, it slides the view back to the
     * auto-back position of its delegator
     *
     * @see ViewDragHelper#smoothSlideViewTo(android.view.View, int, int)
     */
    @MainThread
    public static class AutoBackRunner<DELEGATOR extends ViewDragCallback> implements Runnable {
        /**
         * Message code used to find this runner's delayed messages; the message object is the
         * runner itself, so one runner's messages are matched without touching another's.
         */
        private static final int MESSAGE_AUTO_BACK = 7;
        /**
         * Target view needs the trigger action described by this task
         */
        private WeakReference<View> targetView;
        /**
         * Delegator's weak reference, it helps to find out the object's state whether it lives or not
         */
        private WeakReference<DELEGATOR> delegatorRef;
        private WeakReferenceHandler<AutoBackRunner> handler;

        public AutoBackRunner(DELEGATOR delegator) {
            // Weak, so a queued message referring to this runner does not on its own keep the
            // callback reachable.
            this.delegatorRef = new WeakReference<DELEGATOR>(delegator);
            // The handler is bound to the main looper, so the slide always runs on the UI thread,
            // even when it was scheduled from elsewhere.
            this.handler = new WeakReferenceHandler<AutoBackRunner>(this, Looper.getMainLooper()) {
                @Override
                protected void handleMessage(AutoBackRunner weakReferenced, Message msg) {
                    handleRunnerMessage(weakReferenced, msg);
                }

                protected void handleRunnerMessage(AutoBackRunner runner, Message msg) {
                    // Matches both the code and the object, so only messages sent for this runner
                    // trigger a slide.
                    if (msg.what == MESSAGE_AUTO_BACK && msg.obj == runner) {
                        runner.run();
                    }
                }
            };
        }

        /**
         * Schedule the auto-back task with a specified millisecond delay which indicates the interval
         * time before doing the <code>action</code>
         *
         * @param view  the view need to auto back
         * @param delay the millisecond delay that the auto back task interval
         * @return true if the message was placed in the message queue
         */
        public boolean scheduleAutoBack(View view, long delay) {
            // The target is replaced on every schedule, so a pending message slides whichever view
            // was released last through this runner.
            this.setTargetView(view);
            Message message = handler.obtainMessage(MESSAGE_AUTO_BACK, this);
            return handler.sendMessageDelayed(message, delay);
        }

        /**
         * Cancel the schedule of triggering the auto-back action, it always is used for the scene that the view is
         * dragged again at this very moment
         *
         * @return true if this task had a schedule waiting to be called
         */
        public boolean cancelAutoBack(View view) {
            // Checks first so the return value can tell onViewCaptured whether a pending slide
            // existed and the progress needs hiding.
            boolean result = false;
            if (handler.hasMessages(MESSAGE_AUTO_BACK, this)) {
                handler.removeMessages(MESSAGE_AUTO_BACK, this);
                result = true;
            }
            return result;
        }

        @Override
        public void run() {
            // Either the delegator or the view may have been collected meanwhile
            ViewDragCallback delegate = delegatorRef.get();
            // When run is reached through the handler, scheduleAutoBack has already set the
            // target.
            View view = targetView.get();
            if (delegate != null && view != null) {
                // The view slides to the delegator's autoBackPosition, which was recorded from the
                // view's laid-out position before its first grab.
                delegate.slideToAutoBackPosition(view);
            }
        }

        public void setTargetView(View targetView) {
            this.targetView = new WeakReference<View>(targetView);
        }
    }

    /**
     * Interface defines the behavior for showing and hiding the progress display to draw the time pass.
     */
    public interface IProgressPresenter {
        /**
         * Show the progress, and bind with value <code>triggerDelay</code>,of course, the <code>triggerDelay</code> means
         * that the duration time of the progress from starting to complete.
         *
         * @param triggerDelay the delay time means the duration time of the whole display,
         *                     for demonstrating the timeout behavior
         */
        void showProgress(long triggerDelay);

        /**
         * Hide the progress
         */
        void hideProgress();
    }
}
