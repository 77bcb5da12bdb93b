/*
 * Moves files between the device and the server over OkHttp, resuming from a byte offset in both
 * directions. Uploads first ask the server how many bytes it already holds, then PUT the rest of
 * the file from that offset. Downloads send a Range header built from the cached transfer size and
 * write the body into the local file at that same offset. In-flight calls are kept in a map keyed
 * by cache id, so a second request for an id already in flight is skipped and cancel(id) can abort
 * it. Host probing starts before a call when the preference allows and is released with doneJob
 * afterwards.
 */
package com.syvitec.sdk.http;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.dba.chatmessage.FileMessageHelper;
import com.syvitec.sdk.dba.chatmessage.VideoMessageHelper;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.http.progress.body.RandomAccessFileRequestBody;
import com.syvitec.sdk.http.progress.builder.ProgressClientBuilder;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.http.progress.listener.impl.VideoProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.ping.NetworkProbeUtils;
import com.syvitec.utils.CursorUtils;
import com.syvitec.utils.UrlUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GzbHttpFileModule {

  private static final String TAG = "GzbHttpFileModule";

  private Context mContext;

  /**
   * In-flight calls keyed by cache id, created lazily by addCall as a ConcurrentHashMap; it stays
   * null until the first call is added, which is why every reader checks it for null first.
   */
  private Map<String, Call> mCalls;

    /**
     * Two threads, used only by downLoadFileOnlyForChat, so at most two chat downloads run at once
     * and the rest wait in the pool's queue.
     */
    private Executor mDownLoadFileExecutor;

  public GzbHttpFileModule(Context context) {
    // Keeps the application context rather than the caller's, so the module holds no reference to
    // a shorter-lived component such as an Activity.
    mContext = context.getApplicationContext();
        this.mDownLoadFileExecutor = Executors.newFixedThreadPool(2);
    }

  /**
   * Ignores a null call, an empty id or an already-canceled call, so canceled calls never enter
   * the map; a second put under the same id replaces the earlier call without canceling it.
   */
  private final void addCall(@NonNull String id, @NonNull Call call) {
    if (call == null || TextUtils.isEmpty(id) || call.isCanceled()) {
      return;
    }
    if(mCalls == null) {
      mCalls = new ConcurrentHashMap<>();
    }

    Logger.i(TAG, "add call id:" + id);

    mCalls.put(id, call);
  }

  /**
   * Serves both cancel(id) and end-of-transfer cleanup: the call is canceled unless it already is,
   * then its entry is dropped; an unknown id only logs an error.
   */
  private final void removeCall(@NonNull String id) {
    if (mCalls == null || TextUtils.isEmpty(id)) {
      return;
    }

    Call call = mCalls.get(id);
    if (call == null) {
      Logger.e(TAG, "can not get id:" + id);
      return;
    }

    try {
      if (!call.isCanceled()) {
        call.cancel();
      }
    } catch (Exception e) {
      // 取消失败时忽略，仍然移除
    } finally {
        Logger.i(TAG, "remove call id:" + id);
      mCalls.remove(id);
    }

  }

  /**
   * For a blocking upload this makes execute throw inside uploadFromOffset, which then sees
   * call.isCanceled() and reports onCancel instead of onError.
   */
  public void cancel(String id) {
    removeCall(id);
  }

    /**
     * Every entry is removed from the map, but cancel is applied only to calls that have neither
     * been canceled nor started executing; calls already executing are only dropped from the map.
     */
    public final void cancelAllInProgress() {
        if (null != mCalls) {
            for (Iterator<Map.Entry<String, Call>> iterator = mCalls.entrySet().iterator(); iterator.hasNext();
            ) {
                Call value = iterator.next().getValue();
                if (null != value) {
                    if (!value.isCanceled() && !value.isExecuted()) {
                        value.cancel();
                    }
                }
                iterator.remove();
            }
        }
    }

  /**
   * Runs synchronously on the caller's thread and returns only when the upload has ended. It is
   * skipped if a call with this cache id is already tracked. A malformed URL, a failed server
   * query or any other exception thrown here is reported once as ERROR_FILE_UPLOAD_FAILED.
   */
  @WorkerThread
  public void uploadFile(HttpCacheFile cache, FileProgressListener listener) {
      if (null != mCalls && mCalls.containsKey(cache.getId())) {
          Logger.w(TAG, "uploadFile: call is exit, so return " + cache.getId());
      } else {
          Exception error = null;
    try {
              // Rewrites the stored URL to the current server domain before it is parsed, so the
              // query and the PUT below both use the rewritten address.
              cache.setUrl(GzbIMClient.mServerAddr.replaceUrlDomain(cache.getUrl()));
      URL url = new URL(cache.getUrl());

              if (null != listener) {
                  listener.onStart(cache);
              }

      // Overwrites the cached transfer size with the server's count, or with 0 when the query
      // fails, so the resume point comes from the server rather than from local state.
      retrieveTransferSizeFromRemote(cache);
      uploadFromOffset(cache, url, listener);
          } catch (Exception ex) {
              error = ex;
              ex.printStackTrace();
              Logger.e(TAG, "<<Exception>>, can't uploadFile:", ex);
          } finally {
              if (null != error && null != listener) {
                  listener.onError(cache, GzbErrorCode.ERROR_FILE_UPLOAD_FAILED.getValue());
              }
      }
  }
  }

  /**
   * Cancels through OkHttpHelper by tag rather than through the mCalls map; uploadFromOffset tags
   * its request with the cache id, which is what this id is matched against.
   */
  public void cancelFileUpload(String id) {
    OkHttpHelper.cancelCallByTag(id);
  }

    /**
     * Uploads each file in order on the calling thread, since uploadFile blocks. Progress goes to
     * one VideoProgressListener measured against the combined size, e.g. a 20 KB thumbnail plus a
     * 5,000 KB video gives a total of 5,020 KB. Position 0 is stored as the message's thumbnail
     * and position 1 as its video, so the list order matters.
     */
    public void uploadVideoForMessage(List<HttpCacheFile> cacheFileList,
                                      final VideoProgressListener progressListener) {

        long totalContentLength = 0L;
        for (final HttpCacheFile cacheFile : cacheFileList) {
            totalContentLength += cacheFile.getFileSize();
      }
        progressListener.setTotalContentLength(totalContentLength);

        for (int i = 0; i < cacheFileList.size(); i++) {
            final int fileIdx = i;
            Logger.d(TAG, "------uploadVideoForMessage fileIdx isDone: " + cacheFileList.get(fileIdx).isDone());

            // A file already marked done is not sent again; its full size is counted as finished
            // at once so the combined progress still reaches the total.
            if (cacheFileList.get(fileIdx).isDone()) {
                progressListener.setFinishtransferSize(cacheFileList.get(fileIdx).getFileSize());
                final long finalTotalContentLength = totalContentLength;
                progressListener.update(cacheFileList.get(fileIdx).getFileSize(), finalTotalContentLength,
                        true, null, null, null, null);
            } else {
                // Copied into a final local because the anonymous listener below can only capture
                // effectively final variables.
                final long finalTotalContentLength = totalContentLength;
                // Wraps each file in its own FileProgressListener that forwards events to the
                // shared video listener, replacing the per-file length with the combined total.
                uploadFile(cacheFileList.get(fileIdx), new FileProgressListener(cacheFileList.get(fileIdx)) {
                    @Override
                    public void update(long bytesRead, final long contentLength, boolean done, Request networkRequest,
                                       Request request, Response networkResponse, Response response) {
                        // The per-file listener keeps its own bookkeeping first; only then is the
                        // byte count forwarded against the combined total.
                        super.update(bytesRead, contentLength, done, networkRequest, request, networkResponse, response);

                        progressListener.update(bytesRead, finalTotalContentLength, done, null, null, null, null);

                    }

                    @Override
                    public void setTransferSize(long transferSize) {
                        super.setTransferSize(transferSize);

                        Logger.d("FileProgressListener", "------setTransferSize: " + transferSize);
                        progressListener.setTransferSize(transferSize);

                    }

                    @Override
                    public void onStart(HttpCacheFile f) {
                        // Only logs, so the video listener gets no per-file start event.
                        Logger.d("FileProgressListener", "------onStart: " + f);
                    }

                    @Override
                    public void onCancel(final HttpCacheFile cache) {
                        progressListener.onCancel(cache);

                    }

                    @Override
                    public void onProgress(HttpCacheFile cnt) {
                    }

                    @Override
                    public void onError(HttpCacheFile cache, final int retCode) {
                        progressListener.onError(cache, retCode);
                    }

                    @Override
                    public void onFinish(final HttpCacheFile cache, final Response response) {
                        Logger.d("FileProgressListener", "------onFinish currentThreadId: " + Thread.currentThread().getId());

                        // The body is parsed only on a successful response and is expected to be
                        // JSON with "id" and "downloadURL"; string() consumes the body, so it can
                        // be read only once here.
                        if (null != response && response.isSuccessful()) {
                            try {
                                JSONObject resultJson = JSON.parseObject(response.body().string());
                                String fileId = resultJson.getString("id");
                                String downLoadUrl = resultJson.getString("downloadURL");

                                Logger.d("FileProgressListener", "------onFinish downLoadUrl: " + downLoadUrl);

                                // Only positions 0 and 1 are written to the message row keyed by
                                // the cache id; any further files are uploaded but not recorded.
                                if (fileIdx == 0) {
                                    VideoMessageHelper.updateThumbnailId(cache.getId(), fileId);
                                    VideoMessageHelper.updateThumbnailUrl(cache.getId(), downLoadUrl);
                                    VideoMessageHelper.updateThumbnailTransferStatus(cache.getId(), TransferStatus.FINISH.getValue());
                                } else if (fileIdx == 1) {
                                    VideoMessageHelper.updateVideoId(cache.getId(), fileId);
                                    VideoMessageHelper.updateVideoUrl(cache.getId(), downLoadUrl);
                                    VideoMessageHelper.updateVideoTransferStatus(cache.getId(), TransferStatus.FINISH.getValue());
                                }



                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Called whether or not the response succeeded, passing the response along
                        // so the video listener can tell the two apart.
                        progressListener.setFinishtransferSize(cache.getFileSize(), cache, response);

                    }
                });
            }
        }
    }

    /**
     * Same flow as uploadVideoForMessage, except that no message rows are touched: the server's
     * file id is stored on each HttpCacheFile, and the caller reads it back from its own list
     * entries.
     */
    public void uploadVideo(List<HttpCacheFile> cacheFileList,
                            final VideoProgressListener progressListener) {

        long totalContentLength = 0L;
        for (final HttpCacheFile cacheFile : cacheFileList) {
            totalContentLength += cacheFile.getFileSize();
        }
        progressListener.setTotalContentLength(totalContentLength);

        for (int i = 0; i < cacheFileList.size(); i++) {

            Logger.d(TAG, "------uploadVideoForMessage fileIdx isDone: " + cacheFileList.get(i).isDone());

            if (cacheFileList.get(i).isDone()) {
                progressListener.setFinishtransferSize(cacheFileList.get(i).getFileSize());
                final long finalTotalContentLength = totalContentLength;
                progressListener.update(cacheFileList.get(i).getFileSize(), finalTotalContentLength,
                        true, null, null, null, null);
            } else {
                final long finalTotalContentLength = totalContentLength;
                uploadFile(cacheFileList.get(i), new FileProgressListener(cacheFileList.get(i)) {
                    @Override
                    public void update(long bytesRead, final long contentLength, boolean done, Request networkRequest,
                                       Request request, Response networkResponse, Response response) {
                        super.update(bytesRead, contentLength, done, networkRequest, request, networkResponse, response);

                        progressListener.update(bytesRead, finalTotalContentLength, done, null, null, null, null);

                    }

                    @Override
                    public void setTransferSize(long transferSize) {
                        super.setTransferSize(transferSize);

                        Logger.d("FileProgressListener", "------setTransferSize: " + transferSize);
                        progressListener.setTransferSize(transferSize);

                    }

                    @Override
                    public void onStart(HttpCacheFile f) {
                        Logger.d("FileProgressListener", "------onStart: " + f);
                    }

                    @Override
                    public void onCancel(final HttpCacheFile cache) {
                        progressListener.onCancel(cache);

                    }

                    @Override
                    public void onProgress(HttpCacheFile cnt) {
                    }

                    @Override
                    public void onError(HttpCacheFile cache, final int retCode) {
                        progressListener.onError(cache, retCode);
                    }

                    @Override
                    public void onFinish(final HttpCacheFile cache, final Response response) {
                        Logger.d("FileProgressListener", "------onFinish currentThreadId: " + Thread.currentThread().getId());

                        if (null != response && response.isSuccessful()) {
                            try {
                                JSONObject resultJson = JSON.parseObject(response.body().string());
                                String fileId = resultJson.getString("id");
                                String downLoadUrl = resultJson.getString("downloadURL");

                                Logger.d("FileProgressListener", "------onFinish downLoadUrl: " + downLoadUrl);

                                cache.setFileId(fileId);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        progressListener.setFinishtransferSize(cache.getFileSize(), cache, response);

                    }
                });
            }
        }
    }

  /**
   * Builds a call without starting it. The domain is rewritten, a token parameter is appended when
   * one is given, and the final URL is written back into the cache. The request is tagged with the
   * cache id and carries the cookie when one is set. If the request cannot be built, the listener
   * gets ERROR_FILE_DOWNLOAD_FAILED and null is returned.
   */
  private Call buildDownLoadFileCall(HttpCacheFile cache, String token, FileProgressListener listener) {
        String replaceUrlDomain = GzbIMClient.mServerAddr.replaceUrlDomain(cache.getUrl());

        if (TextUtils.isEmpty(token)) {
        replaceUrlDomain = UrlUtils.appendParams(replaceUrlDomain, new HashMap<String, String>());
        }
        else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            String urlWithToken = UrlUtils.appendParams(replaceUrlDomain, params);
            replaceUrlDomain = urlWithToken;
    }

    cache.setUrl(replaceUrlDomain);

    Logger.i(TAG, "downLoadFile id:" + cache.getId() + ", url:" + replaceUrlDomain);

    Request request = null;
    Request.Builder requestbuilder = new Request.Builder();
    if(!TextUtils.isEmpty(cache.getCookie())) {
      requestbuilder.header("cookie", cache.getCookie());
    }
    try {
      requestbuilder.url(cache.getUrl())
        .tag(cache.getId());
      // Resumes a partial download, e.g. a transfer size of 4096 sends "Range: bytes=4096-"; a
      // size of 0 requests the whole file.
      if((cache.getTransferSize() > 0)) {
        requestbuilder.header("Range", "bytes=" + cache.getTransferSize()
          + "-");
      }
      request = requestbuilder.build();
    } catch (IllegalArgumentException e) {
      Logger.e(TAG, "can not build request:" + e);
      listener.onError(cache, GzbErrorCode.ERROR_FILE_DOWNLOAD_FAILED.getValue());
      return null;
    }


    // Download progress is reported by the client's response listener, with a 1-minute connect
    // timeout and 3-minute read and write timeouts.
    return new ProgressClientBuilder().begin(request.isHttps())
      .setConnectTimeout(1, TimeUnit.MINUTES)
      .setReadTimeout(3, TimeUnit.MINUTES)
      .setWriteTimeout(3, TimeUnit.MINUTES)
      .addProgressResponseListener(listener)
      .end()
      .newCall(request);

  }

    /**
     * Non-blocking variant that always passes an empty token, so no token parameter is added. The
     * callbacks run on OkHttp's threads, and each of them removes the map entry and ends the
     * probe.
     */
    public void downLoadFileAsync(final HttpCacheFile cache, final FileProgressListener fileProgressListener) {
        if (null != mCalls && mCalls.containsKey(cache.getId())) {
            Logger.w(TAG, "downLoadFileAsync, call is exit, so return " + cache.getId());
        } else {
        try {
          Call call = buildDownLoadFileCall(cache, "", fileProgressListener);
              if (null == call) {
                  if (null != fileProgressListener) {
                     fileProgressListener.onError(cache, GzbErrorCode.ERROR_FILE_DOWNLOAD_FAILED.getValue());
                  }
              } else {
                  if (SharePreHelper.isCheckNetwork(mContext)) {
                      String domain = call.request().url().host();
                      NetworkProbeUtils.getInstance().probe(TextUtils.isEmpty(domain) ? "" : domain);
                  }

                  // Registered before enqueue so that cancel(id) can reach the call while it waits
                  // in OkHttp's queue.
                  addCall(cache.getId(), call);
                  call.enqueue(new Callback() {
                      @Override
                      public void onFailure(final Call call, IOException ex) {
                          // A transport failure is reported with code -1, since no HTTP status
                          // exists.
                          if (fileProgressListener != null) {
                              fileProgressListener.onError(cache, -1);
            }
                          removeCall(cache.getId());
                          String domain = call.request().url().host();
                          NetworkProbeUtils.getInstance().doneJob(TextUtils.isEmpty(domain) ? "" : domain);
                      }

                      @Override
                      public void onResponse(final Call call, final Response response) {
                          Logger.e(TAG, "downLoadFileAsync response id:" + cache.getId() + " response code:" +
                                  response.code() + ", response message:" +
                                  (response.message() == null ? "" : response.message()));

                          // Unlike the blocking path, this does not check isSuccessful first;
                          // processHttpResponse decides from the status code on its own.
                          processHttpResponse(cache, response, fileProgressListener);

                          removeCall(cache.getId());
                          String domain = call.request().url().host();
                          NetworkProbeUtils.getInstance().doneJob(TextUtils.isEmpty(domain) ? "" : domain);
        }
                  });
            }
        } catch (Exception ex) {
            Logger.e(TAG, "downLoadFileAsync onFailure id:" + cache.getId() + " error:" + ex);
            fileProgressListener.onError(cache, -1);

            removeCall(cache.getId());
      }
    }
  }

  /**
   * Uses the download token supplied by GzbIMClient for this context.
   */
  public void downLoadFile(HttpCacheFile cache, FileProgressListener fileProgressListener) {
    downLoadFile(cache, GzbIMClient.getInstance().getDownloadToken(mContext), fileProgressListener);
  }

    /**
     * Blocks until the download ends, so it must run off the Android main thread. It is skipped if
     * the id is already in flight.
     */
    public void downLoadFile(HttpCacheFile cache, String token, FileProgressListener fileProgressListener) {
        if (null != mCalls && mCalls.containsKey(cache.getId())) {
            Logger.w(TAG, "downLoadFileAsync, call is exit, so return " + cache.getId());
        } else if (cache.getTransferSize() > 0 && cache.getFileSize() == cache.getTransferSize()) {
            // 如果 progress 已经 1.0 了，那么表示这是个已经成功下载过的文件
            Logger.i(TAG, "file progress is 1.0, no need ");
            // For example, fileSize 1000 and transferSize 1000 finishes with no request, so
            // listeners must accept a null response here; when both sizes are 0 the download still
            // goes to the network.
            fileProgressListener.onFinish(cache, null);
        } else {
        Call call = null;
        try {
                call = buildDownLoadFileCall(cache, token, fileProgressListener);
                if (null == call) {
                    if (null != fileProgressListener) {
                        fileProgressListener.onError(cache, GzbErrorCode.ERROR_FILE_DOWNLOAD_FAILED.getValue());
                    }
                } else {
                    if (SharePreHelper.isCheckNetwork(mContext)) {
                        String domain = call.request().url().host();
                        NetworkProbeUtils.getInstance().probe(TextUtils.isEmpty(domain) ? "" : domain);
                    }

                    addCall(cache.getId(), call);

                    // execute blocks the current thread until the response headers arrive; the
                    // body is then streamed by processHttpResponse on this same thread.
                    Response response = call.execute();
                    Logger.e(TAG, "downLoadFile response id:" + cache.getId() + " response code:" +
                            response.code() + ", response message:" +
                            (response.message() == null ? "" : response.message()));
                    // Non-2xx responses are reported with their HTTP code; processHttpResponse is
                    // reached only for 2xx here.
                    if (!response.isSuccessful()) {
                        fileProgressListener.onError(cache, response.code());
                    } else {
                        processHttpResponse(cache, response, fileProgressListener);
                    }
                }
      } catch (Exception ex) {
                Logger.e(TAG, "downLoadFile onFailure id:" + cache.getId() + " error:" + ex);
                fileProgressListener.onError(cache, -1);
      } finally {
        // Runs on success, error and exception alike, so the id can be downloaded again and the
        // probe is always released once a call was built.
        removeCall(cache.getId());
                if (null != call) {
                    String domain = call.request().url().host();
                    NetworkProbeUtils.getInstance().doneJob(TextUtils.isEmpty(domain) ? "" : domain);
                }
      }
  }
    }

    /**
     * Writes the body only for codes below 400 or from 600 up, and returns true when it did so,
     * even if writing failed. For 4xx and 5xx it reports onError with the code and returns false.
     */
    private boolean processHttpResponse(HttpCacheFile cache, Response response,
                                        FileProgressListener fileProgressListener) {
        if (response.code() < 400 || response.code() >= 600) {
            byte[] buf = new byte[2048];
            int len = 0;
            RandomAccessFile fra = null;
            Exception exception = null;
            InputStream is = null;
            try {
                is = response.body().byteStream();
                File file = new File(cache.getPath());
                // "rw" creates the file if it is missing and does not truncate it, so bytes
                // already saved before the resume offset are kept.
                fra = new RandomAccessFile(file, "rw");
                // Writes at the resume offset, so a ranged body starting at byte 4096 lands at
                // position 4096 and continues the earlier partial file.
                fra.seek(cache.getTransferSize());
                while ((len = is.read(buf)) != -1) {
                    fra.write(buf, 0, len);
                }
            } catch (Exception e) {
                exception = e;
                Logger.e(TAG, "can't downLoadFile: id:" + cache.getId() + " exception:" + e);
            } finally {
                CursorUtils.close(is);
                CursorUtils.close(fra);
                CursorUtils.close((Closeable) null);
                Logger.i(TAG, "remove call in finally, id:" + cache.getId() + " exception:" + exception);
                if (null != exception) {
                    // A write failure is reported with the response's own status code, which can
                    // be a success code such as 200.
                    fileProgressListener.onError(cache, response.code());
                } else {
                    fileProgressListener.onFinish(cache, response);
                }
            }
            return true;
        }
        fileProgressListener.onError(cache, response.code());
        return false;
    }


    /**
     * Marks the chat message row as in progress at its current progress, then returns at once
     * while downLoadFile, using the stored download token, runs on the two-thread pool.
     */
    public void downLoadFileOnlyForChat(final HttpCacheFile cache, final FileProgressListener fileProgressListener) {
        FileMessageHelper.updateFileTrasfer(mContext, cache.getId(), cache.getProgress(),
                TransferStatus.PROGRESS.getValue());

        mDownLoadFileExecutor.execute(new Runnable() {
            @Override
            public void run() {
                downLoadFile(cache, fileProgressListener);
            }
        });
    }

    /**
     * Sends the file from the cached transfer size to the end as a blocking PUT. The listener is
     * told the starting offset before the request goes out. Success reports onFinish with the
     * unread response, and cancellation through cancel(id) reports onCancel. Other failures report
     * onError with the HTTP code, or -1 when no response arrived.
     */
    public void uploadFromOffset(final HttpCacheFile cacheFile, URL url, final FileProgressListener progressListener) {
        Exception exception = null;
        int retCode = -1;

    File file = new File(cacheFile.getPath());
    final MediaType MEDIA_TYPE_OCTET
      = MediaType.parse("application/octet-stream");

        Request.Builder reqBuilder;
        long transferSize = cacheFile.getTransferSize();

        reqBuilder = new Request.Builder()
            .url(url)
        .put(RandomAccessFileRequestBody.create(MEDIA_TYPE_OCTET, file, transferSize,
          progressListener))
        .tag(cacheFile.getId());
        if (transferSize > 0) {
            Logger.d(TAG, "uploadFromOffset: " + transferSize);
            // Tells the server where this chunk starts, e.g. an offset of 8192 sends "Range:
            // bytes=8192-".
            reqBuilder.header("Range", "bytes=" + transferSize + "-");
        }

        progressListener.setTransferSize(transferSize);

    Request request = reqBuilder.build();
    OkHttpClient progressClient = new ProgressClientBuilder().begin(request.isHttps())
      .setConnectTimeout(1, TimeUnit.MINUTES)
      .setReadTimeout(3, TimeUnit.MINUTES)
      .setWriteTimeout(3, TimeUnit.MINUTES)
      .end();
    Call call = progressClient.newCall(request);
        String domain = call.request().url().host();
        if (SharePreHelper.isCheckNetwork(mContext)) {
            NetworkProbeUtils.getInstance().probe(TextUtils.isEmpty(domain) ? "" : domain);
        }

        Response response = null;
    try {
            // Registered under the cache id before execute so that cancel(id) can abort the
            // blocking upload.
            addCall(cacheFile.getId(), call);

            response = call.execute();
            if (!response.isSuccessful()) {
                Logger.e(TAG, "Upload file fail!", new IOException("Unexpected code " + response));
                switch (response.code()) {
                    // 服务器返回已上传的字节数，从该位置重新上传
                    case 500:
                        String errMsg = response.header("error");
                        String transferCount = response.header("uploadedBytes");
                        long startPoint = Long.parseLong(transferCount);

                        Logger.d(TAG, "Client's upload-breakpoint-record greater than remote-server's !  " +
                                        "transfersize(from remote-server 500)  = " + startPoint); // 远程文件大小。注意与transfersize的区别
                        cacheFile.setTransferSize(startPoint);
                        uploadFromOffset(cacheFile, url, progressListener);

                        break;

                    default:
                        if (null != progressListener) {
                            progressListener.onError(cacheFile, response == null ? -1 : response.code());
                        }
                        break;
                }
        } else {
                if (null != progressListener) {
                    // The body is left unread so the listener can parse it; the video wrappers
                    // read the "id" and "downloadURL" fields from it.
                    progressListener.onFinish(cacheFile, response);
            }
                Logger.i(TAG, "Upload file success! file = " + file.getAbsolutePath());
      }
    } catch (Exception e) {
            Logger.e(TAG, "uploadFromOffset: ", e);
            // Canceling through cancel(id) makes execute throw, and isCanceled distinguishes that
            // case so the user sees onCancel rather than an error.
            if (call.isCanceled()) {
                if (null != progressListener) {
                    progressListener.onCancel(cacheFile);
                }
                Logger.e(TAG, "cancel upload actively! cache = " + cacheFile);
        } else {
                exception = e;
        }
    } finally {
            if (null != exception && null != progressListener) {
                progressListener.onError(cacheFile, response != null ? response.code() : retCode);
            }
            // doneJob runs whether or not a probe was started above, and the entry is removed
            // after every outcome.
            NetworkProbeUtils.getInstance().doneJob(TextUtils.isEmpty(domain) ? "" : domain);

            removeCall(cacheFile.getId());
    }
      }


    /**
     * Asks the server how many bytes of this upload it already holds and stores that count as the
     * transfer size. The query is appended with "&", so the upload URL is expected to already
     * carry a query string. A non-success status or an IOException resets the size to 0, so the
     * upload starts over from the beginning. A JSON parse error is not caught here and reaches
     * uploadFile's catch.
     */
    public void retrieveTransferSizeFromRemote(HttpCacheFile cacheFile) {
    OkHttpClient client = null;
        Request request = new Request.Builder().url(cacheFile.getUrl() + "&action=getUploadedBytes").build();

    if(request.isHttps()) {
      // Picks a cloned shared client that matches the request's scheme.
      client = OkHttpHelper.cloneOkHttpsClient();
    } else {
      client = OkHttpHelper.cloneOkHttpClient();
    }


    try {
      Response response = client.newCall(request).execute();
      if (!response.isSuccessful()) {
        cacheFile.setTransferSize(0L);
      } else {
            long newTransferSize;
            JSONObject resultJson = JSON.parseObject(response.body().string());
            // fastjson's getLongValue yields 0 when "uploadedBytes" is absent, which also means
            // the upload starts from the beginning.
            newTransferSize = resultJson.getLongValue("uploadedBytes");
            Logger.i(TAG, "retrieveTransferSizeFromRemote(...)" + " newTransferSize(from remote) = " +
                    newTransferSize);
        cacheFile.setTransferSize(newTransferSize);
      }
    } catch (IOException e) {
      Logger.e(TAG, "retrieveTransferSizeFromRemote(...): ", e);
      cacheFile.setTransferSize(0L);
      }
    }


}
