/*
 * Handles file downloads started from a WebView. Each request first asks the user to confirm, then
 * shows a spinner dialog and hands the URL, with any WebView cookie, to the IM client's async file
 * module. That module's start, progress, cancel, error and finish callbacks become messages to a
 * handler on the main looper, which updates or dismisses the dialog and then opens the saved file
 * or shows a toast. The dialog field is shared state: it is built once while shown and cleared on
 * dismissal, so the next download builds a fresh one.
 */
package com.renlelia.gzb.browser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FilePathUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.FileManageUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.UUID;

import okhttp3.Response;

public class JeDownloadListener implements DownloadListener {

    private Context context;
    private String downloadId;
    private ProgressDialog progressDialog;
    private DownloadHandler handler;

    public JeDownloadListener(Context context) {
        this.context = context;
        handler = new DownloadHandler();
        // The id is generated once per listener, so every download started through this instance
        // reuses the same id.
        downloadId = UUID.randomUUID().toString();
    }

    /**
     * 点击下载连接前提示
     * Description: 重写onDownloadStart方法实现文件的下载
     */
    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
        Logger.d("JeDownloadListener", "onDownloadStart url: " + url + "   userAgent: " + userAgent +
                "     contentDisposition: " + contentDisposition + "    mimeType:" + mimeType + "   contentLength: " + contentLength);
        // This guessed name, taken from the URL, Content-Disposition and MIME type, is only the
        // provisional file name; onFinish may rename the file once the real response headers are
        // known.
        final String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.tip)
                .content(R.string.confirm_download_file)
                .cancelable(false)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The dialog is created before the download starts so progress messages
                        // have something to update; updateProgressMessage drops updates while the
                        // field is null.
                        showProgressDialog();
                        downloadFile(url, fileName, mimeType);
                    }
                })
                .show();
    }

    /**
     * Description: 下载网页附件
     */
    private void downloadFile(final String url, final String fileName, final String mimeType) {
        // The WebView's cookies for this URL are copied onto the request, so it carries the same
        // session as the page; an empty result adds no cookie.
        final String cookie = CookieManager.getInstance().getCookie(url);
        File target = new File(PATHConstant.WEB_DOWNLOAD_PATH, fileName);
        HttpCacheFile httpCacheFile = new HttpCacheFile();
        httpCacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
        httpCacheFile.setId(downloadId);
        httpCacheFile.setPath(target.getPath());
        httpCacheFile.setUrl(url);
        httpCacheFile.setName(fileName);
        if (!TextUtils.isEmpty(cookie)) {
            httpCacheFile.setCookie(cookie);
        }
        Logger.v("JeDownloadListener", "web download url " + url);
        GzbIMClient.getInstance().httpFileModule().downLoadFileAsync(httpCacheFile, new FileProgressListener(httpCacheFile) {
            @Override
            public void onStart(HttpCacheFile httpCacheFile) {
                handler.obtainMessage(DownloadHandler.DOWNLOAD_START).sendToTarget();
            }

            @Override
            public void onCancel(HttpCacheFile httpCacheFile) {
                // Cancellation is reported exactly like an error: the dialog closes and the
                // cannot-open toast appears.
                handler.obtainMessage(DownloadHandler.DOWNLOAD_FAILED).sendToTarget();
            }

            @Override
            public void onProgress(HttpCacheFile httpCacheFile) {
                // The progress value is scaled by 100 and truncated, so 0.456 becomes 45.
                final int percent = (int) (httpCacheFile.getProgress() * 100D);
                handler.obtainMessage(DownloadHandler.DOWNLOAD_PROGRESS, percent).sendToTarget();
            }

            @Override
            public void onError(HttpCacheFile httpCacheFile, int code) {
                handler.obtainMessage(DownloadHandler.DOWNLOAD_FAILED).sendToTarget();
            }

            @Override
            public void onFinish(HttpCacheFile httpCacheFile, Response response) {
                String newFileName = httpCacheFile.getName();
                // The final name is re-guessed from the response's Content-Disposition header and
                // URL-decoded, so "a%20b.pdf" becomes "a b.pdf". The downloaded file is then
                // renamed to it. If the header is missing, the rename fails or any exception is
                // thrown, newFileName keeps the provisional name.
                String contentDisposition = response.header("Content-Disposition");
                if (!TextUtils.isEmpty(contentDisposition)) {
                    String realFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    if (!TextUtils.isEmpty(realFileName)) {
                        try {
                            realFileName = URLDecoder.decode(realFileName, "UTF-8");
                            File downloadTemp = new File(new File(PATHConstant.WEB_DOWNLOAD_PATH), httpCacheFile.getName());
                            File downloadRen = new File(new File(PATHConstant.WEB_DOWNLOAD_PATH), realFileName);
                            // The rename is attempted only when the decoded name still resolves
                            // inside the download directory; a name that would land elsewhere
                            // leaves the file under its provisional name.
                            if (FilePathUtils.isInsideDirectory(new File(PATHConstant.WEB_DOWNLOAD_PATH), downloadRen)) {
                                newFileName = downloadTemp.renameTo(downloadRen) ? realFileName : newFileName;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // The name sent here is the file's actual name on disk, which openDownloadedFile
                // resolves against the same download directory.
                handler.obtainMessage(DownloadHandler.DOWNLOAD_FINISH, newFileName).sendToTarget();
            }
        });
    }

    /**
     * Description: 文件下载错误
     */
    private void showOpenFailed() {
        dismissProgressDialog();
        ToastUtils.showToastText(context, context.getResources().getString(R.string.cannot_open_link), Toast.LENGTH_LONG);
    }

    /**
     * Description: 打开下载的文件
     */
    private void openDownloadedFile(String fileName) {
        dismissProgressDialog();
        try {
            File downloadPath = new File(PATHConstant.WEB_DOWNLOAD_PATH);
            File file = new File(downloadPath, fileName);
            // Any exception while opening the file is turned into a toast instead of escaping from
            // the handler's message dispatch.
            FileManageUtils.openFileByType(context, file);
        } catch (Exception e) {
            ToastUtils.showToastText(context, context.getResources().getString(R.string.cannot_find_open), Toast.LENGTH_LONG);
        }
    }

    /**
     * Description: 更新下载的进度条
     */
    private void updateProgressMessage(int progress) {
        // The field is null when the dialog was never shown or has already been dismissed, and
        // then the progress value is discarded.
        if (progressDialog != null) {
            // The downloading_file resource is a format string that takes the integer percentage.
            final String message = String.format(context.getResources().getString(R.string.downloading_file), progress);
            progressDialog.setMessage(message);
        }
    }

    /**
     * Description: 创建下载的进度条
     */
    private void showProgressDialog() {
        // While a dialog is already showing, a second confirmed download reuses it instead of
        // stacking another.
        if (progressDialog == null) {
            final String message = String.format(context.getResources().getString(R.string.downloading_file), 0);
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getResources().getString(R.string.tip));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field on any dismissal lets the next showProgressDialog call
                    // build a new dialog rather than reuse a closed one.
                    progressDialog = null;
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Description: 销毁进度条
     */
    private void dismissProgressDialog() {
        try {
            // Dismissing a dialog whose window is no longer attached throws
            // IllegalArgumentException. That exception is caught and printed, so the handler keeps
            // running.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Description: 通过handler通知ui更新
     */
    private class DownloadHandler extends Handler {

        public final static int DOWNLOAD_START = 0x00;
        public final static int DOWNLOAD_FAILED = 0x01;
        public final static int DOWNLOAD_FINISH = 0x02;
        public final static int DOWNLOAD_PROGRESS = 0x03;

        public DownloadHandler() {
            // Binding to the main looper makes handleMessage, and with it every dialog and toast
            // call, run on the UI thread whatever thread the download callbacks use.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with other codes, such as DOWNLOAD_START, match no case and have no effect.
            switch (msg.what) {
                case DOWNLOAD_FAILED:
                    showOpenFailed();
                    break;
                case DOWNLOAD_FINISH:
                    openDownloadedFile((String) msg.obj);
                    break;
                case DOWNLOAD_PROGRESS:
                    // The percentage arrives as a boxed Integer in msg.obj and is unboxed by the
                    // cast.
                    updateProgressMessage((int) msg.obj);
                    break;
            }
        }
    }
}
