/*
 * Collects diagnostic logs into a file, uploads it to the server through the IM client's HTTP file
 * module, and reports the result with a progress dialog and toasts. onPreExecute builds the dialog
 * on the UI thread. doInBackground gathers the log, builds a URL carrying a token, and uploads.
 * onPostExecute dismisses the dialog and shows the success toast if the returned flag is true. The
 * log file's name is both the upload id and the tag onCancelled uses to cancel the HTTP call, so
 * cancelling only reaches the network after doInBackground has set it.
 */
package com.renlelia.gzb.utils.diagnose;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.DiagnoseUtil;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.UrlUtils;
import com.renlelia.gzb.ui.dialog.GzbMaterialProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Response;

/**
 * Desc:日志诊断Task
 */
public class DiagnoseAsyncTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = DiagnoseAsyncTask.class.getSimpleName();
    private MaterialDialog mDialog;
    private Context mContext;
    /**
     * Null until doInBackground sets it to the log file's name. onCancelled checks it before
     * cancelling anything.
     */
    private String mFileId;
    private static final long SEVEN_DAYS = 7;
    private static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

    public DiagnoseAsyncTask(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // setCancle(false) stops the dialog from being cancelled while logs are being collected.
        // doInBackground makes it cancelable once the upload is about to start.
        mDialog = new GzbMaterialProgressDialog.Builder(mContext).setContent(mContext.getResources().getString(R.string.diagnosis_ing)).setCancle(false)
                .setCancelableOnTouchOutside(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // This calls onCancelled directly rather than cancel(), so isCancelled()
                        // stays false and onPostExecute still runs its normal branch.
                        onCancelled(false);
                    }
                }).create();
    }

    /**
     * The upload runs on this thread and reports through the listener before uploadFile returns.
     * This returns true only when the listener saw the upload finish, so onPostExecute shows the
     * success toast.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        Logger.i(TAG, "upload logs now");
        File logFile = DiagnoseUtil.collectInfos(mContext);
        // With no log file the task returns false, so nothing is uploaded and no success toast
        // appears.
        if (null == logFile || !logFile.exists()) return false;

        String host = GzbIMClient.mServerAddr.getXmppLoginIP(mContext);
        int port = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);
        // When the XMPP login address is empty, the host and port both come from the stored inner
        // HTTPS settings instead.
        if (TextUtils.isEmpty(host)) {
            host = SharePreHelper.getHttpsInnerIp(mContext);
            port = SharePreHelper.getHttpsInnerPort(mContext);
        }

        String httpHost = SharePreHelper.getGeneralConfig(mContext, "client.log.bakbox.upload.url");
        String fileUrl;
        // A configured upload URL replaces the default blackbox WebDAV path built from host and
        // port. Either way, the log file's name is appended as the last path segment.
        if (TextUtils.isEmpty(httpHost)) {
            fileUrl = "https://" + host + ":" + port + "/plugins/eimplugin/webdav/logs/blackbox/" + logFile.getName();
        } else {
            fileUrl = httpHost + "/" + logFile.getName();
        }
        fileUrl = GzbIMClient.mServerAddr.replaceUrlDomain(fileUrl);

        HashMap<String, String> headerMap = new HashMap<>();
        // The download token is added to the URL as a "token" parameter through appendParams, not
        // as a request header.
        headerMap.put("token", GzbIMClient.getInstance().getDownloadToken(mContext));
        final String fileUrlUpload = UrlUtils.appendParams(fileUrl, headerMap);

        // The same name becomes the HttpCacheFile id, so onCancelled can cancel the call by this
        // tag from this point on.
        mFileId = logFile.getName();
        final HttpCacheFile httpCacheFile = new HttpCacheFile();
        httpCacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        httpCacheFile.setId(mFileId);
        httpCacheFile.setPath(logFile.getPath());
        httpCacheFile.setUrl(fileUrlUpload);
        httpCacheFile.setFileSize(logFile.length());

        // From here on, cancelling the dialog runs the listener set in onPreExecute.
        mDialog.setCancelable(true);
        // A one-element array lets the anonymous listener set the flag, because captured locals
        // must be effectively final.
        final boolean[] uploaded = {false};
        Logger.d(TAG, "uploading log file: " + logFile.getName() + ", size: " + FileSizeUtils.formatSize(logFile.length()));
        GzbIMClient.getInstance().httpFileModule().uploadFile(httpCacheFile, new FileProgressListener(httpCacheFile) {
            @Override
            public void onStart(HttpCacheFile httpFile) {
                Logger.i("FileProgressListener", "onStart --- fileId: " + httpFile.getId());
            }

            @Override
            public void onCancel(HttpCacheFile httpFile) {
                Logger.i("FileProgressListener", "onCancel --- fileId: " + httpFile.getId() + ", progress: " + httpFile.getProgress());
                ToastUtils.showToast(mContext, R.string.cancelled, Toast.LENGTH_SHORT);
                logFile.delete();
            }

            @Override
            public void onProgress(HttpCacheFile httpFile) {
                // Progress is multiplied by 100 and truncated to an int, so 0.427 becomes 42.
                mDialog.setProgress((int) (httpFile.getProgress() * 100.0));
            }

            @Override
            public void onError(HttpCacheFile httpFile, int code) {
                Logger.e("FileProgressListener", "upLoadFile onError --- fileId: " + httpFile.getId() + ", progress: " + httpFile.getProgress() + ", errorCode: " + code);
                ToastUtils.showToast(mContext, R.string.diagnosis_fail, Toast.LENGTH_SHORT);
                logFile.delete();
            }

            @Override
            public void onFinish(HttpCacheFile httpFile, Response response) {
                // Only onFinish sets the flag. The error and cancel callbacks delete the file and
                // show their own toast instead.
                logFile.delete();
                uploaded[0] = true;
            }
        });
        // This returns false unless onFinish has run before this line is reached.
        return uploaded[0];
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

        // Skipped only when cancel() was called on the task. The dialog's cancel listener alone
        // does not set isCancelled().
        if (!isCancelled()) {
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (aBoolean) {
                ToastUtils.showToast(mContext, R.string.diagnosis_success, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        super.onCancelled(aBoolean);
        Logger.e(TAG, "Async Task is Cancelled");
        if (!TextUtils.isEmpty(mFileId)) {
            // Cancels any HTTP call tagged with the log file's name.
            OkHttpHelper.cancelCallByTag(mFileId);
        }
    }
}
