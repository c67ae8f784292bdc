/*
 * Checks the filter screen. A portrait photo is shown in the photo editor, every preset in the
 * filter list is applied in turn, and the last result is saved through the test media store. A
 * landscape photo is refused with a toast, and the screen stays on the picker.
 */
package com.belnofen.my_ai.activity;

import static com.belnofen.my_ai.activity.ImageToolsTestSupport.idle;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.pick;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysFilterActivityTest {
    @Test
    public void appliesEachPresetToAPortraitPhotoAndSavesIt() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        SysFilterActivity activity = Robolectric.buildActivity(SysFilterActivity.class).setup().get();
        // A 60 x 120 single-colour picture, taller than wide, so it passes the portrait check; its
        // centre pixel is (30, 60).
        pick(activity, activity.findViewById(R.id.selectImageText), picture(activity, "portrait.png", 60, 120, 0xFF3080C0, 0xFF3080C0));
        PhotoEditorView editor = activity.findViewById(R.id.photo_editor_view);
        assertEquals(View.VISIBLE, editor.getVisibility());

        RecyclerView list = activity.findViewById(R.id.filter_recyclerview);
        Set<Integer> shown = new HashSet<>();
        // For each preset: scroll it into view so its holder exists, click it, let the screen
        // idle, confirm it is marked selected, and record the preview's centre colour.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            idle();
            assertTrue(list.findViewHolderForAdapterPosition(i).itemView.isSelected());
            shown.add(((BitmapDrawable) editor.getSource().getDrawable()).getBitmap().getPixel(30, 60));
        }
        // A set of equal size means each preset produced a centre colour different from all the
        // others.
        assertEquals(list.getAdapter().getItemCount(), shown.size());
        // 反转 inverts: 255 - (48, 128, 192).
        assertTrue(shown.contains(0xFFCF7F3F));

        int last = ((BitmapDrawable) editor.getSource().getDrawable()).getBitmap().getPixel(30, 60);
        activity.findViewById(R.id.btn_save).performClick();
        Bitmap saved = store.awaitSaved();
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // Shifts 0, 8 and 16 compare blue, green and red separately, each within 8 of the
        // previewed colour; alpha is not compared.
        for (int shift = 0; shift < 24; shift += 8) assertEquals(last >> shift & 0xFF, centre >> shift & 0xFF, 8);
        Object taken = store.rows.get(0).get(MediaStore.Images.Media.DATE_TAKEN);
        // DATE_TAKEN must be stored as a Long in milliseconds within one minute of now.
        assertTrue(taken instanceof Long && Math.abs((Long) taken - System.currentTimeMillis()) < 60_000);
    }

    @Test
    public void refusesALandscapePhoto() throws Exception {
        SysFilterActivity activity = Robolectric.buildActivity(SysFilterActivity.class).setup().get();
        // 120 x 60, wider than tall.
        pick(activity, activity.findViewById(R.id.selectImageText), picture(activity, "landscape.png", 120, 60, 0xFF3080C0, 0xFF3080C0));
        assertEquals("请选择竖向图片进行滤镜处理", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selectImageText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.photo_editor_view).getVisibility());
    }
}
