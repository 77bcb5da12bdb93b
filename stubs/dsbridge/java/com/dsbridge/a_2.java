// Stand-in for com.dsbridge.a_2, the app's renamed and obfuscated copy of DSBridge-Android's
// wendu.dsbridge.CompletionHandler (not served): a(T) = complete(T), the answer to a call from the
// page. The name is kept as the sources use it.
package com.dsbridge;

public interface a_2<T> {
    void a(T result);
}
