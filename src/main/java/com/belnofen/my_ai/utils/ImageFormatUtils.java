package com.belnofen.my_ai.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片格式转换工具类
 */
public class ImageFormatUtils {
    private static final String TAG = "ImageFormatUtils";

    /**
     * 支持的图片格式
     */
    public enum ImageFormat {
        /**
         * Extension strings are lowercase with no dot; generateOutputPath adds the dot itself.
         */
        JPG("jpg", Bitmap.CompressFormat.JPEG),
        PNG("png", Bitmap.CompressFormat.PNG),
        WEBP("webp", Bitmap.CompressFormat.WEBP);

        private final String extension;
        private final Bitmap.CompressFormat compressFormat;

        ImageFormat(String extension, Bitmap.CompressFormat compressFormat) {
            this.extension = extension;
            this.compressFormat = compressFormat;
        }

        public String getExtension() {
            return extension;
        }

        public Bitmap.CompressFormat getCompressFormat() {
            return compressFormat;
        }

        public String getMimeType() {
            return this == JPG ? "image/jpeg" : "image/" + extension;
        }
    }

    /**
     * 转换图片格式
     *
     * @param inputPath 输入文件路径
     * @param outputPath 输出文件路径
     * @param targetFormat 目标格式
     * @param quality 图片质量 (0-100, 仅对JPG和WEBP有效)
     * @return 转换是否成功
     */
    public static boolean convertImageFormat(String inputPath, String outputPath, 
                                           ImageFormat targetFormat, int quality) {
        // Only IOException is caught here; other runtime exceptions reach the caller.
        try {
            // 加载原图
            Bitmap bitmap = BitmapFactory.decodeFile(inputPath);
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode image: " + inputPath);
                return false;
            }

            // 创建输出文件目录
            File outputFile = new File(outputPath);
            File outputDir = outputFile.getParentFile();
            if (outputDir != null && !outputDir.exists()) {
                outputDir.mkdirs();
            }

            // 转换格式并保存
            boolean success;
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                // PNG is lossless and ignores quality; JPEG and WEBP use it.
                success = bitmap.compress(targetFormat.getCompressFormat(), quality, fos);
                fos.flush();
            } finally {
                // The decoded bitmap is local to this call and is released once it has been
                // written, or the write has failed.
                bitmap.recycle();
            }

            if (success) {
                Log.i(TAG, "Image converted successfully: " + outputPath);
            } else {
                Log.e(TAG, "Failed to compress image");
            }

            return success;

        } catch (IOException e) {
            Log.e(TAG, "Error converting image format", e);
            return false;
        }
    }

    /**
     * 转换图片格式（使用默认质量）
     *
     * @param inputPath 输入文件路径
     * @param outputPath 输出文件路径
     * @param targetFormat 目标格式
     * @return 转换是否成功
     */
    public static boolean convertImageFormat(String inputPath, String outputPath, 
                                           ImageFormat targetFormat) {
        // The default quality of 90 only affects JPG and WEBP.
        return convertImageFormat(inputPath, outputPath, targetFormat, 90);
    }

    /**
     * 生成输出文件路径
     *
     * @param inputPath 输入文件路径
     * @param targetFormat 目标格式
     * @return 输出文件路径
     */
    public static String generateOutputPath(String inputPath, ImageFormat targetFormat) {
        File inputFile = new File(inputPath);
        String inputName = inputFile.getName();
        int dot = inputName.lastIndexOf('.');
        String nameWithoutExt = dot >= 0 ? inputName.substring(0, dot) : inputName;
        
        // "/a/b/photo.jpg" with PNG gives "/a/b/photo_converted.png". Only the last extension is
        // dropped, so "x.tar.jpg" becomes "x.tar_converted.png", and a name without one is kept.
        return new File(inputFile.getParentFile(), nameWithoutExt + "_converted." + targetFormat.getExtension()).getPath();
    }

    /**
     * 获取文件扩展名
     *
     * @param filePath 文件路径
     * @return 文件扩展名
     */
    private static String getFileExtension(String filePath) {
        int lastDotIndex = filePath.lastIndexOf('.');
        // This searches the whole path, not just the name. ".png" (dot first) and "photo." both
        // give "", and "/a.b/photo" gives "b/photo".
        if (lastDotIndex > 0 && lastDotIndex < filePath.length() - 1) {
            return filePath.substring(lastDotIndex + 1);
        }
        return "";
    }

    /**
     * 检查文件是否为支持的格式
     *
     * @param filePath 文件路径
     * @return 是否支持该格式
     */
    public static boolean isSupportedFormat(String filePath) {
        ImageFormat format = getImageFormat(filePath);
        return format != null;
    }

    /**
     * 获取文件的图片格式
     *
     * @param filePath 文件路径
     * @return 图片格式，如果不支持则返回null
     */
    public static ImageFormat getImageFormat(String filePath) {
        // Matching ignores case, and both "jpg" and "jpeg" map to JPG. An empty extension falls
        // through to null.
        String extension = getFileExtension(filePath).toLowerCase();
        switch (extension) {
            case "jpg":
            case "jpeg":
                return ImageFormat.JPG;
            case "png":
                return ImageFormat.PNG;
            case "webp":
                return ImageFormat.WEBP;
            default:
                return null;
        }
    }
}
