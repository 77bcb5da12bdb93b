package com.ralnebex.redpacketsdk;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralnebex.redpacketsdk.utils.RPLogger;

/**
 * Entry point of the red packet module: keeps the application context, the authentication method
 * and the app's {@link RPInitRedPacketCallback} given at init, and the Volley queue all red packet
 * requests go through.
 */
public class RedPacket {
    private static final String TAG = "RedPacket";
    private static final RedPacket sInstance = new RedPacket();

    private Context mContext;
    private String mAuthMethod;
    private RPInitRedPacketCallback mInitCallback;
    private RequestQueue mRequestQueue;

    private RedPacket() {
    }

    public static RedPacket getInstance() {
        return sInstance;
    }

    public synchronized void initRedPacket(Context context, String authMethod, RPInitRedPacketCallback callback) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAuthMethod = authMethod;
        mInitCallback = callback;
    }

    public void setDebugMode(boolean debug) {
        RPLogger.setDebug(debug);
    }

    /**
     * @return the application context, null before {@link #initRedPacket}
     */
    public synchronized Context getContext() {
        return mContext;
    }

    public synchronized String getAuthMethod() {
        return mAuthMethod;
    }

    public synchronized RPInitRedPacketCallback getInitCallback() {
        return mInitCallback;
    }

    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            if (mContext == null) {
                throw new IllegalStateException("RedPacket is not initialized");
            }
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    /**
     * Queues the request; an empty tag is replaced by the module's own tag so the requests can be
     * cancelled together.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        RPLogger.log(TAG, "request: " + request.getUrl());
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        RequestQueue queue;
        synchronized (this) {
            queue = mRequestQueue;
        }
        if (queue != null) {
            queue.cancelAll(tag);
        }
    }
}
