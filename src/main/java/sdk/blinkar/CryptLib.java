/*
 * Hashing and AES helpers: AES-256 in CBC mode with PKCS5 padding, keyed by the first 32 hex
 * characters of the SHA256 of the given key. Both encryptMessage and decryptMessage pass
 * encryptDecrypt a fresh random IV. CBC decryption with a wrong IV alters only the first 16-byte
 * block, so encryption puts a random 16-character prefix in that block and decryption drops it.
 */
package sdk.blinkar;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib {
    /**
     * Returns the MD5 digest of the platform-default bytes of num as 32 hex characters; the
     * uppercase %02X output is lowercased afterwards. Any exception, such as a null num, is
     * printed and null is returned.
     */
    static String md5(String num) {
        String value = null;
        try {
            MessageDigest digest =
                    MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte byteDegest : digest.digest(num.getBytes()))
                sb.append(String.format("%02X", byteDegest));
            value = sb.toString().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;

    }


    static String encryptMessage(String message, String key) throws Exception {

        return Base64.encodeToString(encryptDecrypt(generateRandomIV16() + message, SHA256(key, 32), EncryptMode.ENCRYPT, generateRandomIV16()), Base64.DEFAULT);
    }
    static String decryptMessage(String cryptedMessage, String key) throws Exception{
        // This random IV only changes the decrypted first block, which holds the prefix added by
        // encryptMessage.
        byte[] cipherMessage = encryptDecrypt(cryptedMessage, SHA256(key, 32), EncryptMode.DECRYPT, generateRandomIV16());
        String decodedMessage = new String(cipherMessage);
        // Drops the first 16 characters, where the prefix block decrypts.
        decodedMessage = decodedMessage.substring(16, decodedMessage.length());
        return decodedMessage;
    }
    /**
     * Formats 16 random bytes as 32 lowercase hex characters and keeps the first 16. The result is
     * 16 ASCII characters, which is 16 UTF-8 bytes, exactly one AES block.
     */
    private static String generateRandomIV16(){
        SecureRandom ranGen = new SecureRandom();
        byte[] aesKey = new byte[16];
        ranGen.nextBytes(aesKey);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            result.append(String.format("%02x", aesKey[i]));
        }
        return (16 > result.toString().length()) ? result.toString() : result.toString().substring(0, 16);
    }

    private enum EncryptMode{
        ENCRYPT,
        DECRYPT;
    }
    private static byte[] encryptDecrypt(String inputText, String encryptionKey, EncryptMode mode, String initVector) throws UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = new byte[32];
        byte[] iv = new byte[16];

        // Key and IV strings are copied as UTF-8 bytes into fixed 32- and 16-byte arrays. Longer
        // input is cut and shorter input leaves trailing zero bytes. A 32-hex-character key fills
        // all 32 bytes, giving AES-256.
        int len = encryptionKey.getBytes("UTF-8").length;
        if (encryptionKey.getBytes("UTF-8").length > key.length) {
            len = key.length;
        }
        int ivlen = initVector.getBytes("UTF-8").length;
        if (initVector.getBytes("UTF-8").length > iv.length) {
            ivlen = iv.length;
        }
        System.arraycopy(encryptionKey.getBytes("UTF-8"), 0, key, 0, len);
        System.arraycopy(initVector.getBytes("UTF-8"), 0, iv, 0, ivlen);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        if (mode.equals(EncryptMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            return cipher.doFinal(inputText.getBytes("UTF-8"));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // In decrypt mode the input is Base64 text and is decoded first; in encrypt mode raw
            // cipher bytes are returned for the caller to encode.
            return cipher.doFinal(Base64.decode(inputText.getBytes(), Base64.DEFAULT));
        }
    }

    static String SHA256(String text, int length) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        String resultString;
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        md.update(text.getBytes("UTF-8"));
        byte[] digest = md.digest();

        StringBuilder result = new StringBuilder();
        for (byte b : digest) {
            result.append(String.format("%02x", b)); //convert to hex
        }
        // The digest gives 64 hex characters. A length up to 64 keeps that many leading
        // characters, and a larger one returns all 64. For example, length 32 keeps the hex of the
        // first 16 digest bytes.
        if (length > result.toString().length()) {
            resultString = result.toString();
        } else {
            resultString = result.toString().substring(0, length);
        }
        return resultString;

    }

}
