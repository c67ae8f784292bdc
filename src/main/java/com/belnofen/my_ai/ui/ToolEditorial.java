/*
 * Binds and updates an import card inside a given root view. bindImport sets the title, hint and
 * artwork, and attaches one listener to both the card and its action button. The other two methods
 * change the action label and the enabled and loading state later. Every lookup is by id under
 * root, so root must contain these views.
 */
package com.belnofen.my_ai.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belnofen.my_ai.R;

public final class ToolEditorial {
    private ToolEditorial() {
    }

    public static void bindImport(View root, @DrawableRes int imageRes, @StringRes int titleRes,
                                  @StringRes int hintRes, View.OnClickListener listener) {
        ((TextView) root.findViewById(R.id.tool_editorial_import_title)).setText(titleRes);
        ((TextView) root.findViewById(R.id.tool_editorial_import_hint)).setText(hintRes);
        ImageView art = root.findViewById(R.id.tool_editorial_import_art);
        // The load is tied to root's lifecycle and skips the disk cache, so the drawable is
        // decoded from resources on each bind and shown without a fade.
        Glide.with(root)
                .load(imageRes)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .dontAnimate()
                .into(art);
        // Both views share the one listener, so a tap on either one runs the same handler.
        root.findViewById(R.id.tool_editorial_import_card).setOnClickListener(listener);
        root.findViewById(R.id.tool_editorial_import_action).setOnClickListener(listener);
    }

    public static void setImportActionLabel(View root, @StringRes int labelRes) {
        ((TextView) root.findViewById(R.id.tool_editorial_import_action)).setText(labelRes);
    }

    /**
     * enabled and loading are independent, so progress can show while the controls stay enabled.
     * GONE removes the indicator from layout rather than just hiding it.
     */
    public static void setImportState(View root, boolean enabled, boolean loading) {
        root.findViewById(R.id.tool_editorial_import_card).setEnabled(enabled);
        root.findViewById(R.id.tool_editorial_import_action).setEnabled(enabled);
        root.findViewById(R.id.tool_editorial_import_progress)
                .setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
