/*
 * Decrypts files under the app files directory with AES in CBC mode with PKCS5 padding, returning
 * either text or raw bytes. Both methods derive the AES key as the SHA-256 digest of the constant
 * key string and use the digest's first 16 bytes as the IV, so every file is decrypted with the
 * same key and IV.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import com.cc.ccdtdiagapp.CCDTDiagApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

public class CryptoGraphy {

    private static final String key = "YOUR_DECRYPTION_KEY";

    public static String Decrypt(String filename) throws Exception {
        File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), filename);
        byte[] inputDataByte = FileUtils.readFileToByteArray(file);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        // SHA-256 gives 32 bytes, so len is 16 and the IV is the first half of the digest, while
        // all 32 bytes make a 256-bit key.
        int len = hash.length <= iv.length ? hash.length : iv.length;
        for (int i = 0; i < len; i++) {
            iv[i] = hash[i];
        }
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKeySpec keyspec = new SecretKeySpec(hash, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        // A wrong key or damaged input usually fails here with a padding error.
        byte[] decrypted = cipher.doFinal(inputDataByte);
        // Decoded with the platform default charset.
        return new String(decrypted);
    }

    public static byte[] DecryptByByteArray(String filename) throws Exception {
        File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), filename);
        byte[] inputDataByte = FileUtils.readFileToByteArray(file);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        int len = hash.length <= iv.length ? hash.length : iv.length;
        for (int i = 0; i < len; i++) {
            iv[i] = hash[i];
        }
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKeySpec keyspec = new SecretKeySpec(hash, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        // Raw bytes are returned so binary images such as C13 files stay intact.
        return cipher.doFinal(inputDataByte);
    }
}
