/*
 * Exercises the image-to-PDF screen. Images come from the system photo picker as ClipData and are
 * listed with remove buttons under a count label. They are then saved as one A4 page each in a
 * Downloads PDF, which the PDF shadow exposes as bitmaps. A second test checks that an image
 * already in the list is skipped when picked again.
 */
package com.belnofen.my_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.ShadowPdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysImageToPdfActivityTest {

    @Test
    public void picksThreeRemovesOneAndSavesATwoPageA4Pdf() throws Exception {
        ActivityController<SysImageToPdfActivity> controller = Robolectric.buildActivity(SysImageToPdfActivity.class).setup();
        SysImageToPdfActivity activity = controller.get();
        activity.findViewById(R.id.select_images_layout).performClick();
        // The picker must be started for a result with ACTION_PICK_IMAGES, and the same intent is
        // used to deliver the result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());

        Intent picked = new Intent();
        // Three single-colour images of different shapes, so each page can be told apart by
        // colour: landscape red, portrait green and square blue.
        ClipData clip = ClipData.newRawUri("", image("a", 400, 300, Color.RED));
        clip.addItem(new ClipData.Item(image("b", 300, 600, Color.GREEN)));
        clip.addItem(new ClipData.Item(image("c", 200, 200, Color.BLUE)));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        TextView count = activity.findViewById(R.id.selected_count_text);
        assertEquals("已选择 3 张图片", count.getText().toString());

        RecyclerView list = activity.findViewById(R.id.images_recycler_view);
        // A RecyclerView has no children until it is measured and laid out; 1080 x 1920 is large
        // enough for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getChildCount());
        // Removes the middle, green image, leaving red then blue.
        list.getChildAt(1).findViewById(R.id.preview_remove).performClick();
        assertEquals("已选择 2 张图片", count.getText().toString());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Makes the Downloads insert return id 1, the Uri registered below, so the PDF bytes are
        // captured in the pdf buffer.
        shadowOf(resolver).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), pdf);
        View save = activity.findViewById(R.id.btn_save);
        save.performClick();
        // Up to 200 polls, each a 50 ms real sleep plus 50 ms of looper time, until the save
        // button is visible.
        for (int i = 0; i < 200 && save.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(Tips.showing("PDF转换成功！已保存到Downloads/艾跳跳文件夹"));
        ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals("Download/艾跳跳", insert.getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertTrue(insert.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith(".pdf"));
        // ISO-8859-1 maps each byte to one char, so the header bytes are read unchanged.
        assertTrue(pdf.toString(StandardCharsets.ISO_8859_1.name()).startsWith("%PDF"));
        // A4 pages in pick order, each image scaled into the 50 pt margins and centred.
        assertEquals(2, ShadowPdfDocument.pages.size());
        for (Bitmap page : ShadowPdfDocument.pages) {
            assertEquals(595, page.getWidth());
            assertEquals(842, page.getHeight());
            // y 40 lies in the 50 pt top margin, so it must be white.
            assertEquals(Color.WHITE, page.getPixel(297, 40));
        }
        // (297, 421) is the page centre. The 400 x 300 red image is scaled by 495/400 to 495 x 371
        // and centred, so it spans y 235 to 607 and covers the centre.
        assertEquals(Color.RED, ShadowPdfDocument.pages.get(0).getPixel(297, 421));
        assertEquals(Color.BLUE, ShadowPdfDocument.pages.get(1).getPixel(297, 421));
        // The 200 x 200 blue square is scaled up to 495 x 495, spanning x 50 to 545, so x 52 is
        // blue; at its own size it would start near x 197.
        assertEquals(Color.BLUE, ShadowPdfDocument.pages.get(1).getPixel(52, 421));
        controller.destroy();
    }

    @Test
    public void anAlreadyListedImageIsNotAddedTwice() throws Exception {
        // Sends Robolectric log output to stdout.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SysImageToPdfActivity activity = Robolectric.buildActivity(SysImageToPdfActivity.class).setup().get();
        activity.findViewById(R.id.select_images_layout).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri a = image("a", 100, 100, Color.RED);
        // A single picked image arrives as data rather than as ClipData.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(a));

        activity.findViewById(R.id.add_more_images_card).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The second pick repeats a alongside a new b; only b should be added, giving 2 rather
        // than 3.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(image("b", 100, 100, Color.GREEN)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("已选择 2 张图片", ((TextView) activity.findViewById(R.id.selected_count_text)).getText().toString());
    }

    /**
     * Writes a single-colour PNG to the cache directory and returns its file Uri.
     */
    private Uri image(String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
