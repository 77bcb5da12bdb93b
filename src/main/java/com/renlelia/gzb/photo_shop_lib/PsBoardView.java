/*
 * Container frame that stacks PsLayerView layers full-size and remembers the last one added as the
 * top layer.
 */
package com.renlelia.gzb.photo_shop_lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PsBoardView extends FrameLayout {

    public PsBoardView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public PsBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PsBoardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PsBoardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {

    }

    /**
     * Each call adds another full-size child above earlier ones and replaces the top reference;
     * earlier layers stay as children. Returning this lets calls be chained.
     */
    public PsBoardView addLayer(PsLayerView topLayerView) {
        addView(topLayerView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mTopLayerView = topLayerView;
        return this;
    }

    /**
     * Null until addLayer has been called.
     */
    public PsLayerView getTopLayerView() {
        return mTopLayerView;
    }

    private PsLayerView mTopLayerView;
}
