package com.syvitec.sdk.voip;

/**
 *  Share Video Slides state enum
 */
public enum SharedVideoState {
    /**
     * These are the states of slide sharing: initialised, started and stopped.
     */
    SLIDES_INIT,
    SLIDES_START,
    SLIDES_STOP
}
