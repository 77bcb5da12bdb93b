/*
 * Provides a toolbar skeleton: each constructor inflates a base layout into the toolbar, finds
 * four containers in it, and hands each to an abstract setup hook for a subclass to fill. The
 * hooks are always called in the order left, left title, right, centre title. They run from within
 * the constructor, before any subclass field initializers, so they may only rely on state set
 * during init itself.
 */
package com.renlelia.gzb.view.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.syvitec.uisdk.R;
import com.syvitec.utils.ViewUtils;

public abstract class GzbToolBarBase extends Toolbar {

    protected ViewGroup leftContainer;

    protected ViewGroup leftTitleContainer;

    protected ViewGroup rightContainer;

    protected ViewGroup centerTitleContainer;

    public GzbToolBarBase(Context context) {
        super(context);
        init(null, 0);
        // Clears the extra start inset the toolbar adds when a navigation icon is shown.
        setContentInsetStartWithNavigation(0);
    }

    public GzbToolBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
        setContentInsetStartWithNavigation(0);
    }

    public GzbToolBarBase(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        init(attrs, styleId);
        setContentInsetStartWithNavigation(0);
    }

    protected void init(AttributeSet attrs, int defStyleId) {
        // Each container field below is assigned just before its hook runs, so a hook can see its
        // own container and earlier ones, but not those found later.
        ViewUtils.inflateLayout(getContext(), R.layout.gzb_tool_bar_base, this);

        // left
        leftContainer = (ViewGroup) ViewUtils.findView(this, R.id.left_container);
        setupLeftContainer(leftContainer);

        // left title
        leftTitleContainer = (ViewGroup) ViewUtils.findView(this, R.id.left_title_container);
        setupLeftTitleContainer(leftTitleContainer);

        //right
        rightContainer = (ViewGroup) ViewUtils.findView(this, R.id.right_container);
        setupRightContainer(rightContainer);

        //center title
        centerTitleContainer = (ViewGroup) ViewUtils.findView(this, R.id.center_title_container);
        setupCenterTitleContainer(centerTitleContainer);
    }

    protected abstract void setupLeftContainer(ViewGroup leftContainer);

    protected abstract void setupLeftTitleContainer(ViewGroup leftTitleContainer);

    protected abstract void setupRightContainer(ViewGroup rightContainer);

    protected abstract void setupCenterTitleContainer(ViewGroup centerTitleContainer);
}
