package org.zalrefen.video;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.zalrefen.jni.ZWidgetMgr;

/**
 * Video renderer for devices with OpenGL ES 2.0: the native widget library renders the frames
 * with GLES on this surface. It registers itself with ZWidgetMgr while its surface exists, under a
 * key made from its tag.
 */
public class ZGLES20Render extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder surfaceHolder;

    public ZGLES20Render(Context context) {
        super(context);
        surfaceHolder = getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(this);
        }
    }

    /**
     * Whether the device offers OpenGL ES 2.0 or later.
     */
    public static boolean IsSupported(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ZWidgetMgr.the(null).setJavaObject(this, "AvcGLES20#" + getTag());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ZWidgetMgr.the(null).removeJavaObject("AvcGLES20#" + getTag());
    }

    /**
     * The surface the native side renders on; null when the view has no holder.
     */
    public Surface getSurface4Jni() {
        return surfaceHolder == null ? null : surfaceHolder.getSurface();
    }
}
