/*
 * Picks a two-colour picture on the black-and-white screen, checks the greys of the shown bitmap,
 * then saves through the test media store and waits for the success tip.
 */
package com.belnofen.my_ai.activity;

import static com.belnofen.my_ai.activity.ImageToolsTestSupport.pick;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysBlackAndWhiteActivityTest {
    @Test
    public void picksGreysAndSavesTheImage() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        SysBlackAndWhiteActivity activity = Robolectric.buildActivity(SysBlackAndWhiteActivity.class).setup().get();
        // r=200, g=100, b=50 weighs to 60 + 59 + 5.5, so grey 124; pure blue weighs to 28.
        pick(activity, activity.findViewById(R.id.sys_black_text),
                picture(activity, "colour.png", 40, 20, 0xFFC86432, 0xFF0000FF));

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.tp)).getDrawable()).getBitmap();
        // x = 5 lies in the left half of the 40-wide picture, grey 124 being 0x7C in each channel;
        // x = 35 lies in the right half, giving 28, 0x1C.
        assertEquals(0xFF7C7C7C, shown.getPixel(5, 10));
        assertEquals(0xFF1C1C1C, shown.getPixel(35, 10));

        activity.findViewById(R.id.save).performClick();
        Bitmap saved = store.awaitSaved();
        // The row records a JPEG type, so the saved pixels are compared loosely.
        assertEquals("image/jpeg", store.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(40, saved.getWidth());
        int pixel = saved.getPixel(5, 10);
        // Red and blue of a grey pixel must stay within 3 of each other after JPEG encoding.
        assertEquals(pixel & 0xFF, (pixel >> 16) & 0xFF, 3);
        // The tip comes after the save, so this polls up to 100 rounds of 20 ms sleep plus 600 ms
        // of looper time.
        for (int i = 0; i < 100 && !Tips.showing("图片保存成功"); i++) {
            Thread.sleep(20);
            ImageToolsTestSupport.idle();
        }
        assertTrue(Tips.showing("图片保存成功"));
    }
}
