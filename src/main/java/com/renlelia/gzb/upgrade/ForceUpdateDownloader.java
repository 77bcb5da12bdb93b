/*
 * Downloads an upgrade APK to the external version folder with an asynchronous HTTP download and
 * installs it when the download finishes. The constructor builds a progress dialog, fixes the
 * target file from the version and picks a random download id; startDownload then rewrites the URL
 * domain, deletes any old file and starts the download. This class creates the dialog but does not
 * show it; the listener only updates its progress and dismisses it if it is showing. Cancel and
 * error show a toast and dismiss the dialog without installing.
 */
package com.renlelia.gzb.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.VersionUtils2;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.dialog.GzbMaterialProgressDialog;
import com.renlelia.gzb.utils.FileManageUtils;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Response;

public class ForceUpdateDownloader {

    private MaterialDialog progressDialog;
    private Context context;
    private String version;
    private String fileId;
    private File apkFile;
    private String url;

    public ForceUpdateDownloader(Context context, String url, String version) {
        this.context = context;
        this.url = url;
        this.version = version;
        // The dialog cannot be closed by back or by an outside touch, and its cancel listener does
        // nothing.
        progressDialog = new GzbMaterialProgressDialog.Builder(this.context)
                .setContent(this.context.getResources().getString(R.string.downloading))
                .setCancle(false)
                .setCancelableOnTouchOutside(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).create();

        // The target file is fixed here and is null when external storage is not mounted at
        // construction, which startDownload requires, since it dereferences the file.
        apkFile = getApkFile();
        // One id per downloader, so calling startDownload again reuses the same id.
        fileId = UUID.randomUUID().toString();
    }

    public void startDownload() {
        if (!TextUtils.isEmpty(url)) {
            // The server address object swaps the URL's domain; an empty or null URL is passed on
            // unchanged.
            url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
        }

        Logger.d("ForceUpdateHandler", "downloadFile, url " + url);

        final HttpCacheFile cacheFile = new HttpCacheFile();
        cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        cacheFile.setId(fileId);
        cacheFile.setPath(apkFile.getPath());
        cacheFile.setUrl(url);
        cacheFile.setName(apkFile.getName());

        // Any existing file at the target path is removed before the download writes there.
        FileManageUtils.deleteFile(apkFile);

        GzbIMClient.getInstance().httpFileModule().downLoadFileAsync(cacheFile, new FileProgressListener(cacheFile) {

            @Override
            public void onCancel(HttpCacheFile cacheFile) {
                Logger.i(FileProgressListener.class.getSimpleName(), "onCancel --- fileId: " + cacheFile.getId()
                        + ", progress: " + cacheFile.getProgress());
                ToastUtils.showToast(context, R.string.cancelled, Toast.LENGTH_SHORT);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(HttpCacheFile cacheFile, int errorCode) {
                Logger.e(FileProgressListener.class.getSimpleName(), "downLoadFile onError --- fileId: " + cacheFile.getId()
                        + ", progress: " + cacheFile.getProgress() + ", errorCode: " + errorCode);
                ToastUtils.showToast(context, R.string.download_fail, Toast.LENGTH_SHORT);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFinish(HttpCacheFile cacheFile, Response response) {
                Logger.i(FileProgressListener.class.getSimpleName(), "onFinish --- fileId: " + cacheFile.getId()
                        + ", progress: " + cacheFile.getProgress());
                // Progress is forced to 100 before dismissing, then the file is handed to
                // VersionUtils2 to install.
                progressDialog.setProgress(100);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                VersionUtils2.installApk(context, apkFile);
            }

            @Override
            public void onProgress(HttpCacheFile cacheFile) {
                // The cache file's progress is treated as a fraction, so 0.427 becomes 42 after
                // the cast truncates.
                progressDialog.setProgress((int) (cacheFile.getProgress() * 100));
            }

            @Override
            public void onStart(HttpCacheFile cacheFile) {
                Logger.i(FileProgressListener.class.getSimpleName(), "onStart --- fileId: " + cacheFile.getId());
            }

        });
    }


    public File getApkFile() {
        File apkFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = new File(PATHConstant.VERSION_PATH);
            // The English locale keeps upper-casing the same on every device language; the file
            // name joins the uppercased flavor name, the version and .apk.
            String fileName = context.getResources().getString(R.string.config_flavor_name).toUpperCase(Locale.ENGLISH);
            apkFile = new File(sdDir, fileName + "" + version + ".apk");
        }
        return apkFile;
    }

}
