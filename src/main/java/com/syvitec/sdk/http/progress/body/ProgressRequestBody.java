package com.syvitec.sdk.http.progress.body;

import com.syvitec.sdk.http.progress.listener.IProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body and reports the bytes written so far to an {@link IProgressListener},
 * with the request as sent (networkRequest) and as built by the caller (request).
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody mDelegate;
    private final IProgressListener mListener;
    private Request mOriginalRequest;
    private Request mWrappedRequest;

    private ProgressRequestBody(RequestBody delegate, IProgressListener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    public static ProgressRequestBody create(RequestBody delegate, IProgressListener listener) {
        return new ProgressRequestBody(delegate, listener);
    }

    public void setOriginalRequest(Request originalRequest) {
        mOriginalRequest = originalRequest;
    }

    public void setWrappedRequest(Request wrappedRequest) {
        mWrappedRequest = wrappedRequest;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mDelegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long contentLength = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long mWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                mWritten += byteCount;
                if (mListener != null) {
                    mListener.update(mWritten, contentLength,
                            contentLength >= 0 && mWritten >= contentLength,
                            mWrappedRequest, mOriginalRequest, null, null);
                }
            }
        });
        mDelegate.writeTo(counting);
        counting.flush();
    }
}
