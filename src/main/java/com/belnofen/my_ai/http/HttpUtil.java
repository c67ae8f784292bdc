/*
 * Holds the endpoint URLs that ImageApiClient posts to for face detection, matting and cartoon
 * conversion.
 */
package com.belnofen.my_ai.http;

public class HttpUtil {

    public static final String FACEDETECT = "https://images.example/human_face";
    public static final String MATTINGTWO = "https://images.example/predict_image";
    public static final String CARTOON = "https://images.example/xiaoai/sys_Cartoon/getSysCartoon";
}
