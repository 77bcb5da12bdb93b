package com.syvitec.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.exception.AesException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text encryption with Base64 on both sides, as exchanged with the server and web apps.
 * <p>
 * The key is given as Base64 text ("encodingAesKey"); missing padding is allowed, so a 43-character
 * key decodes to 32 bytes. It must decode to 16, 24 or 32 bytes. The cipher is AES/CBC with the
 * first 16 key bytes as IV, the UTF-8 plain text padded with {@link PKCS7Encoder}, and the result
 * Base64-encoded.
 * <p>
 * The one-argument variants protect values stored on the device (such as the saved login
 * password) with a random 256-bit key that is generated on first use and kept in the app's
 * private preferences.
 */
public class AesBase64Cipher {

    private static final String TRANSFORMATION = "AES/CBC/NoPadding";
    private static final int IV_LENGTH = 16;
    private static final String LOCAL_KEY_PREFS = "gzb_local_cipher";
    private static final String LOCAL_KEY_NAME = "local_key";
    private static final int LOCAL_KEY_BYTES = 32;

    public static String encrypt(String plainText, String base64Key) throws AesException {
        byte[] key = parseKey(base64Key);
        byte[] text = (plainText == null ? "" : plainText).getBytes(PKCS7Encoder.CHARSET);
        byte[] padding = PKCS7Encoder.encode(text.length);
        byte[] padded = Arrays.copyOf(text, text.length + padding.length);
        System.arraycopy(padding, 0, padded, text.length, padding.length);
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(padded);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new AesException("encrypt failed", e);
        }
    }

    public static String decrypt(String base64CipherText, String base64Key) throws AesException {
        byte[] key = parseKey(base64Key);
        if (TextUtils.isEmpty(base64CipherText)) {
            throw new AesException("nothing to decrypt");
        }
        byte[] encrypted;
        try {
            encrypted = Base64.decode(base64CipherText, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new AesException("cipher text is not Base64", e);
        }
        if (encrypted.length == 0 || encrypted.length % IV_LENGTH != 0) {
            throw new AesException("cipher text has a bad length: " + encrypted.length);
        }
        try {
            byte[] padded = cipher(Cipher.DECRYPT_MODE, key).doFinal(encrypted);
            return new String(PKCS7Encoder.decode(padded), PKCS7Encoder.CHARSET);
        } catch (GeneralSecurityException e) {
            throw new AesException("decrypt failed", e);
        }
    }

    /**
     * Encrypts a value kept on this device with the device's own key.
     */
    public static String encrypt(String plainText) throws AesException {
        return encrypt(plainText, localKey());
    }

    public static String decrypt(String base64CipherText) throws AesException {
        return decrypt(base64CipherText, localKey());
    }

    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(key, 0, IV_LENGTH)));
        return cipher;
    }

    private static byte[] parseKey(String base64Key) throws AesException {
        if (TextUtils.isEmpty(base64Key)) {
            throw new AesException("no AES key");
        }
        byte[] key;
        try {
            key = Base64.decode(base64Key.trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new AesException("AES key is not Base64", e);
        }
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new AesException("AES key must be 16, 24 or 32 bytes, not " + key.length);
        }
        return key;
    }

    /**
     * The device key as Base64, created with SecureRandom the first time it is needed.
     */
    private static synchronized String localKey() throws AesException {
        Context context = GzbSdk.getInstance().getContext();
        if (context == null) {
            throw new AesException("SDK not initialised, no device key");
        }
        SharedPreferences prefs = context.getSharedPreferences(LOCAL_KEY_PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString(LOCAL_KEY_NAME, null);
        if (TextUtils.isEmpty(key)) {
            byte[] bytes = new byte[LOCAL_KEY_BYTES];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            prefs.edit().putString(LOCAL_KEY_NAME, key).commit();
        }
        return key;
    }
}
