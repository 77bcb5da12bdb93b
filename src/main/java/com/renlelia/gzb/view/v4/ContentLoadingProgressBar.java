/*
 * Extends the support-library delayed progress bar and, on devices older than Lollipop, swaps in a
 * circular indeterminate drawable tinted with the theme accent color.
 */
package com.renlelia.gzb.view.v4;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ThemeUtils;

public class ContentLoadingProgressBar extends android.support.v4.widget.ContentLoadingProgressBar {

    public ContentLoadingProgressBar(Context context) {
        this(context, null);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initIndeterminateDrawable(context, attrs);
    }

    private void initIndeterminateDrawable(Context context, AttributeSet attrs) {
        // Only the indeterminate mode is restyled; a determinate bar keeps its platform drawable,
        // and on Lollipop and later nothing changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isIndeterminate()) {
            //设置进度条颜色
            final int defaultColor = ThemeUtils.getAccentColor(getContext(),
                    R.attr.colorAccent, R.color.green_009688);

            // The border width comes from a dimension resource, already converted to pixels.
            setIndeterminateDrawable(new CircularProgressDrawable(defaultColor,
                    getResources().getDimension(R.dimen.circular_progress_border)));
        }
    }
}
