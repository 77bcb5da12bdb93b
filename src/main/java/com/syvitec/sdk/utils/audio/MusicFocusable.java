package com.syvitec.sdk.utils.audio;

/**
 * Callback contract for a player that gives up and regains audio focus when the system asks it to.
 */
public interface MusicFocusable {
    /** 
     * this will be called when the OS wants us to pause our music. 
     *
     * @param canDuck True if our volume has been ducked, and we should bring 
     *            it back to normal after the audio focus gets restored. 
     */ 
     void onLostAudioFocus(boolean canDuck); 
 
    /** 
     * this will be called when the OS tells us to resume playback. 
     */ 
     void onGainedAudioFocus(); 
}
