/*
 * Checks the home fragment's navigation. Each tile of the functions grid, in adapter order, must
 * start its matching activity. A tap on the first hot size must start SelectActivity with that
 * size's extras. Robolectric records started activities instead of launching them, so
 * getNextStartedActivity reads each intent right after its click.
 */
package com.belnofen.my_ai.ui.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.activity.ImagePuzzleActivity;
import com.belnofen.my_ai.activity.ImageResolutionActivity;
import com.belnofen.my_ai.activity.SysBackgroundReplaceActivity;
import com.belnofen.my_ai.activity.SysBaiduEnhanceActivity;
import com.belnofen.my_ai.activity.SysBlackAndWhiteActivity;
import com.belnofen.my_ai.activity.SysClothingAddActivity;
import com.belnofen.my_ai.activity.SysColorPickerActivity;
import com.belnofen.my_ai.activity.SysDocAnalysisActivity;
import com.belnofen.my_ai.activity.SysFilterActivity;
import com.belnofen.my_ai.activity.SysImageFormatActivity;
import com.belnofen.my_ai.activity.SysImageToPdfActivity;
import com.belnofen.my_ai.activity.SysImageWatermarkActivity;
import com.belnofen.my_ai.activity.SysQualityEnhanceActivity;
import com.belnofen.my_ai.activity.SysSizeUpdateActivity;
import com.belnofen.my_ai.activity.SysWebActivity;
import com.belnofen.my_ai.preview.SelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void everyTileOpensItsScreenAndAHotSizeOpensItsCapture() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomeFragment home = new HomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // Draining the main looper lets the grids lay out their items first;
        // findViewHolderForAdapterPosition gives null for items that are not laid out yet.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = home.requireView().findViewById(R.id.functions_recycler_view);
        // The order matters: index i is the tile at adapter position i, and the item count must
        // equal this array's length, so adding, removing or moving a tile means editing this list.
        Class<?>[] screens = {SysBackgroundReplaceActivity.class, SysSizeUpdateActivity.class,
                SysClothingAddActivity.class, SysQualityEnhanceActivity.class, SysBlackAndWhiteActivity.class,
                SysImageWatermarkActivity.class, SysImageFormatActivity.class, SysWebActivity.class,
                SysImageToPdfActivity.class, SysColorPickerActivity.class, SysFilterActivity.class,
                SysDocAnalysisActivity.class, SysBaiduEnhanceActivity.class, ImagePuzzleActivity.class,
                ImageResolutionActivity.class};
        assertEquals(screens.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            // getNextStartedActivity consumes the intent it returns, so each pass sees only the
            // intent its own click started.
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent next = shadowOf(host).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Position 7 is SysWebActivity, which must receive the bundled asset page as its url
            // extra.
            if (i == 7) assertEquals("file:///android_asset/html/index.html", next.getStringExtra("url"));
        }

        // Before any sync the common sizes are the built-in ones, 一寸照 first.
        RecyclerView hotSizes = home.requireView().findViewById(R.id.home_hot_sizes);
        hotSizes.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent capture = shadowOf(host).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), capture.getComponent().getClassName());
        // The extras carry the size: 295×413 px, WashY 35 and coordinate 111. The 0 passed as the
        // default to getIntExtra makes a missing key fail these checks.
        assertEquals("一寸照", capture.getStringExtra("name"));
        assertEquals(295, capture.getIntExtra("width", 0));
        assertEquals(413, capture.getIntExtra("height", 0));
        assertEquals(35, capture.getIntExtra("WashY", 0));
        assertEquals(111, capture.getIntExtra("coordinate", 0));
    }
}
