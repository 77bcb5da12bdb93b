// Stand-in for com.stfalcon.smsverifycatcher.OnSmsCatchListener (SmsVerifyCatcher, not served by
// Maven Central).
package com.stfalcon.smsverifycatcher;

public interface OnSmsCatchListener<T> {
    void onSmsCatch(T message);
}
