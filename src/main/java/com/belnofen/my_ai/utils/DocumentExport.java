/*
 * Lets an activity ask the system save dialog for a new document, pass the chosen Uri to a
 * one-shot callback, and write content into it, deleting the document if writing fails. The
 * launcher is registered in the constructor, and create stores its callback in pending until the
 * result handler takes it. A cancelled dialog gives the callback null.
 */
package com.belnofen.my_ai.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

/**
 * Helper for exports using Android's Storage Access Framework.
 */
public final class DocumentExport {

    private static final String TAG = "DocumentExport";

    private final ActivityResultLauncher<Intent> createDocument;
    /**
     * Non-null while a save dialog is open, which create uses to refuse a second request.
     */
    private Consumer<Uri> pending;

    public DocumentExport(ComponentActivity activity) {
        createDocument = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    Uri uri = result.getResultCode() == Activity.RESULT_OK && data != null
                            ? data.getData()
                            : null;
                    Consumer<Uri> callback = pending;
                    // Cleared before the callback runs, so the callback can start another create
                    // at once.
                    pending = null;
                    if (callback == null) {
                        // A document that arrives with no callback waiting is deleted rather than
                        // left empty.
                        discard(activity.getContentResolver(), uri);
                    } else {
                        callback.accept(uri);
                    }
                });
    }

    @FunctionalInterface
    public interface Writer {
        void write(OutputStream output) throws IOException;
    }

    public boolean create(String suggestedName, String mimeType, Consumer<Uri> callback) {
        // Refuses to overwrite a waiting callback; the caller sees false.
        if (pending != null) return false;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, suggestedName);
        pending = callback;
        try {
            createDocument.launch(intent);
            return true;
        } catch (RuntimeException e) {
            // Launch failed, so without this reset every later create would return false.
            pending = null;
            Log.w(TAG, "Could not open the system save dialog", e);
            return false;
        }
    }

    public static void write(ContentResolver resolver, Uri uri, Writer writer) throws IOException {
        try {
            try (OutputStream output = resolver.openOutputStream(uri)) {
                // A null stream is treated as a failure, so the catch below still deletes the
                // document.
                if (output == null) throw new IOException("Could not open export document");
                writer.write(output);
            }
        } catch (Throwable error) {
            discard(resolver, uri);
            throw error;
        }
    }

    public static void discard(ContentResolver resolver, Uri uri) {
        if (uri == null) return;
        try {
            // A false result or exception is only logged, never thrown, so discard is safe to call
            // from error paths.
            if (!DocumentsContract.deleteDocument(resolver, uri)) {
                Log.w(TAG, "Could not delete incomplete export document");
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not delete incomplete export document", e);
        }
    }
}
