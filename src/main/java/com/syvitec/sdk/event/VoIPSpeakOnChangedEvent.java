/*
 * Carries an audio device code, one of the four int constants from 0 to 3.
 */
package com.syvitec.sdk.event;

/**
 * @TODO : Speaker状态切换
 */
public class VoIPSpeakOnChangedEvent {

    public static final int HEADSET = 0;
    public static final int EARPHONE = 1;
    public static final int LOUDSPEAK = 2;
    public static final int BLUETOOTH = 3;

    private int device;

    /**
     * The value is not checked against the constants, so any int is stored.
     */
    public VoIPSpeakOnChangedEvent(int device){
        this.device = device;
    }

    public int getDevice(){
        return device;
    }
}
