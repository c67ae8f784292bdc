/*
 * Turns a bitmap into JPEG files in the app cache and copies them to a gallery or document
 * destination. A prepare call encodes the plain photo and/or a print sheet into a Prepared, which
 * owns those cache files until it is closed. A save call then streams each file through a
 * MediaSink in the order create, open, then publish. Both stages poll a cancel check between steps
 * and, on any failure, delete whatever they had already written before rethrowing.
 */
package com.belnofen.my_ai.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Encodes photos once, then publishes the same validated files to each selected destination. */
public final class PhotoExporter {

    private PhotoExporter() {}

    /** Exports the plain photo, plus the default print sheet when requested. */
    public static Prepared prepare(Context context, Bitmap subject, int photoQuality,
                                   boolean printSheet, BooleanSupplier cancelled) throws IOException {
        // This overload always includes the plain photo and never a layout sheet, so it can never
        // hit the "No export selected" error.
        return prepare(context, subject, photoQuality, true, printSheet, null, cancelled);
    }

    /** Multi-photo export for a configured print layout. */
    public static Prepared prepare(Context context, Bitmap subject, int photoQuality,
                                   boolean plainPhoto,
                                   PhotoRenderer.PrintLayout multiPhotoLayout,
                                   BooleanSupplier cancelled) throws IOException {
        return prepare(context, subject, photoQuality, plainPhoto, false, multiPhotoLayout, cancelled);
    }

    /**
     * The print sheet takes precedence over the layout: when printSheet is true, the layout
     * argument is ignored.
     */
    private static Prepared prepare(Context context, Bitmap subject, int photoQuality,
                                    boolean plainPhoto, boolean printSheet,
                                    PhotoRenderer.PrintLayout multiPhotoLayout,
                                    BooleanSupplier cancelled) throws IOException {
        // This is reachable only through the layout overload, with plainPhoto false and a null
        // layout.
        if (!plainPhoto && !printSheet && multiPhotoLayout == null) {
            throw new IOException("No export selected");
        }
        List<Photo> photos = new ArrayList<>();
        try {
            check(cancelled);
            if (plainPhoto) photos.add(encode(context, subject, photoQuality, false, 0));
            if (printSheet || multiPhotoLayout != null) {
                check(cancelled);
                Bitmap sheet = printSheet
                        ? PhotoRenderer.sheet(subject)
                        : PhotoRenderer.sheet(subject, multiPhotoLayout);
                try {
                    // Only the layout sheet is tagged with a 300 dpi print resolution.
                    photos.add(encode(context, sheet, photoQuality, true, printSheet ? 0 : PhotoRenderer.PRINT_DPI));
                } finally {
                    // The sheet is a new bitmap made just for this export, so it is freed even if
                    // encoding fails; the caller's subject bitmap is left untouched.
                    sheet.recycle();
                }
            }
            check(cancelled);
            return new Prepared(photos);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            for (Photo photo : photos) photo.file.delete();
            throw e;
        }
    }

    private static Photo encode(Context context, Bitmap bitmap, int quality,
                                boolean print, int dpi) throws IOException {
        File dir = new File(context.getCacheDir(), "photo_exports");
        // The second isDirectory check covers mkdirs returning false because the folder appeared
        // in the meantime, for example from another export running at the same time.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create export cache");
        }
        // The name is a timestamp, the first 8 characters of a random UUID and a suffix, for
        // example aitt_1700000000000_1a2b3c4d_photo.jpg. Sinks reuse it as the gallery display
        // name or the new document's name.
        File file = new File(dir, "aitt_" + System.currentTimeMillis() + "_"
                + UUID.randomUUID().toString().substring(0, 8)
                + (print ? "_print.jpg" : "_photo.jpg"));
        try {
            try (FileOutputStream output = new FileOutputStream(file)) {
                writeJpeg(bitmap, quality, output);
            }
            // A compress call that reports success but writes nothing is still treated as a
            // failure.
            if (file.length() == 0) throw new IOException("Empty encoded photo");
            if (dpi > 0) {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                // EXIF resolution is a rational, so a dpi of 300 becomes "300/1". The unit tag
                // below makes it per inch.
                String value = dpi + "/1";
                exif.setAttribute(ExifInterface.TAG_X_RESOLUTION, value);
                exif.setAttribute(ExifInterface.TAG_Y_RESOLUTION, value);
                exif.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT,
                        String.valueOf(ExifInterface.RESOLUTION_UNIT_INCHES));
                // saveAttributes rewrites the JPEG in place, so the file length afterwards
                // includes the added EXIF data.
                exif.saveAttributes();
            }
        } catch (Throwable error) {
            file.delete();
            throw error;
        }
        return new Photo(file, bitmap.getWidth(), bitmap.getHeight(), print);
    }

    /**
     * Discards all bytes and only counts them, which gives the encoded size without touching disk.
     */
    private static final class JpegByteCounter extends OutputStream {
        private long bytes;

        @Override
        public void write(int value) {
            bytes++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            bytes += length;
        }
    }

    /**
     * Estimates the plain photo's size with the same clamped quality as encode. It skips the EXIF
     * step, which plain photos never get anyway, so the count should match the cached file's
     * length.
     */
    public static long singlePhotoBytes(Bitmap bitmap, int photoQuality) throws IOException {
        JpegByteCounter count = new JpegByteCounter();
        writeJpeg(bitmap, photoQuality, count);
        if (count.bytes == 0) throw new IOException("Empty encoded photo");
        return count.bytes;
    }

    private static void writeJpeg(Bitmap bitmap, int quality, OutputStream output) throws IOException {
        // Quality is clamped to 30..100: for example, 10 becomes 30 and 120 becomes 100.
        int safeQuality = Math.max(30, Math.min(100, quality));
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, safeQuality, output)) {
            throw new IOException("Cannot encode photo");
        }
    }

    public static List<Saved> save(Prepared prepared, MediaSink sink,
                                   BooleanSupplier cancelled) throws IOException {
        return save(prepared, sink, cancelled, null);
    }

    /**
     * Copies each prepared photo into a new sink item, then publishes all of them. When a single
     * target document is given, only one photo is accepted.
     */
    private static List<Saved> save(Prepared prepared, MediaSink sink, BooleanSupplier cancelled,
                                    Uri expectedDocument) throws IOException {
        List<Saved> saved = new ArrayList<>();
        try {
            // In single-document mode, create returns the picked document itself, so more than one
            // photo would overwrite it.
            if (expectedDocument != null && prepared.photos.size() != 1) {
                throw new IOException("A document can hold only one photo");
            }
            for (Photo photo : prepared.photos) {
                check(cancelled);
                Uri uri = sink.create(photo);
                if (uri == null) throw new IOException("Cannot create media item");
                // The item is recorded before its stream is opened, so a failed open or copy still
                // deletes it in the rollback below.
                saved.add(new Saved(uri, photo));
                try (FileInputStream input = new FileInputStream(photo.file);
                     OutputStream output = sink.open(uri)) {
                    if (output == null) throw new IOException("Cannot open media item");
                    byte[] buffer = new byte[8192];
                    long copied = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Cancellation is polled once per 8 KiB chunk, so a large copy can stop
                        // partway through.
                        check(cancelled);
                        output.write(buffer, 0, read);
                        copied += read;
                    }
                    output.flush();
                    // The copy is compared with the cache file's current length. A short or empty
                    // copy fails the whole save.
                    if (copied == 0 || copied != photo.bytes()) {
                        throw new IOException("Incomplete media write");
                    }
                }
            }
            check(cancelled);
            // Publishing begins only after every copy has succeeded, so gallery items stay pending
            // and hidden if any copy fails.
            for (Saved item : saved) {
                check(cancelled);
                sink.publish(item.uri);
            }
            check(cancelled);
            return Collections.unmodifiableList(saved);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // Remove every item created so far; the target document too if nothing was created.
            if (saved.isEmpty() && expectedDocument != null) sink.delete(expectedDocument);
            // Each delete is attempted even if an earlier one throws, so one failed delete does
            // not leave later items behind.
            for (Saved item : saved) {
                try { sink.delete(item.uri); } catch (RuntimeException ignored) {}
            }
            throw e;
        }
    }

    private static void check(BooleanSupplier cancelled) throws InterruptedIOException {
        // isInterrupted reads the interrupt flag without clearing it, so the thread's interrupted
        // state survives the thrown exception.
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) {
            throw new InterruptedIOException("Export cancelled");
        }
    }

    /** MediaStore sink: writes pending images and reveals them on publish; needs Android 10+. */
    public static MediaSink gallery(Context context) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        return new MediaSink() {
            @Override public Uri create(Photo photo) throws IOException {
                // Before Android 10, the pending-item and relative-path columns used below are not
                // available, so gallery export refuses; a null URI from insert is rejected by
                // save.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    throw new IOException("A document destination is required on this Android version");
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.file.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.WIDTH, photo.width);
                values.put(MediaStore.Images.Media.HEIGHT, photo.height);
                // Items go into a fixed app subfolder under the shared Pictures directory.
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/艾跳跳");
                // IS_PENDING 1 keeps the item hidden from other apps until publish clears it.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            @Override public OutputStream open(Uri uri) throws IOException {
                return resolver.openOutputStream(uri, "w");
            }

            @Override public void publish(Uri uri) throws IOException {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // The update must change exactly one row; otherwise the item stays pending and the
                // save rolls back.
                if (resolver.update(uri, values, null, null) != 1) {
                    throw new IOException("Cannot publish photo");
                }
            }

            @Override public void delete(Uri uri) { resolver.delete(uri, null, null); }
        };
    }

    /** Saves into a picked document, or into new documents under a picked folder tree. */
    public static List<Saved> saveToDocuments(Context context, Prepared prepared, Uri target,
                                              boolean folder,
                                              BooleanSupplier cancelled) throws IOException {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        return save(prepared, new MediaSink() {
            @Override public Uri create(Photo photo) throws IOException {
                // Picked-document mode writes straight into the target. save gets that target as
                // expectedDocument, so more than one photo is refused.
                if (!folder) return target;
                // A tree URI cannot be written to directly, so it is first turned into the
                // document URI of the picked folder root.
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                        target, DocumentsContract.getTreeDocumentId(target));
                return DocumentsContract.createDocument(
                        resolver, parent, "image/jpeg", photo.file.getName());
            }

            @Override public OutputStream open(Uri uri) throws IOException {
                return resolver.openOutputStream(uri, "w");
            }

            @Override public void delete(Uri uri) { DocumentExport.discard(resolver, uri); }

            @Override public void publish(Uri uri) { /* documents need no publish step */ }
        }, cancelled, folder ? null : target);
    }

    public static final class Photo {
        public final File file;
        public final int width;
        public final int height;
        /** True for the print sheet output; false for the plain photo. */
        public final boolean print;

        Photo(File file, int width, int height, boolean print) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.print = print;
        }

        /**
         * This is read live from disk, so it returns 0 after the owning Prepared is closed.
         */
        public long bytes() { return file.length(); }
    }

    public static final class Saved {
        public final Uri uri;
        public final String name;
        public final int width;
        public final int height;
        public final long bytes;
        public final boolean print;

        /**
         * The byte count is captured here, so Saved values stay valid after the cache files are
         * deleted.
         */
        Saved(Uri uri, Photo photo) {
            this.uri = uri;
            this.name = photo.file.getName();
            this.width = photo.width;
            this.height = photo.height;
            this.bytes = photo.bytes();
            this.print = photo.print;
        }
    }

    /**
     * Whoever receives this owns the cache files and must close it after saving, whether or not
     * the save succeeded.
     */
    public static final class Prepared implements Closeable {
        public final List<Photo> photos;

        Prepared(List<Photo> photos) {
            this.photos = Collections.unmodifiableList(photos);
        }

        public long bytes() {
            long total = 0;
            for (Photo photo : photos) total += photo.bytes();
            return total;
        }

        @Override public void close() {
            for (Photo photo : photos) photo.file.delete();
        }
    }

    /**
     * save calls create, open and publish in that order for each item and uses delete only to roll
     * back. A null from create or open counts as failure.
     */
    public interface MediaSink {
        Uri create(Photo photo) throws IOException;
        OutputStream open(Uri uri) throws IOException;
        void publish(Uri uri) throws IOException;
        void delete(Uri uri);
    }
}
