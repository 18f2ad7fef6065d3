package com.welvitro.virtserver.db;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the project passwords kept in the database: AES-GCM under a key fixed in the code, a
 * random IV per value, stored as Base64 of IV and ciphertext. Null stays null.
 */
public class EncryptionUtils {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the GCM nonce size; decrypt reads exactly this many from the front of the stored
     * value.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 128-bit tag adds 16 bytes to the ciphertext.
     */
    private static final int TAG_BITS = 128;
    /**
     * The key is 16 bytes, so this is AES-128.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "svp-db-passwords".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per value is required under one GCM key. It also makes equal passwords
            // encrypt differently, so stored values cannot be compared.
            new SecureRandom().nextBytes(iv);
            // A new Cipher is made per call because a Cipher instance cannot be shared between
            // threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Example: 5 bytes of text give 5 + 16 = 21 bytes, plus the 12-byte IV = 33 bytes,
            // which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt", e);
        }
    }

    public static String decrypt(String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        try {
            // Invalid Base64 throws IllegalArgumentException here, outside the catch.
            byte[] data = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // Altered data or an altered tag fails with AEADBadTagException, which is rethrown as
            // IllegalStateException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt", e);
        }
    }
}
