/*
 * Shows one dialog at a time over an activity, either a progress dialog or a status dialog that
 * closes itself after a delay. Each request is posted to the UI thread and dropped if the activity
 * is finishing or destroyed, and any earlier dialog and pending timer are removed first.
 */
package com.belnofen.my_ai.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.belnofen.my_ai.dialog.AppDialog;

final class ToolFeedback {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private Runnable timeout;

    ToolFeedback(Activity activity) { this.activity = activity; }

    /**
     * Progress dialogs can be cancelled with Back unless the two-argument form says otherwise.
     */
    void loading(CharSequence message) { loading(message, true); }

    void loading(CharSequence message, boolean cancelable) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            dismiss();
            dialog = AppDialog.progress(activity, message);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });
    }

    void status(CharSequence message, AppDialog.Status status, long autoDismissMs) {
        status(message, status, autoDismissMs, null);
    }

    void status(CharSequence message, AppDialog.Status status, long autoDismissMs,
                Runnable afterDismiss) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            dismiss();
            dialog = AppDialog.status(activity, message, status);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The timer is kept so a later dismiss, loading or status call cancels it.
            // afterDismiss runs only when the delay expires, not on a manual dismiss.
            timeout = () -> { dismiss(); if (afterDismiss != null) afterDismiss.run(); };
            handler.postDelayed(timeout, autoDismissMs);
        });
    }

    /**
     * Does nothing when no dialog or timer is pending, so calling it repeatedly has no effect.
     */
    void dismiss() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
