package com.syvitec.sdk.http.interceptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Writes HTTP traffic to a {@link Logger}, as much as the {@link Level} asks for. Bodies are
 * only logged when they are text (or JSON/XML) and small enough; the body of a response is
 * peeked, so the caller still reads all of it.
 */
public class HttpLoggingInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long MAX_LOGGED_BODY = 64 * 1024;

    public enum Level {
        /** Nothing. */
        NONE,
        /** Request line, response status line with duration and body size. */
        BASIC,
        /** BASIC plus request and response headers. */
        HEADERS,
        /** HEADERS plus text bodies. */
        BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final Logger mLogger;
    private volatile Level mLevel = Level.NONE;

    public HttpLoggingInterceptor(Logger logger) {
        mLogger = logger;
    }

    public HttpLoggingInterceptor setLevel(Level level) {
        if (level == null) {
            throw new NullPointerException("level == null");
        }
        mLevel = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Level level = mLevel;
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean logHeaders = level == Level.HEADERS || level == Level.BODY;
        boolean logBody = level == Level.BODY;

        RequestBody requestBody = request.body();
        StringBuilder start = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url());
        if (chain.connection() != null) {
            start.append(' ').append(chain.connection().protocol());
        }
        if (requestBody != null) {
            start.append(" (").append(requestBody.contentLength()).append("-byte body)");
        }
        mLogger.log(start.toString());

        if (logHeaders) {
            if (requestBody != null && requestBody.contentType() != null
                    && request.header("Content-Type") == null) {
                mLogger.log("Content-Type: " + requestBody.contentType());
            }
            logHeaders(request.headers());
            if (logBody && requestBody != null && isText(requestBody.contentType())
                    && requestBody.contentLength() >= 0 && requestBody.contentLength() <= MAX_LOGGED_BODY) {
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                mLogger.log("");
                mLogger.log(buffer.readString(charsetOf(requestBody.contentType())));
            }
            mLogger.log("--> END " + request.method());
        }

        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            mLogger.log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        long contentLength = responseBody == null ? -1L : responseBody.contentLength();
        mLogger.log("<-- " + response.code()
                + (response.message().isEmpty() ? "" : " " + response.message())
                + ' ' + response.request().url() + " (" + tookMs + "ms"
                + (logHeaders ? "" : ", " + (contentLength >= 0 ? contentLength + "-byte" : "unknown-length") + " body")
                + ')');

        if (logHeaders) {
            logHeaders(response.headers());
            if (logBody && responseBody != null && isText(responseBody.contentType())
                    && "identity".equalsIgnoreCase(headerOr(response, "Content-Encoding", "identity"))) {
                BufferedSource source = responseBody.source();
                source.request(MAX_LOGGED_BODY);
                Buffer buffer = source.buffer();
                if (buffer.size() <= MAX_LOGGED_BODY) {
                    mLogger.log("");
                    mLogger.log(buffer.clone().readString(charsetOf(responseBody.contentType())));
                }
            }
            mLogger.log("<-- END HTTP");
        }
        return response;
    }

    private void logHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            mLogger.log(headers.name(i) + ": " + headers.value(i));
        }
    }

    private static String headerOr(Response response, String name, String defaultValue) {
        String value = response.header(name);
        return value == null ? defaultValue : value;
    }

    private static boolean isText(MediaType type) {
        if (type == null) {
            return false;
        }
        String subtype = type.subtype().toLowerCase();
        return "text".equals(type.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("x-www-form-urlencoded");
    }

    private static Charset charsetOf(MediaType type) {
        return type == null ? UTF8 : type.charset(UTF8);
    }
}
