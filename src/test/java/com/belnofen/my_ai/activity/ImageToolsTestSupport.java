package com.belnofen.my_ai.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helpers for the image tools: picture files, the photo picker's answer and a MediaStore. */
final class ImageToolsTestSupport {
    private ImageToolsTestSupport() {
    }

    /** A w x h picture, left half {@code left} and right half {@code right}, written as PNG bytes under {@code name}. */
    static Uri picture(Activity activity, String name, int w, int h, int left, int right) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(left);
        canvas.clipRect(w / 2, 0, w, h);
        canvas.drawColor(right);
        File file = new File(activity.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Clicks {@code button}, checks the photo picker opened and answers it with {@code uri}. */
    static void pick(Activity activity, View button, Uri uri) {
        button.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertNotNull(picker);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Stand-in for the system's MediaStore: keeps each inserted row's values and the bytes written for it. */
    public static class TestMediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        static TestMediaStore install() {
            return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        }

        /** Waits (at most 10 s) for the first saved row to be written and published, and decodes its file. */
        Bitmap awaitSaved() throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                idle();
                synchronized (this) {
                    Integer pending = rows.isEmpty() ? null : rows.get(0).getAsInteger(MediaStore.Images.Media.IS_PENDING);
                    if (!rows.isEmpty() && (pending == null || pending == 0)) return BitmapFactory.decodeFile(file(1).getPath());
                }
                Thread.sleep(50);
            }
            fail("nothing was saved");
            return null;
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
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
