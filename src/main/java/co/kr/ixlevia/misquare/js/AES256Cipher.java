/*
 * Keys from AES_GenerateKey are 32 letters or digits, whose UTF-8 encoding is 32 bytes, which
 * makes the cipher AES-256. Encoding turns UTF-8 text into Base64 cipher text without line breaks;
 * decoding trims the input and reverses each step.
 */
package co.kr.ixlevia.misquare.js;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//AES-256 (CBC, PKCS5 padding) for the server protocol: the 32-character key's bytes are the key, its first 16 the IV; Base64 text.
public class AES256Cipher
{
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static String AES_GenerateKey()
    {
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    public static String AES_Encode(String str, String key) throws Exception
    {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String AES_Decode(String str, String key) throws Exception
    {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(str.trim(), Base64.DEFAULT));
        return new String(decrypted, "UTF-8");
    }

    private static Cipher cipher(int mode, String key) throws Exception
    {
        // Key length picks the AES size: 16 or 24 bytes give AES-128 or AES-192, fewer than 16
        // cannot supply the IV, and other lengths fail in init; a non-ASCII character adds more
        // than one byte.
        byte[] keyBytes = key.getBytes("UTF-8");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes, 0, 16));
        return c;
    }
}
