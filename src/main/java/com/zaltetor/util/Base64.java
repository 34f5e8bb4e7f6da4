package com.zaltetor.util;

/**
 * Base64 for RsaSigner, on java.util.Base64. Decoding skips line breaks, as keys often carry them.
 */
public class Base64 {

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
