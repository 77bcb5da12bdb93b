// Stand-in for org.jmav.VideoRenderer, the app's renamed copy of WebRTC's org.webrtc.VideoRenderer (old VideoRenderer-era
// API; not served, native). Plain stand-in: no video engine runs in this build.
package org.jmav;

public class VideoRenderer {

    /** A frame handed from the engine to a renderer. */
    public static class I420Frame {
        public final int width;
        public final int height;

        public I420Frame(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Receives frames; each frame must be given back with {@link #renderFrameDone}. */
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** Gives a frame back to the engine; the stand-in holds no frame memory. */
    public static void renderFrameDone(I420Frame frame) {
    }
}
