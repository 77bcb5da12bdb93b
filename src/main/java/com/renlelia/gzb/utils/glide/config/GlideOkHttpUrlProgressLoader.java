package com.renlelia.gzb.utils.glide.config;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.renlelia.gzb.utils.glide.GlideIOException;
import com.syvitec.sdk.http.progress.builder.ProgressClientBuilder;
import com.syvitec.sdk.http.progress.listener.IProgressListener;

import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads a {@link GlideUrl} with the app's OkHttp client (HTTPS through the app's HTTPS client),
 * reporting the download progress to an optional {@link IProgressListener}. A reply that is not
 * 2xx fails with a {@link GlideIOException} carrying the HTTP code.
 */
public class GlideOkHttpUrlProgressLoader implements StreamModelLoader<GlideUrl> {

    private final IProgressListener mProgressListener;

    /**
     * @param progressListener Told the bytes read so far; null for no progress.
     */
    public GlideOkHttpUrlProgressLoader(IProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return new OkHttpStreamFetcher(model, mProgressListener);
    }

    /**
     * The loader Glide uses for every {@link GlideUrl} (no progress listener).
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new GlideOkHttpUrlProgressLoader(null);
        }

        @Override
        public void teardown() {
        }
    }

    private static class OkHttpStreamFetcher implements DataFetcher<InputStream> {
        private final GlideUrl mUrl;
        private final IProgressListener mListener;
        private volatile Call mCall;
        private ResponseBody mBody;

        OkHttpStreamFetcher(GlideUrl url, IProgressListener listener) {
            mUrl = url;
            mListener = listener;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            String url = mUrl.toStringUrl();
            ProgressClientBuilder clientBuilder = new ProgressClientBuilder()
                    .begin(url.regionMatches(true, 0, "https:", 0, 6));
            if (mListener != null) {
                clientBuilder.addProgressResponseListener(mListener);
            }
            OkHttpClient client = clientBuilder.end();

            Request.Builder requestBuilder = new Request.Builder().url(url);
            for (Map.Entry<String, String> header : mUrl.getHeaders().entrySet()) {
                requestBuilder.addHeader(header.getKey(), header.getValue());
            }
            mCall = client.newCall(requestBuilder.build());
            Response response = mCall.execute();
            mBody = response.body();
            if (!response.isSuccessful() || mBody == null) {
                if (mBody != null) {
                    mBody.close();
                    mBody = null;
                }
                throw new GlideIOException(response.code(),
                        "Request failed with code " + response.code() + ": " + mUrl.getCacheKey());
            }
            return mBody.byteStream();
        }

        @Override
        public void cleanup() {
            if (mBody != null) {
                mBody.close();
                mBody = null;
            }
        }

        @Override
        public String getId() {
            return mUrl.getCacheKey();
        }

        @Override
        public void cancel() {
            Call call = mCall;
            if (call != null) {
                call.cancel();
            }
        }
    }
}
