/*
 * Converts bytes to and from lowercase hex, encrypts and decrypts with DESede, and computes an
 * HMAC-SHA256 checksum as hex. Both encryption methods go through desede, which builds a new
 * Cipher on every call. The checksum decodes its key with hexDecode and encodes its digest with
 * hexEncode.
 */
package com.zenbeno.androidcore.util;

import android.content.Context;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES message encryption and hex text for NetHelper, with the JDK's ciphers.
 */
public class ZJEncryptionUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String hexEncode(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask after the shift drops the sign bits of a negative byte: byte -89 gives a,
            // then 7.
            out.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return out.toString();
    }

    /**
     * @throws IllegalArgumentException for text of odd length or with a non-hex character
     */
    public static byte[] hexDecode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts upper and lower case and returns -1 for any other character.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            // Example: "7f" gives 7 << 4 | 15 = 127.
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static byte[] encryptDESede(byte[] key, byte[] data) throws GeneralSecurityException {
        return desede(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decryptDESede(byte[] key, byte[] data) throws GeneralSecurityException {
        return desede(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] desede(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        // With PKCS5 padding, the ciphertext length is the data length rounded up to a multiple of
        // 8, with a full extra block when the data is already aligned: 16 bytes become 24.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // DESedeKeySpec uses the first 24 bytes of the key and throws InvalidKeyException when
        // fewer are given.
        cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
        return cipher.doFinal(data);
    }

    /**
     * @return the hex HMAC-SHA256 of the text, keyed by the hex key
     */
    public static String getClientChecksum(Context context, String hexKey, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A bad hex key fails in hexDecode here, and like every other failure it surfaces as
            // the IllegalStateException below.
            mac.init(new SecretKeySpec(hexDecode(hexKey), "HmacSHA256"));
            // The UTF-8 bytes of the text are hashed, and the 32-byte digest becomes 64 hex
            // characters.
            return hexEncode(mac.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
