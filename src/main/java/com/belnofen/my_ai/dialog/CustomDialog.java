/*
 * Builds a modal dialog holding a title, a message and two buttons from an inflated layout. The
 * Builder creates the dialog and finds its views up front. Its setters write text straight into
 * those views and keep the listeners. create() wires both buttons so each runs its listener, if
 * any, and then closes the dialog. Back press and outside touches are disabled, so a button tap is
 * the only way the dialog closes.
 */
package com.belnofen.my_ai.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belnofen.my_ai.R;

public class CustomDialog extends Dialog {

    private CustomDialog(Context context) {
        super(context);
    }

    private CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    private CustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    /**
     * Setters may be called before or after create(): the button handlers read the listener fields
     * only when clicked, so a listener set later still applies.
     */
    public static class Builder {
        private View mLayout;
        private CustomDialog mDialog;

        private TextView tvTitle;
        private TextView tvInfo;
        private Button btnCancel;
        private Button btnConfirm;

        private View.OnClickListener mButtonCancelClickListener;
        private View.OnClickListener mButtonConfirmClickListener;


        /**
         * The layout is inflated with no parent, which is what the suppressed lint check is about.
         * All views are looked up here so every setter can write to them directly.
         */
        @SuppressLint("InflateParams")
        public Builder(Context context) {
            // 创建一个自定义样式的Dialog
            mDialog = new CustomDialog(context, R.style.custom_dialog);
            // 创建Dialog界面
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = inflater.inflate(R.layout.dialog_custom, null, false);
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 初始化组件
            tvTitle = mLayout.findViewById(R.id.tv_title);
            tvInfo = mLayout.findViewById(R.id.tv_info);
            btnCancel = mLayout.findViewById(R.id.btn_cancel);
            btnConfirm = mLayout.findViewById(R.id.btn_confirm);
        }


        public Builder setTitle(String title) {
            tvTitle.setText(title);
            // Shows the title view whatever visibility the layout gives it, so setting a title is
            // enough to make it appear.
            tvTitle.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setInfo(String info) {
            tvInfo.setText(info);
            return this;
        }

        public Builder setButtonCancel(String info, View.OnClickListener listener) {
            btnCancel.setText(info);
            this.mButtonCancelClickListener = listener;
            return this;
        }

        public Builder setButtonConfirm(String info, View.OnClickListener listener) {
            btnConfirm.setText(info);
            this.mButtonConfirmClickListener = listener;
            return this;
        }


        public CustomDialog create() {
            btnCancel.setOnClickListener(view -> {
                // A null listener is allowed; the button then only closes the dialog.
                if (mButtonCancelClickListener != null) {
                    mButtonCancelClickListener.onClick(view);
                }
                mDialog.dismiss();
            });

            btnConfirm.setOnClickListener(view -> {
                if (mButtonConfirmClickListener != null) {
                    mButtonConfirmClickListener.onClick(view);
                }
                mDialog.dismiss();
            });

            mDialog.setContentView(mLayout);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);

            return mDialog;
        }
    }
}
