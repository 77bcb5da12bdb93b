/*
 * Uploads diagnostic files to the server with HTTP PUT and copies files locally. upload2Srv picks
 * the destination from a type constant. It prefers a URL from general configuration where one
 * exists and otherwise builds a webdav path on the server address. It then rewrites the domain,
 * appends a download token and sends the file while logging progress. URL, I/O and out-of-memory
 * failures are logged and returned as false rather than thrown.
 */
package com.syvitec.sdk.utils.log;

import android.content.Context;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.syvitec.sdk.http.progress.builder.ProgressClientBuilder;
import com.syvitec.sdk.http.progress.listener.IProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.UrlUtils;
import com.joanzapata.utils.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogReportUtils {
    private static final String TAG = "LogReportUtils";

    /**
     * Type codes for upload2Srv, each selecting one URL branch there; any other value leaves the
     * URL empty.
     */
    public static final int POST_CRASH_FILE = 0x00;

    public static final int POST_LOG_FILE = 0x01;

    public static final int POST_DATABASE_FILE = 0x02;

    public static final int POST_VOIP_QOS_FILE = 0x03;

    public static final int POST_CONTACTS_FILE = 0x04;

    /**
     * Copies src into dest with a single FileChannel.transferTo call, truncating dest if it
     * exists; it returns false if opening, transferring or closing a channel throws, and it still
     * tries to close both channels.
     */
    public static boolean copyFile(File src, File dest) {
        FileChannel srcChannel = null;
        FileChannel desChannel = null;
        boolean isSuccess = true;

        try {
            srcChannel = new FileInputStream(src).getChannel();
            desChannel = new FileOutputStream(dest).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), desChannel);
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    isSuccess = false;
                }
            }
            if (desChannel != null) {
                try {
                    desChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    isSuccess = false;
                }
            }
        }

        return isSuccess;
    }

    public static boolean upload2Srv(final Context context,
                                     final File file,
                                     final int type,
                                     final String outerVisitHost) {

        IProgressListener uploadProgressListener = new IProgressListener() {
            @Override
            @WorkerThread
            public void update(long bytesRead, long contentLength, boolean done, Request netRequest, Request request, Response netResponse, Response response) {
                // Negative, unknown and zero lengths are only logged, and this also keeps the
                // percentage division below from dividing by zero.
                if (contentLength < -1) {
                    Logger.d(TAG, "Illegal contentLength: " + String.valueOf(contentLength) + "\n" + request + "\n" + response);
                } else if (contentLength == -1) {
                    Logger.d(TAG, "Unknown contentLength: " + String.valueOf(contentLength) + "\n" + request + "\n" + response);
                } else if (contentLength == 0) {
                    Logger.d(TAG, "Unknown error, eg: 'Request Redirects(state-code: 302)'" + String.valueOf(contentLength) + "\n" + request + "\n" + response);
                } else {
                    int level = Log.DEBUG;
                    // The percent is integer long division: 512 bytes of 2048 gives 100 * 512 /
                    // 2048 = 25.
                    Logger.printlnWithLevel(TAG,
                                          Strings
                                                  .format("{precent}% done. done = {done}, bytesReadOrWrite = {bytesReadOrWrite}, contentLength = {contentLength}")
                                                  .with("precent", 100 * bytesRead / contentLength)
                                                  .with("done", done)
                                                  .with("bytesReadOrWrite", bytesRead)
                                                  .with("contentLength", contentLength)
                                                  .build(), level);
                }
            }
        };

        String eimServerAddr = GzbIMClient.mServerAddr.getXmppLoginIP(context);
        int eimServerPort = GzbIMClient.mServerAddr.getEimHttpsPort(context);
        // When the login IP is empty, both host and port fall back to the stored inner HTTPS
        // values, so the pair always comes from the same source.
        if(TextUtils.isEmpty(eimServerAddr)){
            eimServerAddr = SharePreHelper.getHttpsInnerIp(context);
            eimServerPort = SharePreHelper.getHttpsInnerPort(context);
        }
        // 文件名中的空白统一替换成 '-'
        String fileName = file.getName().replaceAll("\\s{1,}", "-");
        String postUrl = "";

        try {
            if (type == POST_CRASH_FILE) {
                String configUrl = SharePreHelper.getGeneralConfig(context, "client.log.error.upload.url");
                if(TextUtils.isEmpty(configUrl)) {
                    // Crash uploads use the normalized name, so 'crash  log.txt' becomes
                    // 'crash-log.txt' because each run of whitespace collapses to one dash.
                    postUrl = "https://" + eimServerAddr + ":" + eimServerPort + "/plugins/eimplugin/webdav/logs/android/"
                            + fileName;
                }else {
                    postUrl = new StringBuilder().append(configUrl).append("/").append(fileName).toString();
                }
            } else if (type == POST_LOG_FILE || type == POST_DATABASE_FILE) {
                String configUrl = SharePreHelper.getGeneralConfig(context, "client.log.bakbox.upload.url");
                if(TextUtils.isEmpty(configUrl)) {
                    // Log and database uploads append file.getName() as it is, not the normalized
                    // fileName.
                    postUrl = "https://" + eimServerAddr + ":" + eimServerPort + "/plugins/eimplugin/webdav/logs/blackbox/" +
                            file.getName();
                }else {
                    postUrl = new StringBuilder().append(configUrl).append("/").append(file.getName()).toString();
                }
            } else if (type == POST_VOIP_QOS_FILE) {
                postUrl = "https://" + eimServerAddr + ":" + eimServerPort + "/plugins/eimplugin/webdav/logs/voipqos/" +
                        fileName;
            } else if (type == POST_CONTACTS_FILE) {
                // Contacts uploads go to the caller-supplied URL, and the domain rewrite and token
                // below still apply to it.
                postUrl = outerVisitHost;
            }

            // An unknown type leaves postUrl empty and skips this block; new URL("") then throws
            // MalformedURLException, and the method returns false.
            if (!TextUtils.isEmpty(postUrl)) {
                postUrl = GzbIMClient.mServerAddr.replaceUrlDomain(postUrl);
                HashMap<String, String> params = new HashMap<>();
                // A fresh token is fetched for each upload and added as the token query parameter
                // after the domain is rewritten.
                params.put("token", GzbIMClient.getInstance().getDownloadToken(context));
                postUrl = UrlUtils.appendParams(postUrl, params);
            }
            URL url = new URL(postUrl);
            // 日志中不输出带 token 的查询参数
            Logger.d(TAG, "postReport, fileSize: " + FileSizeUtils.formatFileSize(file.length()) + ", server url: "
                    + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
            MediaType MEDIA_TYPE_MARKDOWN
                    = MediaType.parse("application/octet-stream");

            // The whole file becomes the PUT body with type application/octet-stream, and the URL
            // path names the target file.
            Request request = new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(MEDIA_TYPE_MARKDOWN, file))
                    .build();

            // isHttps selects the builder mode, connect, read and write each get a one-minute
            // timeout, and the listener above receives request-body progress.
            Response response = new ProgressClientBuilder()
                    .begin(request.isHttps())
                    .setConnectTimeout(1, TimeUnit.MINUTES)
                    .setReadTimeout(1, TimeUnit.MINUTES)
                    .setWriteTimeout(1, TimeUnit.MINUTES)
                    .addProgressRequestListener(uploadProgressListener)
                    .end()
                    .newCall(request)
                    .execute();

            // A non-success status is turned into an IOException so that it ends in the same false
            // return as a network error.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            return true;
        } catch (MalformedURLException e) {
            Logger.d(TAG, "upload2Srv onError, stream close MalformedURLException");
            return false;
        } catch (SocketTimeoutException e) {
            Logger.d(TAG, "upload2Srv onError, stream close SocketTimeoutException");
            return false;
        } catch (IOException e) {
            Logger.d(TAG, "upload2Srv onError, stream close IOException");
            return false;
        } catch (OutOfMemoryError e) {
            Logger.d(TAG, "upload2Srv onError, OutOfMemoryError");
            return false;
        }
    }
}
