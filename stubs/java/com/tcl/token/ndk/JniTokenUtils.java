package com.tcl.token.ndk;

import java.security.SecureRandom;

/**
 * Stands in for the vendor's native request-signing library (not published). It holds no key
 * material and signs nothing: getEncryptInfo fills a random nonce, the current time in seconds and,
 * as the key, the plain hex of the uid bytes it is given. A server that checks real signatures will
 * not accept these values.
 */
public class JniTokenUtils {

    public static class EncryptInfo {
        public String random;
        public String timestamp;
        public String encryptkey;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public static EncryptInfo newEncryptInfo() {
        return new EncryptInfo();
    }

    public static void getEncryptInfo(byte[] uid, EncryptInfo info) {
        info.random = Long.toHexString(RANDOM.nextLong());
        info.timestamp = Long.toString(System.currentTimeMillis() / 1000L);
        StringBuilder key = new StringBuilder();
        for (byte b : uid) {
            key.append(String.format("%02x", b));
        }
        info.encryptkey = key.toString();
    }
}
