/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The log folder of the diagnostics upload (DiagnoseAsyncTask):
 * {@code /plugins/eimplugin/webdav/logs/blackbox/<file>?token=<download token>}. GET with
 * action=getUploadedBytes tells how much of the file is stored; PUT stores the body from the
 * offset of its Range header (or from the start) into {@code <work>/logs/blackbox/<file>}.
 */
final class LogUploads {
    static final String PATH = "/plugins/eimplugin/webdav/logs/";

    private final Store store;
    private final File root;

    LogUploads(Store store, File workDir) {
        this.store = store;
        this.root = new File(workDir, "logs");
    }

    /** The folder the blackbox logs land in under the server's work folder. */
    static File blackbox(File workDir) {
        return new File(new File(workDir, "logs"), "blackbox");
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String token = null;
        for (String kv : query.split("&")) {
            if (kv.startsWith("token=")) {
                token = java.net.URLDecoder.decode(kv.substring(6), "UTF-8");
            }
        }
        if (store.tokenUser(token, "download") == null) {
            send(ex, 401, "{\"error\":\"token\"}");
            return;
        }
        // one file right in the blackbox folder
        if (!name.startsWith("blackbox/") || name.length() == 9 || name.indexOf('/', 9) >= 0 || name.contains("..")) {
            send(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        File target = new File(root, name);
        if ("GET".equals(ex.getRequestMethod()) && query.contains("action=getUploadedBytes")) {
            send(ex, 200, "{\"uploadedBytes\":" + (target.exists() ? target.length() : 0) + "}");
            return;
        }
        if (!"PUT".equals(ex.getRequestMethod())) {
            send(ex, 405, "{\"error\":\"method\"}");
            return;
        }
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        target.getParentFile().mkdirs();
        synchronized (this) {
            try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
                raf.setLength(Math.min(raf.length(), from));
                raf.seek(from);
                raf.write(body);
            }
        }
        send(ex, 200, "{\"uploadedBytes\":" + target.length() + "}");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
        ex.close();
    }
}
