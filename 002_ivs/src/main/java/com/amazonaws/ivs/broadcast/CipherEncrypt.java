/*
 * Encrypts and decrypts byte arrays with AES. The key is made per instance from the first 16
 * characters of a random UUID string, so only the instance that encrypted the data can decrypt it.
 */
package com.amazonaws.ivs.broadcast;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES Cipher encryption / decryption class
 */
class CipherEncrypt {

    private final Key secretKey;

    CipherEncrypt() {
        String uuid = UUID.randomUUID().toString();
        // 16 single-byte characters give 16 key bytes, which is a 128-bit AES key.
        final String key = uuid.substring(0, 16);
        secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    byte[] encrypt(byte[] payload) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(payload);
    }

    byte[] decrypt(byte[] encryptedPayload) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(encryptedPayload);
    }

}
