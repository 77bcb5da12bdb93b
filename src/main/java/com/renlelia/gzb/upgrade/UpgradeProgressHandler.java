/*
 * Handler that turns UpgradeDownloadTask's message codes into notification updates under
 * notification id 18. NOTIFICATION stores the notification, and it must arrive first, since
 * DOWNLOADING and ERROR both dereference it. DOWNLOADING updates the percent, version and megabyte
 * text; ENDDOWNLOAD installs the APK and removes the notification; ERROR swaps in the failure
 * layout. The ERROR case casts the context to Activity, so the handler must be built with an
 * Activity.
 */
package com.renlelia.gzb.upgrade;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.syvitec.utils.VersionUtils2;
import com.renlelia.gzb.R;

import java.io.File;
import java.text.DecimalFormat;

public class UpgradeProgressHandler extends Handler {

    private Context context;
    private int totalBytes;
    private int downloadedBytes;
    private Notification notification;
    private int percent = 0;
    private NotificationManager notificationManager;

    /**
     * Message codes shared with UpgradeDownloadTask in msg.what.
     */
    public static final int NOTIFICATION = 0;
    public static final int BEGINDOWNLOAD = 1;
    public static final int DOWNLOADING = 2;
    public static final int ENDDOWNLOAD = 3;
    public static final int ERROR = 4;

    public UpgradeProgressHandler(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void handleMessage(Message msg) {
        // Two decimal places for the megabyte figures, made fresh for each message.
        DecimalFormat df = new DecimalFormat("0.00");
        switch (msg.what) {
            case NOTIFICATION:
                notification = (Notification) msg.obj;
                notification.contentView.setProgressBar(R.id.progressbar_load, 100, percent, false);
                break;
            case BEGINDOWNLOAD:
                totalBytes = msg.arg1;
                break;

            case DOWNLOADING:
                downloadedBytes = msg.arg1;
                totalBytes = msg.arg2;
                // 100L forces long arithmetic so large sizes don't overflow int: 30,000,000 bytes
                // times 100 exceeds int range; 15,000,000 of 60,000,000 gives 25; a total of 0
                // throws ArithmeticException.
                percent = (int) ((downloadedBytes * 100l) / totalBytes);
                final String version = msg.getData().getString("version");
                notification.contentView.setTextViewText(R.id.upgrade_version, context.getResources().getString(R.string.app_name) + " " + version);
                notification.contentView.setProgressBar(R.id.progressbar_load, 100, percent, false);
                notification.contentView.setTextViewText(R.id.txtview_title, percent + "%");
                // Sizes are shown in decimal megabytes, so 15,000,000 bytes shows as 15.00.
                notification.contentView.setTextViewText(R.id.textview_downloaded, df.format(downloadedBytes / 1000000.0) + "");
                notification.contentView.setTextViewText(R.id.textview_total, "/" + df.format(totalBytes / 1000000.0) + "");
                // The same id 18 is used by the cancel and by the error update, so all three act
                // on one notification.
                notificationManager.notify(18, notification);
                break;

            case ENDDOWNLOAD:
                File apkFile = (File) msg.obj;

                VersionUtils2.installApk(context, apkFile);

                notificationManager.cancel(18);
                break;

            case ERROR:
                // The failure layout replaces the progress layout entirely, and the reason text
                // from msg.obj is then set on it.
                notification.contentView = new RemoteViews(((Activity) context).getApplication().getPackageName(), R.layout.layout_upgrade_download_failed);

                notification.contentView.setTextViewText(R.id.show_failedReason, (String) msg.obj);
                notificationManager.notify(18, notification);
                break;

            default:
                break;
        }
    }
}
