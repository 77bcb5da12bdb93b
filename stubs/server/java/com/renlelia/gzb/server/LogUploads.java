/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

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
        if (store.tokenUser(HttpApi.query(query).get("token"), "download") == null) {
            HttpApi.sendJson(ex, 401, "{\"error\":\"token\"}");
            return;
        }
        // one file right in the blackbox folder
        if (!name.startsWith("blackbox/") || name.length() == 9 || name.indexOf('/', 9) >= 0 || name.contains("..")) {
            HttpApi.sendJson(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        File target = new File(root, name);
        if ("GET".equals(ex.getRequestMethod()) && query.contains("action=getUploadedBytes")) {
            HttpApi.sendJson(ex, 200, "{\"uploadedBytes\":" + (target.exists() ? target.length() : 0) + "}");
            return;
        }
        if (!"PUT".equals(ex.getRequestMethod())) {
            HttpApi.sendJson(ex, 405, "{\"error\":\"method\"}");
            return;
        }
        long from = Math.max(0, HttpApi.rangeStart(ex));
        byte[] body = ex.getRequestBody().readAllBytes();
        target.getParentFile().mkdirs();
        synchronized (this) {
            HttpApi.writeAt(target, from, body);
        }
        HttpApi.sendJson(ex, 200, "{\"uploadedBytes\":" + target.length() + "}");
    }
}
