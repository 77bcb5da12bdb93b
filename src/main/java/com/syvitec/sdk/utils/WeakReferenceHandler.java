/*
 * Handler base class that holds its target only through a weak reference, so queued messages do
 * not keep the target strongly reachable.
 */
package com.syvitec.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHandler<T> extends Handler {
    private WeakReference<T> mReference;

    public WeakReferenceHandler(T reference) {
        mReference = new WeakReference<T>(reference);
    }

    public WeakReferenceHandler(T reference, Callback callback) {
        super(callback);
        mReference = new WeakReference<T>(reference);
    }

    public WeakReferenceHandler(T reference, Looper looper) {
        super(looper);
        mReference = new WeakReference<T>(reference);
    }

    public WeakReferenceHandler(T reference, Looper looper, Callback callback) {
        super(looper, callback);
        mReference = new WeakReference<T>(reference);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after the target has been garbage collected are dropped instead of
        // being passed to the subclass overload.
        if (mReference.get() != null) {
            handleMessage(mReference.get(), msg);
        }
    }

    protected abstract void handleMessage(T reference, Message msg);
}
