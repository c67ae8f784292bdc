/*
 * Exercises ListActivity, the size list. The tests cover opening a tab from a title extra, the
 * common list and an empty tab, search by pixel count or name, saving a custom size into its own
 * tab, and tapping a size to move on to the camera or album screen. The helpers open the activity
 * and idle the main looper, then force a measure and layout on a RecyclerView so its rows exist
 * before they are read or clicked.
 */
package com.belnofen.my_ai.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belnofen.my_ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    /**
     * Idles the main looper after setup so posted work has run before any view is read.
     */
    private static ListActivity open(Intent intent) {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A RecyclerView makes no child views until measured and laid out; the 480 × 2000 pass gives
     * it room for the rows the tests read.
     */
    private static RecyclerView list(ListActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(View item, int id) {
        return ((android.widget.TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void eachHomeCardOpensItsTabAndEmptyTabsSaySo() {
        // The extras HomeFragment puts on the intent for its four cards and the custom entry.
        String[] titles = {"常用证件", "学生证件", "考试证件", "签证证件", "自定义"};
        for (int i = 0; i < titles.length; i++) {
            ListActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                    .putExtra("title", titles[i]));
            // Each title must open the pager at its own index, so the order of titles here is the
            // order of the tabs.
            assertEquals(titles[i], i, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        }
        ListActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ListActivity.class));
        // Opened without a title, the common tab lists 8 sizes.
        assertEquals(8, list(activity, R.id.size_common_results).getAdapter().getItemCount());
        // Nothing was synced, so the student tab shows its empty state.
        View studentPage = (View) activity.findViewById(R.id.size_student_results).getParent();
        assertEquals(View.VISIBLE, studentPage.findViewById(R.id.size_page_empty).getVisibility());
    }

    @Test
    public void searchFindsSizesByPixelsAndName() {
        ListActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ListActivity.class));
        EditText search = activity.findViewById(R.id.et_search);
        search.setText("413");
        RecyclerView results = list(activity, R.id.size_search_results);
        // Search text hides the tab bar and fills a separate results list.
        assertEquals(View.GONE, activity.findViewById(R.id.tablayout).getVisibility());
        // 一寸照 295×413 and the three sizes 413 px wide.
        assertEquals(4, results.getAdapter().getItemCount());
        search.setText("一寸");
        results = list(activity, R.id.size_search_results);
        // The name search for 一寸 matches three entries, with 一寸照 first.
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals("一寸照", text(results.getChildAt(0), R.id.size_name));
        search.setText("9999");
        // A pixel value that no size has makes the search empty view visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.size_search_empty).getVisibility());
    }

    @Test
    public void customSizeIsSavedIntoTheCustomTab() {
        ListActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ListActivity.class));
        activity.findViewById(R.id.add_certificate).performClick();
        AlertDialog form = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("custom_size_dialog")).requireDialog();
        // Fills the custom size form with a name and 358 × 441 through the helper shared with
        // ResizeSizePickerTest.
        ResizeSizePickerTest.fill(form, "社保卡", "358", "441");
        // Saving switches the pager to the custom tab at index 4. There the entry shows the name
        // with the custom suffix and the pixels as W × Hpx.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        RecyclerView custom = list(activity, R.id.size_custom_results);
        assertEquals(1, custom.getAdapter().getItemCount());
        assertEquals("社保卡（自定义）", text(custom.getChildAt(0), R.id.size_name));
        assertEquals("358 × 441px", text(custom.getChildAt(0), R.id.size_pixels));
    }

    @Test
    public void sizeTapStartsTheCameraOrTheSelectScreen() {
        // With the camera source, tapping the first common size starts CustomActivity with that
        // size's extras, including WashX and coordinate.
        ListActivity camera = open(ListActivity.forPhotoSource(RuntimeEnvironment.getApplication(), "camera"));
        list(camera, R.id.size_common_results).getChildAt(0).performClick();
        Intent started = shadowOf(camera).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("一寸照", started.getStringExtra("name"));
        assertEquals(295, started.getIntExtra("width", 0));
        assertEquals(25, started.getIntExtra("WashX", -1));
        assertEquals(111, started.getIntExtra("coordinate", 0));

        ListActivity album = open(ListActivity.forPhotoSource(RuntimeEnvironment.getApplication(), "album"));
        // With the album source, the second common size starts SelectActivity with height 579 and
        // the open-album flag set.
        list(album, R.id.size_common_results).getChildAt(1).performClick();
        started = shadowOf(album).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(579, started.getIntExtra("height", 0));
        assertTrue(started.getBooleanExtra(SelectActivity.EXTRA_OPEN_ALBUM, false));
    }
}
