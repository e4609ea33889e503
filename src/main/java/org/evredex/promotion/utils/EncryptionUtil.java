/*
 * Encrypts and decrypts text with AES-CBC, PKCS7 padding and Base64 ciphertext. Both methods take
 * the first 32 key characters and the first 16 iv characters, so shorter strings make substring
 * throw. decrypt expects its key as a bracketed byte list, while encrypt takes the key text
 * directly.
 */
package org.evredex.promotion.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
    // Turns a bracketed, comma-separated list of byte values such as "[1, 2, 3]" into a string.
    private static String decodeByteList(String byteList) {
        // Drops the first and last characters. Each entry must then parse as a byte from -128 to
        // 127, or Byte.parseByte throws NumberFormatException.
        String[] byteStrings = byteList.substring(1, byteList.length() - 1).split(",");
        byte[] bytes = new byte[byteStrings.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Byte.parseByte(byteStrings[i].trim());
        }
        return new String(bytes);
    }
    public static String decrypt(String iv,String key,String ciphertext) throws Exception {
        // Thirty-two single-byte characters give a 32-byte key, which means AES-256.
        SecretKeySpec keySpec = new SecretKeySpec(decodeByteList(key).substring(0,32).getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.substring(0,16).getBytes());
        Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] plaintextBytes = cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT));
        return new String(plaintextBytes, "UTF8");
    }

    public static String encrypt(String iv,String key,String plaintext) throws Exception {
        byte[] plaintextBytes = plaintext.getBytes("UTF8");
        SecretKeySpec keySpec = new SecretKeySpec(key.substring(0,32).getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.substring(0,16).getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] ciphertextBytes = cipher.doFinal(plaintextBytes);
        // NO_WRAP leaves out line breaks, and the DEFAULT flag that decrypt decodes with still
        // accepts this output.
        return Base64.encodeToString(ciphertextBytes, Base64.NO_WRAP);
    }
}
