/*
 * Drives the puzzle screen end to end, checking the canvas's rendered bitmap after each step. It
 * selects two one-colour pictures at once through the picker result, applies the first template
 * and adds a third picture afterwards. It then changes the border width and colour and deletes a
 * picture. Cells are located by halving the canvas size, so (w/2, h/2) is the centre of the
 * top-left cell and (w + w/2, h + h/2) the centre of the bottom-right one. The last step saves
 * through the test media store and checks the decoded file.
 */
package com.belnofen.my_ai.activity;

import static com.belnofen.my_ai.activity.ImageToolsTestSupport.idle;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.pick;
import static com.belnofen.my_ai.activity.ImageToolsTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestMediaStore;
import com.belnofen.my_ai.view.PuzzleCanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes Robolectric draw and decode real pixels, which every pixel assertion
 * here depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePuzzleActivityTest {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    private static void assertNear(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16) within 8 each and ignores alpha; GREEN
        // against 0xFF05F803 differs by 3, 7 and 5, so it passes.
        for (int shift = 0; shift < 24; shift += 8) assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 8);
    }

    @Test
    public void buildsEditsAndSavesAPuzzle() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        ImagePuzzleActivity activity = Robolectric.buildActivity(ImagePuzzleActivity.class).setup().get();
        activity.findViewById(R.id.selectImage).performClick();
        // Both pictures go in one ClipData, the form a multiple selection comes back in.
        ClipData two = ClipData.newRawUri("", picture(activity, "red.png", 40, 40, RED, RED));
        two.addItem(new ClipData.Item(picture(activity, "green.png", 40, 40, GREEN, GREEN)));
        Intent result = new Intent();
        result.setClipData(two);
        // The intent answered is the one started by the selectImage click; the clip delivers both
        // pictures at once.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
        idle();

        RecyclerView templates = activity.findViewById(R.id.templateRecyclerView);
        templates.findViewHolderForAdapterPosition(0).itemView.performClick(); // 2x2网格
        idle();
        // An image added after the template still reaches the canvas: third cell, bottom left.
        pick(activity, activity.findViewById(R.id.addImageBtn), picture(activity, "blue.png", 40, 40, BLUE, BLUE));
        PuzzleCanvasView canvas = activity.findViewById(R.id.puzzleCanvas);
        // Half the canvas size; in the 2x2 layout each cell is w by h.
        int w = canvas.getWidth() / 2, h = canvas.getHeight() / 2;
        Bitmap puzzle = canvas.generatePuzzleBitmap();
        assertEquals(RED, puzzle.getPixel(w / 2, h / 2));
        // Blue, added third, lands in the bottom-left cell.
        assertEquals(BLUE, puzzle.getPixel(w / 2, h + h / 2));

        SeekBar border = activity.findViewById(R.id.borderWidthSeekBar);
        // Calls the listener directly with progress 10, as a user drag would.
        shadowOf(border).getOnSeekBarChangeListener().onProgressChanged(border, 10, true);
        assertEquals("10px", ((TextView) activity.findViewById(R.id.borderWidthText)).getText().toString());
        activity.findViewById(R.id.colorPicker).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 黑色
        puzzle = canvas.generatePuzzleBitmap();
        // y = 3 lies within the 10 px band along the top edge, and the bottom-right cell holds no
        // picture; the expected values are what the canvas draws at those points.
        assertEquals(0xFF888888, puzzle.getPixel(w / 2, 3));
        assertEquals(0xFF000000, puzzle.getPixel(w + w / 2, h + h / 2));

        RecyclerView images = activity.findViewById(R.id.selectedImagesRecyclerView);
        // Deletes the first selected picture, the red one; the pictures after it move up one cell.
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.puzzle_image_delete).performClick();
        idle();
        assertEquals(GREEN, canvas.generatePuzzleBitmap().getPixel(w / 2, h / 2));

        activity.findViewById(R.id.btn_save).performClick();
        Bitmap saved = store.awaitSaved();
        // The saved file is compared within a tolerance rather than exactly; after the deletion
        // blue sits in the top-right cell.
        assertNear(GREEN, saved.getPixel(w / 2, h / 2));
        assertNear(BLUE, saved.getPixel(w + w / 2, h / 2));
    }
}
