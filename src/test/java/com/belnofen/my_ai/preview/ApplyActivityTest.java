/*
 * Drives ApplyActivity end to end under Robolectric. Each test builds the editor from an intent
 * carrying a photo path, a 295 × 413 target and a coordinate value, then fetches the activity's
 * PhotoEditorModel and polls it until background work settles before reading views. The tests pair
 * coordinate 0 with the cloud background, 1 with resizing, 2 with garments and export, and 3 with
 * JPEG quality. start must come before any waitUntil. Model work runs on other threads and posts
 * to the main looper, so the poll both advances that looper and sleeps the real thread.
 */
package com.belnofen.my_ai.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.TestMediaStore;
import com.belnofen.my_ai.utils.CloudBackgroundConsent;
import com.belnofen.my_ai.utils.PhotoExporter;
import com.belnofen.my_ai.view.PhotoCanvasView;
import com.belnofen.my_ai.view.QualityRulerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ApplyActivityTest {
    /**
     * Set by start for each test; every helper reads activity and model from these fields, so a
     * second start replaces them.
     */
    private ActivityController<ApplyActivity> controller;
    private ApplyActivity activity;
    private PhotoEditorModel model;

    /** The view model factory keeps the first test's Application in a static; each test has its own. */
    @Before
    public void forgetEarlierApplication() throws Exception {
        Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Field.set takes null as its target when writing a static field.
        instance.set(null, null);
    }

    @Test
    public void loadsThePhotoAndPreviewsItAtTheRequestedSize() throws Exception {
        open(plainPhoto(), 2);
        PhotoCanvasView canvas = activity.findViewById(R.id.iv_input_image);
        // 295 × 413 comes from the width and height extras set in intent, not from the 600 × 800
        // source photo.
        assertEquals("照片预览，295 × 413 像素", canvas.getContentDescription());
        // A preview width of 600 matches the bitmap plainPhoto writes, not the 295-pixel target
        // width.
        assertEquals(600, model.preview().getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.editor_status_panel).getVisibility());
        assertEquals("预览已就绪", text(R.id.editor_preview_state));
        assertTrue(activity.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void exifRotatedPhotoIsShownUpright() throws Exception {
        String path = plainPhoto();
        ExifInterface exif = new ExifInterface(path);
        // Tagging the 600 × 800 JPEG as rotated 90 degrees means an upright preview must swap to
        // 800 wide by 600 high, as the next two asserts check.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        open(path, 2);
        assertEquals(800, model.preview().getWidth());
        assertEquals(600, model.preview().getHeight());
    }

    @Test
    public void missingPhotoShowsTheLoadErrorWithRetry() {
        // A null bitmap path leaves nothing to decode, so the model must reach ERROR; open can't
        // be used because it waits for ready.
        start(intent(null, 2));
        waitUntil(() -> model.phase() == PhotoEditorModel.Phase.ERROR);
        assertEquals("照片没能打开", text(R.id.editor_status));
        assertEquals("照片读取失败，请换一张试试", text(R.id.editor_status_hint));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_retry).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.editor_original).getVisibility());
        assertFalse(activity.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void decliningCloudConsentClosesTheEditor() throws Exception {
        // With coordinate 0 and no stored consent, the consent dialog is the latest dialog once
        // the photo is ready.
        open(plainPhoto(), 0);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.editor_cloud_consent_decline).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(CloudBackgroundConsent.isGranted(activity));
    }

    @Test
    public void cloudCutOutAfterConsentChecksTheFaceThenReplacesTheBackground() throws Exception {
        open(facePhoto(), 0);
        // Granting consent starts the face check at once, so the status shows the face-detection
        // message before any waiting.
        ShadowDialog.getLatestDialog().findViewById(R.id.editor_cloud_consent_grant).performClick();
        assertEquals("正在检测人脸", text(R.id.editor_status));
        // Waits for an applied background and a ready model before sampling the pixel at (2, 2),
        // near the top-left corner, against a fixed ARGB value.
        waitUntil(() -> model.hasAppliedBackground() && model.ready());
        assertTrue(CloudBackgroundConsent.isGranted(activity));
        assertEquals(0xff438edb, model.preview().getPixel(2, 2));
        assertEquals("预览已就绪", text(R.id.editor_preview_state));
    }

    @Test
    public void photoWithoutAFaceGivesTheNoFaceMessage() throws Exception {
        // Granting consent up front skips the dialog; the plain photo has no face, so a non-zero
        // backgroundError is the expected outcome.
        CloudBackgroundConsent.grant(RuntimeEnvironment.getApplication());
        open(plainPhoto(), 0);
        waitUntil(() -> model.backgroundError() != 0);
        assertEquals("没有检测到人脸，请换一张正面照片", text(R.id.editor_background_status));
        assertFalse(model.hasAppliedBackground());
    }

    @Test
    public void presetAndCustomColoursRepaintTheBackground() throws Exception {
        CloudBackgroundConsent.grant(RuntimeEnvironment.getApplication());
        open(facePhoto(), 0);
        waitUntil(() -> model.hasAppliedBackground() && model.ready());
        View controls = activity.findViewById(R.id.editor_controls);
        // Each label is the content description of a preset swatch and pairs by index with the
        // ARGB value the sampled pixel must reach after that swatch is clicked.
        String[] labels = {"白色", "红色", "浅蓝", "蓝色"};
        int[] colors = {0xffffffff, 0xfff20000, 0xff70a1db, 0xff438edb};
        for (int i = 0; i < labels.length; i++) {
            described(controls, labels[i]).performClick();
            // A per-iteration local is needed because the lambda cannot capture the changing loop
            // index.
            int color = colors[i];
            waitUntil(() -> model.ready() && model.preview().getPixel(2, 2) == color);
        }
        described(controls, "自定义").performClick();
        // The custom entry opens an AlertDialog picker. The swatch described "#00FF00" is chosen
        // and confirmed with the positive button, after which the pixel must be pure green and the
        // custom entry stays selected.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        described(picker.getWindow().getDecorView(), "#00FF00").performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> model.ready() && model.preview().getPixel(2, 2) == 0xff00ff00);
        assertTrue(described(controls, "自定义").isSelected());
    }

    @Test
    public void garmentIsChosenAndDraggedOnThePhoto() throws Exception {
        open(plainPhoto(), 2);
        activity.findViewById(R.id.editor_clothing_classic).performClick();
        // Choosing the first garment sets garmentIndex to 0 and marks its button selected.
        assertEquals(0, model.garmentIndex());
        assertTrue(activity.findViewById(R.id.editor_clothing_classic).isSelected());
        PhotoCanvasView canvas = activity.findViewById(R.id.iv_input_image);
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;
        float before = model.clothing().x;
        // Down at the canvas centre, then move and up 20 px to the right: a one-finger drag must
        // increase the garment's x.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    action == MotionEvent.ACTION_DOWN ? x : x + 20, y, 0));
        }
        assertTrue(model.clothing().x > before);
        assertEquals("拖动服装调整位置，双指缩放大小", text(R.id.editor_preview_state));

        // Two fingers down, the first lifts and the second moves 20 px: the garment moves 20 px.
        float step = model.clothing().x - before;
        before = model.clothing().x;
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, y, 0, x));
        // POINTER_DOWN combined with index 1 in the pointer-index bits reports that the second
        // pointer, id 1 at x + 60, went down.
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, y, 0, x, x + 60));
        // POINTER_UP with index 0 lifts the first pointer; the event still lists both pointers.
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, y, 0, x, x + 60));
        // Pointer id 1 goes from x + 60 to x + 80, a 20 px move. Measured from pointer 0's last x
        // instead, the move would read as 80 px.
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, y, 1, x + 80));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, y, 1, x + 80));
        // The two-finger sequence must move the garment by the same step as the one-finger drag,
        // within a tenth of it.
        assertEquals(step, model.clothing().x - before, step / 10);
    }

    /** A touch event with pointers at xs (ids from firstId on), all at height y. */
    private static MotionEvent touch(int action, float y, int firstId, float... xs) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Ids count up from firstId, so a later event can carry only pointer 1 under the same
            // id it had while two fingers were down.
            ids[i].id = firstId + i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = y;
        }
        // The trailing arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags, all zero apart from the precisions.
        return MotionEvent.obtain(0, 0, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void jpegQualityChangesTheSizeEstimate() throws Exception {
        // The first size estimate, taken at the starting quality, is kept as the baseline the
        // lowered quality must beat.
        open(plainPhoto(), 3);
        waitUntil(() -> model.qualitySizeBytes() > 0);
        long full = model.qualitySizeBytes();
        QualityRulerView slider = activity.findViewById(R.id.editor_quality_slider);
        // Eight DPAD_LEFT presses step the ruler down; the model's quality must then equal the
        // slider's progress.
        for (int i = 0; i < 8; i++) {
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        assertTrue(model.quality() < 100);
        assertEquals(model.quality(), slider.getProgress());
        // This is checked before any waiting, so the label must switch to the estimating text as
        // soon as the quality changes.
        assertEquals("正在估算大小…", text(R.id.editor_quality_size));
        waitUntil(() -> model.qualitySizeBytes() > 0);
        assertTrue(model.qualitySizeBytes() < full);
        // The label uses the platform short file-size formatter, so the expected string is built
        // the same way instead of hard-coded.
        assertEquals("预计大小 " + Formatter.formatShortFileSize(activity, model.qualitySizeBytes()),
                text(R.id.editor_quality_size));
    }

    @Test
    public void undoAndRedoStepThroughGarmentChoices() throws Exception {
        open(plainPhoto(), 2);
        // With no edits yet there is nothing to undo.
        assertFalse(activity.findViewById(R.id.editor_undo).isEnabled());
        activity.findViewById(R.id.editor_clothing_classic).performClick();
        activity.findViewById(R.id.editor_clothing_college).performClick();
        activity.findViewById(R.id.editor_undo).performClick();
        assertEquals(0, model.garmentIndex());
        activity.findViewById(R.id.editor_undo).performClick();
        // Two undos after two garment picks step back through index 0 to -1, and undo is disabled
        // again. Redo then restores index 0 and its selected button.
        assertEquals(-1, model.garmentIndex());
        assertFalse(activity.findViewById(R.id.editor_undo).isEnabled());
        activity.findViewById(R.id.editor_redo).performClick();
        assertEquals(0, model.garmentIndex());
        assertTrue(activity.findViewById(R.id.editor_clothing_classic).isSelected());
    }

    @Test
    public void resizeModeTakesAPresetOrAPickedSize() throws Exception {
        // Resize mode opened from a 600 × 800 source with the requires-size flag. Save stays
        // disabled and a prompt shows until a size is chosen.
        start(intent(plainPhoto(), 1).putExtra("width", 600).putExtra("height", 800)
                .putExtra("name", "原图").putExtra(PhotoEditorModel.EXTRA_RESIZE_REQUIRES_SIZE, true));
        waitUntil(() -> model.phase() == PhotoEditorModel.Phase.READY);
        assertEquals("请选择一个尺寸", text(R.id.editor_preview_state));
        assertFalse(activity.findViewById(R.id.save).isEnabled());
        // The two-inch preset sets the target to 413 × 579 and puts its name into the
        // specification label.
        activity.findViewById(R.id.editor_resize_two_inch).performClick();
        assertEquals(413, model.width());
        assertEquals(579, model.height());
        assertEquals("二寸照", text(R.id.editor_specification));
        assertTrue(activity.findViewById(R.id.editor_resize_two_inch).isSelected());
        assertTrue(activity.findViewById(R.id.save).isEnabled());

        activity.findViewById(R.id.editor_resize_picker).performClick();
        // The picker is a fragment. Idling the main looper commits it so findFragmentByTag can
        // return it.
        shadowOf(Looper.getMainLooper()).idle();
        ResizeSizePicker picker = (ResizeSizePicker) activity.getSupportFragmentManager()
                .findFragmentByTag("resize_size_picker");
        RecyclerView list = picker.requireView().findViewById(R.id.size_page_list);
        // A RecyclerView creates no view holders until it is measured and laid out, so an 800 ×
        // 800 pass is forced before taking the holder at position 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        // Position 0 must be the one-inch size. After the click the target is 295 × 413, and the
        // one-inch button takes the selection from the two-inch one.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(295, model.width());
        assertEquals(413, model.height());
        assertEquals("一寸照", text(R.id.editor_specification));
        assertTrue(activity.findViewById(R.id.editor_resize_one_inch).isSelected());
        assertFalse(activity.findViewById(R.id.editor_resize_two_inch).isSelected());
    }

    @Test
    public void savesThePhotoAndAPrintSheetToPicturesThenViewsIt() throws Exception {
        // Installs a fake media store that records inserted rows and written files; the rows and
        // files are read back below.
        TestMediaStore media = TestMediaStore.install();
        open(plainPhoto(), 2);
        Dialog sheet = export();
        TextView save = sheet.findViewById(R.id.editor_export_save);
        ColorStateList tint = ViewCompat.getBackgroundTintList(save);
        // Resolves the save button's tinted background for its current drawable state and requires
        // at least a 3:1 contrast with its text colour.
        int background = tint.getColorForState(save.getDrawableState(), tint.getDefaultColor());
        assertTrue(ColorUtils.calculateContrast(save.getCurrentTextColor(), background) >= 3);
        ViewGroup rows = sheet.findViewById(R.id.editor_export_paper_rows);
        // There is one row per paper size, each giving the paper in millimetres and how many 295 ×
        // 413 photos fit on it.
        String[] details = {"127 × 89 mm · 可排 8 张", "152 × 102 mm · 可排 10 张", "178 × 127 mm · 可排 18 张"};
        for (int i = 0; i < details.length; i++) {
            TextView detail = rows.getChildAt(i).findViewById(R.id.editor_export_paper_detail);
            assertEquals(details[i], detail.getText().toString());
        }
        // The second paper, 152 × 102 mm, is laid out as 5 columns by 2 rows on an 1800 × 1200
        // sheet. Confirming it prepares two images: the single photo and that sheet.
        rows.getChildAt(1).findViewById(R.id.editor_export_paper_preview).performClick();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("5 列 × 2 行，共 10 张 · 1800 × 1200 像素",
                ((TextView) preview.findViewById(R.id.editor_export_preview_detail)).getText().toString());
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> model.phase() == PhotoEditorModel.Phase.EXPORT_READY);
        assertEquals(2, model.prepared().photos.size());
        sheet.findViewById(R.id.editor_export_save).performClick();
        waitUntil(() -> model.phase() == PhotoEditorModel.Phase.EXPORTED);

        List<PhotoExporter.Saved> saved = model.saved();
        assertEquals(295, saved.get(0).width);
        assertEquals(413, saved.get(0).height);
        assertEquals(1800, saved.get(1).width);
        assertEquals(1200, saved.get(1).height);
        // Each saved file must sit under Pictures, be published with IS_PENDING 0, and hold
        // exactly the byte count the exporter reported.
        for (int i = 0; i < 2; i++) {
            ContentValues row = media.rows.get(i);
            assertEquals("Pictures", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH).split("/")[0]);
            assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
            assertEquals(saved.get(i).bytes, media.file(saved.get(i).uri).length());
        }
        // The completion dialog reports the photo size first. Its positive button must open the
        // first saved URI with ACTION_VIEW and return the model to READY.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) done.findViewById(android.R.id.message)).getText().toString()
                .startsWith("证件照：295 × 413 像素"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(saved.get(0).uri, view.getData());
        assertEquals(PhotoEditorModel.Phase.READY, model.phase());
    }

    @Test
    public void failedPublishRemovesTheWrittenPhotosAndOffersRetry() throws Exception {
        TestMediaStore media = TestMediaStore.install();
        // refusePublish makes the fake store fail the publish step after the photo bytes have been
        // written.
        media.refusePublish = true;
        open(plainPhoto(), 2);
        Dialog sheet = export();
        sheet.findViewById(R.id.editor_export_save).performClick();
        waitUntil(() -> model.phase() == PhotoEditorModel.Phase.EXPORT_ERROR);
        assertEquals("保存失败，请重试", ((TextView) sheet.findViewById(R.id.editor_export_status)).getText().toString());
        assertEquals("重试", ((TextView) sheet.findViewById(R.id.editor_export_save)).getText().toString());
        // One row was inserted, and the null in its place shows it was removed again after the
        // failed publish.
        assertEquals(1, media.rows.size());
        assertNull(media.rows.get(0));
    }

    @Test
    public void closingTheEditorDeletesItsOwnCameraCaptureOnly() throws Exception {
        // mkdirs must return true, so the capture directory does not exist yet. The second file is
        // placed in its parent, outside the capture directory.
        File captures = CameraCaptureFile.directory(RuntimeEnvironment.getApplication());
        assertTrue(captures.mkdirs());
        File capture = CameraCaptureFile.create(captures);
        File elsewhere = new File(captures.getParentFile(), "portrait_1.jpg");
        // The same photo is opened twice, both times flagged as owned by the editor. The file
        // outside the capture directory must survive the editor's destroy, and the created capture
        // must be deleted.
        for (File file : new File[]{elsewhere, capture}) {
            Files.copy(new File(plainPhoto()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            start(intent(file.getPath(), 2).putExtra(CameraCaptureFile.OWNED_BY_EDITOR, true));
            waitUntil(() -> model.ready());
            activity.finish();
            controller.destroy();
            // For the capture this waits for deletion. For the other file the condition holds at
            // once, and its survival is checked after the loop.
            waitUntil(() -> !capture.exists() || file == elsewhere);
        }
        assertTrue(elsewhere.exists());
        assertFalse(capture.exists());
    }

    // ---- helpers ----

    private Dialog export() {
        // Waiting for both EXPORT_READY and finished print previews ensures the latest dialog is
        // the fully built export sheet.
        activity.findViewById(R.id.save).performClick();
        waitUntil(() -> model.phase() == PhotoEditorModel.Phase.EXPORT_READY && !model.printPreviewsLoading());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the first view under root whose content description contains the text; an empty
     * result fails with the text as the message.
     */
    private static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse(description, found.isEmpty());
        return found.get(0);
    }

    private String facePhoto() throws Exception {
        // Copies the bundled portrait to a cache file because the editor takes a file path in its
        // bitmap extra.
        File file = File.createTempFile("face", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (InputStream in = getClass().getResourceAsStream("/stub/face.jpg")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    private String plainPhoto() throws Exception {
        // A 600 × 800 JPEG with a flat light background and a dark rectangle from (200, 250) to
        // the bottom edge. There is no face in it, so the tests expect the face check to fail on
        // it.
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(180, 160, 140));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(60, 40, 30));
        new Canvas(bitmap).drawRect(200, 250, 400, 800, paint);
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /**
     * Every editor opens with a 295 × 413 target; path may be null, and coordinate is passed
     * through unchanged.
     */
    private static Intent intent(String path, int coordinate) {
        return new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class)
                .putExtra("bitmap", path).putExtra("width", 295).putExtra("height", 413)
                .putExtra("coordinate", coordinate);
    }

    private void start(Intent intent) {
        // setup runs the activity through create, start, resume and visible. The model is then
        // fetched with the activity as owner, giving the same instance the activity uses.
        controller = Robolectric.buildActivity(ApplyActivity.class, intent).setup();
        activity = controller.get();
        model = new ViewModelProvider(activity).get(PhotoEditorModel.class);
    }

    private void open(String path, int coordinate) {
        start(intent(path, coordinate));
        waitUntil(() -> model.ready());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Up to 2400 rounds. Each round runs main-looper tasks due within 50 ms of fake time, then
        // sleeps 25 ms of real time so other threads can progress. The limit is about a minute of
        // real time and two minutes of looper time.
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }
}
