/*
 * Builds and shows light-themed, non-cancelable MaterialDialog popups: an app update notice,
 * confirm dialogs with text, image or link-preview content, and a single-button tips dialog. Each
 * public method builds its dialog, passes it through showDialog, and returns it whether or not it
 * was actually shown. The confirm and tips dialogs share ButtonClickHandler, which hands a button
 * press to the caller's View.OnClickListener with the pressed action button as the view and then
 * dismisses. The update dialog uses its own inline callback instead.
 */
package com.renlelia.gzb.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.version.Version;
import com.renlelia.gzb.R;

import java.util.List;

public class DialogUtils {
    /**
     * Log tag used only when the update log text is written out in showHasNewVerAlert.
     */
    private static final String TAG = DialogUtils.class.getSimpleName();

    /**
     * Every public builder ends here: the title is forced onto one line with a trailing ellipsis
     * so long titles do not wrap, and show() is skipped when ContextUtils reports the activity as
     * destroyed, because a dialog cannot be attached to a destroyed activity's window.
     */
    private static void showDialog(Context activity, MaterialDialog dialog) {
        TextView textView = dialog.getTitleView();
        if (textView != null) {
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (!ContextUtils.isActivityDestroyed(activity)) {
            dialog.show();
        }
    }

    /**
     * Either listener may be null; a press with no listener only closes the dialog.
     */
    private static class ButtonClickHandler extends MaterialDialog.ButtonCallback {
        private View.OnClickListener mPositiveListener;
        private View.OnClickListener mNegativeListener;

        ButtonClickHandler(View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
            mPositiveListener = positiveListener;
            mNegativeListener = negativeListener;
        }

        @Override
        public void onPositive(MaterialDialog dialog) {
            // The listener receives the dialog's positive action button as its View, not a view
            // from the caller's layout.
            if (null != mPositiveListener) {
                View positiveBtn = dialog.getActionButton(DialogAction.POSITIVE);
                mPositiveListener.onClick(positiveBtn);
            }
            // Dismissal runs after the listener returns, so the listener still sees the dialog
            // open.
            dialog.dismiss();
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            if (null != mNegativeListener) {
                View negativeBtn = dialog.getActionButton(DialogAction.NEGATIVE);
                mNegativeListener.onClick(negativeBtn);
            }
            dialog.dismiss();
        }
    }

    /**
     * Unlike ButtonClickHandler, the callbacks built here call the listeners but do not call
     * dismiss themselves. The returned dialog lets callers close it later.
     */
    public static Dialog showHasNewVerAlert(final Context context, final Version version, final View.OnClickListener positive, final View.OnClickListener negative) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_newversion, null);
        TextView textView = (TextView) view.findViewById(R.id.version_text);
        textView.setText(version.getVersionStr());

        textView = (TextView) view.findViewById(R.id.version_text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.red_ffa00000));

        TextView forceTagTextView = (TextView) view.findViewById(R.id.force_tips);
        int showLaterRes;
        // getUpdateType() must not be null, since equals is called on it. Only an exact "force"
        // takes this branch, which labels the negative button R.string.cancel. Any other value
        // gets R.string.update_next_time. Both branches make the tip visible, with different text.
        if (version.getUpdateType().equals("force")) {
            forceTagTextView.setText(R.string.software_upgrade_force);
            forceTagTextView.setVisibility(View.VISIBLE);
            showLaterRes = R.string.cancel;
        } else {
            forceTagTextView.setText(R.string.software_upgrade_default);
            forceTagTextView.setVisibility(View.VISIBLE);
            showLaterRes = R.string.update_next_time;
        }

        // Items are joined with newlines and the trailing one is removed. For example, ["a", "b"]
        // becomes "a\nb\n", then lastIndexOf finds the final newline and leaves "a\nb". An empty
        // list shows R.string.no_version_log instead. The list itself must not be null.
        List<String> updateItems = version.getUpdateItems();
        StringBuilder items = new StringBuilder();
        if (updateItems.isEmpty()) {
            items.append(context.getResources().getString(R.string.no_version_log));
        } else {
            for (String item : updateItems) {
                items.append(item).append("\n");
            }
            int lastIndex = items.lastIndexOf("\n");
            items.deleteCharAt(lastIndex);
        }
        textView = (TextView) view.findViewById(R.id.tip);
        textView.setText(items.toString());
        Logger.d(TAG, "update log is : " + "\n" + items.toString());

        // cancelable(false) means back presses and outside touches do not close the dialog, so
        // only the two buttons can act on it.
        MaterialDialog dialog = new MaterialDialog.Builder(context).theme(Theme.LIGHT)
                .title(R.string.new_version_found).customView(view, false).positiveText(R.string.update_right_now).negativeText(showLaterRes).cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (null != positive) {
                            View positiveBtn = dialog.getActionButton(DialogAction.POSITIVE);
                            positive.onClick(positiveBtn);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        if (null != negative) {
                            View negativeBtn = dialog.getActionButton(DialogAction.NEGATIVE);
                            negative.onClick(negativeBtn);
                        }
                    }
                }).build();
        showDialog(context, dialog);
        return dialog;
    }

    /**
     * Plain text content with OK and Cancel buttons, both routed through ButtonClickHandler.
     */
    public static Dialog showTextConfirmDialog(Context context, String title, String content, View.OnClickListener positive, View.OnClickListener negative) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(title)
                .positiveText(R.string.ok).negativeText(R.string.cancel)
                .content(content).cancelable(false)
                .callback(new ButtonClickHandler(positive, negative)).build();
        showDialog(context, dialog);
        return dialog;
    }

    public static Dialog showImageConfirmDialog(Context context, String title, String url, View.OnClickListener positive, View.OnClickListener negative) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.dialog_image_content, null);
        ImageView imageView = (ImageView) customView.findViewById(R.id.image);
        // Glide loads the bitmap asynchronously after the dialog is built. The same drawable shows
        // while loading, on load failure, and as a fallback when the url is null.
        Glide.with(context).load(url).asBitmap().placeholder(R.drawable.image).error(R.drawable.image).fallback(R.drawable.image).into(imageView);

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(title).customView(customView, false)
                .positiveText(R.string.ok).negativeText(R.string.cancel).cancelable(false)
                .callback(new ButtonClickHandler(positive, negative)).build();
        showDialog(context, dialog);
        return dialog;
    }

    public static Dialog showURLConfirmDialog(Context context, String title, String desc, String url, View.OnClickListener positive, View.OnClickListener negative) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.dialog_url_content, null);
        TextView textView = (TextView) customView.findViewById(R.id.desc);
        textView.setText(desc);
        ImageView imageView = (ImageView) customView.findViewById(R.id.pic);
        // The link thumbnail is centre-cropped. R.drawable.icon_default_link covers the loading,
        // failure and null-url cases.
        Glide.with(context).load(url).asBitmap().centerCrop().placeholder(R.drawable.icon_default_link).error(R.drawable.icon_default_link).fallback(R.drawable.icon_default_link).into(imageView);

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(title).customView(customView, false)
                .positiveText(R.string.ok).negativeText(R.string.cancel).cancelable(false)
                .callback(new ButtonClickHandler(positive, negative)).build();
        showDialog(context, dialog);
        return dialog;
    }

    /**
     * Only a positive button exists, so the negative listener is passed as null. A null positive
     * listener makes OK simply close the dialog.
     */
    public static Dialog showTipsDialog(Context context, String title, String content, View.OnClickListener positive) {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(title).content(content)
                .positiveText(R.string.ok).cancelable(false)
                .callback(new ButtonClickHandler(positive, null)).build();
        showDialog(context, dialog);
        return dialog;
    }

}
