package com.renlelia.gzb.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Size;
import android.view.TextureView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's camera, as a device has it: a back camera ({@link #addBackCamera}), the recorder that leaves a clip
 * ({@link Camcorder}), the engine giving a laid-out TextureView its surface ({@link Preview}) and the player that
 * prepares a VideoView's clip ({@link Player}). Used by VideoJobsTest and the launcher.
 */
public final class HostCamera {

    private HostCamera() {
    }

    /** The host's camera: a back camera with the sizes a phone offers. */
    public static void addBackCamera(Context context) {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 960))
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /** A front camera beside it, as a phone has. */
    public static void addFrontCamera(Context context) {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 960)).addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
    }

    /**
     * The host's recorder: what it records from start to stop is left at the app's output path as a
     * clip whose decoder reports the recorded length and frames of the recorded size.
     */
    @Implements(MediaRecorder.class)
    public static class Camcorder extends ShadowMediaRecorder {
        static volatile String lastClip;
        private long startedAt;

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.elapsedRealtime();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                File clip = new File(getOutputPath());
                MediaTestSupport.randomFile(clip.getParentFile(), clip.getName(), 240000);
                Bitmap frame = Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888);
                frame.eraseColor(0xff3366cc);
                for (long t = -1; t <= 1; t++) { // the time getFrameAtTime() asks for
                    ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(clip.getPath()), t, frame);
                }
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()),
                        new ShadowMediaPlayer.MediaInfo((int) (SystemClock.elapsedRealtime() - startedAt), 0));
                lastClip = clip.getPath();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's engine: a TextureView gets its surface once it is attached and laid out with an area. */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        @RealObject
        private TextureView real;

        @Implementation
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            Shadow.directlyOn(real, TextureView.class, "onSizeChanged", ClassParameter.from(int.class, w),
                    ClassParameter.from(int.class, h), ClassParameter.from(int.class, oldw), ClassParameter.from(int.class, oldh));
            if (w == 0 || h == 0 || !real.isAttachedToWindow() || real.isAvailable()) return;
            SurfaceTexture surface = new SurfaceTexture(false);
            ReflectionHelpers.setField(real, "mSurface", surface);
            if (real.getSurfaceTextureListener() != null) real.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, w, h);
        }
    }

    /** The device's player: once the view is attached, the clip set on it is prepared (its listener told), or fails (told). */
    @Implements(VideoView.class)
    public static class Player extends ShadowVideoView {
        @RealObject
        private VideoView real;

        @Implementation
        @Override
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
            real.post(() -> {
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(path);
                    mp.prepare();
                } catch (IOException | RuntimeException e) {
                    if (getOnErrorListener() != null) getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    return;
                }
                if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(mp);
            });
        }
    }
}
