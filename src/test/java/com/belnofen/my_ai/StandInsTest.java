/*
 * Drives the colour picker dialog and the Luban compressor the way the app calls them. The two
 * picker tests build a dialog and tap the red swatch, found by its content description. They
 * optionally edit the hex field, confirm, and read the colour the positive listener stored in
 * picked. The Luban test writes a large and a small noise JPEG and checks that only the large one
 * is recompressed into the target folder.
 */
package com.belnofen.my_ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belnofen.my_ai.dialog.AppDialog;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/** The stand-ins in stubs/, driven as the app's callers drive them. */
@RunWith(RobolectricTestRunner.class)
public class StandInsTest {
    /**
     * One-slot array so that the listener lambda can write the picked colour.
     */
    private final int[] picked = {0};

    @Test
    public void tappedSwatchReachesThePositiveListener() {
        AlertDialog dialog = picker(false);
        find(dialog, "#FF0000", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        confirm(dialog);
        assertEquals(Color.RED, picked[0]);
    }

    @Test
    public void hexFieldFollowsSwatchesAndSetsTheColour() {
        AlertDialog dialog = picker(true);
        TextView hex = (TextView) find(dialog, "#FFFFFF", View.FIND_VIEWS_WITH_TEXT);
        find(dialog, "#FF0000", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        assertEquals("#FF0000", hex.getText().toString());
        // Bare hex digits without # or alpha, yet the field still sets the colour.
        hex.setText("3366cc");
        confirm(dialog);
        assertEquals(0xff3366cc, picked[0]);
    }

    @Test
    public void lubanShrinksLargeImagesAndPassesSmallOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File big = jpeg(context, "big.jpg", 1200, 900);
        File small = jpeg(context, "small.jpg", 40, 40);
        File target = new File(context.getCacheDir(), "compressed");
        // Random noise compresses poorly, so the 1200 x 900 image at quality 100 is above the 100
        // KB threshold.
        assertTrue(big.length() > 100 * 1024);

        File shrunk = compress(big, target);
        assertEquals(target, shrunk.getParentFile());
        assertTrue(shrunk.length() < big.length());
        // The small file is under the ignoreBy limit, so Luban hands back the same file
        // uncompressed.
        assertEquals(small, compress(small, target));
    }

    private AlertDialog picker(boolean edit) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AlertDialog dialog = ColorPickerDialogBuilder.with(AppDialog.context(activity), R.style.ThemeOverlay_AppDialog)
                .setTitle(android.R.string.dialog_alert_title)
                .initialColor(Color.WHITE)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(android.R.string.ok, (d, color, colors) -> picked[0] = 0xff000000 | color)
                .setNegativeButton(android.R.string.cancel, null)
                .showColorEdit(edit)
                .setColorEditTextColor(Color.BLACK)
                .build();
        dialog.show();
        return dialog;
    }

    private static View find(AlertDialog dialog, String text, int flags) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, flags);
        // Takes the first match. With no match the list is empty and get(0) throws, which fails
        // the test.
        return views.get(0);
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's follow-up on the main looper, so picked is set before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File jpeg(Context context, String name, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        // A fixed seed makes the noise, and so the file sizes, the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Compresses as SysDocAnalysisActivity does, with SysBaiduEnhanceActivity's filter. */
    private static File compress(File image, File target) throws InterruptedException {
        File[] result = new File[1];
        boolean[] onMain = {false};
        Luban.with(RuntimeEnvironment.getApplication())
                .load(image.getPath())
                .ignoreBy(100)
                .filter(path -> !path.toLowerCase().endsWith(".gif"))
                .setTargetDir(target.getPath())
                .setCompressListener(new OnCompressListener() {
                    @Override public void onStart() {}
                    @Override public void onSuccess(File file) {
                        // Records whether success was delivered on the main thread, and the test
                        // asserts that it was.
                        onMain[0] = Looper.myLooper() == Looper.getMainLooper();
                        result[0] = file;
                    }
                    @Override public void onError(Throwable e) {
                        throw new AssertionError(e);
                    }
                }).launch();
        // Sleeps and idles up to 400 times, about 10 s, because the result is delivered through
        // the main looper.
        for (int i = 0; i < 400 && result[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(onMain[0]);
        return result[0];
    }
}
