/*
 * Backend replacement: a small stand-in for the product's server, used to run and test the client
 * locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Store.FileEntry;
import com.renlelia.gzb.server.Xml.El;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stickers on the file service (jeutils.D, je:eim:emoticon): getPackages offers the data file's sticker
 * packages (each folder packed as a tar.gz), and favourites: getCollections lists a
 * user's favourites, collect add/remove changes them by file id (files uploaded to /eimfs) and
 * pushes doCollect to the user's devices so they pull the list again. Kept in memory while running.
 */
final class Files {
    static final String NS_EMOTICON = "je:eim:emoticon";

    private final Store store;
    private final XmppServer xmpp;
    private final HttpApi http;
    /** Favourite file ids by user bare JID, in the order added. */
    private final Map<String, List<String>> collections = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();

    /** The sticker packages published to every client, packed, by folder. */
    private final Map<String, byte[]> packs = new HashMap<>();

    Files(Store store, XmppServer xmpp, HttpApi http) {
        this.store = store;
        this.xmpp = xmpp;
        this.http = http;
    }

    /** Answers getPackages, getCollections and collect; false for anything else. */
    boolean handle(String me, El req, El out) {
        switch (req.name) {
            case "getPackages":
                // the client downloads the packages when their version differs
                String version = store.stickers == null ? "" : store.stickers.getString("version");
                out.a("version", version).a("isNeedUpdate", !version.equals(req.attr("localVersion")));
                for (Object folder : store.stickers == null ? new JSONArray() : store.stickers.getJSONArray("packages")) {
                    File dir = new File(store.dataDir, String.valueOf(folder));
                    JSONObject meta = JSON.parseObject(new String(read(new File(dir, "meta.json")), StandardCharsets.UTF_8));
                    out.add(El.of("package").a("id", meta.getString("pId")).a("version", meta.getString("version"))
                            .a("creationDate", meta.getString("creationDate")).a("url", stickerPack(dir, meta.getString("pId"))));
                }
                return true;
            case "getCollections":
                out.a("version", versions.getOrDefault(me, 0));
                int order = 0;
                for (String id : list(me)) {
                    FileEntry e = store.files.get(id);
                    if (e != null) {
                        out.add(file(e).a("order", order++));
                    }
                }
                return true;
            case "collect":
                return collect(me, req);
            default:
                return false;
        }
    }

    private boolean collect(String me, El req) {
        boolean add = !"remove".equals(req.attr("action", "add"));
        List<String> ids = list(me);
        List<String> changed = new ArrayList<>();
        for (El f : req.children("file")) {
            String id = f.attr("id", "");
            FileEntry e = store.files.get(id);
            if (add && (e == null || !e.complete)) {
                return false; // only files on this server can be collected
            }
            if (add ? !ids.contains(id) && ids.add(id) : ids.remove(id)) {
                changed.add(id);
            }
        }
        if (!changed.isEmpty()) {
            int version = versions.merge(me, 1, Integer::sum);
            for (String id : changed) {
                FileEntry e = store.files.get(id);
                El push = El.of("jeEvent", NS_EMOTICON).add(El.of("doCollect").a("action", add ? "add" : "remove")
                        .a("version", version).add(e == null ? El.of("file").a("id", id) : file(e)));
                xmpp.push("jeutils." + store.domain, me, push);
            }
        }
        return true;
    }

    /**
     * The package as the client's GzbEmojiModule unpacks it: a tar.gz with the folder named by the
     * package's id holding the package folder's files (meta.json, panel.png, each sticker and its thumbnail).
     */
    private synchronized String stickerPack(File dir, String id) {
        byte[] pack = packs.get(dir.getPath());
        if (pack == null) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            File[] files = dir.listFiles(File::isFile);
            Arrays.sort(files);
            for (File f : files) {
                entries.put(id + "/" + f.getName(), read(f));
            }
            pack = tgz(entries);
            packs.put(dir.getPath(), pack);
        }
        // published on each request: published files are kept only for a while
        return http.publish("stickers", pack);
    }

    private static byte[] read(File f) {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A gzip-compressed ustar archive of the given files (parent folders as their own entries). */
    static byte[] tgz(Map<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            List<String> dirs = new ArrayList<>();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                String dir = f.getKey().contains("/") ? f.getKey().substring(0, f.getKey().lastIndexOf('/') + 1) : "";
                if (!dir.isEmpty() && !dirs.contains(dir)) {
                    dirs.add(dir);
                    gz.write(tarHeader(dir, 0, '5'));
                }
                byte[] data = f.getValue();
                gz.write(tarHeader(f.getKey(), data.length, '0'));
                gz.write(data);
                gz.write(new byte[(512 - data.length % 512) % 512]);
            }
            gz.write(new byte[1024]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] tarHeader(String name, int size, char type) {
        byte[] h = new byte[512];
        put(h, 0, name, 100);
        put(h, 100, type == '5' ? "0000755" : "0000644", 8);
        put(h, 108, "0000000", 8);
        put(h, 116, "0000000", 8);
        put(h, 124, String.format("%011o", size), 12);
        put(h, 136, String.format("%011o", System.currentTimeMillis() / 1000), 12);
        put(h, 148, "        ", 8);
        h[156] = (byte) type;
        put(h, 257, "ustar", 6);
        put(h, 263, "00", 2);
        int sum = 0;
        for (byte b : h) {
            sum += b & 0xff;
        }
        put(h, 148, String.format("%06o", sum), 6);
        h[154] = 0;
        return h;
    }

    private static void put(byte[] h, int off, String s, int len) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, off, Math.min(b.length, len));
    }

    private List<String> list(String me) {
        return collections.computeIfAbsent(me, k -> new ArrayList<>());
    }

    private El file(FileEntry e) {
        return El.of("file").a("id", e.id).a("type", "chatImg").a("name", e.name).a("size", e.size)
                .a("digest", e.digest).a("downloadURL", http.download(e)).a("mimeType", mimeType(e.name))
                .a("isHighQuality", "false");
    }

    private static String mimeType(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".png")) {
            return "image/png";
        }
        return "image/jpeg";
    }
}
