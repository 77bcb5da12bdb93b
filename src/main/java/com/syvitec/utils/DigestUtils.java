package com.syvitec.utils;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of byte arrays and files, as raw bytes or lower-case hex.
 */
public class DigestUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Digest of the whole content of the file at path with the named algorithm (for example
     * "SHA-256"), in lower-case hex. The server compares it with the digests of files it holds.
     * Returns null when the file cannot be read or the algorithm is unknown.
     */
    public static String computeCombinedHash(String path, String algorithm) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return toHexString(digest.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } finally {
            CursorUtils.closeQuietly(in);
        }
    }

    public static String digestFile(String path, String algorithm) {
        return computeCombinedHash(path, algorithm);
    }

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides MD5
            throw new IllegalStateException(e);
        }
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
