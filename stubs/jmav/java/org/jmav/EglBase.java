// Stand-in for org.jmav.EglBase, the app's renamed copy of WebRTC's org.webrtc.EglBase (old VideoRenderer-era
// API; not served, native). Plain stand-in: no video engine runs in this build.
package org.jmav;

/** An EGL environment; here only a handle that can be shared and released. */
public class EglBase {

    /** The shareable part of an EglBase. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private final Context sharedContext;
    private boolean released;

    private EglBase(Context sharedContext) {
        this.sharedContext = sharedContext;
    }

    public static EglBase create() {
        return new EglBase(null);
    }

    public static EglBase create(Context sharedContext) {
        return new EglBase(sharedContext);
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase has been released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
