/*
 * Stand-in for the application callback (obfuscated in the app as org.pjsip.pjsua.a_2) that the
 * device's PJSIP based SIP engine hands its timer, audio-clock and microphone requests to. No public
 * library has it, so its real name is unknown; the stand-in is the interface as NativeSipPhone calls
 * it (NativeSipPhone.mCallback), named by its use, its methods after NativeSipPhone's static wrappers.
 */
package org.pjsip.pjsua;

/**
 * Callback used by com.syvitec.sdk.voip.NativeSipPhone.
 */
public interface Callback {

    /** Schedules native timer timerId to fire after ms milliseconds; returns the engine's result code. */
    int timer_schedule(int timerId, int ms, int type);

    /** Cancels timer tid of the given type; returns the engine's result code. */
    int timer_cancel(int tid, int type);

    /** Checks whether the audio clock rate for payload type pt is usable; returns the result code. */
    int on_validate_audio_clock_rate(int pt);

    /** Selects the microphone source for the call audio. */
    void on_set_micro_source();
}
