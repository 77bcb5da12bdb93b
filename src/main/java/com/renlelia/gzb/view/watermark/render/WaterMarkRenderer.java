package com.renlelia.gzb.view.watermark.render;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Prepares the watermark layer of a screen: the layer lies above the content, draws nothing of its
 * own, lets its rotated rows reach past its edges and never takes a touch, so the content under it
 * works as if it were not there.
 */
public class WaterMarkRenderer {

    private final ViewGroup mContainer;
    private final Activity mActivity;

    public WaterMarkRenderer(ViewGroup container, Activity activity) {
        mContainer = container;
        mActivity = activity;
    }

    public void render() {
        if (mContainer == null || mActivity == null || mActivity.isFinishing()) {
            return;
        }
        mContainer.setClickable(false);
        mContainer.setFocusable(false);
        mContainer.setLongClickable(false);
        mContainer.setClipChildren(false);
        mContainer.setClipToPadding(false);
        mContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        mContainer.bringToFront();
    }
}
