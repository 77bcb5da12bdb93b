/*
 * Backend replacement: a small stand-in for the product's server (XMPP + HTTPS JSON-RPC), used to
 * run and test the client locally on loopback. Not part of the app.
 */
package com.renlelia.gzb.server;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tiny XML element tree with a streaming reader for XMPP streams: the stream root is reported as
 * an open event, every top-level child is returned as a complete element.
 */
final class Xml {

    /** One element: qualified name, attributes in order, children (elements and text). */
    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Object> kids = new ArrayList<>();
        El parent;

        El(String name) {
            this.name = name;
        }

        static El of(String name) {
            return new El(name);
        }

        static El of(String name, String ns) {
            return new El(name).a("xmlns", ns);
        }

        /** Sets an attribute; a null value leaves it out. */
        El a(String key, Object value) {
            if (value != null) {
                attrs.put(key, String.valueOf(value));
            }
            return this;
        }

        El add(El child) {
            if (child != null) {
                child.parent = this;
                kids.add(child);
            }
            return this;
        }

        /** Appends a text node. */
        El t(Object text) {
            if (text != null) {
                kids.add(String.valueOf(text));
            }
            return this;
        }

        /** Appends a child element holding only text (kept even when the text is empty). */
        El e(String name, Object text) {
            return add(of(name).t(text == null ? "" : text));
        }

        String attr(String key) {
            return attrs.get(key);
        }

        String attr(String key, String def) {
            String v = attrs.get(key);
            return v == null ? def : v;
        }

        /** Namespace in scope: own xmlns or the nearest ancestor's. */
        String ns() {
            for (El e = this; e != null; e = e.parent) {
                String x = e.attrs.get("xmlns");
                if (x != null) {
                    return x;
                }
            }
            return "";
        }

        List<El> children() {
            List<El> r = new ArrayList<>();
            for (Object o : kids) {
                if (o instanceof El) {
                    r.add((El) o);
                }
            }
            return r;
        }

        List<El> children(String name) {
            List<El> r = new ArrayList<>();
            for (El c : children()) {
                if (c.name.equals(name)) {
                    r.add(c);
                }
            }
            return r;
        }

        El child(String name) {
            for (El c : children()) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        El child(String name, String ns) {
            for (El c : children()) {
                if (c.name.equals(name) && c.ns().equals(ns)) {
                    return c;
                }
            }
            return null;
        }

        El first() {
            List<El> c = children();
            return c.isEmpty() ? null : c.get(0);
        }

        String text() {
            StringBuilder sb = new StringBuilder();
            for (Object o : kids) {
                if (o instanceof String) {
                    sb.append(o);
                }
            }
            return sb.toString().trim();
        }

        /** Text of a child element, or null when there is no such child. */
        String childText(String name) {
            El c = child(name);
            return c == null ? null : c.text();
        }

        void remove(El child) {
            kids.remove(child);
        }

        /** Deep copy without the parent link. */
        El copy() {
            El c = new El(name);
            c.attrs.putAll(attrs);
            for (Object o : kids) {
                if (o instanceof El) {
                    c.add(((El) o).copy());
                } else {
                    c.kids.add(o);
                }
            }
            return c;
        }

        void write(StringBuilder sb) {
            sb.append('<').append(name);
            for (Map.Entry<String, String> en : attrs.entrySet()) {
                sb.append(' ').append(en.getKey()).append("=\"");
                esc(sb, en.getValue(), true);
                sb.append('"');
            }
            if (kids.isEmpty()) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            for (Object o : kids) {
                if (o instanceof El) {
                    ((El) o).write(sb);
                } else {
                    esc(sb, (String) o, false);
                }
            }
            sb.append("</").append(name).append('>');
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            write(sb);
            return sb.toString();
        }
    }

    static void esc(StringBuilder sb, String s, boolean attr) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append(attr ? "&quot;" : "\""); break;
                case '\'': sb.append(attr ? "&apos;" : "'"); break;
                default: sb.append(ch);
            }
        }
    }

    /** Escapes s for text or an attribute; null gives "". */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        esc(sb, s == null ? "" : s, true);
        return sb.toString();
    }

    /**
     * Streaming reader. {@link #next()} returns the stream root (an element with no children and
     * {@link #isOpen} true), each complete top-level element, or null at the end of the stream.
     */
    static final class StreamReader {
        private final Reader in;
        private int peek = -2;
        private final List<El> stack = new ArrayList<>();
        private El root;

        StreamReader(Reader in) {
            this.in = in;
        }

        boolean isOpen(El e) {
            return e == root;
        }

        private int read() throws IOException {
            if (peek != -2) {
                int c = peek;
                peek = -2;
                return c;
            }
            return in.read();
        }

        private int need() throws IOException {
            int c = read();
            if (c < 0) {
                throw new IOException("stream closed");
            }
            return c;
        }

        El next() throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    if (c == '&') {
                        text.append(entity());
                    } else {
                        text.append((char) c);
                    }
                    continue;
                }
                if (!stack.isEmpty() && text.length() > 0) {
                    stack.get(stack.size() - 1).kids.add(text.toString());
                }
                text.setLength(0);
                c = need();
                if (c == '?' || c == '!') {
                    skipDecl(c);
                } else if (c == '/') {
                    String name = name(need());
                    while (need() != '>') {
                        // skip to the end of the closing tag
                    }
                    if (stack.isEmpty()) {
                        return null; // </stream:stream>
                    }
                    El done = stack.remove(stack.size() - 1);
                    if (!done.name.equals(name)) {
                        throw new IOException("mismatched </" + name + ">");
                    }
                    if (stack.isEmpty()) {
                        return done;
                    }
                } else {
                    El e = new El(name(c));
                    boolean empty = attrs(e);
                    if (root == null || (stack.isEmpty() && e.name.equals("stream:stream"))) {
                        root = e;
                        return e;
                    }
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).add(e);
                    } else {
                        e.parent = root;
                    }
                    if (!empty) {
                        stack.add(e);
                    } else if (stack.isEmpty()) {
                        return e;
                    }
                }
            }
        }

        /** Skips an XML declaration; comments, DTDs and CDATA are not allowed in XMPP. */
        private void skipDecl(int kind) throws IOException {
            if (kind == '!') {
                throw new IOException("comments, DTD and CDATA are not allowed");
            }
            for (int prev = 0, c = need(); c != '>' || prev != '?'; prev = c, c = need()) {
                // skip to "?>"
            }
        }

        private String name(int first) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c = first;
            while (!Character.isWhitespace(c) && c != '>' && c != '/' && c != '=') {
                sb.append((char) c);
                c = need();
            }
            peek = c;
            return sb.toString();
        }

        /** Reads attributes up to the end of the start tag; true for an empty element. */
        private boolean attrs(El e) throws IOException {
            while (true) {
                int c = need();
                if (Character.isWhitespace(c)) {
                    continue;
                }
                if (c == '>') {
                    return false;
                }
                if (c == '/') {
                    if (need() != '>') {
                        throw new IOException("bad empty tag");
                    }
                    return true;
                }
                String key = name(c);
                c = need();
                while (Character.isWhitespace(c)) {
                    c = need();
                }
                if (c != '=') {
                    throw new IOException("attribute without value");
                }
                int q = need();
                while (Character.isWhitespace(q)) {
                    q = need();
                }
                StringBuilder v = new StringBuilder();
                while ((c = need()) != q) {
                    v.append(c == '&' ? entity() : String.valueOf((char) c));
                }
                e.attrs.put(key, v.toString());
            }
        }

        private String entity() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = need()) != ';') {
                sb.append((char) c);
                if (sb.length() > 10) {
                    throw new IOException("bad entity");
                }
            }
            String n = sb.toString();
            switch (n) {
                case "lt": return "<";
                case "gt": return ">";
                case "amp": return "&";
                case "quot": return "\"";
                case "apos": return "'";
                default:
                    if (n.startsWith("#x")) {
                        return new String(Character.toChars(Integer.parseInt(n.substring(2), 16)));
                    } else if (n.startsWith("#")) {
                        return new String(Character.toChars(Integer.parseInt(n.substring(1))));
                    }
                    throw new IOException("unknown entity " + n);
            }
        }
    }

    private Xml() {
    }
}
