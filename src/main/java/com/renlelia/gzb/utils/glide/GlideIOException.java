/*
 * An IOException that carries a long response code, set by its only constructor and read back
 * through getResponseCode.
 */
package com.renlelia.gzb.utils.glide;

import java.io.IOException;

public class GlideIOException extends IOException {

    private long mResponseCode = -1;


    public GlideIOException(long responseCode, String message) {
        super(message);
        mResponseCode = responseCode;
    }

    public long getResponseCode() {
        return mResponseCode;
    }
}
