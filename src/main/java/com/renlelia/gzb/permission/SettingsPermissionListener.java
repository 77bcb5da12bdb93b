/*
 * Reports the outcome of a request for several runtime permissions made through the Dexter
 * library. If any permission is denied, it shows a dialog that offers to open the system's
 * app-management settings. Instances are made only through the nested Builder, which turns a
 * string resource into the dialog message.
 */
package com.renlelia.gzb.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.StringRes;

import com.renlelia.gzb.R;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;

import java.util.List;

public final class SettingsPermissionListener extends com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener {
    private final Context context;
    private final String message;

    private SettingsPermissionListener(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Continuing the token lets the request go on straight to the system prompt, with no rationale
     * screen of its own in between.
     */
    @Override
    public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> deniedResponses, PermissionToken token) {
        super.onPermissionRationaleShouldBeShown(deniedResponses, token);
        // token.continuePermissionRequest() is called after the superclass handling on every invocation of this callback.
        token.continuePermissionRequest();
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport response) {
        super.onPermissionsChecked(response);
        // The settings dialog is shown only when response.areAllPermissionsGranted() is false.
        if (!response.areAllPermissionsGranted()) {
            showSettingsDialog();
        }
    }

    /**
     * The dialog needs a context that can display windows, because the same context builds the
     * dialog and starts the settings screen. Cancel only dismisses it.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.apply_for_permission_dialog_title));
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.goto_to_app_list_in_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This opens the general list of applications, not the detail page of this app.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                // This flag lets startActivity work even when the stored context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(context.getText(R.string.cancel), null);
        builder.setIcon(R.drawable.gzb_notification_small_icon_n).show();
    }

    public static class Builder {
        private final Context context;
        private String message;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder of(Context context) {
            return new Builder(context);
        }

        /**
         * The string is resolved right away with the builder's context, so a later change of
         * locale does not affect a message that was already set.
         */
        public Builder setMessage(@StringRes int messageRes) {
            this.message = context.getString(messageRes);
            return this;
        }

        /**
         * If setMessage was never called, the dialog shows an empty message rather than null.
         */
        public SettingsPermissionListener build() {
            String message;
            if (this.message == null) {
                message = "";
            } else {
                message = this.message;
            }

            return new SettingsPermissionListener(context, message);
        }
    }
}
