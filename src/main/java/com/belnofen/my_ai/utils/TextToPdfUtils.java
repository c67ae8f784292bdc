/*
 * Turns plain text into a multi-page PDF and saves it through ImageToPdfUtils, reusing its support
 * check and the PdfConfig page size and margin. convertTextToPdf wraps each line to the width
 * between the margins. It starts a new page whenever the next line would cross the bottom margin
 * and returns whether saving succeeded.
 */
package com.belnofen.my_ai.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

/**
 * 文字转PDF工具类：按A4页面排版文字，保存到 Download/艾跳跳（与 ImageToPdfUtils 共用保存代码）
 */
public class TextToPdfUtils {
    private static final String TAG = "TextToPdfUtils";

    public static boolean isPdfConversionSupported() {
        return ImageToPdfUtils.isPdfConversionSupported();
    }

    public static String getRecommendedPdfFileName() {
        return "doc_analysis_" + System.currentTimeMillis();
    }

    /**
     * Lays the text out on A4 pages (595 x 842 points, 50 margin), wrapping lines at the page width.
     *
     * @param fileName 输出文件名（不包含扩展名）
     */
    public static boolean convertTextToPdf(Context context, String text, String fileName) {
        if (text == null || text.trim().isEmpty()) {
            Log.e(TAG, "文字内容为空");
            return false;
        }
        ImageToPdfUtils.PdfConfig config = new ImageToPdfUtils.PdfConfig();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14);
        float lineHeight = paint.getFontSpacing();
        // With the documented 595-point page and 50-point margin, lines wrap at 495 points.
        int width = config.pageWidth - 2 * config.margin;
        PdfDocument pdfDocument = new PdfDocument();
        try {
            PdfDocument.Page page = null;
            float y = 0;
            // The -1 limit keeps trailing empty strings, so "a\n\n" yields three lines and blank
            // lines at the end still take vertical space.
            for (String line : text.split("\n", -1)) {
                do {
                    // breakText gives how many characters fit. At least one is taken so that a
                    // glyph wider than the width still advances, and an empty line draws nothing
                    // but still uses one line height.
                    int count = line.isEmpty() ? 0 : Math.max(1, paint.breakText(line, true, width, null));
                    if (page == null || y + lineHeight > config.pageHeight - config.margin) {
                        if (page != null) pdfDocument.finishPage(page);
                        page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(
                                config.pageWidth, config.pageHeight, pdfDocument.getPages().size() + 1).create());
                        y = config.margin;
                    }
                    y += lineHeight;
                    Canvas canvas = page.getCanvas();
                    canvas.drawText(line, 0, count, config.margin, y, paint);
                    line = line.substring(count);
                } while (!line.isEmpty());
            }
            // page is set at this point because the non-empty text guarantees at least one pass
            // through the loop.
            pdfDocument.finishPage(page);
            return ImageToPdfUtils.savePdfDocument(context, pdfDocument, fileName);
        } catch (Exception e) {
            Log.e(TAG, "文字转PDF失败", e);
            return false;
        } finally {
            pdfDocument.close();
        }
    }
}
