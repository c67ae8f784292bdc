/*
 * Shows how to call the image enhancer and read its single callback. A non-null result is the
 * enhanced image as Base64, and null stands for every kind of failure.
 */
package com.belnofen.my_ai.example;

import com.belnofen.my_ai.data.OkhttpData;
import com.belnofen.my_ai.http.BaiduImageEnhanceServlet;

/**
 * 百度AI增强示例
 */
public class BaiduEnhanceExample {

    /**
     * 示例：使用百度AI增强图片
     */
    public static void enhanceImageExample(String imagePath) {
        // 使用百度AI进行图片清晰度增强
        BaiduImageEnhanceServlet.enhanceImageClarity(imagePath, new OkhttpData() {
            @Override
            public void onSuccess(String result) {
                // This callback runs on a worker thread, not the caller's thread, so UI code must
                // switch threads before touching views.
                if (result != null) {
                    // 百度AI增强成功
                    System.out.println("图片增强成功，增强后的图片Base64长度: " + result.length());
                } else {
                    // 增强失败
                    System.out.println("图片增强失败");
                }
            }
        });
    }

}
