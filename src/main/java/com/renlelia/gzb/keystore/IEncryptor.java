package com.renlelia.gzb.keystore;

import javax.crypto.Cipher;

/**
 * Creates a named key and hands out ciphers for encrypting and decrypting.
 */
interface IEncryptor {

    /**
     * 生成密钥
     *
     * @param name 密钥名
     */
    void generateSecretKey(String name);

    /**
     * 获得加密用的Cipher
     *
     * @return Cipher
     */
    Cipher getEncryptCipher();

    /**
     * 获得解密用的Cipher
     *
     * @return Cipher
     */
    Cipher getDecryptCipher();

    /**
     * Name of the Android platform key store provider.
     */
    String ANDROID_KEY_STORE = "AndroidKeyStore";

}
