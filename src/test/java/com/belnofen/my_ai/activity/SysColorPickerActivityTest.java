/*
 * Checks the colour picker on a picture with a red left half and a blue right half. A short press
 * reads the touched pixel into the hex, RGB, ARGB, HSV and HSL labels, and tapping the hex label
 * copies it to the clipboard. A long press locks the colour, so later presses leave the readout
 * unchanged. Press timing runs on the main looper's clock, so a hold longer than the long-press
 * timeout lets the long-press callback run before the release.
 */
package com.belnofen.my_ai.activity;

import static com.belnofen.my_ai.activity.ImageToolsTestSupport.pick;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.belnofen.my_ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysColorPickerActivityTest {
    /** Presses at {@code x} (a share of the width, halfway down), holds for {@code holdMs} and lets go. */
    private static void press(View view, float x, long holdMs) {
        // Both events share this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() * x, view.getHeight() / 2f, 0));
        // Advancing the looper by the hold runs any callback that falls due within it; with a 0
        // hold, no delayed callback runs before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() * x, view.getHeight() / 2f, 0));
        // Runs the work the release posted before the test reads the labels.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsCopiesAndLocksTheTouchedColour() throws Exception {
        SysColorPickerActivity activity = Robolectric.buildActivity(SysColorPickerActivity.class).setup().get();
        pick(activity, activity.findViewById(R.id.ColorSelectImage), picture(activity, "colours.png", 200, 100, 0xFFFF0000, 0xFF0000FF));
        View image = activity.findViewById(R.id.ColorImageView);
        TextView hex = activity.findViewById(R.id.tvHex);

        // 0.25 of the width falls in the red left half; 0.75 falls in the blue right half.
        press(image, 0.25f, 0);
        assertEquals("#FF0000", hex.getText().toString());
        assertEquals("RGB: 255, 0, 0", ((TextView) activity.findViewById(R.id.tvRgb)).getText().toString());
        assertEquals("ARGB: 255, 255, 0, 0", ((TextView) activity.findViewById(R.id.tvArgb)).getText().toString());
        // For pure red the hue is 0 and saturation and value are full; HSL lightness is (max +
        // min) / 2 = (255 + 0) / 2, so 50%.
        assertEquals("HSV: 0°, 100%, 100%", ((TextView) activity.findViewById(R.id.tvHsv)).getText().toString());
        assertEquals("HSL: 0°, 100%, 50%", ((TextView) activity.findViewById(R.id.tvHsl)).getText().toString());

        hex.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text equals the hex label as shown.
        assertEquals("#FF0000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        press(image, 0.75f, 0);
        assertEquals("#0000FF", hex.getText().toString());

        // A press held past the long-press timeout picks red and locks it, so touching blue changes nothing.
        press(image, 0.25f, ViewConfiguration.getLongPressTimeout() + 100);
        // The long press also shows the lock toast.
        assertEquals("🔒 已锁定当前颜色", ShadowToast.getTextOfLatestToast());
        press(image, 0.75f, 0);
        assertEquals("#FF0000", hex.getText().toString());
    }
}
