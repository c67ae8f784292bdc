/*
 * Shows the chosen size's name and pixel dimensions, then gets a photo in one of two ways: the
 * camera, by handing the same extras to CustomActivity, or the album. A picked Uri goes to
 * BackgroundImportModel.importPhoto. The model's state drives render, which locks the buttons
 * during an import, shows a toast on error, or opens ApplyActivity with the imported path and
 * closes this page.
 */
package com.belnofen.my_ai.preview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.activity.BackgroundImportModel;
import com.belnofen.my_ai.activity.ToolPhotoPicker;

/**
 * 选图页：为选定的尺寸拍照（CustomActivity）或从相册选一张照片，导入后连同尺寸参数交给编辑页。
 */
public class SelectActivity extends AppCompatActivity {
    public static final String EXTRA_OPEN_ALBUM = "com.belnofen.my_ai.extra.OPEN_ALBUM";

    private BackgroundImportModel importer;
    /**
     * The callback reads importer only when a pick comes back, and by then onCreate has assigned
     * it.
     */
    private final ToolPhotoPicker album = new ToolPhotoPicker(this, uri -> importer.importPhoto(uri));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        Intent arguments = getIntent();
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(arguments.getStringExtra("name"));
        ((TextView) findViewById(R.id.select_size_pixels)).setText(getString(R.string.select_size_pixels,
                arguments.getIntExtra("width", 0), arguments.getIntExtra("height", 0)));
        // The camera page receives the same name, width and height extras that this page received.
        findViewById(R.id.select_camera).setOnClickListener(v ->
                startActivity(new Intent(this, CustomActivity.class).putExtras(arguments)));
        findViewById(R.id.select_album).setOnClickListener(v -> album.open());
        importer = new ViewModelProvider(this).get(BackgroundImportModel.class);
        importer.state().observe(this, this::render);
        // The album opens only on first creation, so a recreated page does not open it again.
        if (savedInstanceState == null && arguments.getBooleanExtra(EXTRA_OPEN_ALBUM, false)) album.open();
    }

    private void render(BackgroundImportModel.State state) {
        findViewById(R.id.select_camera).setEnabled(!state.importing);
        findViewById(R.id.select_album).setEnabled(!state.importing);
        findViewById(R.id.select_progress).setVisibility(state.importing ? View.VISIBLE : View.GONE);
        // Error is tested first, so a failed state never starts the editor.
        if (state.error) {
            importer.takeResult();
            Toast.makeText(this, R.string.background_editorial_import_failed, Toast.LENGTH_LONG).show();
        } else if (state.path != null) {
            BackgroundImportModel.State prepared = importer.takeResult();
            // The editor gets every incoming extra plus the imported file's path under the key
            // bitmap. Calling finish keeps this page out of the back stack.
            startActivity(new Intent(this, ApplyActivity.class).putExtras(getIntent())
                    .putExtra("bitmap", prepared.path));
            finish();
        }
    }
}
