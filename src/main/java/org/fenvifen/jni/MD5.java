/*
 * Hashes a string with the JDK MD5 MessageDigest and spells out the digest as hex.
 */
package org.fenvifen.jni;

import java.security.MessageDigest;

public class MD5 {
    /**
     * 计算字符串的MD5摘要，返回小写十六进制字符串，失败时返回null
     */
    public static String getMD5(String inbuf) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            // getBytes() uses the platform default charset, so non-ASCII input can produce
            // different digests under different default charsets.
            byte[] strTemp = inbuf.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            // An MD5 digest is 16 bytes, so the result is always 32 characters.
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // A byte is sign-extended before >>>, so the mask is needed. For 0xAB (-85), the
                // shift gives 0x0FFFFFFA, the mask leaves 0xA giving 'a', and the next line gives
                // 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);

        } catch (Exception e) {
            return null;
        }
    }

}
