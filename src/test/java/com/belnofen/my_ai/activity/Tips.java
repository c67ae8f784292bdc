package com.belnofen.my_ai.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Reads the tool screens' tip dialogs. */
final class Tips {
    private Tips() {
    }

    /** Whether the latest dialog is showing and has a text view with these words in a visible colour and size. */
    static boolean showing(String words) {
        Dialog tip = ShadowDialog.getLatestDialog();
        return tip != null && tip.isShowing() && says(tip.getWindow().getDecorView(), words);
    }

    private static boolean says(View view, String words) {
        if (view instanceof TextView && words.contentEquals(((TextView) view).getText())) {
            TextView text = (TextView) view;
            return Color.alpha(text.getCurrentTextColor()) > 0 && text.getTextSize() > 0;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (says(((ViewGroup) view).getChildAt(i), words)) return true;
        }
        return false;
    }
}
