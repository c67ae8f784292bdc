/*
 * Checks the resize screen after a 400x200 picture is picked. A preset fills both size fields,
 * typing a width recomputes the height at the picture's 2:1 ratio, and saving writes a file of the
 * new size to the test media store. A second test destroys the screen while the save runs and
 * checks that no completion tip is shown once the save finishes.
 */
package com.belnofen.my_ai.activity;

import static com.belnofen.my_ai.activity.ImageToolsTestSupport.pick;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageResolutionActivityTest {
    @Test
    public void resizesToATypedWidthOrAPresetAndSaves() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        ImageResolutionActivity activity = Robolectric.buildActivity(ImageResolutionActivity.class).setup().get();
        // Left half red, right half blue; only the 400x200 size matters here.
        pick(activity, activity.findViewById(R.id.selectImage), picture(activity, "wide.png", 400, 200, 0xFFFF0000, 0xFF0000FF));
        EditText width = activity.findViewById(R.id.widthEditText);
        EditText height = activity.findViewById(R.id.heightEditText);
        TextView newInfo = activity.findViewById(R.id.newInfoText);
        assertTrue(((TextView) activity.findViewById(R.id.originalInfoText)).getText().toString().startsWith("原始: 400x200"));

        RecyclerView presets = activity.findViewById(R.id.presetRecyclerView);
        // The preset sets both fields even though the picture is not square.
        presets.findViewHolderForAdapterPosition(4).itemView.performClick(); // 正方形 1080 x 1080
        assertEquals("1080", width.getText().toString());
        assertEquals("1080", height.getText().toString());
        assertTrue(newInfo.getText().toString().startsWith("新的: 1080x1080"));

        width.setText("300");
        // The height follows the typed width at the original ratio: 300 × 200 / 400 = 150.
        assertEquals("150", height.getText().toString());
        assertTrue(newInfo.getText().toString().startsWith("新的: 300x150"));

        activity.findViewById(R.id.btn_save).performClick();
        Bitmap saved = store.awaitSaved();
        // The file has the size shown in the fields, not that of the preset chosen before.
        assertEquals(300, saved.getWidth());
        assertEquals(150, saved.getHeight());
    }

    @Test
    public void leavingDuringTheSaveShowsNoDialogAfterwards() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        ActivityController<ImageResolutionActivity> controller = Robolectric.buildActivity(ImageResolutionActivity.class).setup();
        ImageResolutionActivity activity = controller.get();
        pick(activity, activity.findViewById(R.id.selectImage), picture(activity, "wide.png", 400, 200, 0xFFFF0000, 0xFF0000FF));
        activity.findViewById(R.id.btn_save).performClick();
        // The screen is torn down right after the save starts, so the save completes for a
        // destroyed activity.
        controller.pause().stop().destroy();
        store.awaitSaved();
        // Gives the save's worker time to post its completion before the looper is idled to run
        // it.
        Thread.sleep(500);
        ImageToolsTestSupport.idle();
        // The completion tip must not appear once the screen is gone.
        assertFalse(Tips.showing("分辨率修改完成"));
    }
}
