package com.renlelia.gzb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Layout whose children are the content; an indeterminate spinner is shown centred above them
 * while something loads. showProgress/showLoading put the spinner up, hideProgress/hideLoading and
 * showContent take it down again. The content itself stays as it is in both states.
 */
public class ProgressLayout extends RelativeLayout {

    private ProgressBar mProgressBar;

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mProgressBar, params);
    }

    /**
     * Shows the spinner above the content.
     */
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Children inflated after the spinner would cover it, so it is raised each time.
        mProgressBar.bringToFront();
    }

    /**
     * Hides the spinner; the content is left as it is.
     */
    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the content alone: the spinner goes away and every content child is made visible.
     */
    public void showContent() {
        hideProgress();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mProgressBar) {
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showLoading() {
        showProgress();
    }

    public void hideLoading() {
        hideProgress();
    }

    public boolean isProgress() {
        return mProgressBar.getVisibility() == View.VISIBLE;
    }
}
