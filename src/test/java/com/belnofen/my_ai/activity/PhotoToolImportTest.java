/*
 * Checks the three import pages that hand an album photo to the shared editor screen. The pick
 * helper answers the pending album request with a fresh JPEG and waits for the editor intent,
 * since the import runs off the main thread. It then checks that the intent names a non-empty
 * image file and that the page is closing. Each test checks the editor mode in "coordinate" (1 for
 * size, 2 for clothing, 3 for quality) plus page-specific extras. Cancelling the album closes the
 * size page but leaves the quality page open and usable.
 */
package com.belnofen.my_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestPhotos;
import com.belnofen.my_ai.preview.ApplyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoToolImportTest {
    /**
     * The album request must already be pending: the size page starts it on creation, the other
     * pages after a button click.
     */
    private static Intent pick(Activity page, int width, int height) throws Exception {
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(TestPhotos.albumPhoto(page, width, height)));
        // awaitScreen skips intents without a component, such as the picker and camera, and polls
        // up to 400 rounds of 25 ms.
        Intent editor = TestPhotos.awaitScreen(page);
        assertEquals(ApplyActivity.class.getName(), editor.getComponent().getClassName());
        // The "bitmap" extra is a file path that must already hold the imported image.
        assertTrue(new File(editor.getStringExtra("bitmap")).length() > 0);
        assertTrue(page.isFinishing());
        return editor;
    }

    @Test
    public void sizePageOpensTheAlbumAtOnceAndHandsTheOriginalToTheResizeEditor() throws Exception {
        SysSizeUpdateActivity page = Robolectric.buildActivity(SysSizeUpdateActivity.class).setup().get();
        Intent editor = pick(page, 640, 480);
        // The default 0 makes a missing extra fail, since each page sets a non-zero mode.
        assertEquals(1, editor.getIntExtra("coordinate", 0));
        // The width of the picked 640x480 photo, passed unchanged.
        assertEquals(640, editor.getIntExtra("width", 0));
        assertEquals(page.getString(R.string.editor_resize_original), editor.getStringExtra("name"));
        assertTrue(editor.getBooleanExtra("editor_resize_requires_size", false));
    }

    @Test
    public void clothingAndQualityPagesImportForTheirEditors() throws Exception {
        SysClothingAddActivity clothing = Robolectric.buildActivity(SysClothingAddActivity.class).setup().get();
        // Unlike the size page, the clothing page opens the album only after its button is
        // pressed.
        assertNull(shadowOf(clothing).getNextStartedActivityForResult());
        clothing.findViewById(R.id.BackgroundSelectImage).performClick();
        assertEquals(2, pick(clothing, 300, 400).getIntExtra("coordinate", 0));

        SysQualityEnhanceActivity quality = Robolectric.buildActivity(SysQualityEnhanceActivity.class).setup().get();
        assertEquals(quality.getString(R.string.import_page_quality_title),
                ((TextView) quality.findViewById(R.id.background_headline)).getText().toString());
        quality.findViewById(R.id.background_album_button).performClick();
        assertEquals(3, pick(quality, 300, 400).getIntExtra("coordinate", 0));
    }

    @Test
    public void cancelledAlbumClosesOnlyTheSizePage() {
        SysSizeUpdateActivity size = Robolectric.buildActivity(SysSizeUpdateActivity.class).setup().get();
        Intent picker = shadowOf(size).getNextStartedActivityForResult().intent;
        // A null data intent, as when the user backs out of the album.
        shadowOf(size).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(size.isFinishing());

        SysQualityEnhanceActivity quality = Robolectric.buildActivity(SysQualityEnhanceActivity.class).setup().get();
        quality.findViewById(R.id.background_album_button).performClick();
        picker = shadowOf(quality).getNextStartedActivityForResult().intent;
        shadowOf(quality).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(quality.isFinishing());
        // The album button is enabled again, so the user can retry.
        assertTrue(quality.findViewById(R.id.background_album_button).isEnabled());
    }
}
