/*
 * A two-button confirmation dialog built only through its nested Builder, which applies the
 * custom_dialog style, inflates the layout and finds its views. Callers set the info text and both
 * click listeners, then call create and show the returned dialog. Each button dismisses the dialog
 * before running the caller's listener.
 */
package com.belnofen.my_ai.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnofen.my_ai.R;

public class UserDialog extends Dialog {

    /**
     * The constructors are private, so every instance comes from Builder.
     */
    private UserDialog(Context context) {
        super(context);
    }

    private UserDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private UserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public static class Builder
    {
        private View mLayout;
        private UserDialog mDialog;
        private TextView btnCancel, btnConfirm, tvInfo;
        private View.OnClickListener mButtonCancelClickListener, mButtonConfirmClickListener;

        public Builder(Context context) {
            //style挂上
            mDialog = new UserDialog(context,R.style.custom_dialog);
            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with a null parent, so its size comes from the LayoutParams
            // passed to addContentView below.
            mLayout = inflate.inflate(R.layout.dialog_user, null, false);

            //获取控件
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tvInfo = mLayout.findViewById(R.id.ju_info);
            btnCancel = mLayout.findViewById(R.id.dialog_cancel);
            btnConfirm = mLayout.findViewById(R.id.dialog_affirm);

        }

        public Builder setTitle(String title)
        {
            // Writes to the info text view immediately, so it can be called in any order before
            // create.
            tvInfo.setText(title);
            return this;
        }

        public Builder setButtonCancel(View.OnClickListener listener)
        {
            this.mButtonCancelClickListener = listener;
            return this;
        }

        public Builder setButtonConfirm(View.OnClickListener listener)
        {
            this.mButtonConfirmClickListener = listener;
            return this;
        }

        /**
         * Both listeners must be set before a button is pressed, because each click handler calls
         * its stored listener with no null check.
         */
        public UserDialog create()
        {
            btnCancel.setOnClickListener(v ->
            {
                mDialog.dismiss();
                mButtonCancelClickListener.onClick(v);
            });


            btnConfirm.setOnClickListener(v ->
            {
                mDialog.dismiss();
                mButtonConfirmClickListener.onClick(v);
            });

            mDialog.setContentView(mLayout);
            // Back press cancels the dialog, but taps outside it do not.
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);

            return mDialog;
        }

    }
}
