package com.ralnebex.redpacketsdk.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Common headers of the red packet requests. Every header set carries a fresh request id, which
 * is kept so that a failure can be logged with the id of the request it belongs to.
 */
public class RequestUtil {
    public static final String HEADER_REQUEST_ID = "request-id";
    public static final String HEADER_TOKEN = "x-auth-token";

    private static final RequestUtil sInstance = new RequestUtil();

    private volatile String mRequestId = "";

    private RequestUtil() {
    }

    public static RequestUtil getInstance() {
        return sInstance;
    }

    public Map<String, String> getRequestHeader() {
        Map<String, String> headers = new HashMap<>();
        mRequestId = UUID.randomUUID().toString();
        headers.put(HEADER_REQUEST_ID, mRequestId);
        String token = RPPreferenceManager.getInstance().getRPToken();
        if (token != null && token.length() > 0) {
            headers.put(HEADER_TOKEN, token);
        }
        return headers;
    }

    /**
     * @return the id of the last request headers were built for, "" before the first one
     */
    public String getRequestId() {
        return mRequestId;
    }
}
