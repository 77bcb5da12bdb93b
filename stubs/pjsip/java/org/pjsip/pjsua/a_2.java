/*
 * Stand-in for org.pjsip.pjsua.a_2, the (obfuscated) application callback that the device's PJSIP
 * based SIP engine hands its timer, audio-clock and microphone requests to. No public library has
 * it; the stand-in is the interface as NativeSipPhone calls it (NativeSipPhone.mCallback).
 */
package org.pjsip.pjsua;

/**
 * Callback used by com.syvitec.sdk.voip.NativeSipPhone.
 */
public interface a_2 {

    /** Schedules native timer timerId to fire after ms milliseconds; returns the engine's result code. */
    int a(int timerId, int ms, int type);

    /** Cancels timer tid of the given type; returns the engine's result code. */
    int a(int tid, int type);

    /** Checks whether the audio clock rate for payload type pt is usable; returns the result code. */
    int a(int pt);

    /** Selects the microphone source for the call audio. */
    void a();
}
