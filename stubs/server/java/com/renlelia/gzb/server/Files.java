/*
 * Backend replacement: a small stand-in for the product's server, used to run and test the client
 * locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renlelia.gzb.server.Store.FileEntry;
import com.renlelia.gzb.server.Xml.El;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stickers on the file service (jeutils.D, je:eim:emoticon): getPackages offers one generated sticker
 * package (tar.gz, with an animated GIF), and favourites: getCollections lists a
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

    /** The sticker package published to every client. */
    static final String PACK_ID = "demo-stickers";
    static final int PACK_VERSION = 1;
    private byte[] pack;

    Files(Store store, XmppServer xmpp, HttpApi http) {
        this.store = store;
        this.xmpp = xmpp;
        this.http = http;
    }

    /** Answers getPackages, getCollections and collect; false for anything else. */
    boolean handle(String me, El req, El out) {
        switch (req.name) {
            case "getPackages":
                // one sticker package; the client downloads it when its version differs
                String pkgUrl = stickerPack();
                out.a("version", PACK_VERSION).a("isNeedUpdate", !String.valueOf(PACK_VERSION).equals(req.attr("localVersion")));
                out.add(El.of("package").a("id", PACK_ID).a("version", PACK_VERSION).a("creationDate", Store.iso(0))
                        .a("url", pkgUrl));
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
     * The package as the client's GzbEmojiModule unpacks it: a tar.gz with the folder PACK_ID
     * holding meta.json (pId, order, version, creationDate, items with id, content, order, src,
     * thumbnailSrc), panel.png and each sticker with its thumbnail; "wave" is an animated GIF.
     */
    private synchronized String stickerPack() {
        if (pack == null) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            JSONArray items = new JSONArray();
            String[][] stickers = {{"smile", "[smile]", "png", "ffcc00"}, {"wave", "[wave]", "gif", "3399ff"}};
            for (int i = 0; i < stickers.length; i++) {
                String[] st = stickers[i];
                int rgb = Integer.parseInt(st[3], 16);
                entries.put(PACK_ID + "/" + st[0] + "." + st[2], st[2].equals("gif") ? gif(rgb) : png(rgb, 96));
                entries.put(PACK_ID + "/" + st[0] + "_t.png", png(rgb, 48));
                items.add(new JSONObject(true).fluentPut("id", PACK_ID + "-" + st[0]).fluentPut("content", st[1])
                        .fluentPut("order", i + 1).fluentPut("src", st[0] + "." + st[2]).fluentPut("thumbnailSrc", st[0] + "_t.png"));
            }
            entries.put(PACK_ID + "/panel.png", png(0x66cc66, 48));
            JSONObject meta = new JSONObject(true).fluentPut("pId", PACK_ID).fluentPut("order", 1)
                    .fluentPut("version", PACK_VERSION).fluentPut("creationDate", Store.iso(0)).fluentPut("items", items);
            entries.put(PACK_ID + "/meta.json", meta.toJSONString().getBytes(StandardCharsets.UTF_8));
            pack = tgz(entries);
        }
        // published on each request: published files are kept only for a while
        return http.publish("stickers", pack);
    }

    private static byte[] png(int rgb, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillOval(2, 2, size - 4, size - 4);
        g.dispose();
        return write(img, "png");
    }

    /** A two-frame animated GIF: a disc that grows. */
    private static byte[] gif(int rgb) {
        try {
            ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                w.setOutput(out);
                w.prepareWriteSequence(null);
                for (int f = 0; f < 2; f++) {
                    BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, 96, 96);
                    g.setColor(new Color(rgb));
                    int r = 30 + f * 15;
                    g.fillOval(48 - r, 48 - r, 2 * r, 2 * r);
                    g.dispose();
                    w.writeToSequence(new IIOImage(img, null, null), null);
                }
                w.endWriteSequence();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] write(BufferedImage img, String format) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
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
