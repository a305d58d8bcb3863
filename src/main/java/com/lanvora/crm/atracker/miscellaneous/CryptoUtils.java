package com.lanvora.crm.atracker.miscellaneous;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing and encryption of the licence server's messages. The messages are RSA encrypted block
 * by block with the licence server's public key; its answers are encrypted with its private key.
 */
public final class CryptoUtils {
    /** The licence server's RSA public key, Base64 X.509 encoded. */
    private static final String LICENSE_SERVER_PUBLIC_KEY = "YOUR_LICENSE_SERVER_PUBLIC_KEY";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** Bytes PKCS#1 v1.5 padding adds to each block. */
    private static final int PKCS1_PADDING_LENGTH = 11;

    private CryptoUtils() {
    }

    public static byte[] hashSha1(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /**
     * HMAC-SHA1 of the data, Base64 encoded.
     */
    public static String hasHmacSha1(byte[] data, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(data));
    }

    public static String encryptRsa(String plainText) throws GeneralSecurityException {
        RSAPublicKey key = getServerKey();
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
        // Plain blocks are the modulus size minus 11 bytes. A 2048-bit key gives 256 − 11 = 245,
        // so 1000 bytes become 5 blocks and 1280 cipher bytes.
        return Base64.encodeToString(doBlocks(cipher, data, getBlockSize(key) - PKCS1_PADDING_LENGTH));
    }

    public static String decryptRsa(String cipherText) throws GeneralSecurityException {
        RSAPublicKey key = getServerKey();
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.decode(cipherText);
        // Cipher blocks always fill the whole modulus, so no padding length is subtracted here.
        return new String(doBlocks(cipher, data, getBlockSize(key)), StandardCharsets.UTF_8);
    }

    private static byte[] doBlocks(Cipher cipher, byte[] data, int blockSize) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data runs no block and yields an empty array.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            byte[] block = cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset));
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    private static int getBlockSize(RSAPublicKey key) {
        // Rounds the modulus bit length up to whole bytes: (2048 + 7) / 8 = 256.
        return (key.getModulus().bitLength() + 7) / 8;
    }

    /**
     * The key is parsed again on every encrypt or decrypt call.
     */
    private static RSAPublicKey getServerKey() throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(LICENSE_SERVER_PUBLIC_KEY)));
        return (RSAPublicKey) key;
    }
}
