/*
 * Hashes the UTF-8 bytes of text with MD5, giving either lowercase hex or an int from the digest's
 * first four bytes.
 */
package io.rollout.hashing;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first four bytes of the digest, read little-endian.
     */
    public static int hashAsInt(String text) {
        byte[] bytes = digest(text);
        // The & 0xff masks stop sign extension. Bytes 01 02 03 80 give 0x80030201, which is
        // negative as an int.
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    /**
     * The digest as lowercase hex.
     */
    public static String hash(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(text)) {
            // %02x keeps leading zeros, so each byte gives two characters and the result is always
            // 32 long.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
