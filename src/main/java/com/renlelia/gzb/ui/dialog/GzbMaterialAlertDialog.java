/*
 * Wraps the afollestad material-dialogs library behind a small builder. The nested Builder
 * collects the title, content, button texts and a click listener as plain fields. create() turns
 * them into a light-themed MaterialDialog, with or without a negative button depending on whether
 * negative text was set. Only a positive click is forwarded to the listener. The returned dialog
 * is a plain MaterialDialog from the library builder, not an instance of this class.
 */
package com.renlelia.gzb.ui.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * Material弹窗
 */

public class GzbMaterialAlertDialog extends MaterialDialog {

    protected GzbMaterialAlertDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String content;
        private String positiveText;
        private String negativeText;
        private AlertDialogClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public GzbMaterialAlertDialog.Builder setTitle(@StringRes int titleRes) {
            setTitle(context.getString(titleRes));
            return this;
        }

        public GzbMaterialAlertDialog.Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        public GzbMaterialAlertDialog.Builder setContent(@StringRes int contentRes) {
            setContent(context.getString(contentRes));
            return this;
        }

        public GzbMaterialAlertDialog.Builder setContent(@NonNull String content) {
            this.content = content;
            return this;
        }

        public GzbMaterialAlertDialog.Builder setPositiveText(@StringRes int positiveTextRes) {
            setPositiveText(context.getString(positiveTextRes));
            return this;
        }

        public GzbMaterialAlertDialog.Builder setPositiveText(@NonNull String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public GzbMaterialAlertDialog.Builder setNegativeText(@StringRes int negativeTextRes) {
            setNegativeText(context.getString(negativeTextRes));
            return this;
        }

        public GzbMaterialAlertDialog.Builder setNegativeText(@NonNull String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public GzbMaterialAlertDialog.Builder setAlertDialogClickListener(AlertDialogClickListener listener) {
            this.listener = listener;
            return this;
        }

        public MaterialDialog create() {
            // TextUtils.isEmpty is true for null or "", so an unset negative text yields a
            // one-button dialog; for example setNegativeText("Cancel") skips this branch and the
            // dialog below gets two buttons.
            if (TextUtils.isEmpty(negativeText)) {
                return new MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT)
                        .title(title)
                        .content(content)
                        .positiveText(positiveText)
                        .callback(new ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // listener is read from the builder when the button is clicked,
                                // not copied at create(), so a listener set after create() still
                                // receives the click, and null skips the notification.
                                if (listener != null) {
                                    listener.onPositive();
                                }
                            }
                        }).build();
            }

            return new MaterialDialog.Builder(context)
                    .theme(Theme.LIGHT)
                    .title(title)
                    .content(content)
                    .positiveText(positiveText)
                    .negativeText(negativeText)
                    .callback(new ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            if (listener != null) {
                                listener.onPositive();
                            }
                        }
                    }).build();
        }

        /**
         * Callback for the positive button only; there is no hook for the negative button.
         */
        public interface AlertDialogClickListener {
            void onPositive();}
    }
}
