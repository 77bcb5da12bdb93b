package com.syvitec.sdk.http.progress.body;

import com.syvitec.sdk.http.progress.listener.IProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports the bytes read so far to an {@link IProgressListener}; the
 * last report, at the end of the body, has done set.
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody mDelegate;
    private final IProgressListener mListener;
    private Response mOriginalResponse;
    private Response mWrappedResponse;
    private BufferedSource mSource;

    private ProgressResponseBody(ResponseBody delegate, IProgressListener listener) {
        mDelegate = delegate;
        mListener = listener;
    }

    public static ProgressResponseBody create(ResponseBody delegate, IProgressListener listener) {
        return new ProgressResponseBody(delegate, listener);
    }

    public void setOriginalResponse(Response originalResponse) {
        mOriginalResponse = originalResponse;
    }

    public void setWrappedResponse(Response wrappedResponse) {
        mWrappedResponse = wrappedResponse;
    }

    @Override
    public MediaType contentType() {
        return mDelegate.contentType();
    }

    @Override
    public long contentLength() {
        return mDelegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (mSource == null) {
            mSource = Okio.buffer(new ForwardingSource(mDelegate.source()) {
                private long mRead = 0L;
                private boolean mDone = false;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    if (read != -1) {
                        mRead += read;
                    }
                    if (mListener != null && !mDone) {
                        mDone = read == -1;
                        Request request = mOriginalResponse == null ? null : mOriginalResponse.request();
                        Request wrapped = mWrappedResponse == null ? null : mWrappedResponse.request();
                        mListener.update(mRead, contentLength(), mDone, request, wrapped,
                                mOriginalResponse, mWrappedResponse);
                    }
                    return read;
                }
            });
        }
        return mSource;
    }
}
