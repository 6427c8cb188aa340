/*
 * Stand-in for com.caldefen.securefileio.SecureFileIO, the secure file I/O library that comes with
 * the V-OS runtime and is not available here. It has only the static members that the app's
 * vkey.android.vtap.SecureFileIOTest calls, and encrypts for real with JDK crypto: AES-256-GCM,
 * under a key made once per process (data without password) or a PBKDF2 key from the password
 * (files, laid out as salt | IV | ciphertext).
 */
package com.caldefen.securefileio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureFileIO {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Key of encryptData/decryptData without password. It lives only in this process, so such data
     * can only be decrypted by the same run.
     */
    private static SecretKey processKey;

    private SecureFileIO() {
    }

    public static byte[] encryptData(byte[] data) {
        return seal(processKey(), new byte[0], data);
    }

    public static byte[] decryptData(byte[] data) {
        return open(processKey(), data, 0);
    }

    public static void encryptString(String text, String path, String password, boolean atomic) {
        encryptData(text.getBytes(StandardCharsets.UTF_8), path, password, atomic);
    }

    public static String decryptString(String path, String password) {
        return new String(decryptFile(path, password), StandardCharsets.UTF_8);
    }

    /**
     * Writes data encrypted under the password to path, replacing the file. With atomic, the
     * encrypted file is written beside it first and then moved over it in one step.
     */
    public static void encryptData(byte[] data, String path, String password, boolean atomic) {
        byte[] salt = random(SALT_LENGTH);
        byte[] sealed = seal(passwordKey(password, salt), salt, data);
        try {
            Path target = Paths.get(path);
            if (atomic) {
                Path tmp = Paths.get(path + ".tmp");
                Files.write(tmp, sealed);
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } else {
                Files.write(target, sealed);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws IllegalStateException when the file cannot be read or the password does not open it.
     */
    public static byte[] decryptFile(String path, String password) {
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return open(passwordKey(password, Arrays.copyOf(file, SALT_LENGTH)), file, SALT_LENGTH);
    }

    private static synchronized SecretKey processKey() {
        if (processKey == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, RANDOM);
                processKey = generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return processKey;
    }

    private static SecretKey passwordKey(String password, byte[] salt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Returns prefix | IV | ciphertext.
     */
    private static byte[] seal(SecretKey key, byte[] prefix, byte[] data) {
        try {
            byte[] iv = random(IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] ciphertext = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(prefix, prefix.length + IV_LENGTH + ciphertext.length);
            System.arraycopy(iv, 0, out, prefix.length, IV_LENGTH);
            System.arraycopy(ciphertext, 0, out, prefix.length + IV_LENGTH, ciphertext.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts IV | ciphertext found at offset.
     */
    private static byte[] open(SecretKey key, byte[] sealed, int offset) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, offset, IV_LENGTH));
            return cipher.doFinal(sealed, offset + IV_LENGTH, sealed.length - offset - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
