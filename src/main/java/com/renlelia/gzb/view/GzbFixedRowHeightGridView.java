/*
 * A GridView that splits its own height evenly among a fixed number of rows and hands the row
 * height to its adapter. Column and row counts come from XML, defaulting to 4 and 2, and columns
 * stretch to fill the width. The view registers itself for global layout callbacks while attached
 * to a window, and after each layout pass it recomputes the row height and pushes it into an
 * adapter that implements ISetItemHeightAbleListAdapter.
 */
package com.renlelia.gzb.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.syvitec.uisdk.R;
import com.syvitec.utils.SdkVersion;

public class GzbFixedRowHeightGridView extends GridView {

    private int numRows;

    /**
     * defStyleAttr is dropped; this delegates to the two-argument constructor.
     */
    public GzbFixedRowHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    public GzbFixedRowHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public GzbFixedRowHeightGridView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // From the one-argument constructor attrs is null, so the defaults of 4 columns and 2 rows
        // apply.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GzbFixedRowHeightGridView);
        int columns = a.getInt(R.styleable.GzbFixedRowHeightGridView_numColumns, 4);
        int rows = a.getInt(R.styleable.GzbFixedRowHeightGridView_numRows, 2);
        a.recycle();

        setNumColumns(columns);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setGravity(Gravity.CENTER_VERTICAL);
        setNumRows(rows);
    }

    public void setNumRows(int numRows) {
        if (numRows != this.numRows) {
            this.numRows = numRows;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onGlobalLayout() {
        if (getNumColumns() > 0) {
            ListAdapter adapter = getAdapter();
            if (adapter != null && adapter instanceof ISetItemHeightAbleListAdapter) {
                // Total spacing between rows is subtracted before dividing, with the remainder
                // dropped: height 500, spacing 20, 2 rows gives (500 - 20) / 2 = 240. numRows must
                // not be 0 here.
                int itemHeight = (getHeight() - getVerticalSpacing() * (numRows - 1)) / numRows;
                ((ISetItemHeightAbleListAdapter) adapter).setItemHeight(itemHeight);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Registration in onAttachedToWindow is undone here; API 16 and later use the newer
        // removal method, older levels the deprecated one.
        if (SdkVersion.isAtLeastApi16()) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Adapters implement this to receive the row height computed by the grid.
     */
    public interface ISetItemHeightAbleListAdapter extends ListAdapter {
        void setItemHeight(int height);
    }
}
