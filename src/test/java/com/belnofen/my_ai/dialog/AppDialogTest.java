/*
 * Checks both AppDialog layouts: a progress dialog shows its spinner and hides the status icon,
 * and a status dialog shows the icon in place of the spinner.
 */
package com.belnofen.my_ai.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belnofen.my_ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDialogTest {
    @Test
    public void statusDialogSwapsTheSpinnerForItsIcon() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AlertDialog progress = AppDialog.progress(activity, "saving");
        // The dialog is shown before its views are looked up, since its content view is installed
        // when it is created on show.
        progress.show();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.app_dialog_progress).getVisibility());
        assertEquals(View.GONE, progress.findViewById(R.id.app_dialog_status_icon).getVisibility());

        // ERROR is used only as one sample status; the test checks the visibility swap, not which
        // icon is drawn.
        AlertDialog status = AppDialog.status(activity, "saved", AppDialog.Status.ERROR);
        status.show();
        assertEquals(View.GONE, status.findViewById(R.id.app_dialog_progress).getVisibility());
        assertEquals(View.VISIBLE, status.findViewById(R.id.app_dialog_status_icon).getVisibility());
    }
}
