/*
 * Shows a login form that can switch to a registration form and reports the entered values through
 * SureListener. The Builder finds the fields in its constructor and keeps the listener. create()
 * wires the register link and the confirm button. Confirm closes the dialog and runs the confirm
 * click listener. It then calls the two-argument getContent with username and password, or, when
 * the email field is visible, the three-argument one with the email first.
 */
package com.belnofen.my_ai.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnofen.my_ai.R;

public class LoginDialog extends Dialog {

    protected LoginDialog(Context context, int theme) {
        super(context, theme);
    }

    //自定义一个接口 可以在回调方法拿到输入数据
    public interface SureListener {
        //输入两个数据时的回调接口
        void getContent(String username, String password);

        //输入三个数据时的回调接口
        void getContent(String email, String username, String password);
    }


    public static class Builder {
        private View mLayout;
        private LoginDialog mDialog;
        /**
         * Receives the entered values on confirm. It is called without a null check, so it must
         * not be null.
         */
        private SureListener sureListener;

        private TextView login_title;

        private TextView login_username;
        private TextView login_password;
        private TextView login_email;
        private TextView register;
        private TextView no_password;
        private TextView btnConfirm;

        private View.OnClickListener mButtonCancelClickListener;
        private View.OnClickListener mButtonConfirmClickListener;


        @SuppressLint("InflateParams")
        public Builder(Context context, SureListener sureListener) {
            // 创建一个自定义样式的Dialog
            mDialog = new LoginDialog(context, R.style.custom_dialog);
            // 创建Dialog界面
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = inflater.inflate(R.layout.dialog_login, null, false);
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 初始化组件
            login_title = mLayout.findViewById(R.id.login_title);
            login_username = mLayout.findViewById(R.id.login_username);
            login_password = mLayout.findViewById(R.id.login_password);
            login_email = mLayout.findViewById(R.id.login_email);
            register = mLayout.findViewById(R.id.register);
            no_password = mLayout.findViewById(R.id.no_password);
            btnConfirm = mLayout.findViewById(R.id.btn_confirm);
            this.sureListener = sureListener;
        }

        public Builder setButtonCancel(View.OnClickListener listener) {
            this.mButtonCancelClickListener = listener;
            return this;
        }

        /**
         * Unlike the other setters it returns nothing, so it ends a builder chain. It also
         * dismisses the dialog at the moment it is called, so calling it after show() closes the
         * dialog.
         */
        public void setButtonConfirm(View.OnClickListener listener) {
            mDialog.dismiss();
            this.mButtonConfirmClickListener = listener;
        }

        public LoginDialog create() {
            // Only logs the username after each change; nothing here validates or stores it.
            login_username.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Log.i("TAG", "输入完成 >>>: " + s);
                }
            });

            //切换到注册模式：显示邮箱输入框，隐藏注册和忘记密码入口
            register.setOnClickListener(view -> {
                // Once this runs, the register and no_password views are gone, so the dialog
                // cannot switch back to login mode.
                login_email.setVisibility(View.VISIBLE);
                login_title.setText("注册");
                register.setVisibility(View.GONE);
                no_password.setVisibility(View.GONE);
            });

            btnConfirm.setOnClickListener(view -> {
                mDialog.dismiss();
                // The confirm listener is called without a null check, so setButtonConfirm must be
                // used before the button is tapped.
                mButtonConfirmClickListener.onClick(view);
                // The email field's visibility is the only mode flag. For example, with email e,
                // username u and password p, register mode calls getContent(e, u, p) and login
                // mode calls getContent(u, p).
                if (login_email.getVisibility() == View.VISIBLE) {
                    Log.i("TAG", "用户输入张邮箱" + login_email.getText());
                    Log.i("TAG", "用户输入张账号" + login_username.getText());

                    sureListener.getContent(login_email.getText().toString(),
                            login_username.getText().toString(),
                            login_password.getText().toString());
                } else {
                    Log.i("TAG", "用户输入张账号" + login_username.getText());
                    sureListener.getContent(login_username.getText().toString(),
                            login_password.getText().toString());
                }
            });
            mDialog.setContentView(mLayout);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);

            return mDialog;
        }
    }
}
