package com.lorrivel.iptv.helper;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stored format is "iterations:saltHex:hashHex". For example, "1300000:" is followed by 32 hex
 * chars for the 16-byte salt, ":", then 40 hex chars for the 160-bit key (one SHA-1 block, so the
 * iterations are all the work).
 */
public class PasswordHasher {
    static final int ITERATIONS = 1300000;

    //Generazione del sale random
    private static byte[] generateSalt() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return salt;
    }

    //Hashing del PASSWORD
    public static String hash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] chars = password.toCharArray();
        byte[] salt = generateSalt();

        PBEKeySpec spec = new PBEKeySpec(chars, salt, ITERATIONS, 160);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hash = skf.generateSecret(spec).getEncoded();
        return ITERATIONS + ":" + toHex(salt) + ":" + toHex(hash);
    }

    //CONVERSIONE da BYTE[] a STRING
    private static String toHex(byte[] array) {
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        // BigInteger drops leading zero bytes, so the hex is left-padded back to two chars per
        // byte. For example, {0x00, 0x0f} gives "f", padded to "000f".
        int paddingLength = (array.length*2) - hex.length();
        if(paddingLength > 0) {
            return String.format("%0"  +paddingLength + "d", 0) + hex;
        } else {
            return hex;
        }
    }


    //VERIFICA della password
    public static boolean verify(String originalPassword, String storedPassword) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Iterations and key length are read from the stored string, so hashes made with other
        // parameters still verify. Input with fewer than three parts or bad hex throws.
        String[] parts = storedPassword.split(":");
        int iterations = Integer.parseInt(parts[0]);
        byte[] salt = fromHex(parts[1]);
        byte[] hash = fromHex(parts[2]);

        PBEKeySpec spec = new PBEKeySpec(originalPassword.toCharArray(), salt, iterations, hash.length * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] testHash = skf.generateSecret(spec).getEncoded();

        // Every byte is compared and the length difference is folded in. The time taken therefore
        // doesn't depend on where the first mismatch is.
        int diff = hash.length ^ testHash.length;
        for(int i = 0; i < hash.length && i < testHash.length; i++) {
            diff |= hash[i] ^ testHash[i];
        }
        return diff == 0;
    }

    //CONVERSIONE da STRING a BYTE[]
    private static byte[] fromHex(String hex) {
        // Expects even-length hex. A trailing odd char is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for(int i = 0; i<bytes.length ;i++) {
            bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
