/*
 * Stateless static helpers. encrypt and decrypt share the private cipher and sha256 helpers, so a
 * text encrypted with one key string decrypts only with the same string. Each call builds its own
 * Cipher and MessageDigest, so the calls share no state between threads.
 */
package app.crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the app's data: the stored URL-table state (StatusStorage), QR payloads and the bearer
 * value (UserSession). encrypt and decrypt use AES/CBC/PKCS5Padding with the SHA-256 of the key
 * string as a 256-bit key; a random 16-byte IV goes before the cipher bytes, and the whole is
 * URL-safe Base64 text on one line, so that it can also ride in a URL query. getKey gives the key
 * string for data kept on the device: the app's package name. hash gives the SHA-256 of a text as
 * lower-case hex.
 */
public class StringCrypto {
    /**
     * encrypt and decrypt must use the same flags, or decoding the text fails.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    public static String getKey(Context context) {
        return context.getPackageName();
    }

    public static String encrypt(String key, String plain) {
        try {
            byte[] iv = new byte[16];
            // A new IV on each call makes two encryptions of the same text differ.
            new SecureRandom().nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf extends the IV with zeros to the full length, and the cipher bytes are then
            // copied over the zeros. For example, 16 IV bytes and 32 cipher bytes give 48 bytes.
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, BASE64_FLAGS);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so encrypt declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives "" for a text that is not a cipher made by encrypt with this key.
     */
    public static String decrypt(String key, String cipherText) {
        try {
            byte[] in = Base64.decode(cipherText, BASE64_FLAGS);
            // The first 16 bytes are the IV and the rest are the cipher. Input shorter than 16
            // bytes gives doFinal a negative length, which throws IllegalArgumentException and
            // ends in the catch below.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * The context is the caller's; the hash depends on the text alone.
     */
    public static String hash(Context context, String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(text)) {
            // %02x keeps leading zeros, so the 32 digest bytes always give 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(sha256(key), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
