/*
 * A SurfaceView for hardware decoding that registers itself with the native widget manager while
 * its surface exists, under "AvcSurfaceHW#" plus the view's tag, so native code can reach its
 * Surface through getSurface4Jni. Set the tag before the surface is created and keep it unchanged
 * until it is destroyed, because both steps build the same key.
 */
package org.zalrefen.video;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

import org.zalrefen.jni.ZWidgetMgr;

public class ZSurfaceHWRender extends SurfaceView implements SurfaceHolder.Callback {
	public ZSurfaceHWRender(Context context) {
		super(context);
        surfaceHolder = getHolder();
        if (surfaceHolder != null) surfaceHolder.addCallback(this);
	}
	
	/**
	 * Checks only the app-private codec library, not the Rk paths that initRender also accepts.
	 */
	public static boolean IsSupported(Context context){
		File f = new File(String.format("/data/data/%s/lib/libcodec_sdk.so", context.getPackageName()));
		return f.exists();
	}

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
	
    public void surfaceCreated(SurfaceHolder holder){
		ZWidgetMgr.the(null).setJavaObject(this, "AvcSurfaceHW#" + getTag());
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
		ZWidgetMgr.the(null).removeJavaObject("AvcSurfaceHW#" + getTag());
    }

    /**
     * Returns null when the view had no holder.
     */
    public Surface getSurface4Jni(){
    	return surfaceHolder==null?null:surfaceHolder.getSurface();
    }
    
    private SurfaceHolder surfaceHolder;
}
