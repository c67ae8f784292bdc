package com.belnofen.my_ai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's native graphics have no PDF back end. With this shadow each page of the last
 * PdfDocument made is drawn (by the real Canvas) into a white bitmap of the page's size, kept in
 * {@link #pages}; writeTo writes a PDF outline naming the page count and each page's MediaBox.
 * Drawing reaches the bitmaps only in GraphicsMode NATIVE.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    public static final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        pages.clear();
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom)
            throws Exception {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        pages.add(page);
        Method raster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        raster.setAccessible(true);
        return (long) raster.invoke(null, page.getNativeInstance());
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n2 0 obj <</Type /Pages /Count " + pages.size() + ">> endobj\n");
        for (Bitmap page : pages) {
            pdf.append("<</Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(page.getWidth()).append(' ')
                    .append(page.getHeight()).append("]>>\n");
        }
        out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
