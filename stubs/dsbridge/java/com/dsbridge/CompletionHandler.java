// Stand-in for com.dsbridge.CompletionHandler, the app's renamed copy of DSBridge-Android's
// wendu.dsbridge.CompletionHandler (not served): complete(T) is the answer to a call from the page.
package com.dsbridge;

public interface CompletionHandler<T> {
    void complete(T result);
}
