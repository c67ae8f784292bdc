/*
 * Shows a picture with three tappable views: a QQ text, a cancel button and a confirm button. The
 * Builder finds the views in its constructor, and setInfo puts the bitmap in place. The three
 * listener setters only store callbacks. create() makes each of the three views close the dialog
 * and then call its own callback. Back press also closes the dialog, and then no callback runs.
 */
package com.belnofen.my_ai.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnofen.my_ai.R;

public class OfficialDialog extends Dialog {

    private OfficialDialog(Context context) {
        super(context);
    }

    private OfficialDialog(Context context, int theme) {
        super(context, theme);
    }

    private OfficialDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public static class Builder {
        private View mLayout;
        private OfficialDialog mDialog;

        private ImageView picture;
        private TextView btnCancel;
        private TextView btnConfirm;
        private TextView QQ;


        private View.OnClickListener mButtonCancelClickListener;
        private View.OnClickListener mButtonConfirmClickListener;
        private View.OnClickListener mTextClick;


        /**
         * Inflated with no parent, then attached to the dialog at full width and content height.
         */
        @SuppressLint("InflateParams")
        public Builder(Context context) {
            // 创建一个自定义样式的Dialog
            mDialog = new OfficialDialog(context, R.style.custom_dialog);
            // 创建Dialog界面
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = inflater.inflate(R.layout.dialog_official, null, false);
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 初始化组件
            picture = mLayout.findViewById(R.id.picture);
            btnCancel = mLayout.findViewById(R.id.dialog_cancel);
            btnConfirm = mLayout.findViewById(R.id.dialog_affirm);
            QQ = mLayout.findViewById(R.id.QQ);
        }

        /**
         * The bitmap goes into the ImageView held in picture.
         */
        public Builder setInfo(Bitmap bitmap) {
            picture.setImageBitmap(bitmap);
            return this;
        }

        /**
         * Stored for the QQ view; create() calls it after dismissing.
         */
        public Builder setTextClick(View.OnClickListener listener) {
            this.mTextClick = listener;
            return this;
        }

        public Builder setButtonCancel(View.OnClickListener listener) {
            this.mButtonCancelClickListener = listener;
            return this;
        }

        public Builder setButtonConfirm(View.OnClickListener listener) {
            this.mButtonConfirmClickListener = listener;
            return this;
        }


        public OfficialDialog create() {

            // All three listeners are called without a null check, so each must be set before its
            // view is tapped. Each view dismisses the dialog before its callback runs.
            QQ.setOnClickListener(view -> {
                mDialog.dismiss();
                mTextClick.onClick(view);
            });

            btnCancel.setOnClickListener(view -> {
                mDialog.dismiss();
                mButtonCancelClickListener.onClick(view);
            });

            btnConfirm.setOnClickListener(view -> {
                mDialog.dismiss();
                mButtonConfirmClickListener.onClick(view);
            });

            // The same mLayout object whose views were looked up in the constructor is shown here,
            // so the Builder's view references still point at what is on screen.
            mDialog.setContentView(mLayout);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            return mDialog;
        }
    }
}
