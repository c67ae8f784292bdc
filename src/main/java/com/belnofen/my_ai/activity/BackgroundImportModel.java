/*
 * Copies a picked image into a cache file on one worker thread, reads its size and EXIF rotation,
 * works out capped layout dimensions, and publishes each step as a State through LiveData on the
 * main thread. The state goes from idle to importing, and then to either a result with a path and
 * dimensions or an error. takeResult hands that outcome out once and resets to idle. pendingPhoto
 * holds the result file until it is taken, so onCleared can delete an unclaimed copy. The volatile
 * cleared flag stops the copy loop on the worker and makes late main-thread posts discard their
 * result.
 */
package com.belnofen.my_ai.activity;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.belnofen.my_ai.utils.PhotoRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Imports a photo-picker URI on a background thread and holds the
 * prepared result across configuration changes.
 */
public final class BackgroundImportModel extends AndroidViewModel {
    /**
     * Immutable snapshot of the import. path is non-null only for a successful import; width and
     * height are the scaled layout size, and the original pair is the rotation-corrected decoded
     * size.
     */
    public static final class State {
        public final boolean importing;
        public final boolean error;
        public final String path;
        public final int width;
        public final int height;
        public final int originalWidth;
        public final int originalHeight;

        private State(boolean importing, boolean error) {
            this(importing, error, null, 0, 0, 0, 0);
        }

        private State(boolean importing, boolean error, String path, int width, int height,
                      int originalWidth, int originalHeight) {
            this.importing = importing;
            this.error = error;
            this.path = path;
            this.width = width;
            this.height = height;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
        }
    }

    /**
     * Neither importing nor failed and with no path; importPhoto accepts new work from this state,
     * and takeResult returns the model to it.
     */
    private static State idle() {
        return new State(false, false);
    }

    /**
     * A single thread runs one import at a time, and shutdownNow in onCleared interrupts a copy
     * that is still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MutableLiveData<State> state = new MutableLiveData<>(idle());
    /**
     * Read and written only on the main thread: set when a success is posted, cleared by
     * takeResult, deleted by onCleared.
     */
    private File pendingPhoto;
    /**
     * Written on the main thread and read by the worker and by posted callbacks, so it is
     * volatile.
     */
    private volatile boolean cleared;

    public BackgroundImportModel(Application application) {
        super(application);
    }

    public LiveData<State> state() {
        return state;
    }

    public boolean isImporting() {
        return state.getValue() != null && state.getValue().importing;
    }

    public void importPhoto(Uri uri) {
        // The importing state is set synchronously below, before the worker starts, so a second
        // call on the main thread is ignored until the first import finishes.
        if (uri == null || isImporting() || cleared) return;
        state.setValue(new State(true, false));
        worker.execute(() -> {
            File target = null;
            try {
                File directory = new File(getApplication().getCacheDir(), "background_photos");
                // Fails only when the directory is still missing after mkdirs, so a directory that
                // already exists passes.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create import directory");
                }
                // A unique temp name keeps successive imports from overwriting a result file that
                // has not been taken yet.
                target = File.createTempFile("background_", ".img", directory);
                File output = target;
                try (InputStream input = getApplication().getContentResolver().openInputStream(uri);
                     FileOutputStream stream = new FileOutputStream(output)) {
                    // openInputStream can return null, so that case is turned into a failure that
                    // deletes the empty target.
                    if (input == null) throw new IOException("No image stream");
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Checked once per 32 KiB chunk. InterruptedIOException is an IOException,
                        // so cancelling lands in the catch below, which deletes the partial copy.
                        if (Thread.currentThread().isInterrupted() || cleared) {
                            throw new InterruptedIOException("Import cancelled");
                        }
                        stream.write(buffer, 0, read);
                    }
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Decodes only the header, so no pixels are allocated; a file that is not a
                // decodable image leaves the bounds non-positive.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(output.getAbsolutePath(), bounds);
                int width = bounds.outWidth, height = bounds.outHeight;
                if (width <= 0 || height <= 0) {
                    throw new IOException("Invalid image");
                }
                try {
                    // A 90 or 270 degree rotation swaps the sides, so they match the displayed
                    // photo: 4000x3000 stored with 90 degrees becomes 3000x4000.
                    if (new ExifInterface(output).getRotationDegrees() % 180 != 0) {
                        int exchanged = width;
                        width = height;
                        height = exchanged;
                    }
                } catch (IOException ignored) {
                    // Unreadable EXIF keeps the decoded dimensions.
                }
                // Scale is the smallest of 1, the long-side cap and the pixel-count cap. For
                // 6000x4000: 8192/6000≈1.365 and sqrt(1.6e7/2.4e7)≈0.8165, so the scale is 0.8165
                // and the layout is 4898x3265. Small images keep a scale of 1.
                double scale = Math.min(1d, Math.min(8192d / Math.max(width, height),
                        Math.sqrt(1.6e7 / ((double) width * height))));
                // Flooring can reach zero on very thin images: for 100000x1 the scale is 0.08192,
                // which floors the height to 0, so it is raised to 1.
                int layoutWidth = Math.max(1, (int) Math.floor(width * scale));
                int layoutHeight = Math.max(1, (int) Math.floor(height * scale));
                if (!PhotoRenderer.supports(layoutWidth, layoutHeight)) {
                    throw new IOException("Invalid dimensions");
                }
                int originalWidth = width;
                int originalHeight = height;
                // setValue needs the main thread. cleared is checked again there because the model
                // may have been cleared after the worker finished, and then the file is deleted
                // since nothing will take it.
                main.post(() -> {
                    if (cleared) {
                        output.delete();
                        return;
                    }
                    pendingPhoto = output;
                    state.setValue(new State(false, false, output.getAbsolutePath(), layoutWidth,
                            layoutHeight, originalWidth, originalHeight));
                });
                // A success returns here, so the error post below runs only after a failure.
                return;
            } catch (IOException | RuntimeException ignored) {
                if (target != null) target.delete();
            }
            main.post(() -> {
                if (!cleared) state.setValue(new State(false, true));
            });
        });
    }

    /** Hands out a finished result once and resets the state to idle. */
    public State takeResult() {
        State result = state.getValue();
        // Returns null only while importing. An idle state is returned as-is with a null path, so
        // callers check path or error.
        if (result == null || result.importing) return null;
        // The caller now owns the file, so onCleared no longer deletes it.
        pendingPhoto = null;
        state.setValue(idle());
        return result;
    }

    @Override
    protected void onCleared() {
        // Set before shutdownNow so the interrupted loop and any callbacks already posted see it.
        cleared = true;
        worker.shutdownNow();
        if (pendingPhoto != null) {
            pendingPhoto.delete();
            pendingPhoto = null;
        }
        super.onCleared();
    }
}
