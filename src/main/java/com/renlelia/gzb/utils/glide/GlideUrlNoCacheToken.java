package com.renlelia.gzb.utils.glide;

import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link GlideUrl} whose cache key leaves out the "token" query parameter. The download token
 * changes between sessions, so the same image keeps one memory and disk cache entry.
 */
public class GlideUrlNoCacheToken extends GlideUrl {
    public static final String TOKEN = "token";

    private final String cacheKey;

    private GlideUrlNoCacheToken(String url, String cacheKey) {
        super(url);
        this.cacheKey = cacheKey;
    }

    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Builds the URL from a base URL and query parameters added in order.
     */
    public static class Builder {
        private String url;
        private final List<String[]> queryParameters = new ArrayList<>();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder appendQueryParameter(String key, String value) {
            queryParameters.add(new String[]{key, value});
            return this;
        }

        public GlideUrlNoCacheToken build() {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url must not be empty");
            }
            Uri.Builder full = Uri.parse(url).buildUpon();
            for (String[] parameter : queryParameters) {
                full.appendQueryParameter(parameter[0], parameter[1]);
            }
            Uri fullUri = full.build();

            // The cache key is the same URL with every "token" parameter left out.
            Uri.Builder key = fullUri.buildUpon().clearQuery();
            for (String name : fullUri.getQueryParameterNames()) {
                if (TOKEN.equals(name)) {
                    continue;
                }
                for (String value : fullUri.getQueryParameters(name)) {
                    key.appendQueryParameter(name, value);
                }
            }
            return new GlideUrlNoCacheToken(fullUri.toString(), key.build().toString());
        }
    }
}
