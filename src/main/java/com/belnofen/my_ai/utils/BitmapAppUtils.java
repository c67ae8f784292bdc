/*
 * Loads an image from a resource or a file at an exact target size in three steps. A bounds-only
 * decode reads the original size, a second decode subsamples it by a power of two, and a final
 * rescale reaches the exact size. Subsampling keeps the decode small, and the rescale covers the
 * sizes a power of two can't hit.
 */
package com.belnofen.my_ai.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 位图相关的一些操作
 */
public class BitmapAppUtils {


    /**
     * 计算位图缩放比例
     *
     * @param options   BitmapFactory.Options
     * @param reqWidth  目标宽
     * @param reqHeight 目标高
     * @return int 采样率 1不缩放
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight) {
        // 原始图片的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For a 4000x3000 image with target 1000x750, the halves are 2000x1500. At 1, both halves
        // exceed the target, so the value doubles to 2. At 2, 2000/2=1000 is not >1000, so 2 is
        // returned and the decode is 2000x1500. Images already within the target keep 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // 取最大的2的幂，使采样后的宽高仍大于目标值
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Takes ownership of src: when a new bitmap is returned the source is recycled, so callers
     * must not use src afterwards.
     */
    public static Bitmap createScaleBitmap(Bitmap src, int dstWidth, int dstHeight,
                                           Integer inSampleSize) {
        // Stretches to exactly dstWidth x dstHeight regardless of the source's aspect ratio.
        Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
        if (src != dst) { // 如果没有缩放，那么不回收
            src.recycle(); // 释放Bitmap的native像素数组
        }
        return dst;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources resources, int id,
                                                           int dstWidth, int dstHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 仅解码边沿,输出对象在这个时候为null
        BitmapFactory.decodeResource(resources, id, options);
        options.inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);
        // Without clearing this flag the second decode would again fill only the bounds and return
        // no pixels.
        options.inJustDecodeBounds = false;
        Bitmap src = BitmapFactory.decodeResource(resources, id, options);
        return createScaleBitmap(src, dstWidth, dstHeight, options.inSampleSize);
    }

    /**
     * Same flow as the resource variant; the file is read twice.
     */
    public static Bitmap decodeSampledBitmapFromFile(String imagefile, int dstWidth
            , int dstHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 仅解码边沿
        BitmapFactory.decodeFile(imagefile, options);
        options.inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);
        options.inJustDecodeBounds = false;// 完整解码，因为需要解码像素值
        Bitmap src = BitmapFactory.decodeFile(imagefile, options);

        return createScaleBitmap(src, dstWidth, dstHeight, options.inSampleSize);
    }
}
