/*
 * Callbacks for remote video or slides starting and stopping, video size changes, camera open
 * failure and video send failure.
 */
package com.syvitec.sdk.voip.listener;

public interface IVideoCallback extends ICallback {

    void onRemoteVideoStart();

    void onRemoteSlidesStart();

    void onRemoteVideoStop();

    void onRemoteSlidesStop();

    void onVideoSizeChanged(int width, int height);
    
    void onOpenCameraFailed(String message);
    
    void onVideoSendFailed(int callId, int errorCode);
}
