/*
 * Builds a library progress dialog with an optional title and message text and shows it at once.
 * The Builder records the title, content, cancel behaviour and a cancel listener. create() applies
 * them to the library builder in one pass and returns the dialog already on screen.
 */
package com.renlelia.gzb.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

public class GzbMaterialProgressDialog extends MaterialDialog {
    private static final String TAG = GzbMaterialProgressDialog.class.getSimpleName();

    protected GzbMaterialProgressDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String content;
        /**
         * Both cancel flags default to true, so a dialog built without setters can be dismissed
         * with back and by touching outside.
         */
        private boolean isCancle = true;
        private boolean cancelableOnTouchOutside = true;
        private DialogInterface.OnCancelListener mOnCancelListener = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(@StringRes int titleResId) {
            setTitle(context.getString(titleResId));
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(@StringRes int contentResId) {
            setContent(context.getString(contentResId));
            return this;
        }

        public Builder setContent(@NonNull String content) {
            this.content = content;
            return this;
        }

        public Builder setCancle(boolean isCancle) {
            this.isCancle = isCancle;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.mOnCancelListener = listener;
            return this;
        }

        public MaterialDialog create() {
            com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(context);
            // A null or empty title leaves the library builder without a title.
            if (!TextUtils.isEmpty(title)) {
                builder.title(title);
            }

            // progress(false, 100) requests a determinate bar with a maximum of 100.
            MaterialDialog mProgressDialog = builder
                    .content(content)
                    .cancelable(isCancle)
                    .progress(false, 100)
                    .cancelListener(mOnCancelListener)
                    .build();

            // Set after build() so this is the value in effect. Touching outside cancels only when
            // both flags are true; for example, setCancle(false) with
            // setCancelableOnTouchOutside(true) still yields false.
            mProgressDialog.setCanceledOnTouchOutside(isCancle && cancelableOnTouchOutside);

            // create() shows the dialog itself, so callers get a visible dialog and keep it only
            // to update or dismiss it.
            mProgressDialog.show();
            return mProgressDialog;
        }
    }
}
