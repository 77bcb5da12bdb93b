/*
 * Turns a Volley error into a JSONObject with "code" and "message", which RequestHelper reads with
 * its own defaults. Checks run in a fixed order: timeout gives "-100", server or auth failure uses
 * the HTTP status, no connection gives "-101", and anything else, including null, gives "-103".
 */
package com.ralnebex.redpacketsdk.request;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyErrorParser {

    public static JSONObject toErrorJson(VolleyError error) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException is only logged, and whatever had been put before it is returned.
            if (error instanceof TimeoutError) {
                jsonObject.put("code", "-100");
                jsonObject.put("message", "服务器太忙或请求超时");
            } else if (isServerError(error)) {
                // Replaces the object with a new one rather than adding to it.
                jsonObject = buildNetworkErrorJson(error);
            } else if (isNoNetwork(error)) {
                jsonObject.put("code", "-101");
                jsonObject.put("message", "未连接到网络，请稍后重试");
            } else {
                jsonObject.put("code", "-103");
                jsonObject.put("message", "好像哪里出了点问题，请稍后再试。");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static boolean isNoNetwork(VolleyError error) {
        return error instanceof NoConnectionError;
    }

    private static boolean isServerError(VolleyError error) {
        return error instanceof ServerError || error instanceof AuthFailureError;
    }

    private static JSONObject buildNetworkErrorJson(VolleyError error) {
        JSONObject jsonObject = new JSONObject();
        try {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                // Stored as an int, for example 401. If getMessage() is null, org.json's put
                // removes the key, so RequestHelper falls back to its default message.
                jsonObject.put("code", networkResponse.statusCode);
                jsonObject.put("message", error.getMessage());
            } else {
                // A server or auth error without a response, such as one with no status line,
                // reports "-102".
                jsonObject.put("code", "-102");
                jsonObject.put("message", "连接服务器失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
