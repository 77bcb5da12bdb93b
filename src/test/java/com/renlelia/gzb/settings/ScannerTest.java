package com.renlelia.gzb.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.ui.activity.ScannerActivity;
import com.renlelia.gzb.ui.activity.ScannerResultActivity;
import com.syvitec.sdk.SdkTestSupport;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * QR scan job: ScannerActivity's camera loop gets a preview frame holding a QR code (the camera's
 * stand-in frame), decodes it with zxing and opens the screen the text calls for.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void qrFrameOpensWebViewForUrlAndResultScreenForText() throws Exception {
        Application app = SdkTestSupport.loggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The media engine's stand-in: the scan beep (assets/beep.mp3) plays for 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        assertEquals(AppWebViewActivity.class.getName(), scan("http://www.example.com/page").getComponent().getClassName());
        Intent text = scan("hello scanner");
        assertEquals(ScannerResultActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("hello scanner", text.getStringExtra(textExtra()));
    }

    /** Frames without a code, one after another: the decodes share one thread rather than leaving one each. */
    @Test
    public void framesWithoutACodeShareOneDecodeThread() throws Exception {
        Application app = SdkTestSupport.loggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.capture_preview)).getHolder());
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraManager"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int before = decodeThreads();
        for (int i = 0; i < 5; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertTrue(decodeThreads() - before <= 1);
    }

    private static int decodeThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            n += t.getName().startsWith("Decode Scanner Executor") ? 1 : 0;
        }
        return n;
    }

    private static String textExtra() {
        // The extra's key is private to the result screen.
        return ReflectionHelpers.getStaticField(ScannerResultActivity.class, "TEXT_RESULT");
    }

    private static Intent scan(String content) throws Exception {
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The surface comes up: the activity opens the camera and asks for a preview frame.
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.capture_preview);
        activity.surfaceCreated(preview.getHolder());
        Rect crop = activity.getCropRect();
        assertNotNull("crop not computed", crop);

        Camera camera = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "cameraManager"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // The code is drawn into the crop of the frame as the activity sees it (turned by 90
        // degrees), then turned back into the camera's own layout.
        int side = Math.min(crop.width(), crop.height());
        BitMatrix qr = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side);
        byte[] rotated = new byte[w * h];
        java.util.Arrays.fill(rotated, (byte) 0xFF);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    rotated[(crop.top + y) * h + crop.left + x] = 0;
                }
            }
        }
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                frame[x + y * w] = rotated[x * h + h - y - 1];
            }
        }
        ShadowCamera shadowCamera = shadowOf(camera);
        shadowCamera.invokePreviewCallback(frame);

        // The decode runs on its own executor; the result comes back through the main looper.
        long end = System.currentTimeMillis() + 10000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("nothing opened for " + content, next);
        return next;
    }
}
