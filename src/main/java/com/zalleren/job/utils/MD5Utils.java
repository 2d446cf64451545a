/*
 * Hashes the UTF-8 bytes and formats each as two lowercase hex digits, so the result is always 32
 * characters; %02x pads small bytes, e.g. 0x0a becomes 0a. A missing MD5 provider surfaces as
 * IllegalStateException.
 */
package com.zalleren.job.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /** 字符串 UTF-8 编码后的 MD5，小写十六进制。 */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
