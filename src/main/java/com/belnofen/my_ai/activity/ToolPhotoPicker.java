/*
 * Wraps an image-only system photo picker for an activity and passes a chosen URI to the callback.
 * A cancelled pick returns null and is ignored. The picking flag drops repeated open calls until a
 * result arrives. It must be built before the activity reaches STARTED, because it registers a
 * result launcher.
 */
package com.belnofen.my_ai.activity;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.belnofen.my_ai.R;

import java.util.function.Consumer;

public final class ToolPhotoPicker {
    private final ComponentActivity activity;
    private final ActivityResultLauncher<PickVisualMediaRequest> launcher;
    private boolean picking;

    public ToolPhotoPicker(ComponentActivity activity, Consumer<Uri> onAccepted) {
        this.activity = activity;
        launcher = activity.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), uri -> {
                    picking = false;
                    if (uri != null) onAccepted.accept(uri);
                });
    }

    public void open() {
        if (picking) return;
        picking = true;
        try {
            launcher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } catch (ActivityNotFoundException | SecurityException failure) {
            // If the picker cannot start, the flag is reset so a later open can try again.
            picking = false;
            Toast.makeText(activity, R.string.home_editorial_import_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
