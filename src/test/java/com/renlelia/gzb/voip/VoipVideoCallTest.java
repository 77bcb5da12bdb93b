package com.renlelia.gzb.voip;

import static com.renlelia.gzb.voip.VoipTestSupport.BOB_NUMBER;
import static com.renlelia.gzb.voip.VoipTestSupport.await;
import static com.renlelia.gzb.voip.VoipTestSupport.calls;
import static com.renlelia.gzb.voip.VoipTestSupport.dial;
import static com.renlelia.gzb.voip.VoipTestSupport.phoneTab;
import static com.renlelia.gzb.voip.VoipTestSupport.registeredWithBob;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.chat.ChatTestCase;
import com.renlelia.gzb.ui.activity.CallActivity;
import com.renlelia.gzb.ui.fragment.GzbVideoInCallFragment;
import com.syvitec.sdk.voip.CallState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * A video call, logged in as alice on a device with a back and a front camera: in a call with bob,
 * GzbVideoInCallFragment's video button opens the local preview on the camera (org.jmav capturer),
 * the camera switch moves it to the other camera, and bob's video, announced through the phone
 * engine, is shown in the remote view.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipVideoCallTest extends ChatTestCase {

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void localPreviewCameraSwitchAndRemoteVideo() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(env.app).grantPermissions(Manifest.permission.CAMERA);
        try (SipPeer bob = registeredWithBob(env)) {
            CallActivity screen = Robolectric.buildActivity(CallActivity.class, dial(phoneTab(""), BOB_NUMBER)).setup().get();
            String id = bob.expect("INVITE ").split(" ")[1];
            bob.send("ANSWER " + id);
            bob.expect("ACK " + id);
            await("connected", () -> calls().getCallState() == CallState.CONFIRMED);

            GzbVideoInCallFragment inCall = (GzbVideoInCallFragment) screen.getSupportFragmentManager().findFragmentByTag("inCallFragment");
            View root = inCall.getView();
            root.findViewById(R.id.btn_video).performClick();
            await("local preview", () -> calls().isPreviewMode());
            assertEquals(View.VISIBLE, root.findViewById(R.id.local_video_layout).getVisibility());
            assertEquals("the capturer opened the front camera", 1, ShadowCamera.getLastOpenedCameraId());

            root.findViewById(R.id.iv_camera_switch_min).performClick();
            assertEquals("switched to the back camera", 0, ShadowCamera.getLastOpenedCameraId());

            bob.send("VIDEO " + id + " on");
            await("bob's video announced", () -> root.findViewById(R.id.callee_video).getVisibility() == View.VISIBLE);
            root.findViewById(R.id.callee_video).performClick();
            assertEquals(View.VISIBLE, root.findViewById(R.id.remote_video_layout).getVisibility());
            assertEquals(View.VISIBLE, root.findViewById(R.id.remote_video_renderer).getVisibility());

            calls().hangupCall();
            bob.expect("BYE " + id);
        }
    }
}
