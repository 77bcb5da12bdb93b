package com.syvitec.sdk.http.progress.body;

import com.syvitec.sdk.http.progress.listener.IProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Request body with the part of a file from a start offset to its end, for resumed uploads.
 * Progress is reported as bytes written in this call against the length of that part.
 */
public class RandomAccessFileRequestBody extends RequestBody {

    private static final int BUFFER_SIZE = 8192;

    private final MediaType mContentType;
    private final File mFile;
    private final long mOffset;
    private final IProgressListener mListener;

    private RandomAccessFileRequestBody(MediaType contentType, File file, long offset,
                                        IProgressListener listener) {
        mContentType = contentType;
        mFile = file;
        mOffset = Math.max(0L, offset);
        mListener = listener;
    }

    public static RandomAccessFileRequestBody create(MediaType contentType, File file, long offset,
                                                     IProgressListener listener) {
        return new RandomAccessFileRequestBody(contentType, file, offset, listener);
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    @Override
    public long contentLength() {
        return Math.max(0L, mFile.length() - mOffset);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long contentLength = contentLength();
        RandomAccessFile file = new RandomAccessFile(mFile, "r");
        try {
            file.seek(mOffset);
            byte[] buffer = new byte[BUFFER_SIZE];
            long written = 0L;
            while (written < contentLength) {
                int read = file.read(buffer, 0, (int) Math.min(buffer.length, contentLength - written));
                if (read == -1) {
                    break;
                }
                sink.write(buffer, 0, read);
                written += read;
                if (mListener != null) {
                    mListener.update(written, contentLength, written >= contentLength, null, null, null, null);
                }
            }
            sink.flush();
        } finally {
            file.close();
        }
    }
}
