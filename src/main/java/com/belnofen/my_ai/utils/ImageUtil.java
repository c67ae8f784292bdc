/*
 * Encodes a byte array as a standard Base64 string with java.util.Base64.
 */
package com.belnofen.my_ai.utils;

import java.util.Base64;

public class ImageUtil {
    public static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
