/*
 * Builds the app's Material dialogs. context wraps the caller's context in the dialog host theme,
 * builder layers the dialog overlay theme on top, and both progress and status go through
 * feedback, which inflates one shared layout. With no status the layout stays as inflated. With a
 * status its progress view is hidden and a tinted icon is shown. Dialogs are created but not
 * shown, so callers show and dismiss them.
 */
package com.belnofen.my_ai.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belnofen.my_ai.R;

/** 统一承载 App 内所有 Material 风格弹窗，确保外观一致。 */
public final class AppDialog {
    /**
     * Static helpers only; no instances.
     */
    private AppDialog() {}
    public static Context context(Context context) {
        // Returns a new wrapper on each call; nothing is cached.
        return new ContextThemeWrapper(context, R.style.Theme_AppDialogHost);
    }
    public static MaterialAlertDialogBuilder builder(Context context) {
        return new MaterialAlertDialogBuilder(
                context(context), R.style.ThemeOverlay_AppDialog);
    }
    /** 展示加载反馈；返回的弹窗由调用方在任务结束后关闭。 */
    public static AlertDialog progress(Context context, CharSequence message) {
        return feedback(context, message, null);
    }
    /** 展示带成功/失败图标的反馈弹窗。 */
    public static AlertDialog status(Context context, CharSequence message, Status status) {
        return feedback(context, message, status);
    }
    private static AlertDialog feedback(Context context, CharSequence message, Status status) {
        MaterialAlertDialogBuilder builder = builder(context);
        // Inflated with no parent because setView attaches it to the dialog. The builder's themed
        // context makes theme attributes in the layout resolve against the dialog theme.
        @SuppressLint("InflateParams") View content =
                LayoutInflater.from(builder.getContext())
                        .inflate(R.layout.app_dialog_feedback, null);
        ((TextView) content.findViewById(R.id.app_dialog_message)).setText(message);
        // A null status means progress mode, so the progress view stays and the icon keeps its
        // inflated visibility.
        if (status != null) {
            content.findViewById(R.id.app_dialog_progress).setVisibility(View.GONE);
            ImageView icon = content.findViewById(R.id.app_dialog_status_icon);
            icon.setImageResource(status.icon);
            // The colour resource is resolved against the themed builder context, so
            // theme-dependent colour lists pick up the dialog theme.
            icon.setImageTintList(AppCompatResources.getColorStateList(
                    builder.getContext(), status.color));
            icon.setVisibility(View.VISIBLE);
        }
        // Created but not shown.
        return builder.setView(content).create();
    }
    public enum Status {
        SUCCESS(R.drawable.ic_app_dialog_success, R.color.app_dialog_success),
        ERROR(R.drawable.ic_app_dialog_error, R.color.app_dialog_error);
        /**
         * Drawable and colour resource ids applied by feedback.
         */
        private final int icon;
        private final int color;
        Status(int icon, int color) {
            this.icon = icon;
            this.color = color;
        }
    }
}
