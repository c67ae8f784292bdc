/*
 * Turns a list of image files into an Android PdfDocument with one page per image that decodes,
 * then saves it as a PDF in an app subfolder of the shared Downloads directory. convertImagesToPdf
 * decodes each path and starts a page of the PdfConfig size. It draws the image either scaled to
 * fit inside the margins or at its own pixel size, finishes the page, and recycles the bitmaps. It
 * then passes the document to savePdfDocument, which writes through MediaStore on Android 10 and
 * later, and below that writes a file directly and broadcasts a media scan. The document is closed
 * in a finally block, so it can only be written while that conversion call is still running.
 */
package com.belnofen.my_ai.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * 图片转PDF工具类
 */
public class ImageToPdfUtils {
    private static final String TAG = "ImageToPdfUtils";

    /**
     * PDF页面配置
     */
    public static class PdfConfig {
        public int pageWidth;      // 页面宽度（像素）
        public int pageHeight;     // 页面高度（像素）
        /**
         * The margin is applied on both sides, so the usable area is pageWidth − 2 × margin by
         * pageHeight − 2 × margin, which is 495 × 742 with the defaults.
         */
        public int margin;         // 页边距（像素）
        /**
         * When true, the image is scaled up or down to fill the usable area. When false, it is
         * drawn at its bitmap pixel size.
         */
        public boolean fitToPage;  // 是否适应页面大小

        public PdfConfig() {
            // 默认A4尺寸 (595x842 像素, 72 DPI)
            this.pageWidth = 595;
            this.pageHeight = 842;
            this.margin = 50;
            this.fitToPage = true;
        }

        /**
         * Values are stored as given. Fit mode needs the margin to be less than half of each page
         * side so that the usable area stays positive.
         */
        public PdfConfig(int pageWidth, int pageHeight, int margin, boolean fitToPage) {
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.margin = margin;
            this.fitToPage = fitToPage;
        }
    }

    /**
     * 将多张图片转换为PDF
     *
     * @param context 上下文
     * @param imagePaths 图片路径列表
     * @param outputFileName 输出文件名（不包含扩展名）
     * @param config PDF配置
     * @return 是否转换成功
     */
    public static boolean convertImagesToPdf(Context context,
                                           List<String> imagePaths,
                                           String outputFileName,
                                           PdfConfig config) {
        // A null or empty list returns false before any document is created.
        if (imagePaths == null || imagePaths.isEmpty()) {
            Log.e(TAG, "图片路径列表为空");
            return false;
        }

        // This document is owned by this call and is closed in the finally block on every path,
        // including the early returns.
        PdfDocument pdfDocument = new PdfDocument();

        try {
            for (int i = 0; i < imagePaths.size(); i++) {
                String imagePath = imagePaths.get(i);

                // 加载图片
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                if (bitmap == null) {
                    Log.w(TAG, "无法加载图片: " + imagePath);
                    // An undecodable path is skipped, but page numbers still come from the list
                    // index, so the numbering passed to PageInfo can have gaps.
                    continue;
                }

                // 创建PDF页面
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                        config.pageWidth, config.pageHeight, i + 1).create();
                // Each startPage must be matched by finishPage before the next page starts or the
                // document is written.
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);

                Canvas canvas = page.getCanvas();
                Paint paint = new Paint();
                paint.setAntiAlias(true);

                // 计算图片在页面中的位置和大小
                Bitmap scaledBitmap = null;
                // Only fit mode creates a second bitmap, which is returned so it can be recycled
                // after the page is finished.
                if (config.fitToPage) {
                    scaledBitmap = drawBitmapFitToPage(canvas, bitmap, config, paint);
                } else {
                    drawBitmapOriginalSize(canvas, bitmap, config, paint);
                }

                pdfDocument.finishPage(page);
                // The bitmaps are recycled only after finishPage, once the canvas has drawn them.
                bitmap.recycle();
                if (scaledBitmap != null) {
                    scaledBitmap.recycle();
                }
            }

            // A list with no readable image gives no page, and no file is saved.
            if (pdfDocument.getPages().isEmpty()) {
                Log.e(TAG, "没有可转换的图片");
                return false;
            }

            // 保存PDF文件
            return savePdfDocument(context, pdfDocument, outputFileName);

        } catch (Exception e) {
            Log.e(TAG, "转换PDF失败", e);
            return false;
        } finally {
            // Closing releases the document after savePdfDocument has already written it.
            pdfDocument.close();
        }
    }

    /**
     * 将图片绘制到页面（适应页面大小）
     */
    private static Bitmap drawBitmapFitToPage(Canvas canvas, Bitmap bitmap, PdfConfig config, Paint paint) {
        // Example with the defaults and a 1000×2000 image: the area is 495×742, scaleX is 0.495,
        // scaleY is 0.371, so the smaller 0.371 wins. That gives 371×742, drawn at left
        // (595−371)/2 = 112 and top (842−742)/2 = 50.
        int availableWidth = config.pageWidth - 2 * config.margin;
        int availableHeight = config.pageHeight - 2 * config.margin;

        // 计算缩放比例
        float scaleX = (float) availableWidth / bitmap.getWidth();
        float scaleY = (float) availableHeight / bitmap.getHeight();
        float scale = Math.min(scaleX, scaleY);

        // 计算实际绘制尺寸
        int drawWidth = (int) (bitmap.getWidth() * scale);
        // The int casts truncate, so the drawn size never goes past the usable area.
        int drawHeight = (int) (bitmap.getHeight() * scale);

        // 计算居中位置
        int left = (config.pageWidth - drawWidth) / 2;
        int top = (config.pageHeight - drawHeight) / 2;

        // 缩放并绘制; the caller recycles the scaled copy after finishPage.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, drawWidth, drawHeight, true);
        canvas.drawBitmap(scaledBitmap, left, top, paint);
        return scaledBitmap;
    }

    /**
     * 将图片绘制到页面（原始大小）
     */
    private static void drawBitmapOriginalSize(Canvas canvas, Bitmap bitmap, PdfConfig config, Paint paint) {
        // 计算居中位置
        int left = (config.pageWidth - bitmap.getWidth()) / 2;
        int top = (config.pageHeight - bitmap.getHeight()) / 2;

        // 确保不超出边界
        left = Math.max(config.margin, Math.min(left, config.pageWidth - bitmap.getWidth() - config.margin));
        top = Math.max(config.margin, Math.min(top, config.pageHeight - bitmap.getHeight() - config.margin));

        canvas.drawBitmap(bitmap, left, top, paint);
    }

    /**
     * 保存PDF文档
     */
    static boolean savePdfDocument(Context context, PdfDocument pdfDocument, String outputFileName) {
        try {
            // Only ".pdf" is added; outputFileName is used as it stands.
            String fileName = outputFileName + ".pdf";

            // 保存到外部存储的Downloads目录
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用MediaStore API
                return savePdfToMediaStore(context, pdfDocument, fileName);
            } else {
                // Android 9及以下使用传统方式
                return savePdfToExternalStorage(context, pdfDocument, fileName);
            }

        } catch (Exception e) {
            // Any exception from either save path ends here as false.
            Log.e(TAG, "保存PDF失败", e);
            return false;
        }
    }

    /**
     * 使用MediaStore保存PDF（Android 10+）
     */
    private static boolean savePdfToMediaStore(Context context, PdfDocument pdfDocument, String fileName) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            // RELATIVE_PATH places the entry in an app subfolder of Downloads.
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "艾跳跳");

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            // If insert returns null, nothing is written and the method falls through to false.
            if (uri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = resolver.openOutputStream(uri);
                    // Writes all finished pages. The stream is closed in the finally block even if
                    // writing throws, and the exception then becomes false.
                    pdfDocument.writeTo(outputStream);
                    Log.i(TAG, "PDF保存到Downloads成功: " + fileName);
                    return true;
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "MediaStore保存PDF失败", e);
        }

        return false;
    }

    /**
     * 使用传统方式保存PDF（Android 9及以下）
     */
    private static boolean savePdfToExternalStorage(Context context, PdfDocument pdfDocument, String fileName) {
        try {
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String appDir = downloadsPath + File.separator + "艾跳跳";
            File appDirFile = new File(appDir);

            // Creates the app subfolder under the public Downloads directory if it does not exist
            // yet.
            if (!appDirFile.exists()) {
                appDirFile.mkdirs();
            }

            File outputFile = new File(appDirFile, fileName);
            // try-with-resources closes the file stream before the media scan is requested.
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                pdfDocument.writeTo(outputStream);
            }

            // 通知媒体库更新
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(outputFile));
            context.sendBroadcast(mediaScanIntent);

            Log.i(TAG, "PDF保存到Downloads成功: " + outputFile.getAbsolutePath());
            return true;

        } catch (IOException e) {
            Log.e(TAG, "外部存储保存PDF失败", e);
        }

        return false;
    }

    /**
     * 快速转换：使用默认配置将图片转换为PDF
     *
     * @param context 上下文
     * @param imagePaths 图片路径列表
     * @param outputFileName 输出文件名（不包含扩展名）
     * @return 是否转换成功
     */
    public static boolean convertImagesToPdf(Context context, List<String> imagePaths, String outputFileName) {
        // Uses the default config: 595×842 page, 50 margin, fit to page.
        return convertImagesToPdf(context, imagePaths, outputFileName, new PdfConfig());
    }

    /**
     * 快速转换：将单张图片转换为PDF
     *
     * @param context 上下文
     * @param imagePath 图片路径
     * @param outputFileName 输出文件名（不包含扩展名）
     * @return 是否转换成功
     */
    public static boolean convertSingleImageToPdf(Context context, String imagePath, String outputFileName) {
        // Wraps the single path in a one-element list and goes through the same conversion.
        List<String> imagePaths = Collections.singletonList(imagePath);
        return convertImagesToPdf(context, imagePaths, outputFileName, new PdfConfig());
    }

    /**
     * 获取推荐的PDF文件名
     *
     * @return 基于时间戳的文件名
     */
    public static String getRecommendedPdfFileName() {
        // Built from epoch milliseconds with no extension, since the save step adds ".pdf".
        return "images_to_pdf_" + System.currentTimeMillis();
    }

    /**
     * 检查是否支持PDF转换
     *
     * @return 是否支持（总是true）
     */
    public static boolean isPdfConversionSupported() {
        // Always true; nothing is checked.
        return true;
    }
}
