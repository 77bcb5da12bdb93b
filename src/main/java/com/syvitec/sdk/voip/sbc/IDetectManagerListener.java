/*
 * Detection result listener that can also ask for the next scheduled task.
 */
package com.syvitec.sdk.voip.sbc;

public interface IDetectManagerListener extends IDetectResult {

    /**
     * scheduling next
     * */
    void next();
}
