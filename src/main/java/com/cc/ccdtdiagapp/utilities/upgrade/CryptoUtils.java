/*
 * Encrypts and decrypts whole files with AES in CBC mode under a caller-given key string whose
 * bytes serve directly as the AES key, so it must encode to 16, 24 or 32 bytes. Encrypted files
 * hold a random 16-byte IV followed by the ciphertext, and both decrypt paths read that layout
 * back. decrypt also parses the plaintext as a bracketed list of byte values, while deCryptJson
 * returns the plaintext as a string.
 */
package com.cc.ccdtdiagapp.utilities.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5PADDING";

    /**
     * Delegates to encryptLog, so encrypted files always carry the IV prefix the decrypt paths
     * expect.
     */
    public static void encrypt(String key, File inputFile, File outputFile)
            throws Exception {
        encryptLog(key, inputFile, outputFile);
    }

    public static byte[] decrypt(String key, File inputFile, File outputFile)
            throws Exception {
        return doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile, false);
    }

    public static String deCryptJson(String key, File inputFile, File outputFile)
            throws Exception {
        return deCryptJson(Cipher.DECRYPT_MODE, key, inputFile, outputFile, false);
    }
    public static void encryptLog(String key, File inputFile, File outputFile)
            throws Exception {
        try {

            // A fresh random IV per call means equal inputs give different files, so the IV has to
            // be stored with them.
            byte[] iv = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

            FileInputStream inputStream = new FileInputStream(inputFile);
            // The whole file is held in memory; the int cast assumes it is under 2 GB.
            byte[] inputBytes = new byte[(int) inputFile.length()];
            inputStream.read(inputBytes);
            inputStream.close();

            byte[] encryptedBytes = cipher.doFinal(inputBytes);

            // The random IV is written ahead of the ciphertext
            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(iv);
            fos.write(encryptedBytes);
            fos.close();

        } catch (Exception e) {
            // Any failure, I/O included, reaches the caller wrapped with this message.
            throw new Exception("Error encrypting file", e);
        }
    }

    private static byte[] doCrypto(int cipherMode, String key, File inputFile,
                                   File outputFile, boolean isEncryption) throws Exception {
        try (FileInputStream inputStream = new FileInputStream(inputFile)) {
            // Everything after the first 16 bytes is ciphertext; a file shorter than 16 bytes
            // gives a negative array size, an exception the catch below does not wrap.
            byte[] inputBytes = new byte[(int) inputFile.length() - 16];
            byte[] iv = new byte[16];
            inputStream.read(iv);
            inputStream.read(inputBytes);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(cipherMode, secretKeySpec, ivParameterSpec);
            byte[] outputBytes = cipher.doFinal(inputBytes);
            // The plain text holds a bracketed, comma separated list of byte values
            String decode = new String(outputBytes);
            // Keeps the text between the first '[' and the first ']', e.g. "[1,-2,127]" becomes
            // "1,-2,127"; without a ']' substring throws.
            decode = decode.substring(decode.indexOf("[") + 1, decode.indexOf("]"));
            String[] decodeStr = new String[0];
            // Splitting an empty string would yield one empty element that Byte.decode rejects, so
            // empty brackets give an empty array instead.
            if (!decode.isEmpty()) {
                decodeStr = decode.split(",");
            }
            byte[] bytearry = new byte[decodeStr.length];
            for (int i = 0; i < decodeStr.length; i++) {
                // Byte.decode takes decimal, 0x or # hex and leading-zero octal in the range -128
                // to 127; entries are not trimmed, so "[1, 2]" fails on " 2" with
                // NumberFormatException.
                bytearry[i] = Byte.decode(decodeStr[i]);
            }

            return bytearry;
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException | IOException ex) {
            // Only the listed checked exceptions are wrapped; a NumberFormatException from parsing
            // passes through as is.
            throw new Exception("Error encrypting/decrypting file", ex);
        }
    }

    private static String deCryptJson(int cipherMode, String key, File inputFile,
                                  File outputFile, boolean isEncryption) throws Exception {
        try (FileInputStream inputStream = new FileInputStream(inputFile)) {

            byte[] inputBytes = new byte[(int) inputFile.length() - 16];
            byte[] iv = new byte[16];
            inputStream.read(iv);
            inputStream.read(inputBytes);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), ALGORITHM);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(cipherMode, secretKeySpec, ivParameterSpec);
            byte[] outputBytes = cipher.doFinal(inputBytes);
            // Same decryption as doCrypto, but the plaintext is returned whole, decoded with the
            // platform default charset.
            return new String(outputBytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException | IOException ex) {
            throw new Exception("Error encrypting/decrypting file", ex);
        }
    }
}
