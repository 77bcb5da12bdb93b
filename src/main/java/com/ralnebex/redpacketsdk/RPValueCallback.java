package com.ralnebex.redpacketsdk;

/**
 * Result of an asynchronous red packet operation: a value, or an error code with a message.
 */
public interface RPValueCallback<T> {

    void onSuccess(T value);

    void onError(String code, String message);
}
