/*
 * Crops a bitmap to its centered region with a target aspect ratio, without scaling, so only the
 * ratio of the target dimensions matters. The 4:3 and 16:9 shortcuts derive target sizes from the
 * source's own dimensions and pass them to centerCrop.
 */
package com.belnofen.my_ai.utils;

import android.graphics.Bitmap;

public class ScaleBitmap {
    // 核心裁剪方法
    public static Bitmap centerCrop(Bitmap source, int targetWidth, int targetHeight) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        // 计算裁剪的宽高比
        float targetRatio = (float) targetWidth / targetHeight;
        float srcRatio = (float) srcWidth / srcHeight;

        // Exact float equality; on a match the source instance itself is returned, not a copy.
        if (srcRatio == targetRatio) {
            return source;
        }

        int x = 0, y = 0;
        int width = srcWidth;
        int height = srcHeight;

        if (srcRatio > targetRatio) {
            // 原始图片宽度过大，需要裁剪左右
            width = (int) (srcHeight * targetRatio);
            x = (srcWidth - width) / 2;
        } else {
            // 原始图片高度过大，需要裁剪上下
            height = (int) (srcWidth / targetRatio);
            y = (srcHeight - height) / 2;
        }

        // 裁剪居中区域
        return Bitmap.createBitmap(source, x, y, width, height);
    }

    // 快捷方法：裁剪为4:3比例
    public static Bitmap centerCrop4To3(Bitmap source) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        // 计算4:3的目标尺寸
        int targetWidth, targetHeight;

        float srcRatio = (float) srcWidth / srcHeight;
        float targetRatio = 4f / 3f;

        if (srcRatio > targetRatio) {
            // 宽图，以高度为基准
            targetHeight = srcHeight;
            targetWidth = targetHeight * 4 / 3;
        } else {
            // 高图，以宽度为基准
            targetWidth = srcWidth;
            targetHeight = targetWidth * 3 / 4;
        }

        // Integer truncation can shift the ratio slightly: a height of 1000 gives a width of 1333,
        // a ratio of 1.333 rather than exactly 4/3.
        return centerCrop(source, targetWidth, targetHeight);
    }

    // 快捷方法：裁剪为16:9比例
    public static Bitmap centerCrop16To9(Bitmap source) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        int targetWidth, targetHeight;

        float srcRatio = (float) srcWidth / srcHeight;
        float targetRatio = 16f / 9f;

        if (srcRatio > targetRatio) {
            targetHeight = srcHeight;
            // Example: a height of 1080 gives a width of 1920.
            targetWidth = targetHeight * 16 / 9;
        } else {
            targetWidth = srcWidth;
            targetHeight = targetWidth * 9 / 16;
        }

        return centerCrop(source, targetWidth, targetHeight);
    }
}
