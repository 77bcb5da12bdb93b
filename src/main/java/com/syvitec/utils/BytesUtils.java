package com.syvitec.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 and gzip helpers for byte arrays, strings and files.
 * <p>
 * The int options of encode follow bit flags: {@link #GZIP} compresses before encoding and
 * {@link #URL_SAFE} uses the "-" and "_" alphabet. Decoding accepts both alphabets, ignores
 * white space and missing padding, and unzips data that turns out to be gzip.
 */
public class BytesUtils {

    public static final int GZIP = 2;
    public static final int URL_SAFE = 16;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Standard Base64 with padding.
     */
    public static String encode(byte[] data) {
        return toBase64(data, false);
    }

    public static String encode(byte[] data, int options) throws IOException {
        byte[] source = (options & GZIP) != 0 ? gzip(data) : data;
        return toBase64(source, (options & URL_SAFE) != 0);
    }

    public static String encodeBytes(byte[] data, int options) throws IOException {
        return encode(data, options);
    }

    public static String encodeToBase64(byte[] data) {
        return encode(data);
    }

    /**
     * Base64 of a whole file's content.
     */
    public static String encodeFile(String path) throws IOException {
        return encode(readFile(new File(path)));
    }

    public static String encodeFileToBase64(String path) throws IOException {
        return encodeFile(path);
    }

    /**
     * Decodes Base64 text and returns it as a UTF-8 string.
     */
    public static String decode(String base64) throws IOException {
        return new String(decodeToBytes(base64), UTF_8);
    }

    /**
     * Decodes Base64 text to bytes; gzip content is unzipped.
     */
    public static byte[] decodeToBytes(String base64) throws IOException {
        if (base64 == null) {
            throw new IOException("null input");
        }
        byte[] bytes = fromBase64(base64);
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try {
                return gunzip(bytes);
            } catch (IOException e) {
                // not gzip after all, keep the decoded bytes
            }
        }
        return bytes;
    }

    /**
     * Gzips the data and encodes it as Base64 text, so it can travel inside XML.
     */
    public static String compress(byte[] data) {
        try {
            return toBase64(gzip(data == null ? new byte[0] : data), false);
        } catch (IOException e) {
            // writing to memory does not fail
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverse of {@link #compress}: decodes the Base64 text held in data and unzips it.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        return gunzip(fromBase64(new String(data, UTF_8)));
    }

    /**
     * Each byte as two digits in the given radix' alphabet (lower-case hex for 16).
     */
    public static String toHex(byte[] data, int radix) throws IOException {
        if (radix != 16) {
            throw new IOException("unsupported radix " + radix);
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            return readAll(in);
        } finally {
            CursorUtils.closeQuietly(in);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            CursorUtils.closeQuietly(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String toBase64(byte[] data, boolean urlSafe) {
        return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }

    private static byte[] fromBase64(String text) throws IOException {
        try {
            return Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 text", e);
        }
    }
}
