/*
 * A RelativeLayout whose background is filled with the color from GzbConfiguration.getThemeColor.
 * Each constructor stores the context and then applies that color once, so a later change to the
 * configured color does not repaint an existing layout.
 */
package com.renlelia.gzb.view.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.syvitec.sdk.GzbConfiguration;

/**
 * 背景为主题色的RelativeLayout
 *
 */
public class GzbThemeLayout extends RelativeLayout {

    private static final String TAG = GzbThemeLayout.class.getSimpleName();

    //Context
    private Context context;

    public GzbThemeLayout(Context context) {
        super(context);

        // This must come before applyThemeColor, which reads this field rather than the
        // constructor argument.
        this.context = context;

        applyThemeColor();
    }

    public GzbThemeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        applyThemeColor();
    }

    public GzbThemeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        applyThemeColor();
    }

    /**
     * 读取并应用主题颜色
     */
    private void applyThemeColor() {
        int themeColor = GzbConfiguration.getThemeColor(this.context);

        this.setBackgroundColor(themeColor);
    }

}
