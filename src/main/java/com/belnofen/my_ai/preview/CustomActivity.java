/*
 * Opens the system camera to write a photo into a new file under the captures directory, then
 * hands that file to ApplyActivity. Setup runs in onCreate: make the directory, create the file,
 * launch TakePicture with a FileProvider URI. The result callback forwards or deletes the file and
 * always finishes. The file path is the only state; it is saved with the instance state so that a
 * page recreated while the camera is open reuses it instead of launching again.
 */
package com.belnofen.my_ai.preview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.belnofen.my_ai.R;

import java.io.File;
import java.io.IOException;

/**
 * 拍照页：用系统相机把照片拍进缓存 captures 目录，再带着尺寸参数交给编辑页；取消拍照则删除文件并关闭。
 */
public class CustomActivity extends AppCompatActivity {
    /**
     * Bundle key under which the pending capture path survives recreation.
     */
    private static final String CAPTURE_STATE = "camera_capture_path";

    private File capture;
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires.
     */
    private final ActivityResultLauncher<Uri> camera = registerForActivityResult(
            new ActivityResultContracts.TakePicture(), taken -> {
                // A result that arrives with no file known is ignored.
                if (capture == null) return;
                if (Boolean.TRUE.equals(taken)) {
                    // The editor takes the file over and deletes it when it is done.
                    startActivity(new Intent(this, ApplyActivity.class).putExtras(getIntent())
                            .putExtra("bitmap", capture.getAbsolutePath())
                            .putExtra(CameraCaptureFile.OWNED_BY_EDITOR, true));
                } else {
                    CameraCaptureFile.delete(capture);
                }
                // The page finishes after every result, whether or not a photo was taken.
                finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);
        ((TextView) findViewById(R.id.camera_page_title)).setText(getIntent().getStringExtra("name"));
        findViewById(R.id.camera_back).setOnClickListener(v -> finish());
        // A recreated page is still waiting for the camera it opened before.
        String pending = savedInstanceState == null ? null : savedInstanceState.getString(CAPTURE_STATE);
        // A restored path means a camera launch is already pending, so launching again would open
        // a second one.
        if (pending != null) {
            capture = new File(pending);
            return;
        }
        try {
            File directory = CameraCaptureFile.directory(this);
            // A missing directory that cannot be made takes the same failure path as the other
            // errors.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create captures");
            capture = CameraCaptureFile.create(directory);
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's paths, and launch throws ActivityNotFoundException without a camera app;
            // both are caught below.
            camera.launch(FileProvider.getUriForFile(this, "com.belnofen.my_ai.fileprovider", capture));
        } catch (IOException | ActivityNotFoundException | IllegalArgumentException failure) {
            // A file created before the failure is deleted so that it does not stay in the cache.
            if (capture != null) CameraCaptureFile.delete(capture);
            capture = null;
            Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a capture is pending; after a failure, capture is null and nothing is
        // stored.
        if (capture != null) outState.putString(CAPTURE_STATE, capture.getAbsolutePath());
    }
}
