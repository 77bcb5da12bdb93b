/*
 * Builds a toolbar with a navigation button on the left, an image-and-text action on the right,
 * and a title with subtitle placed either on the left or centred. Construction goes through the
 * base class, whose constructor calls init. init reads the XML attributes, then lets the base
 * inflate its layout and call the four setup hooks here in order; each hook inflates a small
 * layout into its container and keeps references to the inner views. Drawables read from XML are
 * held in fields and applied only after those hooks have run. The public setters and title
 * overrides then act on the kept views, so they need construction to have finished.
 */
package com.renlelia.gzb.view.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ViewUtils;

public class GzbToolBar extends GzbToolBarBase {

    protected GzbNavigationButton leftNavButton;

    protected ImageButton rightImage;

    protected TextView rightText;

    protected TextView titleView;

    protected TextView subtitleView;

    protected RelativeLayout rightLayout;

    /**
     * Chooses which setup hook inflates the title views: LEFT puts them in the left title
     * container, CENTER in the centre one. Because init runs from the base constructor, this
     * initializer and those of title and subtitle run only after the setup hooks have already used
     * the values read from XML.
     */
    protected TitleAlign titleAlign = TitleAlign.LEFT;

    protected String title = "";

    protected String subtitle = "";

    /**
     * Kept from XML until the containers exist; null when the attribute is absent.
     */
    private Drawable xmlLeftImage;

    private Drawable xmlRightImage;

    private Drawable xmlBackground;

    /**
     * Maps the integer stored for the toolBarAlign attribute to an alignment.
     */
    public enum TitleAlign {

        LEFT(0, "left"),

        CENTER(1, "center");

        private int mValue;

        private String mName;

        private TitleAlign(int value, String name) {
            mValue = value;
            mName = name;
        }

        public int getValue() {
            return mValue;
        }

        public String getName() {
            return mName;
        }

        /**
         * Linear search over the constants; any value with no match falls back to LEFT, so 1 gives
         * CENTER while 2 or -1 give LEFT.
         */
        public static TitleAlign fromInt(int value) {
            for (TitleAlign align : TitleAlign.values()) {
                if (value == align.getValue()) {
                    return align;
                }
            }

            return LEFT;
        }
    }

    public GzbToolBar(Context context) {
        super(context);
    }

    public GzbToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GzbToolBar(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleId) {
        // Removes the toolbar's default start and end content insets so the containers can reach
        // both edges.
        setContentInsetsAbsolute(0, 0);

        // Load styled attrs from xml
        readAttributes(getContext(), attrs);

        // Must come after readAttributes, since the setup hooks it triggers pick their layout from
        // titleAlign and fill the title text from title.
        super.init(attrs, defStyleId);

        // Drawables from XML are applied once the containers exist.
        if (null != xmlLeftImage) {
            leftNavButton.setImageDrawable(xmlLeftImage);
        }
        if (null != xmlRightImage) {
            rightImage.setImageDrawable(xmlRightImage);
        }
        if (null != xmlBackground) {
            // Applied to the centre title container rather than to the toolbar itself, whose own
            // background is set to the theme color in setupCenterTitleContainer.
            centerTitleContainer.setBackgroundDrawable(xmlBackground);
        }
    }

    /**
     * Runs before the containers are set up, so leftNavButton, rightImage and centerTitleContainer
     * are still null here; drawables given in XML for them are kept and applied later in init.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.GzbToolBar);
            // getString yields null when the attribute is not set.
            title = t.getString(R.styleable.GzbToolBar_toolBarTitle);
            subtitle = t.getString(R.styleable.GzbToolBar_toolBarSubTitle);
            // A missing attribute defaults to LEFT's value 0.
            int align = t.getInt(R.styleable.GzbToolBar_toolBarAlign, TitleAlign.LEFT.getValue());
            titleAlign = TitleAlign.fromInt(align);

            //left button image
            xmlLeftImage = t.getDrawable(R.styleable.GzbToolBar_toolBarLeftImage);

            //right button image
            xmlRightImage = t.getDrawable(R.styleable.GzbToolBar_toolBarRightImage);

            //bg
            xmlBackground = t.getDrawable(R.styleable.GzbToolBar_toolBarBackground);

            // Returns the TypedArray to the system for reuse; it must not be read after this.
            t.recycle();
        }
    }

    @Override
    protected void setupLeftContainer(ViewGroup leftContainer) {
        //setup navigation button
        ViewUtils.inflateLayout(getContext(), R.layout.gzb_layout_navigation_btn, leftContainer);
        // The navigation button is looked up by the platform home id inside the layout just
        // inflated.
        leftNavButton = (GzbNavigationButton) ViewUtils.findView(leftContainer, android.R.id.home);

    }

    @Override
    protected void setupLeftTitleContainer(ViewGroup leftTitleContainer) {
        // Only LEFT inflates here; for CENTER this container stays empty and
        // setupCenterTitleContainer creates the title views instead.
        switch (titleAlign) {
            case LEFT:
                ViewUtils.inflateLayout(leftTitleContainer.getContext(), R.layout.gzb_layout_toolbar_left_title, leftTitleContainer);
                titleView = (TextView) ViewUtils.findView(leftTitleContainer, R.id.action_bar_title);
                subtitleView = (TextView) ViewUtils.findView(leftTitleContainer, R.id.action_bar_subtitle);
                titleView.setText(title);
                break;
        }
    }

    @Override
    protected void setupRightContainer(ViewGroup rightContainer) {
        //setup right extend button
        ViewUtils.inflateLayout(getContext(), R.layout.gzb_layout_single_extend_btn, rightContainer);
        rightLayout = (RelativeLayout) ViewUtils.findView(rightContainer, R.id.right_layout);
        rightImage = (ImageButton) ViewUtils.findView(rightLayout, R.id.right_image);
        rightText = (TextView) ViewUtils.findView(rightLayout, R.id.right_text);
    }

    @Override
    protected void setupCenterTitleContainer(ViewGroup centerTitleContainer) {
        // Only CENTER inflates here, mirroring setupLeftTitleContainer, so for either alignment
        // just one of the two hooks inflates a title layout.
        switch (titleAlign) {
            case CENTER:
                ViewUtils.inflateLayout(centerTitleContainer.getContext(), R.layout.gzb_layout_center_title, centerTitleContainer);
                titleView = (TextView) ViewUtils.findView(centerTitleContainer, R.id.action_bar_title);
                subtitleView = (TextView) ViewUtils.findView(centerTitleContainer, R.id.action_bar_subtitle);
                titleView.setText(title);
                break;
        }

        // Runs for both alignments, so the toolbar always starts with the configured theme color.
        setBackgroundColor(GzbConfiguration.getThemeColor(getContext()));
    }

    public void setLeftImageResource(int resId) {
        // Resolves the resource itself and passes the Drawable on; like the other setters here, it
        // needs the button created in setupLeftContainer.
        leftNavButton.setImageDrawable(getResources().getDrawable(resId));
    }

    public void setLeftImageResource(Drawable drawable) {
        leftNavButton.setImageDrawable(drawable);
    }

    public void setLeftLayoutClickListener(View.OnClickListener listener) {
        leftNavButton.setOnClickListener(listener);
    }

    public void setLeftLayoutVisibility(int v) {
        leftNavButton.setVisibility(v);
    }

    public void setRightImageResource(int resId) {
        rightImage.setImageResource(resId);
    }

    public void setRightImageResource(Drawable drawable) {
        rightImage.setImageDrawable(drawable);
    }

    public void setRightText(int resourceId) {
        // Forces the label visible each time text is set, whatever visibility it had before.
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(resourceId);
    }

    public void setRightTextSize(float size) {
        // The size is taken as raw pixels, not scaled pixels, so callers pass a value already
        // converted for density, such as a getDimension result.
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setRightLayoutClickListener(View.OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }

    public void setRightLayoutVisibility(int v) {
        rightLayout.setVisibility(v);
    }

    /**
     * Writes into the inflated title view when one exists; otherwise falls back to the standard
     * Toolbar title, which is what happens for calls made before the setup hooks have run.
     */
    @Override
    public void setTitle(int resId) {
        if (null != titleView)
            titleView.setText(resId);
        else
            super.setTitle(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (null != titleView)
            titleView.setText(title);
        else
            super.setTitle(title);
    }

    @Override
    public CharSequence getTitle() {
        // Reads back from whichever view the matching setter wrote to.
        return null != titleView ? titleView.getText() : super.getTitle();
    }

    @Override
    public void setSubtitle(int resId) {
        if (null != subtitleView)
            subtitleView.setText(resId);
        else
            super.setTitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (null != subtitleView)
            subtitleView.setText(subtitle);
        else
            super.setTitle(subtitle);
    }

    @Override
    public CharSequence getSubtitle() {
        return null != subtitleView ? subtitleView.getText() : super.getSubtitle();
    }

    public RelativeLayout getLeftLayout() {
        return leftNavButton;
    }

    public RelativeLayout getRightLayout() {
        return rightLayout;
    }
}
