/*
 * Base class for one API call. Subclasses call post, postWithRetry, postString, postJson, get or
 * delete, which build a Volley request with this object as both success and error listener and add
 * it to the RedPacket queue. A JSON reply goes through handleResponse: code "0000" passes the body
 * to the subclass's onJsonResponse, and any other code goes to the callback as an error. Transport
 * failures are turned into a code and message by VolleyErrorParser, reported to the callback and
 * written to an error log file. The logged URL is the one saved by the most recent create call.
 */
package com.ralnebex.redpacketsdk.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.ralnebex.redpacketsdk.RPValueCallback;
import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.ErrorLogBean;
import com.ralnebex.redpacketsdk.utils.FileUtil;
import com.ralnebex.redpacketsdk.utils.RPLogger;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketsdk.utils.RequestUtil;

import java.util.Map;

import org.json.JSONObject;

public abstract class RequestHelper<T> implements Response.ErrorListener, Response.Listener {

    /**
     * For example, {"code":"0000"} goes to onJsonResponse, {"code":"1001","message":"x"} becomes
     * notifyError("1001","x"), and a body without "code" yields "" and is treated as an error. A
     * missing message falls back to "fallback message".
     */
    public void handleResponse(JSONObject response) {
        if (response != null) {
            String code = response.optString("code");
            String message = response.optString("message", "fallback message");
            if (code.equals("0000")) {
                onJsonResponse(response);
            } else {
                RPLogger.log("RPRequestHelper", response.toString());
                notifyError(code, message);
            }
        } else {
            notifyError("-103", "好像哪里出了点问题，请稍后再试！");
        }

    }

    /**
     * Subclasses parse the successful body here and normally finish by calling notifySuccess.
     */
    protected abstract void onJsonResponse(JSONObject response);

    /**
     * Stays null until setCallback is called; while null, success and error notifications are
     * silently dropped.
     */
    private RPValueCallback<T> callback;

    public void setCallback(RPValueCallback<T> callback) {
        this.callback = callback;
    }

    protected void notifySuccess(T data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    protected void notifyError(String code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    /**
     * A null policy falls back to the 30-second, no-retry default set in JsonObjectRequest.
     */
    public void postWithRetry(String url, RetryPolicy policy, Map<String, String> params) {
        RedPacket.getInstance().addToRequestQueue(createPostRequestWithRetry(url, policy, params), "");
    }

    protected JsonObjectRequest createPostRequestWithRetry(String url, RetryPolicy policy, Map<String, String> params) {
        this.url = url;
        // method 1 is POST
        return new JsonObjectRequest(Request.Method.POST, url, policy, params, this, this);
    }

    /**
     * Overwritten by every create method and read only by onErrorResponse for the error log.
     */
    private String url;

    protected JsonObjectRequest createPostRequest(String url, Map<String, String> params) {
        this.url = url;
        return new JsonObjectRequest(Request.Method.POST, url, null, params, this, this);
    }

    public void post(String url, Map<String, String> params) {
        RedPacket.getInstance().addToRequestQueue(createPostRequest(url, params), "");
    }

    /**
     * Uses Volley's stock JSON request and only overrides the headers. It therefore keeps Volley's
     * default retry policy, not the 30-second one, and does not trigger checkUpload.
     */
    protected com.android.volley.toolbox.JsonObjectRequest createStringRequest(String url, final String params) {
        this.url = url;
        return new com.android.volley.toolbox.JsonObjectRequest(Request.Method.POST, url,
                params, this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestUtil.getInstance().getRequestHeader();
            }
        };
    }

    public void postString(String url, final String params) {
        RedPacket.getInstance().addToRequestQueue(createStringRequest(url, params), "");
    }

    protected com.android.volley.toolbox.JsonObjectRequest createJsonRequest(String url, JSONObject params) {
        this.url = url;
        return new com.android.volley.toolbox.JsonObjectRequest(Request.Method.POST, url,
                params, this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestUtil.getInstance().getRequestHeader();
            }
        };
    }

    public void postJson(String url, final JSONObject params) {
        RedPacket.getInstance().addToRequestQueue(createJsonRequest(url, params), "");
    }

    protected JsonObjectRequest createGetRequest(String url) {
        this.url = url;
        // method 0 is GET
        return new JsonObjectRequest(Request.Method.GET, url, null, null, this, this);
    }

    public void get(String url) {
        RedPacket.getInstance().addToRequestQueue(createGetRequest(url), "");
    }

    protected JsonObjectRequest createDeleteRequest(String url) {
        this.url = url;
        // method 3 is DELETE
        return new JsonObjectRequest(Request.Method.DELETE, url, null, null, this, this);
    }

    public void delete(String url) {
        RedPacket.getInstance().addToRequestQueue(createDeleteRequest(url), "");
    }

    /**
     * Requests from both JsonObjectRequest classes deliver a JSONObject, which makes this cast
     * valid.
     */
    @Override
    public void onResponse(Object response) {
        handleResponse((JSONObject) response);
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        if (error != null) {
            RPLogger.log("RPOriginalHelper", error.toString());
        }
        // A null error matches none of the parser's type checks, so it maps to code "-103".
        JSONObject errorJson = VolleyErrorParser.toErrorJson(error);
        RPLogger.log("RPRequestHelper", errorJson.toString());
        // A numeric HTTP status stored by the parser is read back as a string, for example 500
        // becomes "500".
        String code = errorJson.optString("code", "-103");
        String info = errorJson.optString("message", "好像哪里出了点问题，请稍后再试。");
        // Codes "-1" and "-2" clear the stored token and send an empty message to the callback.
        if (code.equals("-1") || code.equals("-2")) {
            RPPreferenceManager.getInstance().setRPToken("");
            info = "";
        }
        notifyError(code, info);
        // Written after the callback is notified. The entry holds the last URL, the time in
        // milliseconds, the same message the callback got and RequestUtil's current request id.
        ErrorLogBean object = FileUtil.getInstance().createObject("rp.error.be", url, String.valueOf(System.currentTimeMillis()), info, RequestUtil.getInstance().getRequestId());
        FileUtil.getInstance().writeObjectToFile(object);
    }
}
