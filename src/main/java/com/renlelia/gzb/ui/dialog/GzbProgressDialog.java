/*
 * Extends the shared alert dialog with a progress bar that either spins indefinitely or fills
 * toward a maximum. The Builder gathers the mode, maximum, min/max visibility and formats, picks
 * the matching layout and passes everything to the private constructor. onCreate then finds the
 * bar in the inflated layout and styles it in the theme's accent colour. While the dialog is
 * shown, setProgress and incrementProgress move the bar and refresh the percentage and count
 * labels when the determinate layout provides them.
 */
package com.renlelia.gzb.ui.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ThemeUtils;
import com.syvitec.utils.ViewUtils;

import java.text.NumberFormat;

/**
 * A progress dialog which can be used in determinate (with max progress) or indeterminate mode.
 * Use a {@link GzbProgressDialog.Builder} to construct this dialog.
 */
@SuppressWarnings("WeakerAccess")
public class GzbProgressDialog extends GzbAlertDialog {
    /**
     * Decides in onCreate which setup runs, and stays fixed for the life of the dialog.
     */
    private boolean mIndeterminateProgress;
    private ProgressBar mProgress;
    private TextView mProgressPercentage;
    private TextView mProgressMinMax;

    private int mProgressMax;
    private String mProgressNumberFormat;
    private boolean mShowMinMax;
    private NumberFormat mProgressPercentFormat;

    /**
     * Only the Builder creates instances. The leading arguments go to the base alert dialog, and
     * the rest are stored until onCreate reads them.
     */
    private GzbProgressDialog(final Context context, @StyleRes int theme, boolean cancelable, @LayoutRes int resId,
                              boolean indeterminateProgress,  int progressMax, boolean showMinMax, NumberFormat progressPercentFormat,
                              String progressNumberFormat) {
        super(context, theme, cancelable, resId);
        mIndeterminateProgress = indeterminateProgress;
        mProgressMax = progressMax;
        mShowMinMax = showMinMax;
        mProgressPercentFormat = progressPercentFormat;
        mProgressNumberFormat = progressNumberFormat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bar is looked up under android.R.id.progress; if the layout lacks it, the progress
        // methods below do nothing or return -1.
        mProgress = (ProgressBar) ViewUtils.findView(this, android.R.id.progress);
        if (mProgress != null) {
            // Starts at zero with the Builder's maximum, which stays 0 unless progress(false, max)
            // set it.
            mProgress.setProgress(0);
            mProgress.setMax(mProgressMax);
        }
        if (mIndeterminateProgress) {
            setupIndeterminateProgress();
        } else {
            setupDeterminateProgress();
        }
    }

    private void setupIndeterminateProgress() {
        if (mProgress != null) {
            // Rebuild the indeterminate drawable in the accent color
            int color = ThemeUtils.getAccentColor(getContext(), R.attr.colorAccent, R.color.green_009688);
            // Replaces the indeterminate drawable with a circular one in the accent colour,
            // falling back to the green resource, with its border width taken from a dimension
            // resource.
            mProgress.setIndeterminateDrawable(new CircularProgressDrawable(color, getContext().getResources().getDimension(R.dimen.circular_progress_border)));
            // skipIndeterminate is true here because the new circular drawable already carries the
            // colour.
            setTint(mProgress, ThemeUtils.getAccentColor(mProgress.getContext(), R.attr.colorAccent, R.color.green_009688), true);
        }
    }

    private void setupDeterminateProgress() {
        if (mProgress != null) {
            // In determinate mode all three tints are applied, including the indeterminate one.
            setTint(mProgress, ThemeUtils.getAccentColor(mProgress.getContext(), R.attr.colorAccent, R.color.green_009688), false);
        }
        mProgressPercentage = (TextView) ViewUtils.findView(this, R.id.percentage);
        mProgressMinMax = (TextView) ViewUtils.findView(this, R.id.minMax);
        if (mProgressMinMax != null) {
            // The min/max label is hidden with GONE, taking no space, unless showMinMax was
            // requested.
            mProgressMinMax.setVisibility(mShowMinMax ? View.VISIBLE : View.GONE);
        }
    }

    private static void setTint(@NonNull ProgressBar progressBar, @ColorInt int color, boolean skipIndeterminate) {
        ColorStateList csl = ColorStateList.valueOf(color);
        // From Lollipop on, tint lists colour the drawables; earlier versions get a colour filter
        // on each drawable that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(csl);
            progressBar.setSecondaryProgressTintList(csl);
            if (!skipIndeterminate)
                progressBar.setIndeterminateTintList(csl);
        } else {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            // On API 10 and below, MULTIPLY is used instead of SRC_IN.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mode = PorterDuff.Mode.MULTIPLY;
            }
            if (!skipIndeterminate && progressBar.getIndeterminateDrawable() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(color, mode);
            if (progressBar.getProgressDrawable() != null)
                progressBar.getProgressDrawable().setColorFilter(color, mode);
        }
    }

    public final int getCurrentProgress() {
        // -1 means there is no bar, which is the case before onCreate has run.
        return mProgress == null ? -1 : mProgress.getProgress();
    }

    public final int getMaxProgress() {
        return mProgress == null ? -1 : mProgress.getMax();
    }


    public final void incrementProgress(int by) {
        // Relative step built on the current value; at 30 with by = 5 the bar moves to 35.
        setProgress(getCurrentProgress() + by);
    }

    public final void setProgress(final int progress) {
        if (mProgress != null) {
            // The bar updates at once, while the labels are refreshed in a Runnable posted to the
            // bar's queue.
            mProgress.setProgress(progress);
            mProgress.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressPercentage != null) {
                        // The progress is read back when the Runnable runs, so it reflects the
                        // latest value; 25 of 200 gives 0.125, which the percent format renders as
                        // a percentage.
                        float percentage = (float) getCurrentProgress() / getMaxProgress();
                        mProgressPercentage.setText(mProgressPercentFormat.format(percentage));
                    }
                    if (mProgressMinMax != null) {
                        // The number format receives the current value and the maximum as its two
                        // integer arguments.
                        mProgressMinMax.setText(String.format(mProgressNumberFormat, getCurrentProgress(), getMaxProgress()));
                    }
                }
            });
        }
    }

    /**
     * A progress dialog builder which creates either a simple indeterminate progress spinner or a determinate progress bar.
     * Use {@link Builder#progress(boolean, int)} to construct which style of progress dialog to use.
     */
    public static class Builder extends GzbAlertDialog.Builder {
        @LayoutRes
        private int mProgressDialogLayoutResId ;
        private boolean mIndeterminateProgress;
        private int mProgressMax;
        private String mProgressNumberFormat;
        private boolean mShowMinMax;
        private NumberFormat mProgressPercentFormat;

        /**
         * Shared by every constructor: sets indeterminate mode as the default, a percent formatter
         * for the default locale and the count pattern.
         */
        private void init(Context context){
            mIndeterminateProgress = true;
            mProgressPercentFormat = NumberFormat.getPercentInstance();
            mProgressNumberFormat = "%1d/%2d";
        }

        public Builder(Context context) {
            super(context);
            init(context);
        }

        public Builder(Context context, int theme) {
            super(context, theme);
            init(context);
        }
        public Builder(@LayoutRes int layoutResId, Context context) {
            super(context);
            init(context);
            // A positive layout ID here overrides the automatic choice in
            // onObtainAlertDialogLayoutResId.
            this.mProgressDialogLayoutResId = layoutResId;
        }

        public Builder(@LayoutRes int layoutResId, Context context, int theme) {
            super(context, theme);
            init(context);
            this.mProgressDialogLayoutResId = layoutResId;
        }


        public Builder progress(boolean indeterminate, int max) {
            // Progress cannot be combined with a custom view already set on the base builder; in
            // that case this throws IllegalStateException.
            if (super.getView() != null) {
                throw new IllegalStateException("You cannot set progress() when you're using a custom view.");
            }
            // In indeterminate mode max is ignored and the previously stored maximum stays.
            if (indeterminate) {
                mIndeterminateProgress = true;
            } else {
                mIndeterminateProgress = false;
                mProgressMax = max;
            }
            return this;
        }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            if (!indeterminate) {
                // showMinMax is stored only for determinate mode; the two-argument overload then
                // does the rest, including the custom-view check.
                mShowMinMax = showMinMax;
            }
            return progress(indeterminate, max);
        }

        @Override
        protected int onObtainAlertDialogLayoutResId() {
            // Uses the custom layout if one was given, otherwise the indeterminate or determinate
            // layout for the current mode; for example, after progress(false, 100) with no custom
            // layout the determinate layout is used.
            return mProgressDialogLayoutResId > 0 ? mProgressDialogLayoutResId : mIndeterminateProgress ? R.layout.gzb_progress_indeterminate_dialog_material
                    : R.layout.gzb_progress_determinate_dialog_material;
        }

        @Override
        protected GzbAlertDialog onCreateDialog(Context context, int theme, boolean autoDismiss, @LayoutRes int layoutResId) {
            // Copies the builder's settings into a new dialog, so changes to the builder after
            // this call do not reach it.
            return new GzbProgressDialog(context, theme, autoDismiss, layoutResId, mIndeterminateProgress, mProgressMax, mShowMinMax, mProgressPercentFormat, mProgressNumberFormat);
        }
    }

}
