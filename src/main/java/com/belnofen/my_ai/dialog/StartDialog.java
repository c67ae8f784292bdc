/*
 * Builds a message dialog with an optional title, an info text and a single confirm button. The
 * Builder constructor inflates the layout and looks up its views. Chained setters fill in the
 * title, info and button, and create wires the button and returns the dialog. Every constructor is
 * private, so instances come only from the Builder.
 */
package com.belnofen.my_ai.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belnofen.my_ai.R;

public class StartDialog extends Dialog {

    private StartDialog(Context context) {
        super(context);
    }

    private StartDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private StartDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {

        private StartDialog mDialog;
        private View mLayout;

        private TextView tvTitle, tvInfo;
        private Button btnConfirm;

        private View.OnClickListener mButtonConfirmClickListener;

        public Builder(Context context) {
            mDialog = new StartDialog(context,R.style.custom_dialog);
            mLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_start, null, false);
            mDialog.addContentView(mLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            tvTitle = mLayout.findViewById(R.id.tv_title);
            tvInfo = mLayout.findViewById(R.id.tv_info);
            btnConfirm = mLayout.findViewById(R.id.btn_confirm);
        }

        /**
         * The only setter that changes visibility; info and button keep whatever visibility the
         * layout gives them.
         */
        public Builder setTitle(String title) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setInfo(String info) {
            tvInfo.setText(info);
            return this;
        }

        public Builder setButtonConfirm(String title, View.OnClickListener listener) {
            btnConfirm.setText(title);
            this.mButtonConfirmClickListener = listener;
            return this;
        }

        public StartDialog create() {

            // Dismisses before running the caller's listener. The listener field is read at click
            // time, so it can be set even after create but must be non-null by the first click.
            btnConfirm.setOnClickListener(view -> {
                mDialog.dismiss();
                mButtonConfirmClickListener.onClick(view);
            });

            mDialog.setContentView(mLayout);
            mDialog.setCancelable(true);
            // The back key dismisses the dialog and outside touches are ignored. Unlike the
            // register dialog, no cancel listener is attached.
            mDialog.setCanceledOnTouchOutside(false);
            return mDialog;
        }
    }
}
