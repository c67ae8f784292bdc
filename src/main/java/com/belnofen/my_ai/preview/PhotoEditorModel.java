/*
 * Holds the state of a photo editor screen: it loads a photo, lets the user swap its background
 * for a colour, place a clothing overlay and pick a JPEG quality with undo and redo, and exports
 * the result as single photos or print sheets. Slow steps run on one worker thread and post their
 * results back to the main looper. Each posted result is dropped unless its captured generation
 * counter still matches. Background replacement is a chain of consent check, JPEG and Base64
 * encoding, face detection, matting and mask decoding. Most changes end in changed(), which bumps
 * the LiveData revision that observers react to. configure runs first and calls start; export goes
 * through prepareExport, then saveExport or chooseDestination and onDestinationSelected, and
 * closeExport returns to READY.
 */
package com.belnofen.my_ai.preview;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.http.ImageApiClient;
import com.belnofen.my_ai.model.SizeCatalog;
import com.belnofen.my_ai.utils.CloudBackgroundConsent;
import com.belnofen.my_ai.utils.DocumentExport;
import com.belnofen.my_ai.utils.PhotoExporter;
import com.belnofen.my_ai.utils.PhotoRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Call;

public final class PhotoEditorModel extends AndroidViewModel {
    /**
     * Values of coordinate. isFullEditor is false for TAB_BACKGROUND, MODE_RESIZE, TAB_CLOTHING
     * and TAB_QUALITY and true for MODE_FULL or any other value. The TAB constants also serve as
     * tab indices.
     */
    public static final int MODE_FULL = 111;
    public static final int MODE_RESIZE = 1;
    public static final String EXTRA_RESIZE_REQUIRES_SIZE = "editor_resize_requires_size";
    public static final int TAB_BACKGROUND = 0;
    public static final int TAB_CLOTHING = 2;
    public static final int TAB_QUALITY = 3;

    /**
     * The editing path runs LOADING to READY or ERROR. The export path runs EXPORTING,
     * EXPORT_READY, SAVING, EXPORTED, and any export or save failure leads to EXPORT_ERROR.
     */
    public enum Phase {LOADING, READY, ERROR, EXPORTING, EXPORT_READY, SAVING, EXPORTED, EXPORT_ERROR}

    /**
     * push drops the oldest entry once a stack holds this many, and restoreHistory keeps only this
     * many of the newest saved entries.
     */
    private static final int HISTORY_LIMIT = 30;
    /**
     * Debounce before the exact export size is computed, so dragging the quality slider does not
     * start a full render for every step.
     */
    private static final long QUALITY_SIZE_DELAY_MS = 150L;

    private final ImageApiClient imageApi;
    /**
     * A single thread runs decoding, renders, mask decoding, exports and file deletion one at a
     * time in submission order, so a long export delays a later preview render.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * cancelWork increments this counter. Load, render, export and save tasks capture it and
     * ignore their result when it has moved on.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Carries only a revision number. Observers re-read the getters when it changes.
     */
    private final MutableLiveData<Integer> updates = new MutableLiveData<>(0);
    /**
     * Kept apart from generation so that cancelling background work leaves renders and exports
     * alone, and the reverse.
     */
    private final AtomicInteger backgroundGeneration = new AtomicInteger();
    private BackgroundStage backgroundStage = BackgroundStage.IDLE;
    private String path;
    private String name;
    private File ownedCameraCapture;
    private int width;
    private int height;
    private int washWidth;
    private int washHeight;
    /**
     * Stays empty while the size is unsupported or while a resize still waits for a size.
     */
    private List<PhotoRenderer.PrintLayout> printLayouts = Collections.emptyList();
    /**
     * The network call in flight for detection or matting, so stopBackgroundRequest can cancel it.
     */
    private Call backgroundCall;
    private Bitmap source;
    private Bitmap mask;
    /**
     * Either source itself or a downscaled composite made from source and mask by render.
     */
    private Bitmap preview;
    private Phase phase = Phase.LOADING;
    /**
     * A string resource shown in the ERROR and EXPORT_ERROR phases.
     */
    private int error = R.string.editor_load_failed;
    private int color = Color.rgb(67, 142, 219);
    private int quality = 100;
    /**
     * -1 means no garment, and garment(int) then returns null.
     */
    private int garment = -1;
    private PhotoRenderer.Clothing clothing = PhotoRenderer.Clothing.initial();
    private Bitmap[] garments;
    /**
     * The mode read from the arguments. It decides whether tabs can be switched and which tab is
     * shown.
     */
    private int coordinate;
    private int tab;
    private boolean prepareBackgroundOnLoad;
    /**
     * A colour chosen before a mask exists. applyBackground applies it after matting succeeds, and
     * cancel, decline and dismiss clear it.
     */
    private Integer pendingBackgroundColor;
    /**
     * Can be true while mask is still null, for example after restoring state. restore and start
     * then request matting again.
     */
    private boolean useBackground;
    private int backgroundError;
    private boolean exportSingle = true;
    private PhotoRenderer.PrintLayout printLayout;
    private boolean legacyPrint;
    private PhotoExporter.Prepared prepared;
    private Map<PhotoRenderer.PrintLayout, Bitmap> printPreviews;
    private List<PhotoExporter.Saved> saved;
    private boolean configured;
    /**
     * True while a preview composite is on the worker, which makes ready() false.
     */
    private boolean rendering;
    private boolean resizeRequiresSize;
    /**
     * Each render bumps this value, so a newer render in the same generation overrides an older
     * one that finishes later.
     */
    private int renderRevision;
    private int revision;
    /**
     * -1 means no slider preview is active, and displayedQuality then falls back to quality.
     */
    private int draftQuality = -1;
    private long qualitySizeBytes;
    /**
     * Volatile because the worker compares it with the request it is rendering to notice that a
     * newer request has replaced it.
     */
    private volatile ExportPhoto qualitySizeRequest;
    /**
     * Only one size computation runs at a time. A request made meanwhile is rescheduled when the
     * running one finishes.
     */
    private boolean qualitySizeRunning;
    /**
     * Kept as one Runnable instance so that removeCallbacks can match what postDelayed queued. A
     * new method reference each time would not match.
     */
    private final Runnable calculateQualitySize = this::calculateQualitySize;
    /**
     * The state when the current tab was entered or confirmed. cancelTool rolls the tab's own
     * fields back to it.
     */
    private EditState toolBaseline;
    /**
     * True from chooseDestination until onDestinationSelected, and it blocks the other export
     * actions while a picker is open.
     */
    private boolean choosingDestination;
    private final ArrayList<EditState> undo = new ArrayList<>();
    private final ArrayList<EditState> redo = new ArrayList<>();
    /**
     * Stops detection or matting in progress as soon as the consent preference is revoked
     * elsewhere.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener consentListener =
            (preferences, key) -> {
                if (preparingBackground() && !CloudBackgroundConsent.isGranted(getApplication())) cancelBackground();
            };

    /**
     * Uses the shared API client. The package-private constructor accepts another client instead.
     */
    public PhotoEditorModel(@NonNull Application application) {
        this(application, ImageApiClient.shared());
    }

    PhotoEditorModel(@NonNull Application application, ImageApiClient imageApi) {super(application);
        this.imageApi = imageApi;
    }

    public LiveData<Integer> updates() {return updates;}

    public Phase phase() {return phase;}

    public Bitmap preview() {return preview;}

    public Bitmap source() {return source;}

    public Bitmap garment() {return garment(garment);}

    /**
     * Returns null until start has loaded the garments or when the index is negative.
     */
    Bitmap garment(int index) {return garments == null || index < 0 ? null : garments[index];}

    public PhotoRenderer.Clothing clothing() {return clothing;}

    public int width() {return width;}

    public int height() {return height;}

    public int quality() {return quality;}

    int displayedQuality() {return draftQuality < 0 ? quality : draftQuality;}

    long qualitySizeBytes() {return qualitySizeBytes;}

    public int color() {return color;}

    public int tab() {return tab;}

    public int coordinate() {return coordinate;}

    /**
     * MODE_FULL, or any value that is not one of the four single-tool values, allows switching
     * tabs.
     */
    public boolean isFullEditor() {
        return coordinate != TAB_BACKGROUND && coordinate != MODE_RESIZE
                && coordinate != TAB_CLOTHING && coordinate != TAB_QUALITY;
    }

    public int garmentIndex() {return garment;}

    public String name() {return name;}

    public int error() {return error;}

    public boolean canUseOriginal() {return source != null;}

    public boolean hasAppliedBackground() {return useBackground && mask != null;}

    public boolean awaitingBackgroundConsent() {return backgroundStage == BackgroundStage.AWAITING_CONSENT;}

    public boolean preparingBackground() {return backgroundStage == BackgroundStage.DETECTING || backgroundStage == BackgroundStage.MATTING;}

    public int backgroundStatus() {
        if (backgroundStage == BackgroundStage.DETECTING) return R.string.editor_detecting;
        return backgroundStage == BackgroundStage.MATTING ? R.string.editor_matting : 0;
    }

    public int backgroundError() {return backgroundError;}

    public boolean ready() {return phase == Phase.READY && !rendering;}

    private boolean canEdit() {return ready() && !awaitingBackgroundConsent();}

    /**
     * Export also needs no background in progress and, in resize mode, a chosen size.
     */
    public boolean canExport() {return canEdit() && !preparingBackground() && !resizeRequiresSize;}

    boolean resizeRequiresSize() {return resizeRequiresSize;}

    boolean canSelectResizeSize() {return coordinate == MODE_RESIZE && canEdit();}

    /**
     * True for a legacy sheet from prepareExport(boolean) as well as for a chosen print layout.
     */
    public boolean print() {return legacyPrint || printLayout != null;}

    public boolean exportSingle() {return exportSingle;}

    public PhotoRenderer.PrintLayout printLayout() {return printLayout;}

    public List<PhotoRenderer.PrintLayout> printLayouts() {return printLayouts;}

    public Bitmap printPreview(PhotoRenderer.PrintLayout layout) {
        return layout == null || printPreviews == null ? null : printPreviews.get(layout);
    }

    /**
     * Previews are built during EXPORTING, and only when layouts exist and none were cached.
     */
    public boolean printPreviewsLoading() {
        return phase == Phase.EXPORTING && printPreviews == null && !printLayouts.isEmpty();
    }

    public PhotoExporter.Prepared prepared() {return prepared;}

    boolean choosingDestination() {return choosingDestination;}

    public List<PhotoExporter.Saved> saved() {return saved;}

    public boolean canUndo() {return canEdit() && !undo.isEmpty();}

    public boolean canRedo() {return canEdit() && !redo.isEmpty();}

    /**
     * Runs only once per model, so later calls from a recreated screen keep the live state. A
     * restored bundle wins over the launch arguments. Missing keys fall back to a 295 by 413 size,
     * MODE_FULL, quality 100 and no garment.
     */
    public void configure(@Nullable Bundle arguments, @Nullable Bundle restored) {
        if (configured) return;
        configured = true;
        CloudBackgroundConsent.addListener(getApplication(), consentListener);
        Bundle values = restored == null ? arguments : restored;
        path = values.getString("bitmap");
        if (values.getBoolean("editor_owns_camera_capture")) {
            ownedCameraCapture = CameraCaptureFile.ownedFile(getApplication(), path);
        }
        name = values.getString("name", getApplication().getString(R.string.home_editorial_one_inch));
        width = values.getInt("width", 295);
        height = values.getInt("height", 413);
        washWidth = values.getInt("WashX", 0);
        washHeight = values.getInt("WashY", 0);
        coordinate = values.getInt("coordinate", MODE_FULL);
        // The flag only counts in MODE_RESIZE. Without a size, print layouts are built later by
        // selectResizeSize.
        resizeRequiresSize = coordinate == MODE_RESIZE && values.getBoolean(EXTRA_RESIZE_REQUIRES_SIZE);
        if (!resizeRequiresSize) printLayouts = buildPrintLayouts();
        boolean requestedFull = coordinate == TAB_BACKGROUND || coordinate == MODE_FULL;
        int requestedTab = values.getInt("editor_tab", coordinate);
        // In the full editor an unsupported tab falls back to TAB_BACKGROUND. Other modes show the
        // tab equal to their coordinate.
        tab = isFullEditor() ? supportedTab(requestedTab) : coordinate;
        color = values.getInt("editor_color", color);
        // A fresh launch starts without a background, which is applied once matting finishes. Only
        // restored state can turn it on directly.
        useBackground = restored != null && values.getBoolean("editor_apply_background", requestedFull);
        // MODE_FULL and TAB_BACKGROUND ask for matting after load unless the bundle says
        // otherwise.
        prepareBackgroundOnLoad = values.getBoolean("editor_prepare_background", requestedFull);
        if (values.containsKey("editor_pending_background_color")) {
            pendingBackgroundColor = values.getInt("editor_pending_background_color");
        }
        // Clamped to 30 to 100. A saved 10 becomes 30, and 120 becomes 100.
        quality = Math.max(30, Math.min(100, values.getInt("editor_quality", quality)));
        garment = ClothingTemplate.validIndexOrNone(values.getInt("editor_garment", -1));
        clothing = new PhotoRenderer.Clothing(
                values.getFloat("editor_clothing_x", 0.5f),
                values.getFloat("editor_clothing_y", 0.84f),
                values.getFloat("editor_clothing_width", 0.95f));
        EditState current = new EditState(this);
        restoreHistory(values, "editor_undo", undo, requestedFull, current);
        restoreHistory(values, "editor_redo", redo, requestedFull, current);
        Bundle baseline = values.getBundle("editor_tool_baseline");
        // The saved baseline is used only when the requested tab survived unchanged. If tab 1 was
        // mapped to TAB_BACKGROUND, the current state becomes the baseline.
        toolBaseline = baseline == null || requestedTab != tab
                ? current : new EditState(baseline, requestedFull);
        start();
    }

    /**
     * Writes the keys configure reads, so a recreated model resumes with the same size, mode,
     * edits and history.
     */
    public void saveState(@NonNull Bundle state) {
        state.putString("bitmap", path);
        state.putString("name", name);
        state.putBoolean("editor_owns_camera_capture", ownedCameraCapture != null);
        state.putInt("width", width);
        state.putInt("height", height);
        state.putInt("WashX", washWidth);
        state.putInt("WashY", washHeight);
        state.putInt("coordinate", coordinate);
        state.putInt("editor_tab", tab);
        state.putBoolean(EXTRA_RESIZE_REQUIRES_SIZE, resizeRequiresSize);
        state.putInt("editor_color", color);
        state.putInt("editor_quality", quality);
        state.putBoolean("editor_apply_background", useBackground);
        // The mask is not saved. If a background was pending, waiting for consent, in progress or
        // already applied, the restored model asks for matting again after load.
        boolean prepareBackground = prepareBackgroundOnLoad || preparingBackground()
                || awaitingBackgroundConsent();
        state.putBoolean("editor_prepare_background",
                prepareBackground || hasAppliedBackground());
        // A pending colour is kept only when matting will run again to consume it.
        if (prepareBackground && pendingBackgroundColor != null) {
            state.putInt("editor_pending_background_color", pendingBackgroundColor);
        }
        state.putInt("editor_garment", garment);
        state.putFloat("editor_clothing_x", clothing.x);
        state.putFloat("editor_clothing_y", clothing.y);
        state.putFloat("editor_clothing_width", clothing.width);
        state.putParcelableArrayList("editor_undo", historyBundles(undo));
        state.putParcelableArrayList("editor_redo", historyBundles(redo));
        if (toolBaseline != null) state.putBundle("editor_tool_baseline", toolBaseline.bundle());
    }

    private static ArrayList<Bundle> historyBundles(List<EditState> states) {
        ArrayList<Bundle> bundles = new ArrayList<>();
        for (EditState state : states) bundles.add(state.bundle());
        return bundles;
    }

    /**
     * Restores at most HISTORY_LIMIT newest entries and skips null bundles. Each entry is appended
     * only if it differs from the last one kept. A final entry equal to the current state is
     * removed so that undo always changes something. Saved [A, A, B] with current state B gives
     * [A].
     */
    private static void restoreHistory(Bundle state, String key, ArrayList<EditState> target,
            boolean defaultBackground, EditState current) {
        ArrayList<Bundle> saved = state.getParcelableArrayList(key);
        if (saved == null) return;
        for (int index = Math.max(0, saved.size() - HISTORY_LIMIT); index < saved.size(); index++) {
            Bundle bundle = saved.get(index);
            if (bundle == null) continue;
            EditState entry = new EditState(bundle, defaultBackground);
            if (target.isEmpty() || !entry.same(target.get(target.size() - 1))) target.add(entry);
        }
        if (!target.isEmpty() && current.same(target.get(target.size() - 1))) {
            target.remove(target.size() - 1);
        }
    }

    /**
     * Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
     */
    private static boolean sameClothing(PhotoRenderer.Clothing first, PhotoRenderer.Clothing second) {
        return Float.compare(first.x, second.x) == 0
                && Float.compare(first.y, second.y) == 0
                && Float.compare(first.width, second.width) == 0;
    }

    /**
     * Drops the oldest entry at index 0 when the stack is full, so the newest 30 states remain.
     */
    private static void push(ArrayList<EditState> history, EditState state) {
        if (history.size() == HISTORY_LIMIT) history.remove(0);
        history.add(state);
    }

    /**
     * Adds nothing when the edit left the state unchanged. Any real new edit clears the redo
     * stack.
     */
    private void record(EditState before) {
        EditState current = new EditState(this);
        if (before.same(current)) return;
        push(undo, before);
        redo.clear();
    }

    /**
     * If the state wants a background but there is no mask and none is being prepared, matting
     * restarts with the restored colour, because pendingBackgroundColor is cleared. Otherwise a
     * new composite is rendered only when the colour or background use changed, and other fields
     * just notify.
     */
    private void restore(EditState state) {
        boolean backgroundChanged = color != state.color || useBackground != state.useBackground;
        draftQuality = -1;
        color = state.color;
        quality = state.quality;
        garment = state.garment;
        clothing = state.clothing;
        useBackground = state.useBackground;
        if (useBackground && mask == null && !preparingBackground()) {
            pendingBackgroundColor = null;
            requestBackground();
        } else if (backgroundChanged) render();
        else changed();
    }

    public void undo() {
        if (!canUndo()) return;
        // The current state goes onto the redo stack before it is replaced, so redo can return to
        // it.
        push(redo, new EditState(this));
        restore(undo.remove(undo.size() - 1));
    }

    public void redo() {
        if (!canRedo()) return;
        // Mirrors undo: the current state goes onto the undo stack before a redo entry is
        // restored.
        push(undo, new EditState(this));
        restore(redo.remove(redo.size() - 1));
    }

    /**
     * Moves the baseline forward without a history entry. Undo still holds the edits made under
     * the tool.
     */
    public void confirmTool() {
        if (!canEdit()) return;
        toolBaseline = new EditState(this);
        changed();
    }

    /**
     * Reverts only the fields the current tab owns. The state before cancelling is recorded, so
     * the cancel itself can be undone. Only the background tab needs a new composite.
     */
    public void cancelTool() {
        if (!canEdit() || toolBaseline == null) return;
        EditState current = new EditState(this);
        EditState baseline = toolBaseline;
        if (tab == TAB_BACKGROUND) {
            color = baseline.color;
            useBackground = baseline.useBackground;
        } else if (tab == TAB_CLOTHING) {
            garment = baseline.garment;
            clothing = baseline.clothing;
        } else if (tab == TAB_QUALITY) {
            quality = baseline.quality;
        }
        EditState restored = new EditState(this);
        if (current.same(restored)) return;
        record(current);
        toolBaseline = restored;
        if (tab == TAB_BACKGROUND) render();
        else changed();
    }

    /**
     * Must run on the main thread, because setValue requires it. The size estimate is refreshed
     * first so observers never read a stale byte count.
     */
    private void changed() {
        refreshQualitySize();
        updates.setValue(++revision);
    }

    /**
     * Returns the new generation, which the caller captures for its own task.
     */
    private int cancelWork() {return generation.incrementAndGet();}

    /**
     * Bumping the background generation makes any in-flight encoding, callback or mask decode drop
     * out at its next check.
     */
    private void stopBackgroundRequest() {
        backgroundGeneration.incrementAndGet();
        backgroundStage = BackgroundStage.IDLE;
        if (backgroundCall != null) {
            backgroundCall.cancel();
            backgroundCall = null;
        }
    }

    /**
     * Restarts loading from path. Any in-flight work is invalidated and the mask is discarded. If
     * a background was wanted, pending or applied, that intent carries over into
     * prepareBackgroundOnLoad, so matting is requested again after decode.
     */
    public void start() {
        int id = cancelWork();
        prepareBackgroundOnLoad |= preparingBackground() || awaitingBackgroundConsent()
                || hasAppliedBackground();
        stopBackgroundRequest();
        backgroundError = 0;
        phase = Phase.LOADING;
        rendering = false;
        mask = null;
        changed();
        if (path == null) {
            fail(id, R.string.editor_load_failed);
            return;
        }
        // A resize still waiting for its size skips the supports check and decodes at the current
        // width and height.
        if (width <= 0 || height <= 0
                || !resizeRequiresSize && !PhotoRenderer.supports(width, height)) {
            fail(id, R.string.editor_invalid_size);
            return;
        }
        int targetWidth = width;
        int targetHeight = height;
        worker.execute(() -> {
            try {
                Bitmap decoded = PhotoRenderer.decode(path, targetWidth, targetHeight, true);
                // Garments are decoded only on the first load and reused on later starts.
                Bitmap[] loadedGarments = garments == null ? loadGarments() : garments;
                main.post(() -> {
                    // A newer start, useOriginal, export or discard has superseded this load.
                    if (id != generation.get()) return;
                    source = decoded;
                    preview = decoded;
                    garments = loadedGarments;
                    phase = Phase.READY;
                    boolean prepareBackground = prepareBackgroundOnLoad;
                    prepareBackgroundOnLoad = false;
                    if (prepareBackground) requestBackground();
                    else changed();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                main.post(() -> fail(id, R.string.editor_load_failed));
            }
        });
    }

    /**
     * Decodes each template twice: first only its bounds, then downsampled by a power of two until
     * its longest side is 768 or less. For a 2000 pixel side, 2000 and 1000 exceed 768, so the
     * sample is 4 and the side becomes 500. inScaled false keeps the size independent of screen
     * density.
     */
    private Bitmap[] loadGarments() {
        Bitmap[] loaded = new Bitmap[ClothingTemplate.count()];
        for (int index = 0; index < loaded.length; index++) {
            int resource = ClothingTemplate.at(index).imageId;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            bounds.inScaled = false;
            BitmapFactory.decodeResource(getApplication().getResources(), resource, bounds);
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 768) sample *= 2;
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = sample;
            loaded[index] = BitmapFactory.decodeResource(getApplication().getResources(),
                    resource, bounds);
        }
        return loaded;
    }

    /**
     * Ignored until the photo is loaded and while a request is running. Without consent the stage
     * stops at AWAITING_CONSENT until grant or decline. Otherwise the photo is encoded as quality
     * 92 JPEG and Base64 without line wraps on the worker, and then handed to detect on the main
     * thread.
     */
    private void requestBackground() {
        if (!ready() || source == null || preparingBackground()) return;
        backgroundError = 0;
        if (!CloudBackgroundConsent.isGranted(getApplication())) {
            backgroundStage = BackgroundStage.AWAITING_CONSENT;
            changed();
            return;
        }
        int id = backgroundGeneration.incrementAndGet();
        Bitmap input = source;
        backgroundStage = BackgroundStage.DETECTING;
        changed();
        worker.execute(() -> {
            // The request may have been cancelled before the worker reached this task.
            if (id != backgroundGeneration.get()) return;
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!input.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                    throw new IOException("Cannot encode request photo");
                }
                String image = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                main.post(() -> {
                    if (id == backgroundGeneration.get()) detect(id, image);
                });
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                main.post(() -> failBackground(id, R.string.editor_response_failed));
            }
        });
    }

    /**
     * The client's callback is bounced to the main thread before state is read. Only the exact
     * text YES goes on to matting; any other answer is reported as no face.
     */
    private void detect(int id, String image) {
        if (!canContinueBackground(id)) return;
        backgroundCall = imageApi.detectFace(image, (result, exception) -> main.post(() -> {
            if (!canContinueBackground(id)) return;
            if (exception != null) failBackground(id, R.string.editor_network_failed);
            else if (!"YES".equals(result)) failBackground(id, R.string.editor_no_face);
            else matting(id, image);
        }));
    }

    /**
     * Sends the same encoded image for matting and decodes the Base64 reply on the worker. A reply
     * whose bounds cannot be read counts as a failure. The sample doubles until the pixel count is
     * at most 2,000,000: 3000 by 2000 is 6,000,000, so sample 2 gives 1500 by 1000. The long cast
     * keeps the product of large sides from overflowing.
     */
    private void matting(int id, String image) {
        if (!canContinueBackground(id)) return;
        backgroundStage = BackgroundStage.MATTING;
        changed();
        backgroundCall = imageApi.matting(image, (encoded, exception) -> main.post(() -> {
            if (!canContinueBackground(id)) return;
            if (exception != null) {
                failBackground(id, R.string.editor_network_failed);
                return;
            }
            worker.execute(() -> {
                if (id != backgroundGeneration.get()) return;
                try {
                    byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(decoded, 0, decoded.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid mask");
                    int sample = 1;
                    while (((long) (bounds.outWidth / sample)) * (bounds.outHeight / sample)
                            > 2_000_000L) sample *= 2;
                    bounds.inJustDecodeBounds = false;
                    bounds.inSampleSize = sample;
                    Bitmap decodedMask = BitmapFactory.decodeByteArray(
                            decoded, 0, decoded.length, bounds);
                    if (decodedMask == null) throw new IOException("Invalid mask");
                    main.post(() -> {
                        // The request was cancelled while decoding, so the new mask is recycled
                        // instead of kept.
                        if (!canContinueBackground(id)) {
                            decodedMask.recycle();
                            return;
                        }
                        mask = decodedMask;
                        backgroundCall = null;
                        backgroundStage = BackgroundStage.IDLE;
                        // The stage goes back to IDLE first, because applyBackground leads to
                        // render, which must not see a running request.
                        applyBackground();
                    });
                } catch (IOException | RuntimeException | OutOfMemoryError failure) {
                    main.post(() -> failBackground(id, R.string.editor_response_failed));
                }
            });
        }));
    }

    /**
     * Checked at every step, so revoking consent halfway cancels the whole request instead of
     * sending the next call.
     */
    private boolean canContinueBackground(int id) {
        if (id != backgroundGeneration.get()) return false;
        if (CloudBackgroundConsent.isGranted(getApplication())) return true;
        cancelBackground();
        return false;
    }

    /**
     * Only answers a consent prompt that is actually showing, and then starts the request at once.
     */
    public void grantBackgroundConsent() {
        if (!awaitingBackgroundConsent() || !ready()) return;
        CloudBackgroundConsent.grant(getApplication());
        requestBackground();
    }

    /**
     * Revoking also turns the background off, so the photo stays as loaded.
     */
    public void declineBackgroundConsent() {
        if (!awaitingBackgroundConsent()) return;
        CloudBackgroundConsent.revoke(getApplication());
        stopBackgroundRequest();
        pendingBackgroundColor = null;
        useBackground = false;
        changed();
    }

    /**
     * Failures of a superseded request are ignored. The error stays until retryBackground or
     * dismissBackgroundError.
     */
    private void failBackground(int id, int message) {
        if (id != backgroundGeneration.get()) return;
        stopBackgroundRequest();
        backgroundError = message;
        changed();
    }

    public void cancelBackground() {
        if (!preparingBackground()) return;
        stopBackgroundRequest();
        pendingBackgroundColor = null;
        changed();
    }

    public void retryBackground() {if (backgroundError != 0) requestBackground();}

    public void dismissBackgroundError() {
        if (backgroundError == 0) return;
        backgroundError = 0;
        pendingBackgroundColor = null;
        changed();
    }

    /**
     * Phase changes only when the failure belongs to the current generation.
     */
    private void fail(int id, int message) {
        if (id != generation.get()) return;
        rendering = false;
        error = message;
        phase = Phase.ERROR;
        changed();
    }

    /**
     * cancelWork first invalidates a load, render or export in flight. With no source, load never
     * completed, so the screen shows a cancelled error. Passing the fresh generation makes fail
     * apply. Otherwise background work stops and the plain source is shown.
     */
    public void useOriginal() {
        cancelWork();
        if (source == null) {
            fail(generation.get(), R.string.editor_cancelled);
            return;
        }
        stopBackgroundRequest();
        pendingBackgroundColor = null;
        backgroundError = 0;
        useBackground = false;
        phase = Phase.READY;
        render();
    }

    /**
     * Unsupported values are mapped first. Switching is ignored outside the full editor and while
     * consent is pending. The new tab starts with the current state as its baseline and no slider
     * preview.
     */
    public void selectTab(int selected) {
        selected = supportedTab(selected);
        if (!isFullEditor() || selected == tab || awaitingBackgroundConsent()) return;
        draftQuality = -1;
        tab = selected;
        toolBaseline = new EditState(this);
        changed();
    }

    /**
     * True only when a size is already chosen and it matches both the dimensions and the title
     * stored in name.
     */
    boolean matchesResizeSize(Resource size) {
        return !resizeRequiresSize
                && width == size.getW() && height == size.getH()
                && SizeCatalog.displayTitle(size).equals(name);
    }

    /**
     * Allowed during LOADING as well as when editable, so a size can be picked before the first
     * decode ends. Negative margins are clamped to 0. Layouts are rebuilt and cached previews
     * dropped because they depend on the size.
     */
    boolean selectResizeSize(Resource size) {
        if (coordinate != MODE_RESIZE || phase != Phase.LOADING && !canEdit()
                || !PhotoRenderer.supports(size.getW(), size.getH())) return false;
        name = SizeCatalog.displayTitle(size);
        width = size.getW();
        height = size.getH();
        washWidth = Math.max(0, size.getWash_w());
        washHeight = Math.max(0, size.getWash_y());
        resizeRequiresSize = false;
        printLayouts = buildPrintLayouts();
        printPreviews = null;
        changed();
        return true;
    }

    /**
     * Ignored while matting runs or when the same colour is already applied. Without a mask the
     * colour waits in pendingBackgroundColor until matting finishes; with one it applies at once.
     */
    public void selectColor(int selected) {
        if (!canEdit() || preparingBackground()
                || hasAppliedBackground() && color == selected) return;
        pendingBackgroundColor = selected;
        if (mask == null) requestBackground();
        else applyBackground();
    }

    /**
     * The colour and the background switch change together as one undo entry, and the composite is
     * rendered again.
     */
    private void applyBackground() {
        EditState before = new EditState(this);
        if (pendingBackgroundColor != null) color = pendingBackgroundColor;
        pendingBackgroundColor = null;
        backgroundError = 0;
        useBackground = true;
        record(before);
        render();
    }

    /**
     * An index that validIndexOrNone does not keep becomes -1. Choosing a garment resets its
     * placement to the template's initial one, so reselecting the same garment after moving it is
     * recorded as an edit.
     */
    public void selectGarment(int selected) {
        if (!canEdit()) return;
        EditState before = new EditState(this);
        selected = ClothingTemplate.validIndexOrNone(selected);
        garment = selected;
        clothing = selected < 0
                ? PhotoRenderer.Clothing.initial() : ClothingTemplate.at(selected).initialPlacement;
        if (before.same(new EditState(this))) return;
        record(before);
        changed();
    }

    /**
     * Checks phase directly instead of canEdit, so the overlay can move while a preview render is
     * running. Each distinct move is its own undo entry.
     */
    public void moveClothing(PhotoRenderer.Clothing next) {
        if (phase != Phase.READY || awaitingBackgroundConsent() || garment < 0 || next == null
                || sameClothing(clothing, next)) return;
        EditState before = new EditState(this);
        clothing = next;
        record(before);
        changed();
    }

    /**
     * Clamped like configure. An unchanged or blocked value only clears the slider preview, with
     * no history entry.
     */
    public void setQuality(int selected) {
        selected = Math.max(30, Math.min(100, selected));
        if (!canEdit() || quality == selected) {
            clearQualityPreview();
            return;
        }
        draftQuality = -1;
        EditState before = new EditState(this);
        quality = selected;
        record(before);
        changed();
    }

    /**
     * Shows a slider value without recording history. setQuality or clearQualityPreview ends the
     * preview.
     */
    void previewQuality(int selected) {
        if (!canEdit() || displayedQuality() == selected) return;
        draftQuality = selected;
        changed();
    }

    /**
     * Notifies only if the preview showed a value other than the committed quality.
     */
    void clearQualityPreview() {
        if (draftQuality < 0) return;
        int draft = draftQuality;
        draftQuality = -1;
        if (draft != quality) changed();
    }

    /**
     * An estimate is wanted only on the quality tab while export is allowed. An identical request
     * keeps the current estimate. A new one resets the bytes to 0 and schedules a computation
     * after the debounce, cancelling any earlier schedule.
     */
    private void refreshQualitySize() {
        ExportPhoto request = tab == TAB_QUALITY && canExport()
                ? new ExportPhoto(displayedQuality()) : null;
        if (request == null ? qualitySizeRequest == null : request.same(qualitySizeRequest)) {
            return;
        }
        qualitySizeRequest = request;
        qualitySizeBytes = 0;
        main.removeCallbacks(calculateQualitySize);
        if (request != null) main.postDelayed(calculateQualitySize, QUALITY_SIZE_DELAY_MS);
    }

    /**
     * Renders the exact export image on the worker and measures its JPEG size. The render is
     * abandoned once a newer request replaces this one. On failure the result is -1. When the
     * request has changed by completion, the newest one is scheduled again.
     */
    private void calculateQualitySize() {
        ExportPhoto request = qualitySizeRequest;
        if (request == null || qualitySizeRunning) return;
        qualitySizeRunning = true;
        worker.execute(() -> {
            Bitmap rendered = null;
            long bytes = -1;
            try {
                rendered = request.render(() -> request != qualitySizeRequest);
                if (rendered != null && request == qualitySizeRequest) {
                    bytes = PhotoExporter.singlePhotoBytes(rendered, request.jpegQuality);
                }
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                // The size label simply stays unavailable if one exact render fails.
            } finally {
                if (rendered != null) rendered.recycle();
            }
            long result = bytes;
            main.post(() -> {
                qualitySizeRunning = false;
                if (request == qualitySizeRequest) {
                    qualitySizeBytes = result;
                    changed();
                } else if (qualitySizeRequest != null) {
                    main.removeCallbacks(calculateQualitySize);
                    main.postDelayed(calculateQualitySize, QUALITY_SIZE_DELAY_MS);
                }
            });
        });
    }

    /**
     * Without an active mask, preview is the source itself, with no worker step. Otherwise the
     * composite fits the longest side within 1000 and is never enlarged. A 3000 by 2000 source
     * gives a ratio of 1/3 and a 1000 by 667 preview. The max with 1 keeps a side from rounding to
     * zero.
     */
    private void render() {
        int id = generation.get();
        int revision = ++renderRevision;
        Bitmap original = source;
        Bitmap layer = useBackground ? mask : null;
        if (layer == null) {
            preview = original;
            rendering = false;
            changed();
            return;
        }
        int selectedColor = color;
        int target = 1000;
        float ratio = Math.min(1f, target / (float) Math.max(original.getWidth(), original.getHeight()));
        int previewWidth = Math.max(1, Math.round(original.getWidth() * ratio));
        int previewHeight = Math.max(1, Math.round(original.getHeight() * ratio));
        rendering = true;
        changed();
        worker.execute(() -> {
            try {
                Bitmap result = PhotoRenderer.render(original, layer, selectedColor,
                        previewWidth, previewHeight, null, clothing);
                main.post(() -> {
                    // A newer generation or a newer render has taken over, so this result is
                    // discarded.
                    if (id != generation.get() || revision != renderRevision) return;
                    preview = result;
                    rendering = false;
                    changed();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                main.post(() -> {
                    // Only the latest render reports a failure, and fail also checks the
                    // generation.
                    if (revision == renderRevision) fail(id, R.string.editor_render_failed);
                });
            }
        });
    }

    /**
     * When the stored WashX and WashY values agree with the pixel aspect within 5 percent, they
     * set the printed photo size at 300 dpi; otherwise the pixel size is used. For 295 by 413 with
     * 25 by 35 the agreement is exactly 1.0, giving 295 by 413 pixels. Each paper adds its layouts
     * for that size.
     */
    private List<PhotoRenderer.PrintLayout> buildPrintLayouts() {
        if (!PhotoRenderer.supports(width, height)) return Collections.emptyList();
        int photoWidth = width;
        int photoHeight = height;
        if (washWidth > 0 && washHeight > 0) {
            double aspectAgreement = (double) washWidth * height / ((double) washHeight * width);
            if (aspectAgreement >= 0.95 && aspectAgreement <= 1.05) {
                // Millimetres to pixels at 300 dpi.
                photoWidth = (int) Math.min(Integer.MAX_VALUE,
                        Math.round(washWidth * 11.811023622047244));
                photoHeight = (int) Math.min(Integer.MAX_VALUE,
                        Math.round(washHeight * 11.811023622047244));
            }
        }
        List<PhotoRenderer.PrintLayout> options = new ArrayList<>();
        for (PhotoRenderer.PrintPaper paper : PhotoRenderer.PrintPaper.values()) {
            options.addAll(paper.layouts(photoWidth, photoHeight));
        }
        return Collections.unmodifiableList(options);
    }

    public void prepareExport(boolean single) {
        // Always builds a single photo. legacyPrint is set when the argument is true and the size
        // supports a sheet.
        prepareExport(true, null, single && PhotoRenderer.supportsSheet(width, height));
    }

    public void prepareExport(boolean single, PhotoRenderer.PrintLayout sheet) {
        // Only a layout from the current printLayouts can be used, since previews and sizes derive
        // from that list.
        if (sheet != null && !printLayouts.contains(sheet)) return;
        prepareExport(single, sheet, false);
    }

    /**
     * Runs from an editable state or again from an export phase, for example to switch layouts. It
     * is blocked while a picker is open. A slider preview is committed first. The old export is
     * closed on the worker. One full-size render is shared by the previews and the prepared files.
     * With nothing to build, only previews are made.
     */
    private void prepareExport(boolean single, PhotoRenderer.PrintLayout sheet, boolean legacy) {
        if (choosingDestination) return;
        if (!canExport() && phase != Phase.EXPORTING && phase != Phase.EXPORT_READY
                && phase != Phase.EXPORT_ERROR) return;
        int currentQuality = draftQuality;
        if (currentQuality >= 0) setQuality(currentQuality);
        exportSingle = single;
        printLayout = sheet;
        legacyPrint = legacy;
        int id = cancelWork();
        ExportPhoto request = new ExportPhoto(quality);
        List<PhotoRenderer.PrintLayout> layouts = printLayouts;
        boolean previews = printPreviews == null && !layouts.isEmpty();
        boolean build = single || sheet != null || legacy;
        PhotoExporter.Prepared previous = prepared;
        prepared = null;
        phase = Phase.EXPORTING;
        changed();
        worker.execute(() -> {
            // Closing here, on the worker, keeps that work off the main thread.
            if (previous != null) previous.close();
            Bitmap photo = null;
            PhotoExporter.Prepared result = null;
            try {
                if (id != generation.get()) return;
                if (previews || build) {
                    photo = request.render(() -> id != generation.get());
                    if (photo == null) return;
                }
                if (previews) preparePrintPreviews(id, photo, layouts);
                if (build) {
                    result = legacy ? PhotoExporter.prepare(getApplication(), photo, request.jpegQuality,
                            true, () -> id != generation.get()) : PhotoExporter.prepare(getApplication(), photo,
                            request.jpegQuality, single, sheet, () -> id != generation.get());
                }
                // If the export was superseded while this result was posted, the result is closed
                // instead of kept.
                PhotoExporter.Prepared prepared = result;
                main.post(() -> {
                    if (id != generation.get()) {
                        if (prepared != null) prepared.close();
                        return;
                    }
                    this.prepared = prepared;
                    phase = Phase.EXPORT_READY;
                    changed();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                if (result != null) result.close();
                main.post(() -> exportFailed(id));
            } finally {
                // The full-size photo is recycled on every path, including cancellation and
                // failure.
                if (photo != null) photo.recycle();
            }
        });
    }

    /**
     * Draws one sheet preview per layout at 700. An identity map is enough because lookups use the
     * same layout objects from printLayouts. Previews drawn before a failure or cancellation are
     * kept, but they are recycled if the export was superseded.
     */
    private void preparePrintPreviews(int id, Bitmap photo,
            List<PhotoRenderer.PrintLayout> layouts) {
        Map<PhotoRenderer.PrintLayout, Bitmap> result = new IdentityHashMap<>();
        try {
            for (PhotoRenderer.PrintLayout layout : layouts) {
                if (id != generation.get()) break;
                result.put(layout, PhotoRenderer.sheet(photo, layout, 700));
            }
        } catch (IOException | RuntimeException | OutOfMemoryError exception) {
            // Previews rendered before the failure are still shown.
        }
        main.post(() -> {
            if (id != generation.get()) {
                for (Bitmap cached : result.values()) cached.recycle();
                return;
            }
            printPreviews = result;
            changed();
        });
    }

    /**
     * Android versions below Q get a different message.
     */
    private void exportFailed(int id) {
        if (id != generation.get()) return;
        error = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? R.string.editor_export_document_failed : R.string.editor_export_failed;
        phase = Phase.EXPORT_ERROR;
        changed();
    }

    public void saveExport() {saveExport(null, false);}

    /**
     * Returns the prepared export for the caller to launch a picker with, or null when no export
     * is ready or a picker is already open.
     */
    PhotoExporter.Prepared chooseDestination() {
        if (choosingDestination || phase != Phase.EXPORT_READY || prepared == null) return null;
        choosingDestination = true;
        changed();
        return prepared;
    }

    /**
     * A prepared export with more than one photo needs a directory; a single photo needs a
     * document. Otherwise, or on cancel, nothing is saved. A document that was created but
     * rejected is discarded on the worker.
     */
    void onDestinationSelected(@Nullable Uri destination, boolean directory) {
        boolean canSave = choosingDestination && prepared != null
                && phase == Phase.EXPORT_READY && prepared.photos.size() > 1 == directory;
        choosingDestination = false;
        if (destination == null || !canSave) {
            if (destination != null && !directory) {
                worker.execute(() -> DocumentExport.discard(
                        getApplication().getContentResolver(), destination));
            }
            changed();
            return;
        }
        saveExport(destination, directory);
    }

    /**
     * Without a document, files go to the gallery. The prepared export is closed after saving
     * succeeds. The result shows only if no newer work started meanwhile.
     */
    private void saveExport(@Nullable Uri document, boolean directory) {
        if (choosingDestination || phase != Phase.EXPORT_READY || prepared == null) return;
        PhotoExporter.Prepared current = prepared;
        int id = generation.get();
        phase = Phase.SAVING;
        changed();
        worker.execute(() -> {
            try {
                List<PhotoExporter.Saved> files = document == null
                        ? PhotoExporter.save(current, PhotoExporter.gallery(getApplication()),
                        () -> id != generation.get())
                        : PhotoExporter.saveToDocuments(getApplication(), current,
                        document, directory, () -> id != generation.get());
                current.close();
                main.post(() -> {
                    if (id != generation.get()) return;
                    prepared = null;
                    printPreviews = null;
                    saved = files;
                    phase = Phase.EXPORTED;
                    changed();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError exception) {
                main.post(() -> exportFailed(id));
            }
        });
    }

    /**
     * Refused while saving or while a picker is open. Returns to editing, and the prepared export
     * is closed on the worker.
     */
    public void closeExport() {
        if (phase == Phase.SAVING || choosingDestination) return;
        cancelWork();
        PhotoExporter.Prepared previous = prepared;
        prepared = null;
        printPreviews = null;
        saved = null;
        phase = Phase.READY;
        changed();
        if (previous != null) worker.execute(previous::close);
    }

    /**
     * Runs at most once per capture. On the single-threaded worker, the deletion follows every
     * task queued before it, such as a decode reading path.
     */
    void discardCameraCapture() {
        File file = ownedCameraCapture;
        if (file == null) return;
        ownedCameraCapture = null;
        cancelWork();
        if (worker.isShutdown()) {
            // The worker accepts no tasks after onCleared.
            CameraCaptureFile.delete(file);
        } else {
            worker.execute(() -> CameraCaptureFile.delete(file));
        }
    }

    /**
     * Unregisters the listener and stops all work before shutting the worker down. Shutdown lets
     * queued tasks finish but refuses new ones. The prepared export is closed here on the main
     * thread because the worker no longer accepts tasks.
     */
    @Override
    protected void onCleared() {
        CloudBackgroundConsent.removeListener(getApplication(), consentListener);
        cancelWork();
        stopBackgroundRequest();
        qualitySizeRequest = null;
        main.removeCallbacks(calculateQualitySize);
        worker.shutdown();
        if (prepared != null) {
            prepared.close();
            prepared = null;
        }
        printPreviews = null;
        source = null;
        mask = null;
        preview = null;
        garments = null;
    }

    /**
     * Anything other than TAB_CLOTHING or TAB_QUALITY maps to TAB_BACKGROUND.
     */
    private static int supportedTab(int value) {
        return value == TAB_CLOTHING || value == TAB_QUALITY ? value : TAB_BACKGROUND;
    }

    private enum BackgroundStage {IDLE, AWAITING_CONSENT, DETECTING, MATTING}

    /**
     * Snapshot of the undoable fields. same compares them so that history never gains an entry for
     * a no-op.
     */
    private static final class EditState {
        final int color;
        final int quality;
        final int garment;
        final boolean useBackground;
        final PhotoRenderer.Clothing clothing;

        EditState(PhotoEditorModel model) {
            color = model.color;
            quality = model.quality;
            garment = model.garment;
            clothing = model.clothing;
            useBackground = model.useBackground;
        }

        /**
         * Missing keys read as 0, except that garment defaults to none and useBackground to the
         * caller's default.
         */
        EditState(Bundle state, boolean defaultBackground) {
            color = state.getInt("color");
            quality = state.getInt("quality");
            garment = ClothingTemplate.validIndexOrNone(state.getInt("garment", -1));
            useBackground = state.getBoolean("useBackground", defaultBackground);
            clothing = new PhotoRenderer.Clothing(
                    state.getFloat("x"), state.getFloat("y"), state.getFloat("scale"));
        }

        /**
         * Writes the keys the Bundle constructor reads. The clothing width is stored under scale.
         */
        Bundle bundle() {
            Bundle state = new Bundle();
            state.putInt("color", color);
            state.putInt("quality", quality);
            state.putInt("garment", garment);
            state.putBoolean("useBackground", useBackground);
            state.putFloat("x", clothing.x);
            state.putFloat("y", clothing.y);
            state.putFloat("scale", clothing.width);
            return state;
        }

        boolean same(EditState other) {
            return color == other.color && quality == other.quality
                    && garment == other.garment && useBackground == other.useBackground
                    && sameClothing(clothing, other.clothing);
        }
    }

    /**
     * Captures everything that affects the exported pixels on the main thread, so a worker render
     * is not affected by later edits. same compares the bitmaps by identity.
     */
    private final class ExportPhoto {
        final Bitmap alpha;
        final Bitmap clothes;
        final int background;
        final PhotoRenderer.Clothing transform;
        final int outputWidth;
        final int outputHeight;
        final int jpegQuality;

        ExportPhoto(int jpegQuality) {
            alpha = useBackground ? mask : null;
            clothes = garment();
            background = color;
            transform = clothing;
            outputWidth = width;
            outputHeight = height;
            this.jpegQuality = jpegQuality;
        }

        boolean same(@Nullable ExportPhoto other) {
            return other != null && alpha == other.alpha && clothes == other.clothes
                    && background == other.background && sameClothing(transform, other.transform)
                    && outputWidth == other.outputWidth && outputHeight == other.outputHeight
                    && jpegQuality == other.jpegQuality;
        }

        /**
         * Decodes path again at the output size instead of reusing the screen source. Cancellation
         * is checked before and after decoding, and the decoded bitmap is recycled in every case
         * once the composite is made or abandoned.
         */
        Bitmap render(BooleanSupplier cancelled) throws IOException {
            if (cancelled.getAsBoolean()) return null;
            Bitmap decoded = PhotoRenderer.decode(path, outputWidth, outputHeight, false);
            try {
                if (cancelled.getAsBoolean()) return null;
                return PhotoRenderer.renderFromSourceCoordinates(decoded, alpha, background,
                        outputWidth, outputHeight, clothes, transform);
            } finally {
                decoded.recycle();
            }
        }
    }
}
