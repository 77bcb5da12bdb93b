/*
 * A GzbRippleImageButton subclass that GzbExtToolBar inflates as its navigation button; it adds no
 * behaviour of its own, and its init override only calls the parent's init.
 */
package com.renlelia.gzb.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;

import com.renlelia.gzb.view.GzbRippleImageButton;

public class GzbNavigationButton extends GzbRippleImageButton {


    public GzbNavigationButton(Context context) {
        super(context);
    }

    public GzbNavigationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GzbNavigationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        super.init(context, attrs, defStyleAttr);
    }

}
