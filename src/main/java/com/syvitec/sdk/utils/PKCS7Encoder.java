/*
 * Adds and strips PKCS#7-style padding for 16-byte blocks: encode builds the pad bytes for a
 * plaintext length, and decode removes them after decryption.
 */
package com.syvitec.sdk.utils;

import java.nio.charset.Charset;
import java.util.Arrays;

class PKCS7Encoder {
    static Charset CHARSET = Charset.forName("utf-8");
    static int BLOCK_SIZE = 16;

    /**
     * 获取编码
     *
     * @param count
     * @return
     */
    static byte[] encode(int count) {
        // 计算需要填充的位数
        int amountToPad = BLOCK_SIZE - (count % BLOCK_SIZE);
        if (amountToPad == 0) {
            amountToPad = BLOCK_SIZE;
        }
        // 获得补位所用的字符
        char padChr = chr(amountToPad);
        // Example: count 20 gives 20 % 16 = 4, so 12 bytes of value 12; count 32 gives 16 bytes of
        // value 16. Pad chars are below 128, so UTF-8 writes one byte each.
        String tmp = new String();
        for (int index = 0; index < amountToPad; index++) {
            tmp += padChr;
        }
        return tmp.getBytes(CHARSET);
    }

    /**
     * 删除解密后明文的补位字符
     *
     * @param decrypted
     * @return
     */
    static byte[] decode(byte[] decrypted) {
        // The last byte is the pad length; values outside 1 to 16 leave the array whole. The input
        // must be non-empty.
        int pad = decrypted[decrypted.length - 1];
        if (pad < 1 || pad > 16) {
            pad = 0;
        }
        return Arrays.copyOfRange(decrypted, 0, decrypted.length - pad);
    }

    /**
     * 将数字转化成ASCII码对应的字符，用于对明文进行补码
     *
     * @param a 需要转化的数字
     * @return 转化得到的字符
     */
    static char chr(int a) {
        byte target = (byte) (a & 0xFF);
        return (char) target;
    }
}
