/*
 * Volley request that sends form parameters and shared headers, decodes the reply body as UTF-8
 * JSON, and passes the resulting JSONObject or the error straight to the listeners given at
 * construction. Each new instance also calls FileUtil.checkUpload with the current time. When no
 * retry policy is given, it uses a 30-second timeout with no retries.
 */
package com.ralnebex.redpacketsdk.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralnebex.redpacketsdk.utils.FileUtil;
import com.ralnebex.redpacketsdk.utils.RequestUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Extends the raw Request type, so the value passed to deliverResponse is an Object and has to be
 * cast back to JSONObject.
 */
public class JsonObjectRequest extends Request {

    private Map<String, String> params;
    private Response.Listener<JSONObject> listener;
    private Response.ErrorListener errorListener;
    public JsonObjectRequest(int method, String url, RetryPolicy policy,
                      Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        if (policy != null) {
            setRetryPolicy(policy);
        } else {
            // Timeout of 30000 ms, zero retries and a backoff multiplier of 1, so a slow server
            // fails once, after 30 seconds.
            setRetryPolicy(new DefaultRetryPolicy(
                    30000, 0, 1f));
        }
        this.params = params;
        this.listener = listener;
        this.errorListener = errorListener;
        // Runs on every construction, with the time in milliseconds, before the request is queued.
        FileUtil.getInstance().checkUpload(System.currentTimeMillis());
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // Any failure, whether in decoding the bytes or because the body is not valid JSON,
            // becomes a ParseError. Volley then sends that ParseError to deliverError, not to the
            // success listener.
            String jsonString = new String(response.data, "UTF-8");
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    protected void notifySuccess(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    protected void deliverResponse(Object response) {
        // The cast holds because parseNetworkResponse only returns a successful Response wrapping
        // a JSONObject.
        notifySuccess((JSONObject) response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Volley reads the headers when it sends the request, so they reflect RequestUtil's state
        // at that moment, not at construction.
        return RequestUtil.getInstance().getRequestHeader();
    }

    @Override
    public Map<String, String> getParams() {
        // Null for the GET and DELETE helpers. Volley sends no form body when the params are null
        // or empty.
        return params;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Both branches return the incoming error unchanged, so VolleyErrorParser later receives
        // the original error with its status code intact.
        if (volleyError.networkResponse == null || volleyError.networkResponse.data == null) {
            return volleyError;
        }
        NetworkResponse response = volleyError.networkResponse;
        return volleyError;
    }
}
