package org.zalrefen.video;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.zalrefen.jni.ZWidgetMgr;

/**
 * Software video renderer: a plain surface that the native widget library draws decoded frames
 * on. Like ZSurfaceHWRender it registers itself with ZWidgetMgr while its surface exists, under a
 * key made from its tag.
 */
public class ZSurfaceRender extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder surfaceHolder;

    public ZSurfaceRender(Context context) {
        super(context);
        surfaceHolder = getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ZWidgetMgr.the(null).setJavaObject(this, "AvcSurface#" + getTag());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ZWidgetMgr.the(null).removeJavaObject("AvcSurface#" + getTag());
    }

    /**
     * The surface the native side draws on; null when the view has no holder.
     */
    public Surface getSurface4Jni() {
        return surfaceHolder == null ? null : surfaceHolder.getSurface();
    }
}
