/*
 * Limits concurrent calls with a single-permit semaphore: requireSemaphore takes the permit
 * without blocking and releaseSemaphore returns it.
 */
package com.syvitec.sdk.voip;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class CallManager {
    private Context mContext;

    private final int MAX_CALL_NUM = 1;
    private final Semaphore mMultiCallSemaphore;
    private final ArrayList<Call> callList;

    public CallManager(Context context) {
        mContext = context;
        mMultiCallSemaphore = new Semaphore(MAX_CALL_NUM);
        callList = new ArrayList<Call>();
    }

    public boolean requireSemaphore(String cid) {
        // Returns false at once while another call holds the permit.
        return mMultiCallSemaphore.tryAcquire();
    }

    public boolean releaseSemaphore(String cid) {
        // Releases only when a permit is out, so permits never exceed MAX_CALL_NUM. After one
        // acquire, availablePermits is 0, so the first release returns true and a second returns
        // false.
        if (mMultiCallSemaphore.availablePermits() < MAX_CALL_NUM) {
            mMultiCallSemaphore.release();
            return true;
        } else {
            return false;
        }
    }

    class Call {
        String cid;
        String from;
        String dest;
    }
}
