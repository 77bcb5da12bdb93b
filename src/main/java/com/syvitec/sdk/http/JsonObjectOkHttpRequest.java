/*
 * Issues a GET request to the stored url and decodes the JSON body into MODEL with fastjson, using
 * a TypeReference so generic model types keep their type arguments. The client is derived from the
 * shared OkHttpHelper client, with its own timeouts.
 */
package com.syvitec.sdk.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.syvitec.sdk.http.core.OkHttpHelper;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * JSON的OkHttpRequest基础类
 */
public class JsonObjectOkHttpRequest<MODEL> extends BaseOkHttpRequest<MODEL> {
    private TypeReference<MODEL> mModelTypeReference;

    public JsonObjectOkHttpRequest(String url, TypeReference<MODEL> modelTypeReference) {
        super(url);

        // Checked only after super has already built the request and the client, neither of which
        // uses this field.
        if (modelTypeReference == null)
            throw new NullPointerException("modelTypeReference must not null!");

        mModelTypeReference = modelTypeReference;
    }

    public JsonObjectOkHttpRequest(URL url, TypeReference<MODEL> modelTypeReference) {
        super(url);

        if (modelTypeReference == null)
            throw new NullPointerException("modelTypeReference must not null!");

        mModelTypeReference = modelTypeReference;
    }

    public JsonObjectOkHttpRequest(HttpUrl httpUrl, TypeReference<MODEL> modelTypeReference) {
        super(httpUrl);

        if (modelTypeReference == null)
            throw new NullPointerException("modelTypeReference must not null!");

        mModelTypeReference = modelTypeReference;
    }

    @Override
    public OkHttpClient createOkHttpClient() {
        // newBuilder shares the base client's connection pool and dispatcher while overriding the
        // timeouts: 15 seconds to connect or write, and 30 to read.
        return OkHttpHelper.getOkHttpClient()
                .newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public Request createRequest() {
        Object url = getUrl();
        Request.Builder builder = new Request.Builder();

        if (url instanceof String) {
            builder.url(String.valueOf(url));
        } else if (url instanceof URL) {
            builder.url((URL) url);
        } else if (url instanceof HttpUrl) {
            builder.url((HttpUrl) url);
        } else {
            // Reachable only if getUrl holds another type; the constructors store only these
            // three.
            throw new IllegalArgumentException("Url type must be String, URL, or HttpUrl!");
        }

        return builder.build();
    }

    @Override
    public MODEL parseResponse(Response response) throws IOException {
        // string() reads the whole body into memory and closes it. Malformed JSON throws into
        // doResponse's catch, and a body of literal null yields a null model, which doResponse
        // also routes to onParseResponseFailure.
        return JSON.parseObject(response.body().string(), mModelTypeReference);
    }
}
