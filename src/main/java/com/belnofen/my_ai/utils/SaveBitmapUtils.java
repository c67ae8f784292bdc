/*
 * Writes a bitmap into the shared gallery or into a chosen document, returning true on success and
 * false after logging any failure. Gallery saves take one of two routes: a MediaStore entry
 * inserted as pending under DCIM and published after writing, or a file written straight into the
 * public DCIM folder and announced to the media scanner. Format-aware variants append the
 * extension from ImageFormatUtils.ImageFormat and pass its compress format, while the plain
 * variants use JPEG at quality 100. A failed save removes whatever partial entry or file it
 * created.
 */
package com.belnofen.my_ai.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveBitmapUtils {
    private static final String TAG = "SaveBitmapUtils";
    /** DCIM subfolder that gallery exports go into. */
    private static final String ALBUM = "艾跳跳";

    /**
     * Saves the image to the gallery as a full-quality JPEG.
     */
    public boolean saveQUp(Bitmap bitmap, Context context, String displayName) {
        // The display name is stored as given, with no extension added.
        return saveToMediaStore(bitmap, context, displayName, "image/jpeg",
                Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * Export with a user-chosen {@link ImageFormatUtils.ImageFormat}.
     */
    public boolean saveQUpWithFormat(Bitmap bitmap, Context context, String baseName,
                                     ImageFormatUtils.ImageFormat format, int quality) {
        // The file name becomes baseName.extension, and the format's MIME type goes into the
        // MediaStore entry.
        String fileName = baseName + "." + format.getExtension();
        return saveToMediaStore(bitmap, context, fileName, format.getMimeType(),
                format.getCompressFormat(), quality);
    }

    /**
     * Below Android 10: writes the JPEG into DCIM/艾跳跳 itself and asks the media scanner to list it.
     */
    public boolean saveQNext(Bitmap bitmap, Context context, String displayName) {
        return saveToFile(bitmap, context, displayName + ".jpg", Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * {@link #saveQNext} with a user-chosen {@link ImageFormatUtils.ImageFormat}.
     */
    public boolean saveQNextWithFormat(Bitmap bitmap, Context context, String baseName,
                                       ImageFormatUtils.ImageFormat format, int quality) {
        return saveToFile(bitmap, context, baseName + "." + format.getExtension(),
                format.getCompressFormat(), quality);
    }

    /**
     * Writes the image directly to the given Storage Access Framework document URI.
     */
    public boolean saveToDocument(Bitmap bitmap, Context context, Uri documentUri,
                                  Bitmap.CompressFormat format, int quality) {
        try {
            // The lambda compresses into the stream DocumentExport.write supplies; a false result
            // from compress becomes an IOException so it reaches the catch and returns false.
            DocumentExport.write(context.getContentResolver(), documentUri, stream -> {
                if (!bitmap.compress(format, quality, stream)) {
                    throw new IOException("Could not write image");
                }
            });
            return true;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.e(TAG, "Failed to save image", e);
            return false;
        }
    }

    private boolean saveToFile(Bitmap bitmap, Context context, String fileName,
                               Bitmap.CompressFormat compressFormat, int quality) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ALBUM);
        File file = new File(dir, fileName);
        try {
            // The folder is created only when missing, and a failure stops before any file is
            // opened.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Could not create " + dir);
            }
            // Try-with-resources closes the stream before the broadcast, so the scanner sees the
            // finished file.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                if (!bitmap.compress(compressFormat, quality, outputStream)) {
                    throw new IOException("Could not write image");
                }
            }
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return true;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.e(TAG, "Failed to save image", e);
            // Removes a partly written file; the result of delete is ignored.
            file.delete();
            return false;
        }
    }

    /**
     * Inserts the entry with IS_PENDING 1 so it stays hidden while being written, compresses into
     * it, then clears the flag; an update that changes no rows counts as failure.
     */
    private boolean saveToMediaStore(Bitmap bitmap, Context context, String displayName,
                                     String mimeType, Bitmap.CompressFormat compressFormat,
                                     int quality) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, displayName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // Stored in the album folder under DCIM.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + ALBUM);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // A null URI from insert returns false without logging.
                return false;
            }
            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                if (outputStream == null || !bitmap.compress(compressFormat, quality, outputStream)) {
                    throw new IOException("Could not write image");
                }
            }
            // Clearing leaves only IS_PENDING in the update, so the other columns are not written
            // again.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            if (resolver.update(uri, values, null, null) == 0) {
                throw new IOException("Could not publish image");
            }
            return true;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.e(TAG, "Failed to save image", e);
            if (uri != null) {
                // Removes the pending entry; a failure here is only logged, so the method still
                // returns false.
                try {
                    resolver.delete(uri, null, null);
                } catch (RuntimeException deleteException) {
                    Log.w(TAG, "Could not remove incomplete image", deleteException);
                }
            }
            return false;
        }
    }
}
