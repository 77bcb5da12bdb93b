/*
 * Callback that receives a running byte count, the total length and a done flag, plus the OkHttp
 * requests and responses involved.
 */
package com.syvitec.sdk.http.progress.listener;

import okhttp3.Request;
import okhttp3.Response;

public interface IProgressListener {

    void update(long byteCount, long contentLength, boolean done, Request networkRequest,
                Request request, Response networkResponse,Response response);
}
