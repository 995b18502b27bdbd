package kacang.util;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests for passwords. Both give lowercase hex, which is safe in a URL and a cookie.
 */
public class Encryption {

    /**
     * Gets the password digest: SHA-256 of the UTF-8 text.
     */
    public String encrypt(String plain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(plain.getBytes("UTF-8")));
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Gets the digest of a text keyed by another (HMAC-SHA256).
     */
    public static String encrypt(String plain, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return toHex(mac.doFinal(plain.getBytes("UTF-8")));
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xff);
            if (hex.length() == 1) {
                buffer.append('0');
            }
            buffer.append(hex);
        }
        return buffer.toString();
    }
}
