/*
 * Drives the size picker's custom-size form inside a Robolectric activity. A bad entry must keep
 * the form open, flag the faulty fields and deliver no result. A good entry must both hand a
 * fragment result back to the activity and store the size in the custom table. Each call to fill
 * types the three fields, presses the positive button and drains the main looper, so its effects
 * are visible to the assertions that follow it.
 */
package com.belnofen.my_ai.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.sqlite.CustomDao;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResizeSizePickerTest {
    static void fill(AlertDialog dialog, String name, String width, String height) {
        ((EditText) dialog.findViewById(R.id.certificate_title)).setText(name);
        ((EditText) dialog.findViewById(R.id.certificate_width)).setText(width);
        ((EditText) dialog.findViewById(R.id.certificate_height)).setText(height);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Fragment results and other posted work run only when the main looper drains, so
        // assertions made right after fill can see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customSizeIsCheckedSavedAndPickedAtOnce() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // This one-slot array lets the lambda store the result; it stays null until the picker
        // posts one.
        Bundle[] picked = new Bundle[1];
        activity.getSupportFragmentManager().setFragmentResultListener(ResizeSizePicker.RESULT_KEY, activity,
                (key, result) -> picked[0] = result);
        ResizeSizePicker picker = new ResizeSizePicker();
        picker.showNow(activity.getSupportFragmentManager(), ResizeSizePicker.TAG);
        picker.requireView().findViewById(R.id.add_certificate).performClick();
        // The form is held by the picker's child fragment manager under the tag
        // custom_size_dialog, so it is looked up there and not in the activity's manager.
        AlertDialog form = (AlertDialog) ((DialogFragment) picker.getChildFragmentManager()
                .findFragmentByTag("custom_size_dialog")).requireDialog();

        // A blank name and a zero width are both rejected, while 600 is a valid height, so only
        // the first two fields show errors and nothing is picked.
        fill(form, " ", "0", "600");
        assertTrue(form.isShowing());
        assertNotNull(((TextInputLayout) form.findViewById(R.id.size_custom_name_field)).getError());
        assertNotNull(((TextInputLayout) form.findViewById(R.id.size_custom_width_field)).getError());
        assertNull(((TextInputLayout) form.findViewById(R.id.size_custom_height_field)).getError());
        assertNull(picked[0]);

        // A valid entry: the picked size's title gains the （自定义） suffix, and the same title
        // becomes the first row of the custom table.
        fill(form, "护照", "390", "567");
        Resource size = ResizeSizePicker.selectedSize(picked[0]);
        assertEquals("护照（自定义）", size.getTitle());
        assertEquals(567, size.getH());
        assertEquals("护照（自定义）", new CustomDao(activity).getAll().get(0).getTitle());
    }
}
