/*
 * Serves the platform's media provider for tests, keeping each inserted row in a list and the
 * row's bytes in a cache file named after its id. Ids are list positions plus one: insert appends
 * and returns the list size as the id, and update, delete and getType index the list with the id
 * minus one. The app's save can run on another thread while awaitSaved polls on the test thread,
 * so both sides use the instance's lock.
 */
package com.belnofen.my_ai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's MediaStore, which Robolectric lacks: keeps each inserted row (null once
 * deleted) and the bytes written for it in a cache file.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Index i holds the row with id i + 1; delete nulls the slot instead of removing it, so later
     * ids keep their positions.
     */
    public final List<ContentValues> rows = new ArrayList<>();
    /** When set, publishing a row (the update that clears IS_PENDING) fails. */
    public boolean refusePublish;

    public static TestMediaStore install() {
        // Registers under the media authority, so the app's inserts through the content resolver
        // land here.
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Waits (at most 10 s) for the first saved row to be written and published, and decodes its file. */
    public Bitmap awaitSaved() throws InterruptedException {
        // 200 rounds of 50 ms real sleep give the 10 s bound; each round also advances the main
        // looper 600 ms so posted work runs.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            synchronized (this) {
                // A row counts as published when IS_PENDING is absent or 0; a row inserted with
                // IS_PENDING 1 waits for the update that clears it.
                Integer pending = rows.isEmpty() ? null : rows.get(0).getAsInteger(MediaStore.Images.Media.IS_PENDING);
                // The first row has id 1, so its bytes are in cache file "media1".
                if (!rows.isEmpty() && (pending == null || pending == 0)) return BitmapFactory.decodeFile(file(1).getPath());
            }
            Thread.sleep(50);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("nothing was saved");
        return null;
    }

    public File file(Uri uri) {
        return file(ContentUris.parseId(uri));
    }

    private File file(long id) {
        return new File(getContext().getCacheDir(), "media" + id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes by the caller do not alter the stored row.
        rows.add(new ContentValues(values));
        // The size after the add is the new row's id: the first insert returns id 1.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns "w" into a write mode that creates the file, so a write through this
        // descriptor creates "media<id>".
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Every update is rejected while the flag is set, not only the one clearing IS_PENDING,
        // and 0 rows are reported changed.
        if (refusePublish) return 0;
        // putAll merges into the stored row, so clearing IS_PENDING keeps the MIME type and the
        // path set at insert.
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        rows.set((int) ContentUris.parseId(uri) - 1, null);
        // Returns 1 only when the backing file existed and was removed; the row slot is nulled
        // either way.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
        // A deleted row has no type.
        return row == null ? null : row.getAsString(MediaStore.Images.Media.MIME_TYPE);
    }
}
