/*
 * Lists the states a VoIP call moves through, from idle to connection and termination outcomes.
 */
package com.syvitec.sdk.voip;

public enum CallState {
    IDLE,
    CALLING,
    INCOMING,
    EARLY,
    CONNECTING,
    CONFIRMED,
    HOLDING,
    DISCONNECTED,
    BUSY_HERE,
    REQUEST_TERMINATED,
    REQUEST_TIMEOUT,
    TEMPORARILY_UNAVAILABLE
}
