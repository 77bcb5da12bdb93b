/*
 * Detects which hardware video decoder libraries are on the device by probing library file paths,
 * keeps the result in static state, and uses it to pick which SurfaceView renderer to build.
 * initRender must run before isHardCodec or CreateRenderer(Context); until then they see the
 * default no-support value. It also keeps the holder of the latest local preview surface for later
 * retrieval.
 */
package org.zalrefen.video;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

public class ZRender {
	public static enum HWCodecType
	{
		HW_NoSupport,
		HW_OmxFenvifen,
		HW_RkCodec
	};
	
	//NOTE: You need to initial call once!!!
	public static void initRender(String pakname){
		// Reset first so that a repeated call which finds no library ends at no support.
		g_hwCodec = HWCodecType.HW_NoSupport;
		File fexist = new File(String.format("/data/data/%s/lib/libcodec_sdk.so", pakname));
		// The app-private codec library takes priority, so the Rk checks run only when it is
		// absent.
		if (fexist.exists()){
			g_hwCodec = HWCodecType.HW_OmxFenvifen;
			return;
		}
		// Rk codec is chosen only if libvpu.so exists and one of the two RkCodec library paths
		// exists; the system path is checked before the app-private one.
		fexist = new File("/system/lib/libvpu.so");
		if (fexist.exists()){
			fexist = new File(String.format("/system/lib/libRKCodec_sdk.so", pakname));
			if (fexist.exists()){
				g_hwCodec = HWCodecType.HW_RkCodec;
				return;
			}
			fexist = new File(String.format("/data/data/%s/lib/libRKCodec_sdk.so", pakname));
			if (fexist.exists()){
				g_hwCodec = HWCodecType.HW_RkCodec;
				return;
			}
		}
	}

	public static boolean isHardCodec(){
		return g_hwCodec != HWCodecType.HW_NoSupport; 
	}
	public static HWCodecType getHWCodecType(){return g_hwCodec;}
    public static SurfaceView CreateRenderer(Context context){
    	return CreateRenderer(context, isHardCodec());
    }
    /**
     * Without hardware decoding, the GLES 2.0 renderer is preferred when supported, and the plain
     * surface renderer is the fallback.
     */
    public static SurfaceView CreateRenderer(Context context, boolean hardCodec){
    	if (hardCodec)
    		return new ZSurfaceHWRender(context);
    	else{
    		if (ZGLES20Render.IsSupported(context)) return new ZGLES20Render(context);
    		return new ZSurfaceRender(context);
    	}
    }

    public static SurfaceView CreateLocalRenderer(Context context){
    	SurfaceView v = new SurfaceView(context);
    	// Each call replaces the stored holder, so GetLocalRenderer returns only the latest view's
    	// holder.
    	g_localRenderer = v.getHolder();
        g_localRenderer.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        return v;
    }

    /**
     * Returns null until CreateLocalRenderer has been called.
     */
    public static SurfaceHolder GetLocalRenderer(){
    	return g_localRenderer;
    }

    private static HWCodecType g_hwCodec = HWCodecType.HW_NoSupport;
    private static SurfaceHolder g_localRenderer = null;
}
