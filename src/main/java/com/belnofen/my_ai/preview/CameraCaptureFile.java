/*
 * Manages camera captures kept as temporary JPEGs in a captures folder of the app cache: it
 * creates them, checks that a path is one of them, and deletes them.
 */
package com.belnofen.my_ai.preview;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

final class CameraCaptureFile {

    static final String OWNED_BY_EDITOR = "editor_owns_camera_capture";

    private static final String DIRECTORY = "captures";
    private static final String PREFIX = "portrait_";
    private static final String SUFFIX = ".jpg";

    private CameraCaptureFile() {
    }

    static File directory(Context context) {
        return new File(context.getCacheDir(), DIRECTORY);
    }

    /**
     * createTempFile throws IOException if directory does not exist, so it must be created first.
     */
    static File create(File directory) throws IOException {
        return File.createTempFile(PREFIX, SUFFIX, directory);
    }

    /**
     * Canonical paths resolve .. and symlinks, so only a prefixed, suffixed file directly inside
     * the canonical captures folder is returned; anything else, null included, gives null.
     */
    static File ownedFile(Context context, String path) {
        if (path == null) return null;
        File file = new File(path);
        String name = file.getName();
        if (!name.startsWith(PREFIX) || !name.endsWith(SUFFIX)) return null;

        try {
            File canonical = file.getCanonicalFile();
            File directory = new File(context.getCacheDir().getCanonicalFile(), DIRECTORY);
            return directory.equals(canonical.getParentFile()) && name.equals(canonical.getName())
                    ? canonical : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    static void delete(File file) {
        if (!file.delete() && file.exists()) {
            Log.w("CameraCaptureFile", "Could not delete the temporary camera original");
        }
    }
}
