/*
 * Shows a confirmation dialog with a title, content and description text and a checkbox, built on
 * MaterialDialog with a light theme and OK/Cancel buttons. create only stores the arguments, and
 * an optional ButtonCallback can be chained in before show. show inflates the custom view and
 * builds the dialog on each call. The positive button reports whether the box was checked; tapping
 * the checkbox row toggles the box.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.uisdk.R;

public class GzbCheckBoxDialog {

    private Context context;
    private String title;
    private String contentText;
    private String descText;
    /**
     * View fields are filled by createCustomView on each show, so they refer to the most recently
     * shown dialog.
     */
    private TextView descView;
    private TextView contentView;
    private CheckBox checkBox;
    private LinearLayout checkBoxLayout;
    private ButtonCallback callback;

    public GzbCheckBoxDialog setCallback(ButtonCallback callback) {
        // Returns this so the call can be chained after create.
        this.callback = callback;
        return this;
    }

    /**
     * Only stores the arguments; the view is built when show runs.
     */
    public static GzbCheckBoxDialog create(Context context, String title, String content, String desc) {
        GzbCheckBoxDialog gzbCheckBoxDialog = new GzbCheckBoxDialog();
        gzbCheckBoxDialog.context = context;
        gzbCheckBoxDialog.descText = desc;
        gzbCheckBoxDialog.contentText = content;
        gzbCheckBoxDialog.title = title;
        return gzbCheckBoxDialog;
    }

    /**
     * Each call inflates a fresh view, so calling show again rebuilds the dialog and replaces the
     * stored checkbox.
     */
    public void show() {
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .customView(createCustomView(), true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .title(title)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The default handling runs first, then the optional callback.
                        super.onPositive(dialog);

                        if (callback != null) {
                            // Reports the checkbox state at the moment OK is pressed.
                            callback.onPositive(dialog, checkBox.isChecked());
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);

                        if (callback != null) {
                            callback.onNegative(dialog);
                        }
                    }
                })
                .show();
    }

    private View createCustomView() {
        // Inflated with no parent; passing true to customView asks MaterialDialog to wrap it in a
        // scroll view.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.gzb_checkbox_dialog, null);
        contentView = (TextView) dialogView.findViewById(R.id.content);
        contentView.setText(contentText);
        descView = (TextView) dialogView.findViewById(R.id.desc);
        descView.setText(descText);
        checkBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
        checkBoxLayout = (LinearLayout) dialogView.findViewById(R.id.checkboxLl);
        // Clicking anywhere on the row flips the box, not only on the box itself.
        checkBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        return dialogView;
    }

    /**
     * onPositive gets the checkbox state; onNegative gets only the dialog.
     */
    public interface ButtonCallback {
        void onPositive(MaterialDialog dialog, boolean checkState);

        void onNegative(MaterialDialog dialog);
    }

}
