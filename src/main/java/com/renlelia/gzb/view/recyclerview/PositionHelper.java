/*
 * Reads the item count and the first visible adapter position from a RecyclerView's layout
 * manager, measuring children along whichever axis the layout manager scrolls.
 */
package com.renlelia.gzb.view.recyclerview;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PositionHelper {
    final RecyclerView recyclerView;
    final RecyclerView.LayoutManager layoutManager;

    PositionHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.layoutManager = recyclerView.getLayoutManager();
    }

    /**
     * Fails at once with a NullPointerException instead of building a helper for a missing view.
     */
    public static PositionHelper create(RecyclerView recyclerView) {
        if (recyclerView != null)
            return new PositionHelper(recyclerView);
        else
            throw new NullPointerException("Recycler View is null");
    }

    public int getItemCount() {
        // A missing layout manager counts as an empty list.
        return (layoutManager == null) ? 0 : layoutManager.getItemCount();
    }

    public int findFirstVisiblePosition() {
        // Scans children in layout order and takes the first that overlaps the padded area even
        // partly; returns -1 when none does.
        View child = findOneVisibleChild(0, layoutManager.getChildCount(), false, true);
        return child == null ? -1 : recyclerView.getChildAdapterPosition(child);
    }

    View findOneVisibleChild(int fromIndex, int toIndex, boolean completelyVisible,
                             boolean acceptPartiallyVisible) {
        OrientationHelper helper;
        if (layoutManager.canScrollVertically())
            helper = OrientationHelper.createVerticalHelper(layoutManager);
        else
            helper = OrientationHelper.createHorizontalHelper(layoutManager);

        final int start = helper.getStartAfterPadding();
        final int end = helper.getEndAfterPadding();
        // Scanning runs backwards when toIndex is below fromIndex; toIndex itself is never
        // visited.
        final int next = toIndex > fromIndex ? 1 : -1;
        View partiallyVisible = null;
        for (int i = fromIndex; i != toIndex; i += next) {
            final View child = layoutManager.getChildAt(i);
            final int childStart = helper.getDecoratedStart(child);
            final int childEnd = helper.getDecoratedEnd(child);
            // Overlap test against the area inside the padding: with start 0 and end 1000, a child
            // spanning 950 to 1100 passes but is not completely visible.
            if (childStart < end && childEnd > start) {
                if (completelyVisible) {
                    if (childStart >= start && childEnd <= end) {
                        return child;
                    } else if (acceptPartiallyVisible && partiallyVisible == null) {
                        partiallyVisible = child;
                    }
                } else {
                    return child;
                }
            }
        }
        // Null unless a partly visible child was kept while searching for a complete one.
        return partiallyVisible;
    }
}
