/*
 * Blends a foreground image into a background image pixel by pixel, using a third image's colour
 * channels as per-channel weights, and returns the result as a new ARGB_8888 bitmap. The output
 * takes the background's size and keeps the background's alpha.
 */
package com.belnofen.my_ai.utils;

import android.graphics.Bitmap;
import android.util.Log;

public class AlphaUtil {

    /**
     * Mask channel 255 keeps the background, 0 takes the foreground, and values in between mix
     * linearly. Front and mask must be at least as large as back, or getPixels throws.
     */
    public static Bitmap alphaBitmap(Bitmap backBitmap, Bitmap frontBitmap, Bitmap maskBitmap) {
        int sourceW = backBitmap.getWidth();
        int sourceH = backBitmap.getHeight();

        Bitmap result = Bitmap.createBitmap(sourceW, sourceH, Bitmap.Config.ARGB_8888);

        int[] backBuffer = new int[sourceW * sourceH];  //背景图（底层）
        int[] frontBuffer = new int[sourceW * sourceH]; //前景图（绘制在底层上面的图）
        int[] maskBuffer;   //mask图
        try {
            maskBuffer = new int[sourceW * sourceH];
        } catch (Exception e) {
            Log.i("TAG", "synthetizeBitmap: 报错了 >>>>>");
            e.getMessage();
            return null;
        }
        backBitmap.getPixels(backBuffer, 0, sourceW, 0, 0, sourceW, sourceH);
        frontBitmap.getPixels(frontBuffer, 0, sourceW, 0, 0, sourceW, sourceH);
        maskBitmap.getPixels(maskBuffer, 0, sourceW, 0, 0, sourceW, sourceH);

        for (int hi = 0; hi < sourceH; hi++) {
            for (int wi = 0; wi < sourceW; wi++) {
                // Row-major index matching the stride sourceW passed to getPixels and setPixels.
                int bufferIndex = hi * sourceW + wi;
                float maskRed = (maskBuffer[bufferIndex] >> 16) & 0xFF;
                float maskGreen = (maskBuffer[bufferIndex] >> 8) & 0xFF;
                float maskBlue = (maskBuffer[bufferIndex]) & 0xFF;

                // Red example: mask 51 gives weight 0.2, so back 200 and front 100 give 200*0.2 +
                // 100*0.8 = 120. The int cast truncates, and since the weights sum to 1 each
                // channel stays within 0..255.
                backBuffer[bufferIndex] = ((((backBuffer[bufferIndex]) >> 24) & 0xFF) << 24)
                        | (((int) ((((backBuffer[bufferIndex] >> 16) & 0xFF) * maskRed / 255f) + (((frontBuffer[bufferIndex] >> 16) & 0xFF) * (1 - maskRed / 255))
                )
                ) << 16)
                        | (((int) ((((backBuffer[bufferIndex] >> 8) & 0xFF) * maskGreen / 255f) + (((frontBuffer[bufferIndex] >> 8) & 0xFF) * (1 - maskGreen / 255))
                )
                ) << 8)
                        | ((int) (((backBuffer[bufferIndex] & 0xFF) * maskBlue / 255f) + (((frontBuffer[bufferIndex] & 0xFF) * (1 - maskBlue / 255))
                )
                ));
            }
        }

        Log.i("TAG", "alphaBitmap: 宽度 >>> " + sourceW);
        Log.i("TAG", "alphaBitmap: 高度 >>> " + sourceH);

        // backBuffer is a local array, so none of the input bitmaps are modified.
        result.setPixels(backBuffer, 0, sourceW, 0, 0, sourceW, sourceH);
        return result;
    }
}
