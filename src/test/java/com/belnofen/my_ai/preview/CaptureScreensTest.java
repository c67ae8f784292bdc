/*
 * Checks the two photo sources in front of the editor, CustomActivity for the camera and
 * SelectActivity for the album, all started with the same one-inch size extras. Each test starts a
 * screen and reads the intent it launched for a result, then feeds a result back through
 * Robolectric. It then checks either that the editor intent carries the size extras and a
 * non-empty photo file, or that a cancel starts nothing. TestPhotos supplies photo data and reads
 * the next started screen.
 */
package com.belnofen.my_ai.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestPhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreensTest {
    private static Intent size(Class<?> screen) {
        // The extras ListActivity puts on the intent for 一寸照.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("name", "一寸照")
                .putExtra("width", 295).putExtra("height", 413).putExtra("WashX", 25).putExtra("WashY", 35)
                .putExtra("coordinate", 111);
    }

    /**
     * An editor intent must target ApplyActivity, pass the size extras through unchanged, and
     * point its bitmap extra at a file with content.
     */
    private static void assertSize(Intent editor) {
        assertEquals(ApplyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("一寸照", editor.getStringExtra("name"));
        assertEquals(413, editor.getIntExtra("height", 0));
        assertEquals(35, editor.getIntExtra("WashY", 0));
        assertEquals(111, editor.getIntExtra("coordinate", 0));
        assertTrue(new File(editor.getStringExtra("bitmap")).length() > 0);
    }

    @Test
    public void cameraPhotoGoesToTheEditorAndACancelledOneIsDeleted() throws Exception {
        CustomActivity activity = Robolectric.buildActivity(CustomActivity.class, size(CustomActivity.class)).setup().get();
        // CustomActivity asks for a camera capture as soon as it is set up, so the first
        // started-for-result intent is the camera request.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its JPEG to the file behind the FileProvider URI it was handed.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.belnofen.my_ai.fileprovider", output.getAuthority());
        // Writes a 600 × 800 JPEG into the capture directory, named by the URI's last path
        // segment.
        TestPhotos.writeJpeg(new FileOutputStream(new File(CameraCaptureFile.directory(activity),
                output.getLastPathSegment())), 600, 800);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent editor = TestPhotos.nextScreen(activity);
        assertSize(editor);
        // The owned-by-editor flag passes the capture on to the editor, so the camera screen keeps
        // it; the file count at the end relies on that.
        assertTrue(editor.getBooleanExtra(CameraCaptureFile.OWNED_BY_EDITOR, false));
        assertTrue(activity.isFinishing());

        CustomActivity cancelled = Robolectric.buildActivity(CustomActivity.class, size(CustomActivity.class)).setup().get();
        camera = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // A cancelled capture starts no further screen but still finishes the camera screen.
        shadowOf(cancelled).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(TestPhotos.nextScreen(cancelled));
        assertTrue(cancelled.isFinishing());
        // Only the first capture, which the editor now owns, is left.
        assertEquals(1, CameraCaptureFile.directory(activity).list().length);
    }

    @Test
    public void albumOpenedAtOnceImportsThePhotoForTheEditor() throws Exception {
        SelectActivity activity = Robolectric.buildActivity(SelectActivity.class,
                size(SelectActivity.class).putExtra(SelectActivity.EXTRA_OPEN_ALBUM, true)).setup().get();
        // With EXTRA_OPEN_ALBUM the select screen opens the picker straight away; the returned URI
        // is a 640 × 480 photo from TestPhotos.albumPhoto.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(TestPhotos.albumPhoto(activity, 640, 480)));
        // The album path is read with awaitScreen, while the camera path uses nextScreen.
        assertSize(TestPhotos.awaitScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectScreenTakesAPhotoOrKeepsItsPageWhenTheAlbumIsCancelled() {
        SelectActivity activity = Robolectric.buildActivity(SelectActivity.class, size(SelectActivity.class)).setup().get();
        // Without the open-album extra, nothing starts on its own.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.select_album).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the album picker must leave the select screen open with no next screen.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(TestPhotos.nextScreen(activity));
        assertFalse(activity.isFinishing());

        // The camera button hands the same size extras on to CustomActivity.
        activity.findViewById(R.id.select_camera).performClick();
        Intent camera = TestPhotos.nextScreen(activity);
        assertEquals(CustomActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(295, camera.getIntExtra("width", 0));
        assertEquals(111, camera.getIntExtra("coordinate", 0));
    }
}
