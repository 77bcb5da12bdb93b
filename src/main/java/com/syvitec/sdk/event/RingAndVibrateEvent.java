/*
 * Carries one GzbId for a ring-and-vibrate alert; the constructor requires it, though the setter
 * can replace it.
 */
package com.syvitec.sdk.event;

import com.syvitec.sdk.gzbId.GzbId;

/**
 * @TODO : 声音震动提醒
 */
public class RingAndVibrateEvent {
    
    private GzbId gzbId;

    public RingAndVibrateEvent(GzbId gzbId) {
        this.gzbId = gzbId;
    }

    public GzbId getGzbId() {
        return gzbId;
    }

    public void setGzbId(GzbId gzbId) {
        this.gzbId = gzbId;
    }
}
