/*
 * Checks the watermark screen. A black photo is imported, and the watermark text and colour are
 * set through a text dialog and a colour picker dialog. Both the preview and the saved image must
 * show red only in the bottom-right quarter, and saving ends with a status dialog. Blank text is
 * rejected with the hint shown as the error. Asynchronous steps are awaited with waitFor.
 */
package com.belnofen.my_ai.activity;

import static com.belnofen.my_ai.activity.ImageToolsTestSupport.pick;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestMediaStore;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysImageWatermarkActivityTest {

    @Test
    public void photoGetsTheTextInTheChosenColourAndIsSaved() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        Activity activity = importedPhoto();
        setText(activity, "Hi");
        activity.findViewById(R.id.watermark_color).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> red = new ArrayList<>();
        // Colour swatches are found by their content description, which is the colour's hex code.
        picker.getWindow().getDecorView().findViewsWithText(red, "#FF0000", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        red.get(0).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the preview is redrawn in the new colour before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(redInCorner(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.watermark_preview)).getDrawable()).getBitmap()));

        activity.findViewById(R.id.watermark_save).performClick();
        Bitmap saved = store.awaitSaved();
        // Saving ends when the latest dialog shows its status icon, so the message is checked only
        // after that.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.app_dialog_status_icon).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.tool_watermark_saved), ((TextView)
                ShadowDialog.getLatestDialog().findViewById(R.id.app_dialog_message)).getText().toString());
        assertTrue(redInCorner(saved));
    }

    @Test
    public void blankTextIsRefused() throws Exception {
        Activity activity = importedPhoto();
        // Three spaces count as blank: the dialog stays open with an error on its input layout.
        AlertDialog dialog = setText(activity, "   ");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.tool_watermark_dialog_text_hint),
                ((TextInputLayout) dialog.findViewById(R.id.textInputLayout)).getError().toString());
    }

    /** A black photo made here, taken through the screen's picker. */
    private static Activity importedPhoto() throws Exception {
        Activity activity = Robolectric.buildActivity(SysImageWatermarkActivity.class).setup().get();
        // A 400 x 300 all-black photo, so any red pixel can only come from the watermark.
        pick(activity, activity.findViewById(R.id.tool_editorial_import_action),
                picture(activity, "photo.png", 400, 300, Color.BLACK, Color.BLACK));
        // Waits until the action row is visible, which marks the import as done.
        waitFor(() -> activity.findViewById(R.id.watermark_actions).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Opens the text dialog, enters the text and confirms, then returns the dialog so a caller can
     * check whether it stayed open.
     */
    private static AlertDialog setText(Activity activity, String text) {
        activity.findViewById(R.id.watermark_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Red pixels in the bottom-right quarter, where the text goes, and none outside it. */
    private static boolean redInCorner(Bitmap bitmap) {
        int corner = 0, elsewhere = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Only strong red counts (red at least 200, green and blue at most 60), so the
                // blended edges of the text are ignored.
                if (Color.red(c) < 200 || Color.green(c) > 60 || Color.blue(c) > 60) continue;
                // For the 400 x 300 photo, the corner is x above 200 and y above 150.
                if (x > bitmap.getWidth() / 2 && y > bitmap.getHeight() / 2) corner++;
                else elsewhere++;
            }
        }
        // More than 20 red pixels are required, so a few stray ones do not pass.
        return corner > 20 && elsewhere == 0;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 tries of 25 ms real sleep, about 5 s; the final assertion makes a timeout
        // fail the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
