/*
 * A toolbar built on GzbToolBarBase that supplies its own navigation button, title and subtitle
 * views, and left and right rows for extra views. Four setup hooks fill the base class's
 * containers: the left hook places the navigation button and a left row, and the right hook places
 * a right row. Of the two title hooks, only the one matching the title_align attribute read in
 * init inflates a title layout. Once those views exist, the navigation, title and subtitle
 * overrides route to them; before that, the calls fall back to the base class.
 */
package com.renlelia.gzb.view.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ViewUtils;

public class GzbExtToolBar extends GzbToolBarBase {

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
         * Unknown values fall back to LEFT; for example fromInt(2) returns LEFT, and so does the
         * attribute default of 0.
         */
        public static TitleAlign fromInt(int i) {
            for (TitleAlign align : values()) {
                if (i == align.getValue()) {
                    return align;
                }
            }
            return LEFT;
        }
    }


    private GzbNavigationButton navigationButton;
    private TextView titleView;
    private TextView subtitleView;

    private LinearLayout leftViewsContainer;
    private LinearLayout rightViewsContainer;

    private TitleAlign titleAlign;


    public GzbExtToolBar(Context context) {
        super(context);
    }

    public GzbExtToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GzbExtToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GzbExtToolBar);

        // titleAlign is read before super.init because the title hooks switch on it, and if they
        // ran while it was still null the switch would throw NullPointerException.
        this.titleAlign = TitleAlign.fromInt(a.getInt(R.styleable.GzbExtToolBar_title_align, TitleAlign.LEFT.getValue()));

        a.recycle();

        super.init(attrs, defStyle);

        // Zero insets let the containers reach the toolbar's edges instead of starting after the
        // default content inset.
        setContentInsetsAbsolute(0, 0);
    }

    @Override
    protected void setupLeftContainer(ViewGroup container) {
        // Inflated with attachToRoot false, so it gets layout params from container without being
        // added; addView below places it explicitly.
        this.navigationButton = (GzbNavigationButton) ViewUtils.inflate(getContext(), R.layout.gzb_layout_navigation_btn, container, false);
        ensureLeftContainer();

        container.addView(navigationButton);
        // The navigation button comes first, so views added to leftViewsContainer appear to its right.
        container.addView(leftViewsContainer);
    }

    @Override
    protected void setupLeftTitleContainer(ViewGroup container) {
        // Only LEFT inflates the left title layout; with CENTER this hook adds nothing, and
        // setupCenterTitleContainer supplies the title views instead.
        switch (titleAlign) {
            case LEFT: {
                ViewUtils.inflate(container.getContext(), R.layout.gzb_layout_toolbar_left_title, container);
                titleView = (TextView) ViewUtils.findViewById(container, R.id.action_bar_title);
                subtitleView = (TextView) ViewUtils.findViewById(container, R.id.action_bar_subtitle);
            }

            break;
        }
        // Both title hooks set the theme color as the background, so it is applied whichever
        // alignment is active.
        setBackgroundColor(GzbConfiguration.getThemeColor(getContext()));
    }

    @Override
    protected void setupRightContainer(ViewGroup container) {
        // The right row may already exist and hold views from addRightView or inflateRightView;
        // reusing it here makes those views appear once the row is attached.
        ensureRightContainer();
        container.addView(rightViewsContainer);
    }

    @Override
    protected void setupCenterTitleContainer(ViewGroup container) {
        switch (titleAlign) {
            case CENTER: {
                ViewUtils.inflate(container.getContext(), R.layout.gzb_layout_center_title, container);
                titleView = (TextView) ViewUtils.findViewById(container, R.id.action_bar_title);
                subtitleView = (TextView) ViewUtils.findViewById(container, R.id.action_bar_subtitle);
            }

            break;
        }
        setBackgroundColor(GzbConfiguration.getThemeColor(getContext()));
    }


    /**
     * Creates the right row on first use only, so all right-side views share one row whether they
     * are added before or after setupRightContainer.
     */
    private final void ensureRightContainer() {
        if (rightViewsContainer == null) {
            rightViewsContainer = new LinearLayout(getContext());
            rightViewsContainer.setGravity(Gravity.RIGHT);
            rightViewsContainer.setOrientation(LinearLayout.HORIZONTAL);

            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.RIGHT;
            rightViewsContainer.setLayoutParams(lp);
        }
    }

    private final void ensureLeftContainer() {
        if (leftViewsContainer == null) {
            leftViewsContainer = new LinearLayout(getContext());
            leftViewsContainer.setGravity(Gravity.LEFT);
            leftViewsContainer.setOrientation(LinearLayout.HORIZONTAL);

            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.LEFT;
            leftViewsContainer.setLayoutParams(lp);
        }
    }

    public <T extends View> T inflateRightView(@LayoutRes int resId) {
        ensureRightContainer();
        // Inflates without attaching so the child gets the row's LinearLayout params, then adds
        // it; the unchecked cast to T fails only where the caller assigns the result to a
        // mismatched type.
        View view = ViewUtils.inflate(rightViewsContainer.getContext(), resId, rightViewsContainer, false);
        rightViewsContainer.addView(view);
        return (T) view;
    }

    public <T extends View> T addRightView(View view) {
        ensureRightContainer();
        // Any layout params the caller set are replaced with wrap-content width and full row
        // height.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rightViewsContainer.addView(view);
        return (T) view;
    }

    public <T extends View> T inflateLeftView(@LayoutRes int resId) {
        // This ensures the right container, not the left; leftViewsContainer is only created in
        // setupLeftContainer, so before that this call throws.
        ensureRightContainer();
        View view = ViewUtils.inflate(leftViewsContainer.getContext(), resId, leftViewsContainer, false);
        leftViewsContainer.addView(view);
        return (T) view;
    }

    @Override
    public void setNavigationIcon(@DrawableRes int resId) {
        // navigationButton exists only after setupLeftContainer has run; until then, icon and
        // listener calls go to the base class implementation.
        if (navigationButton != null) {
            navigationButton.setImageDrawable(getResources().getDrawable(resId));
        } else {
            super.setNavigationIcon(resId);
        }
    }

    @Override
    public void setNavigationIcon(@Nullable Drawable icon) {
        if (navigationButton != null) {
            navigationButton.setImageDrawable(icon);
        } else {
            super.setNavigationIcon(icon);
        }
    }

    @Nullable
    @Override
    public Drawable getNavigationIcon() {
        return navigationButton != null ? navigationButton.getImageDrawable() : super.getNavigationIcon();
    }

    @Override
    public void setNavigationOnClickListener(OnClickListener listener) {
        if (navigationButton != null) {
            navigationButton.setOnClickListener(listener);
        } else {
            super.setNavigationOnClickListener(listener);
        }
    }

    @Override
    public void setTitle(int resId) {
        // While titleView is null, for example before a title layout has been inflated, the text
        // goes to the base class, and getTitle reads from the same place setTitle writes to.
        if (titleView != null) {
            titleView.setText(resId);
        } else {
            super.setTitle(resId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public CharSequence getTitle() {
        return titleView != null ? titleView.getText() : super.getTitle();
    }

    @Override
    public void setSubtitle(int resId) {
        // subtitleView is assigned in the same hooks as titleView, so the subtitle follows the
        // same routing as the title.
        if (subtitleView != null) {
            subtitleView.setText(resId);
        } else {
            super.setSubtitle(resId);
        }
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
        } else {
            super.setSubtitle(subtitle);
        }
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitleView != null ? subtitleView.getText() : super.getSubtitle();
    }

}
