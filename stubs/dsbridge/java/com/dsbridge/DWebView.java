// Stand-in for com.dsbridge.DWebView, the app's renamed copy of DSBridge-Android's
// wendu.dsbridge.DWebView (not served). The page calls Java through the "_dsbridge" JavaScript
// interface: call(method, args) with args = {"data": ..., "_dscbstub": "<js callback name>"}.
// A method "ns.name" is looked up on the API object registered under "ns" ("" when there is no
// dot) as name(Object data, CompletionHandler<String> handler) (answer through the handler,
// delivered to the page's callback) or name(Object data) (answer returned at once). call returns
// {"code": 0, "data": ...} on success and {"code": -1, ...} when no such method exists.
package com.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    private static final String TAG = "DWebView";
    private static final String BRIDGE_NAME = "_dsbridge";

    private final Map<String, Object> jsApis = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * Prepares the view for the bridge: JavaScript on, and {@code client} as page client when
     * given (null keeps the current client).
     */
    public void initWebView(WebViewClient client) {
        getSettings().setJavaScriptEnabled(true);
        if (client != null) {
            setWebViewClient(client);
        }
    }

    /** Replaces every registered API object by {@code api} under {@code namespace} (null = ""). */
    public void setJsApi(Object api, String namespace) {
        synchronized (jsApis) {
            jsApis.clear();
        }
        addJsApi(api, namespace);
    }

    /** Registers {@code api} under {@code namespace} (null = ""), replacing what was there. */
    public void addJsApi(Object api, String namespace) {
        if (api == null) {
            return;
        }
        synchronized (jsApis) {
            jsApis.put(namespace == null ? "" : namespace, api);
        }
    }

    /** Same as {@link #addJsApi(Object, String)}. */
    public void attachJsApi(Object api, String namespace) {
        addJsApi(api, namespace);
    }

    private void deliver(final String callbackName, final Object value, final boolean complete) {
        if (callbackName == null || callbackName.isEmpty()) {
            return;
        }
        final String script;
        try {
            JSONObject wrapper = new JSONObject();
            wrapper.put("data", value == null ? JSONObject.NULL : value);
            String cb = JSONObject.quote(callbackName);
            script = "try{var f=window[" + cb + "];if(f){f(" + wrapper.toString() + ".data);"
                    + (complete ? "delete window[" + cb + "];" : "") + "}}catch(e){console.error(e)}";
        } catch (JSONException e) {
            Log.w(TAG, "can't answer " + callbackName, e);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private final class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argStr) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", -1);
                String namespace = "";
                String name = methodName == null ? "" : methodName.trim();
                int dot = name.lastIndexOf('.');
                if (dot >= 0) {
                    namespace = name.substring(0, dot);
                    name = name.substring(dot + 1);
                }
                Object api;
                synchronized (jsApis) {
                    api = jsApis.get(namespace);
                }
                if (api == null) {
                    ret.put("data", "no js api registered for namespace \"" + namespace + "\"");
                    return ret.toString();
                }
                Object data = null;
                String callbackName = null;
                if (argStr != null && !argStr.isEmpty()) {
                    JSONObject args = new JSONObject(argStr);
                    data = args.opt("data");
                    callbackName = args.optString("_dscbstub", null);
                }
                Method async = findMethod(api.getClass(), name, Object.class, CompletionHandler.class);
                if (async != null) {
                    final String cbName = callbackName;
                    async.invoke(api, data, new CompletionHandler<Object>() {
                        @Override
                        public void complete(Object result) {
                            deliver(cbName, result, true);
                        }
                    });
                    ret.put("code", 0);
                    return ret.toString();
                }
                Method sync = findMethod(api.getClass(), name, Object.class);
                if (sync != null) {
                    Object result = sync.invoke(api, data);
                    ret.put("code", 0);
                    ret.put("data", result == null ? JSONObject.NULL : result);
                    return ret.toString();
                }
                ret.put("data", "js api \"" + methodName + "\" not found");
            } catch (Exception e) {
                Log.e(TAG, "js api call " + methodName + " failed", e);
                try {
                    ret.put("code", -1);
                    ret.put("data", String.valueOf(e));
                } catch (JSONException ignored) {
                    // ret keeps code -1
                }
            }
            return ret.toString();
        }
    }

    /** A public method carrying @JavascriptInterface, as the page may only reach those. */
    private static Method findMethod(Class<?> type, String name, Class<?>... params) {
        try {
            Method method = type.getMethod(name, params);
            return method.isAnnotationPresent(JavascriptInterface.class) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
