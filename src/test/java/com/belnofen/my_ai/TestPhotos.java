package com.belnofen.my_ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Test photos as a camera or album app would hand them over, and waiting for the next screen. */
public final class TestPhotos {
    private TestPhotos() {
    }

    public static void writeJpeg(OutputStream out, int width, int height) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 170, 150));
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** A photo in the album: a JPEG file handed over by its URI. */
    public static Uri albumPhoto(Context context, int width, int height) throws IOException {
        File file = File.createTempFile("album_", ".jpg", context.getFilesDir());
        writeJpeg(new FileOutputStream(file), width, height);
        return Uri.fromFile(file);
    }

    /** The next app screen the activity started, passing over the camera and picker intents. */
    public static Intent nextScreen(Activity activity) {
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) return started;
        }
        return null;
    }

    /** Idles the main looper until the activity starts another screen (imports run on a worker thread). */
    public static Intent awaitScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = nextScreen(activity);
            if (started != null) return started;
            Thread.sleep(25);
        }
        return null;
    }
}
