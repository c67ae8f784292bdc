/*
 * Builds a registration dialog from an inflated layout and passes the entered username and
 * password to a callback given to the Builder. The Builder constructor inflates the layout and
 * looks up its views. setButtonCancel and setButtonConfirm store click listeners. create then
 * wires the confirm button and cancel handling and returns the dialog. Both handlers read the
 * stored listener fields when they fire, so a listener set after create is still used.
 */
package com.belnofen.my_ai.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnofen.my_ai.R;

public class RegisterDialog extends Dialog {
    protected RegisterDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    /**
     * Receives the text of the username and password fields each time the confirm button is
     * clicked.
     */
    public interface SureListener {
        void getContent(String username,String password);
    }
    public static class Builder {
        private RegisterDialog mDialog;
        private View mLayout;

        private TextView register_email,register_username,register_password,btnConfirm ;
        private View.OnClickListener mButtonConfirmClickListener;
        private View.OnClickListener mButtonCancelClickListener;

        private SureListener sureListener;

        public Builder(Context context,SureListener sureListener) {
            mDialog = new RegisterDialog(context,R.style.custom_dialog);
            // Inflated with no parent; the next line attaches it at full width and content height.
            mLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_register, null, false);
            mDialog.addContentView(mLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            register_email = mLayout.findViewById(R.id.register_email);
            register_username = mLayout.findViewById(R.id.register_username);
            register_password = mLayout.findViewById(R.id.register_password);
            btnConfirm = mLayout.findViewById(R.id.btn_confirm);
            this.sureListener = sureListener;
        }

        public Builder setButtonCancel(View.OnClickListener listener) {
            this.mButtonCancelClickListener = listener;
            return this;
        }
        public void setButtonConfirm(View.OnClickListener listener) {
            this.mDialog.dismiss();
            this.mButtonConfirmClickListener = listener;
        }



        public RegisterDialog create() {

            // Runs in a fixed order: dismiss first, then the confirm listener, then sureListener
            // with the field text. The confirm listener is called with no null check, so
            // setButtonConfirm must run before any click.
            btnConfirm.setOnClickListener(view -> {
                mDialog.dismiss();
                mButtonConfirmClickListener.onClick(view);
                Log.i("TAG","用户输入张账号" + register_username.getText());
                sureListener.getContent(register_username.getText().toString(),register_password.getText().toString());
            });

            mDialog.setContentView(mLayout);
            mDialog.setCancelable(true);
            // The back key can still cancel the dialog, but touches outside its window are
            // ignored.
            mDialog.setCanceledOnTouchOutside(false);
            // Cancelling, as with the back key, runs the caller's cancel listener.
            mDialog.setOnCancelListener(dialog -> {
                if (mButtonCancelClickListener != null) mButtonCancelClickListener.onClick(mLayout);
            });
            return mDialog;
        }
    }
}
