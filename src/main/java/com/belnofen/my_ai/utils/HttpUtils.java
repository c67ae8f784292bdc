/*
 * Holds one public constant string, a base web address.
 */
package com.belnofen.my_ai.utils;

public class HttpUtils {
    public static final String HTTP = "http://www.backend.example/xiaoai";
}
