/*
 * Checks that the background-replace screen hands a picked photo straight to the editor in its
 * background mode, and stays put when the picked file cannot be read. The first test answers the
 * picker with a real 640x480 JPEG and reads the editor intent without waiting. It then builds the
 * editor from that same intent to check its title and hidden picture tab. The second test answers
 * with a file that does not exist and expects a toast and no new screen.
 */
package com.belnofen.my_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.preview.ApplyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SysBackgroundReplaceActivityTest {
    @Test
    public void pickedPhotoOpensTheEditorInBackgroundMode() throws Exception {
        // The file must exist and decode, since the size extras checked below come from it.
        File photo = File.createTempFile("pick", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SysBackgroundReplaceActivity activity = Robolectric.buildActivity(SysBackgroundReplaceActivity.class).setup().get();
        activity.findViewById(R.id.BackgroundSelectImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The editor is started by the time receiveResult returns, so no idling is needed.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplyActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the picked file's own path, not a copy.
        assertEquals(photo.getPath(), editor.getStringExtra("bitmap"));
        assertEquals(640, editor.getIntExtra("width", 0));
        assertEquals(480, editor.getIntExtra("height", 0));
        // The default -1 makes a missing extra fail; 0 is the mode this screen passes.
        assertEquals(0, editor.getIntExtra("coordinate", -1));
        assertTrue(activity.isFinishing());
        // The editor is built from the exact intent the screen started.
        ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class, editor).setup().get();
        assertEquals("换背景", ((Toolbar) apply.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.GONE, apply.findViewById(R.id.tab_picture).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickWithoutAReadableImageStaysOnThisScreen() {
        SysBackgroundReplaceActivity activity = Robolectric.buildActivity(SysBackgroundReplaceActivity.class).setup().get();
        // A file URI for a file never written, so nothing can be decoded.
        ImageToolsTestSupport.pick(activity, activity.findViewById(R.id.BackgroundSelectImage), Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // The failure is reported only by the toast; no editor intent is started.
        assertEquals("无法加载图片", ShadowToast.getTextOfLatestToast());
    }
}
