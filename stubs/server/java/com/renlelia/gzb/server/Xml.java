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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A tiny XML element tree with a streaming reader for XMPP streams (xpp3's pull parser): the stream
 * root is reported as an open event, every top-level child is returned as a complete element.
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
     * Streaming reader over an XML pull parser (namespaces unprocessed, so names keep their prefix
     * and xmlns stays an attribute). {@link #next()} returns the stream root (an element with no
     * children and {@link #isOpen} true), each complete top-level element, or null at the end of
     * the stream.
     */
    static final class StreamReader {
        private final XmlPullParser parser;
        private El root;

        StreamReader(Reader in) throws IOException {
            try {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(in);
            } catch (XmlPullParserException e) {
                throw new IOException(e);
            }
        }

        boolean isOpen(El e) {
            return e == root;
        }

        El next() throws IOException {
            try {
                while (true) {
                    int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) {
                        return null; // </stream:stream>
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue; // whitespace between stanzas
                    }
                    if (parser.getName().equals("stream:stream")) { // opened again after TLS and SASL
                        root = start();
                        return root;
                    }
                    El e = element();
                    e.parent = root;
                    return e;
                }
            } catch (XmlPullParserException e) {
                throw new IOException(e);
            }
        }

        private El start() {
            El e = new El(parser.getName());
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                e.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            return e;
        }

        /** The element whose start tag was just read, up to its end tag. */
        private El element() throws XmlPullParserException, IOException {
            El e = start();
            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    e.add(element());
                } else if (event == XmlPullParser.TEXT) {
                    e.kids.add(parser.getText());
                }
            }
            return e;
        }
    }

    private Xml() {
    }
}
