/*
 * Checks the image-enhance screen from pick to save. A 700x700 noise PNG, large enough to be
 * compressed first, is picked, and the test polls until the result view becomes visible. The shown
 * bitmap must be 1400x1400, double each side. Saving goes through a test media store installed
 * just before the click, and the row's relative path is checked. A second test feeds a GIF and
 * then a missing file and checks the error tips; the screen closes tips from other threads, so
 * each test waits for the last dialog to close.
 */
package com.belnofen.my_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysBaiduEnhanceActivityTest {

    @Test
    public void compressesEnhancesShowsAndSavesAnImage() throws Exception {
        // Noise keeps the PNG over Luban's 1024 KB, so it is compressed before the upload.
        int[] pixels = new int[700 * 700];
        // A fixed seed makes the noise, and so the file size, the same on every run.
        Random random = new Random(7);
        // Each pixel is opaque with random red, green and blue, which PNG cannot shrink much.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 700, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Guards the test's premise: the file must exceed 1024 × 1024 bytes.
        assertTrue(file.length() > 1024 * 1024);

        SysBaiduEnhanceActivity activity = pick(Uri.fromFile(file));
        ImageView view = activity.findViewById(R.id.viewImage);
        // Up to 600 rounds of at least 50 ms each, ending as soon as the view is shown.
        for (int i = 0; i < 600 && view.getVisibility() != View.VISIBLE; i++) idle();
        Bitmap enhanced = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(1400, enhanced.getWidth());
        assertEquals(1400, enhanced.getHeight());

        // Installed only now, just before the save, so rows.get(0) below is the saved image's row.
        TestMediaStore gallery = TestMediaStore.install();
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(1400, gallery.awaitSaved().getWidth());
        assertEquals("DCIM/艾跳跳", gallery.rows.get(0).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        waitForTipToClose();
    }

    @Test
    public void aGifOrAMissingFileIsRefused() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "anim.gif");
        Files.write(file.toPath(), new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0,
                1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'});
        SysBaiduEnhanceActivity activity = pick(Uri.fromFile(file));
        // Polls up to 200 rounds for the failure tip; the result view must stay hidden.
        for (int i = 0; i < 200 && !Tips.showing("图片增强失败"); i++) idle();
        assertTrue(Tips.showing("图片增强失败"));
        assertEquals(View.GONE, activity.findViewById(R.id.viewImage).getVisibility());
        waitForTipToClose();

        pick(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png")));
        // Checked without polling, so this tip must already be up when pick returns.
        assertTrue(Tips.showing("图片文件不存在"));
        // The loading tip is closed, so only the error stays on screen.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        waitForTipToClose();
    }

    private static SysBaiduEnhanceActivity pick(Uri image) {
        SysBaiduEnhanceActivity activity = Robolectric.buildActivity(SysBaiduEnhanceActivity.class).setup().get();
        ImageToolsTestSupport.pick(activity, activity.findViewById(R.id.selectImage), image);
        return activity;
    }

    /** The screen closes its tips from sleeping threads: none may still be showing when a later test runs. */
    private static void waitForTipToClose() throws InterruptedException {
        // Stops after 100 rounds even if the most recently shown dialog is still open.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) idle();
    }

    private static void idle() throws InterruptedException {
        // The real sleep lets worker threads progress; the looper step then runs what they posted
        // and advances its clock 50 ms.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
