/*
 * Compound view showing a conference number and a password, each beside an icon. The constructor
 * inflates its layout into this LinearLayout, and onFinishInflate looks up the two text views. The
 * setters change text or visibility and do nothing while the matching view is still null. The
 * visibility setters show or hide the icon together with its text.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitec.uisdk.R;

public class GzbConfSubTitleView extends LinearLayout {
    private TextView numberView;
    private TextView passwordView;

    public GzbConfSubTitleView(Context context) {
        this(context, null);
    }

    public GzbConfSubTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the inflated children directly under this layout.
        inflater.inflate(R.layout.layout_gzb_conf_subtitle, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The framework calls onFinishInflate only when this view is inflated from XML, so until
        // then the text views stay null and the setters have no effect.
        numberView = (TextView)findViewById(R.id.number);
        passwordView = (TextView)findViewById(R.id.password);
    }

    public void setNumberText(String text) {
        if (numberView != null)
            numberView.setText(text);
    }

    public void setNumberText(@StringRes int textResId) {
        if (numberView != null)
            numberView.setText(textResId);
    }

    public void setNumberVisibility(int visibility) {
        if (numberView != null) {
            // The icon is looked up on each call and gets the same visibility value as the text,
            // e.g. GONE hides both and frees their space.
            findViewById(R.id.iv_number).setVisibility(visibility);
            numberView.setVisibility(visibility);
        }
    }

    public void setPasswordText(String text) {
        if (passwordView != null)
            passwordView.setText(text);
    }

    public void setPasswordText(@StringRes int textResId) {
        if (passwordView != null)
            passwordView.setText(textResId);
    }

    public void setPasswordVisibility(int visibility) {
        if (passwordView != null) {
            findViewById(R.id.iv_password).setVisibility(visibility);
            passwordView.setVisibility(visibility);
        }
    }
}
