package com.belnofen.my_ai.utils;

import java.util.Base64;

public class ImageUtil {
    public static String getByte(byte[] bytes) {
        // Uses the standard alphabet with '=' padding and no line breaks. java.util.Base64
        // requires API 26.
        String base64String = Base64.getEncoder().encodeToString(bytes);
        return base64String;
    }
}
