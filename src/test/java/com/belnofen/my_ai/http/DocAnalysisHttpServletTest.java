/*
 * Calls the document analysis service over the network. A rendered two-line PNG must come back as
 * two results in top-down order, and a failing connection must reach the callback as null. The
 * analyze helper turns the callback into a blocking call.
 */
package com.belnofen.my_ai.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alibaba.fastjson.JSON;
import com.belnofen.my_ai.entity.DocAnalysisResult;
import com.belnofen.my_ai.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocAnalysisHttpServletTest {

    @Test
    public void readsThePrintedLinesOfAnImage() throws Exception {
        Bitmap page = Bitmap.createBitmap(900, 320, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(60);
        Canvas canvas = new Canvas(page);
        canvas.drawText("Hello World 2024", 40, 110, paint);
        canvas.drawText("Invoice 5731", 40, 230, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded as PNG and then as Base64, the form analyzeDocumentSimple is given.
        page.compress(Bitmap.CompressFormat.PNG, 100, png);

        // The JSON reply is mapped onto DocAnalysisResult, where results_num counts the lines
        // found.
        DocAnalysisResult result = JSON.parseObject(analyze(ImageUtil.toBase64(png.toByteArray())), DocAnalysisResult.class);
        assertEquals(Integer.valueOf(2), result.getResults_num());
        assertEquals("Hello World 2024", result.getResults().get(0).getWords().getWord());
        assertEquals("Invoice 5731", result.getResults().get(1).getWords().getWord());
    }

    @Test
    public void anUnreachableServiceIsReportedAsNull() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // Routes HTTPS through proxy port 1 so the call cannot complete; the old value is restored
        // in finally for later tests.
        System.setProperty("https.proxyPort", "1");
        try {
            assertNull(analyze("aGVsbG8="));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    private static String analyze(String base64) throws InterruptedException {
        // A one-element array is used because the lambda can only write through an effectively
        // final variable; countDown and await also make that write visible to this thread.
        String[] answer = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        DocAnalysisHttpServlet.analyzeDocumentSimple(base64, data -> {
            answer[0] = data;
            done.countDown();
        });
        // Fails if no answer arrives within 60 s, instead of hanging.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return answer[0];
    }
}
