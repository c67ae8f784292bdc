/*
 * Shows a consent message with cancel and confirm buttons, where the two bracketed document titles
 * in the message are tappable links. The Builder builds the styled text in its constructor. Each
 * title range gets a colour span and a clickable span that opens SysWebActivity with a title and
 * an address in the extras. create() makes each button close the dialog first and then call its
 * listener. Back press also closes the dialog, but then neither listener runs.
 */
package com.belnofen.my_ai.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.activity.SysWebActivity;

public class JurisdictionDialog extends Dialog {

    private Context context;

    private JurisdictionDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public static class Builder {
        private View mLayout;
        private JurisdictionDialog mDialog;
        /**
         * Holds the message text with its spans; it only reaches the screen when the constructor
         * passes it to the info view.
         */
        SpannableStringBuilder style = new SpannableStringBuilder();

        private TextView tvInfo;
        private TextView btnCancel;
        private TextView btnConfirm;

        private View.OnClickListener mButtonCancelClickListener;
        private View.OnClickListener mButtonConfirmClickListener;


        @SuppressLint("InflateParams")
        public Builder(Context context) {
            // 创建一个自定义样式的Dialog
            mDialog = new JurisdictionDialog(context, R.style.custom_dialog);
            // 创建Dialog界面
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = inflater.inflate(R.layout.dialog_jurisdiction, null, false);
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            style.append("使用此软件之前请您仔细阅读我们的《用户协议》与《隐私政策》，您需要同意并接受我们的条款才能使用此软件。");
            //设置文字的前景色，16,22表示起始和结束的位置，即"《用户协议》"。包头不包尾
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF0090FF"));
            // Each character of the sentence is one UTF-16 unit. Index 16 is the first opening
            // bracket and 21 is its closing bracket, so the exclusive end is 22; the second title
            // runs from 23 to 28, with end 29. Any edit to the sentence must recompute all four
            // offsets, and the colour span and clickable span on each range must stay aligned.
            style.setSpan(colorSpan, 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan span1 = new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    //url的颜色 转换成一个16进制的颜色值，解析成颜色int颜色值
                    ds.setColor(Color.parseColor("#FF4081"));
                    //不要下划线
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(context, SysWebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "用户服务协议");
                    bundle.putString("url", "http://docs.example/terms/user_service.html");
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            };
            style.setSpan(span1, 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //设置文字的前景色，23,29表示起始和结束的位置，即"《隐私政策》"。包头不包尾
            ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#FF0090FF"));
            style.setSpan(colorSpan1, 23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan span2 = new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    //url的颜色 转换成一个16进制的颜色值，解析成颜色int颜色值
                    ds.setColor(Color.parseColor("#FF4081"));
                    //不要下划线
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(context, SysWebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "用户隐私协议");
                    bundle.putString("url", "http://docs.example/terms/user_privacy.html");
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            };
            style.setSpan(span2, 23, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 初始化组件
            tvInfo = mLayout.findViewById(R.id.ju_info);
            btnCancel = mLayout.findViewById(R.id.dialog_cancel);
            btnConfirm = mLayout.findViewById(R.id.dialog_affirm);
            // 设置文本
            tvInfo.setText(style);
            // 一定要设置 Movement Method才能令上面代码生效
            tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * Replaces the styled sentence with plain text, which drops the colours and both links.
         */
        public Builder setInfo(String info) {
            tvInfo.setText(info);
            return this;
        }

        /**
         * Only stores the listener; the button text comes from the layout.
         */
        public Builder setButtonCancel(View.OnClickListener listener) {
            this.mButtonCancelClickListener = listener;
            return this;
        }

        public Builder setButtonConfirm(View.OnClickListener listener) {
            this.mButtonConfirmClickListener = listener;
            return this;
        }


        public JurisdictionDialog create() {
            // Both listeners are called without a null check, so both must be set before a button
            // is tapped. The dialog is dismissed before the listener runs.
            btnCancel.setOnClickListener(view -> {
                mDialog.dismiss();
                mButtonCancelClickListener.onClick(view);
            });

            btnConfirm.setOnClickListener(view -> {
                mDialog.dismiss();
                mButtonConfirmClickListener.onClick(view);
            });

            mDialog.setContentView(mLayout);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);

            return mDialog;
        }
    }
}
