/*
 * AsyncTask that builds a custom progress notification on the UI thread, then downloads the
 * upgrade APK from doInBackground and reports each stage to the given Handler with the codes from
 * UpgradeProgressHandler. Messages are handed over by calling handleMessage directly rather than
 * sending them, so the handler runs at once on whichever thread triggers each callback instead of
 * on its own looper. The order is NOTIFICATION first, then BEGINDOWNLOAD, repeated DOWNLOADING and
 * finally ENDDOWNLOAD, or ERROR on cancel or failure.
 */
package com.renlelia.gzb.upgrade;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.SdkVersion;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.utils.FileManageUtils;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Response;

public class UpgradeDownloadTask extends AsyncTask<Void, Integer, Void>{

    private String logTag = "DownloadTask";
    private String url;
    private Context context;
    /**
     * Set only in onProgress, so the BEGINDOWNLOAD sent from onStart carries 0 unless this
     * instance has already seen progress.
     */
    private int totalSize;
    private Handler handler;
    private String version;
    private File apkFile = null;
    private Notification notification;

    public UpgradeDownloadTask(Context context, Handler handler, String url, String version) {
        this.context = context;
        this.handler = handler;
        this.url = url;
        this.version = version;
    }

    @Override
    protected void onPreExecute() {
        RemoteViews notificationView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.layout_upgrade_dl);
        notificationView.setImageViewResource(R.id.icon, R.mipmap.app_icon);
        //the intent that is started when the notification is clicked
        PendingIntent pintent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        notification = new NotificationCompat.Builder(context.getApplicationContext())
                .setContent(notificationView)
                .setTicker(context.getResources().getString(R.string.updating))
                .setContentIntent(pintent)
                .setWhen(System.currentTimeMillis())
                .build();

        // The small icon is set on the built notification's field; getNotificationIcon picks it by
        // API level.
        notification.icon = getNotificationIcon();

        // Null when external storage is not mounted; downloadFile dereferences this field and uses
        // it, not its file parameter.
        apkFile = getApkFile();
    }

    @Override
    protected Void doInBackground(Void... params) {
        downloadFile(url, apkFile);
        return null;
    }

    public void downloadFile(String url, File file){
        // Sent first so the handler holds the notification before any DOWNLOADING or ERROR message
        // uses it.
        sendMessage(UpgradeProgressHandler.NOTIFICATION, notification);

        if (!TextUtils.isEmpty(url)) {
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
        }

        Logger.d(logTag, "downloadFile, url " + url);

        final HttpCacheFile cacheFile = new HttpCacheFile();
        cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFile.setId(UUID.randomUUID().toString());
        cacheFile.setPath(apkFile.getPath());
        cacheFile.setUrl(url);
        cacheFile.setName(apkFile.getName());

        FileManageUtils.deleteFile(apkFile);

        // Called from doInBackground with the downLoadFile variant, not the Async one
        // ForceUpdateDownloader uses.
        GzbIMClient.getInstance().httpFileModule().downLoadFile(cacheFile, new FileProgressListener(cacheFile) {

            @Override
            public void onStart(HttpCacheFile cacheFile) {
                sendMessage(UpgradeProgressHandler.BEGINDOWNLOAD, totalSize);
            }

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                // A cancel is reported as ERROR with the same download_fail text as a real
                // failure.
                sendMessage(UpgradeProgressHandler.ERROR, context.getResources().getString(R.string.download_fail));
            }

            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                // Both lengths are cast to int, so files over Integer.MAX_VALUE bytes, about 2 GB,
                // would wrap to wrong values.
                totalSize = (int) cacheFile.getContentLength();
                sendProgress(UpgradeProgressHandler.DOWNLOADING, (int) cacheFile.getTransferSize(), totalSize, version);

            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                sendMessage(UpgradeProgressHandler.ERROR, context.getResources().getString(R.string.download_fail));
            }

            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                sendMessage(UpgradeProgressHandler.ENDDOWNLOAD, apkFile);
            }
        });

    }

    public File getApkFile() {
        File apkFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = new File(PATHConstant.VERSION_PATH);
            String fileName = context.getResources().getString(R.string.config_flavor_name).toUpperCase(Locale.ENGLISH);
            apkFile = new File(sdDir, fileName + "" + version + ".apk");
        }
        return apkFile;
    }

    /**
     * Overloads are chosen by argument type: Notification, File and String go in obj, a single
     * size in arg1.
     */
    private void sendMessage(int type, Notification notification) {
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.obj = notification;
        handler.handleMessage(msg);
    }

    private void sendMessage(int type, int size) {
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.arg1 = size;
        handler.handleMessage(msg);
    }

    private void sendProgress(int type, int downloadedSize, int totalSize, String version) {
        // Progress uses arg1 for bytes downloaded and arg2 for the total, with the version in the
        // data bundle under "version".
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.arg1 = downloadedSize;
        msg.arg2 = totalSize;
        Bundle bundle = new Bundle();
        bundle.putString("version", version);
        msg.setData(bundle);
        handler.handleMessage(msg);
    }

    private void sendMessage(int type, File file) {
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.obj = file;
        handler.handleMessage(msg);
    }

    private void sendMessage(int type, String msgText) {
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.obj = msgText;
        handler.handleMessage(msg);
    }

    private static int getNotificationIcon() {
        // On API 21 and above the _t icon is used, otherwise the _n icon.
        boolean whiteIcon = SdkVersion.isAtLeastApi21();
        return whiteIcon ? R.drawable.gzb_notification_small_icon_t : R.drawable.gzb_notification_small_icon_n;
    }
}
