/*
 * Checks the format converter. A picked PNG opens the format panel, and choosing WEBP updates the
 * label and saves a WEBP through the test media store. A GIF is not accepted, and the output-path
 * helper handles a name without an extension.
 */
package com.belnofen.my_ai.activity;

import static com.belnofen.my_ai.activity.ImageToolsTestSupport.pick;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestMediaStore;
import com.belnofen.my_ai.utils.ImageFormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysImageFormatActivityTest {
    @Test
    public void savesThePickedImageInTheChosenFormat() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        SysImageFormatActivity activity = Robolectric.buildActivity(SysImageFormatActivity.class).setup().get();
        pick(activity, activity.findViewById(R.id.selectImageText), picture(activity, "photo.png", 40, 20, 0xFFFF0000, 0xFF0000FF));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.format_panel).getVisibility());

        // The chosen format shows in the label as its upper-case name.
        activity.findViewById(R.id.format_webp).performClick();
        assertEquals("WEBP", ((TextView) activity.findViewById(R.id.selected_format_text)).getText().toString());
        activity.findViewById(R.id.btn_save).performClick();

        Bitmap saved = store.awaitSaved();
        assertEquals("image/webp", store.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The display name ends with the converted suffix and the new extension, and the MIME type
        // matches the format.
        assertTrue(store.rows.get(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith("_converted.webp"));
        // The width matches the picked 40 px image, so conversion does not resize.
        assertEquals(40, saved.getWidth());
        // The low byte is blue; at (35, 10) it must be within 8 of 255, leaving room for encoding
        // loss.
        assertEquals(0xFF, saved.getPixel(35, 10) & 0xFF, 8);
    }

    @Test
    public void refusesAnUnsupportedFileType() throws Exception {
        SysImageFormatActivity activity = Robolectric.buildActivity(SysImageFormatActivity.class).setup().get();
        pick(activity, activity.findViewById(R.id.selectImageText), picture(activity, "anim.gif", 40, 20, 0xFFFF0000, 0xFF0000FF));
        // With a .gif name the format panel never opens, and the picker prompt remains.
        assertEquals(View.GONE, activity.findViewById(R.id.format_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectImageText).getVisibility());
    }

    @Test
    public void anOutputNameKeepsANameWithoutExtension() {
        // With no dot in the name, the suffix and extension are simply appended in the same
        // directory.
        assertEquals("/a/b/photo_converted.png", ImageFormatUtils.generateOutputPath("/a/b/photo", ImageFormatUtils.ImageFormat.PNG));
    }
}
