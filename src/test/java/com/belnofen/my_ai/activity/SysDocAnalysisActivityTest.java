/*
 * Drives the document-scan screen end to end under Robolectric with native graphics. A picked
 * image is recognised, its lines are listed in the result view, and the save card writes them as a
 * one-page PDF whose page the PDF shadow exposes as a bitmap. Two more tests cover failures: a
 * file that does not decode is refused, and an image deleted after picking ends in an error tip.
 * Background work is awaited by polling, and each idle() sleeps in real time before advancing the
 * main looper.
 */
package com.belnofen.my_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.ShadowPdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysDocAnalysisActivityTest {

    @Test
    public void recognisesAPrintedPageAndSavesTheLinesAsPdf() throws Exception {
        // A white 900 x 320 page with two lines of 60 px text at baselines 110 and 230, far enough
        // apart to be read as two separate lines.
        Bitmap page = Bitmap.createBitmap(900, 320, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(60);
        new Canvas(page).drawText("Hello World 2024", 40, 110, paint);
        new Canvas(page).drawText("Invoice 5731", 40, 230, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ActivityController<SysDocAnalysisActivity> controller = Robolectric.buildActivity(SysDocAnalysisActivity.class).setup();
        SysDocAnalysisActivity activity = pick(controller, Uri.fromFile(file));
        View result = activity.findViewById(R.id.result_scroll_view);
        // Polls up to 600 times, about 30 s of real time, until recognition finishes and the
        // result scroll view is shown.
        for (int i = 0; i < 600 && result.getVisibility() != View.VISIBLE; i++) idle();
        String text = ((TextView) activity.findViewById(R.id.result_text_view)).getText().toString();
        // Lines are numbered from 1 in top-to-bottom order, and each ends with a newline; the full
        // text is passed as the failure message.
        assertTrue(text, text.contains("1. Hello World 2024\n2. Invoice 5731\n"));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Starting the shadow resolver's insert ids at 0 makes the Downloads insert come back as
        // id 1, the Uri whose output stream is registered below, so the PDF bytes land in the pdf
        // buffer.
        shadowOf(resolver).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), pdf);
        activity.findViewById(R.id.save_pdf_card_view).performClick();
        // Waits for the saved tip rather than a fixed time, because saving completes
        // asynchronously.
        for (int i = 0; i < 200 && !Tips.showing("PDF已保存到Downloads/艾跳跳文件夹"); i++) idle();
        assertTrue(pdf.size() > 0);
        assertEquals("Download/艾跳跳", shadowOf(resolver).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // One A4 page, the lines drawn inside its 50 pt margins.
        assertEquals(1, ShadowPdfDocument.pages.size());
        Bitmap pdfPage = ShadowPdfDocument.pages.get(0);
        assertEquals(842, pdfPage.getHeight());
        // An A4 page is 595 x 842 pt, so with 50 pt margins the ink must stay in x 50..544 and y
        // 50..791; every non-white pixel is counted as inside or outside that box.
        int inkInside = 0, inkOutside = 0;
        for (int y = 0; y < 842; y++) {
            for (int x = 0; x < 595; x++) {
                if (pdfPage.getPixel(x, y) == Color.WHITE) continue;
                if (x >= 50 && y >= 50 && x < 545 && y < 792) inkInside++;
                else inkOutside++;
            }
        }
        assertTrue(inkInside > 0);
        assertEquals(0, inkOutside);
        controller.destroy();
    }

    @Test
    public void aFileThatIsNoImageIsRefused() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
        // Text bytes under an image extension, so the file exists but cannot be decoded.
        Files.writeString(file.toPath(), "not an image");
        SysDocAnalysisActivity activity = pick(Robolectric.buildActivity(SysDocAnalysisActivity.class).setup(), Uri.fromFile(file));
        assertEquals("无法加载图片", ShadowToast.getTextOfLatestToast());
        // After the refusal the screen stays in its pick state, with no preview and the picker
        // layout still shown.
        assertEquals(View.GONE, activity.findViewById(R.id.doc_image_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_doc_layout).getVisibility());
    }

    @Test
    public void aPageGoneBeforeItIsReadShowsTheError() throws Exception {
        SysDocAnalysisActivity activity = Robolectric.buildActivity(SysDocAnalysisActivity.class).setup().get();
        // The result is delivered by hand through the real picker intent, so the file can be
        // deleted between the pick and the later read.
        Uri page = ImageToolsTestSupport.picture(activity, "gone.png", 200, 100, Color.WHITE, Color.BLACK);
        activity.findViewById(R.id.select_doc_layout).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(page));
        // Deleted after the pick has shown the page, before the compressed file is read.
        assertTrue(new File(page.getPath()).delete());
        // Up to 100 polls, about 5 s, for the failure tip; the assertion after the loop fails
        // clearly if it never appears.
        for (int i = 0; i < 100 && !Tips.showing("处理图片失败"); i++) idle();
        assertTrue(Tips.showing("处理图片失败"));
    }

    private static SysDocAnalysisActivity pick(ActivityController<SysDocAnalysisActivity> controller, Uri image) {
        SysDocAnalysisActivity activity = controller.get();
        ImageToolsTestSupport.pick(activity, activity.findViewById(R.id.select_doc_layout), image);
        return activity;
    }

    /**
     * The real sleep lets background threads progress; idleFor then runs the main-looper tasks due
     * within the next 50 ms of the paused clock.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
