/*
 * Collects one line of text from the user in a light-themed library dialog. The nested Builder
 * stores a title, tip text, initial content and a listener. create() inflates the custom content
 * layout and builds the dialog with OK and Cancel buttons; on OK it hands the edit field's current
 * text to the listener. The field starts pre-filled and fully selected, and when it gains focus
 * the dialog's window is told to keep the soft keyboard visible.
 */
package com.renlelia.gzb.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.uisdk.R;

public class GzbMaterialInputDialog extends MaterialDialog {
    public GzbMaterialInputDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    public static class Builder {
        private Context context;
        private InputDialogClickListener listener;
        private String inputTip, inputContent;
        private String title;
        /**
         * Assigned in create() before the focus listener can fire; the listener reads it later to
         * reach the dialog's window.
         */
        private Dialog mDialog;

        public interface InputDialogClickListener {
            void onPositive(String content);
        }

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Resolves the string resource through the stored context, so the context given to the
         * constructor must be non-null.
         */
        public Builder setTitle(@StringRes int titleResId) {
            setTitle(context.getString(titleResId));
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public GzbMaterialInputDialog.Builder setInputTip(@StringRes int inputTipResId) {
            setInputTip(context.getString(inputTipResId));
            return this;
        }

        public GzbMaterialInputDialog.Builder setInputTip(@NonNull String inputTip) {
            this.inputTip = inputTip;
            return this;
        }

        public GzbMaterialInputDialog.Builder setInputContent(@StringRes int inputContent) {
            setInputContent(context.getString(inputContent));
            return this;
        }

        public GzbMaterialInputDialog.Builder setInputContent(String inputContent) {
            this.inputContent = inputContent;
            return this;
        }

        public GzbMaterialInputDialog.Builder setOnClickItemListener(InputDialogClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Dialog create() {
            // Inflated with no parent because the dialog builder attaches it as its custom view;
            // the tip and edit views are then looked up in it by id.
            View view = LayoutInflater.from(context).inflate(R.layout.gzb_dialog_modify_room_content, null);
            TextView tip = (TextView) view.findViewById(R.id.input_tip);
            final EditText editText = (EditText) view.findViewById(R.id.input_edit);

            tip.setText(inputTip);
            // A null or empty title builds a dialog with no title area; otherwise the two branches
            // differ only in the title(title) call.
            if (TextUtils.isEmpty(title)) {
                mDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                        .theme(Theme.LIGHT)
                        .customView(view, false)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                super.onPositive(materialDialog);
                                // Without a listener, pressing OK still runs the base callback but
                                // the typed text is dropped.
                                if (listener != null) {
                                    listener.onPositive(editText.getText().toString());
                                }
                            }
                        }).build();
            } else {
                mDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                        .title(title)
                        .theme(Theme.LIGHT)
                        .customView(view, false)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .callback(new ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                super.onPositive(materialDialog);
                                if (listener != null) {
                                    listener.onPositive(editText.getText().toString());
                                }
                            }
                        }).build();
            }

            //默认内容选中
            editText.setText(inputContent);
            // setSelection throws IndexOutOfBoundsException when the index is past the text the
            // field actually holds, so the exception is printed and create() carries on. For
            // content "room" the cursor goes to index 4; null or empty content gives index 0.
            try {
                editText.setSelection(TextUtils.isEmpty(inputContent) ? 0 : inputContent.length());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // Selecting everything after placing the cursor lets the first keystroke replace the
            // whole pre-filled value.
            editText.selectAll();

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // SOFT_INPUT_STATE_ALWAYS_VISIBLE asks the dialog window to show the
                        // keyboard whenever the field gains focus.
                        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            // The dialog is built but not shown here; the caller must call show().
            return mDialog;
        }
    }
}
