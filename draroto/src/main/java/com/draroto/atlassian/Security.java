/*
 * Encrypts and decrypts strings with AES-GCM under a single key built at construction. Each stored
 * value carries its own IV and a 128-bit authentication tag. A value decrypts only while the
 * property text, and so the key, stays the same.
 */
package com.draroto.atlassian;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the instances' shared secrets for storage (AES-GCM). The key is derived from the
 * system property draroto.security.key.
 */
public class Security {

    /**
     * Read once when the class loads; changing the property afterwards affects no instance.
     */
    private static final String KEY = System.getProperty("draroto.security.key", "draroto-change-this-key");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    public Security() {
        try {
            // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the
            // property text.
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(KEY.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @param secret clear text
     * @return base 64 of a random IV followed by the cipher text
     */
    public String encrypt(String secret) {
        try {
            // A fresh random 12-byte IV on every call, since GCM must not reuse an IV under one
            // key; storing it in front of the output means decrypt needs no other state.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @param encoded what encrypt returned
     * @return the clear text
     */
    public String decrypt(String encoded) {
        try {
            byte[] all = Base64.getDecoder().decode(encoded);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 decoded bytes are the IV and the rest is cipher text plus tag. A wrong
            // key or altered data fails the tag check, and that exception is rethrown as
            // IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
