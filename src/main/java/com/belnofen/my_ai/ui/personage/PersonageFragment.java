/*
 * Builds the personal page as a column of rows: three open web pages in SysWebActivity, one opens
 * the about screen, one shares the app and one joins a group. The share and chat rows each start a
 * thread that enqueues an OkHttp GET. The reply's data field holds a JSON string that is parsed a
 * second time into a map. share takes content from that map and sends it in an ACTION_SEND text
 * intent, while chat takes privateKey from it and passes it to joinQQGroup. Failures are posted to
 * handler as message 0, which shows a fail tip through showTipDialog and dismisses it three
 * seconds later.
 */
package com.belnofen.my_ai.ui.personage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.activity.SysAdobeActivity;
import com.belnofen.my_ai.activity.SysWebActivity;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PersonageFragment extends Fragment {

    /**
     * The Bundle key under which newInstance stores its text argument.
     */
    private static final String ARG_SHOW_TEXT = "text";

    private TextView user_username;
    /**
     * Written by Official's callback on an OkHttp thread. It stays null until that request
     * succeeds.
     */
    private String img_url = null;
    /**
     * Holds the dialog built most recently by showTipDialog. The handler copies it right after
     * showing it so that the later dismiss reaches that exact dialog.
     */
    private QMUITipDialog qmuiTipDialog = null;
    /**
     * Assigned in onCreateView. The network callbacks post to it so their results are handled on
     * the thread that created it.
     */
    private Handler handler;

    /**
     * 这个方法用于获得该 Fragment 的对象
     *
     * @param text 需要传入的参数
     */
    public static Fragment newInstance(String text) {
        // The usual argument-bundle factory. The text is stored under ARG_SHOW_TEXT in the
        // fragment's arguments.
        PersonageFragment fragment = new PersonageFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SHOW_TEXT, text);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_personage, container, false);

        LinearLayout chat = root.findViewById(R.id.chat);
        LinearLayout explain = root.findViewById(R.id.explain);
        LinearLayout share = root.findViewById(R.id.share);
        LinearLayout attention = root.findViewById(R.id.attention);
        LinearLayout jurisdiction = root.findViewById(R.id.jurisdiction);
        LinearLayout about = root.findViewById(R.id.About);

        about.setOnClickListener((v)->{
            // The about row opens SysAdobeActivity without any extras.
            Intent intent = new Intent(getContext(), SysAdobeActivity.class);
            startActivity(intent);
        });

        jurisdiction.setOnClickListener(v -> {
            // This row and the next two open SysWebActivity with a title and an http page URL.
            // They use the same Bundle keys as the home screen's OCR entry.
            Intent intent = new Intent(getContext(), SysWebActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title","用户隐私协议");
            bundle.putString("url","http://site.example/aitt/user_privacy.html");
            intent.putExtras(bundle);
            startActivity(intent);
        });
        attention.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SysWebActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title","关注一下");
            bundle.putString("url","http://site.example/aitt/image.html");
            intent.putExtras(bundle);
            startActivity(intent);
        });
        chat.setOnClickListener(view -> chat());
        explain.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SysWebActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title","用户服务协议");
            bundle.putString("url","http://site.example/aitt/user_service.html");
            intent.putExtras(bundle);
            startActivity(intent);
        });

        share.setOnClickListener(v -> share());

        String q = "隐藏掉了";
        Log.i("TAG",q+" ");

        // The handler is created on the main thread during onCreateView, so it is bound to the
        // main looper. handleMessage therefore runs there even when a message is sent from an
        // OkHttp callback thread.
        handler = new Handler(){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // A fragment that has left its screen has no context to show a tip in.
                if (msg.what == 0 && getContext() != null) {
                    showTipDialog(3, "网络错误");
                    // Copied to a local so the thread dismisses this dialog, not whatever
                    // qmuiTipDialog holds three seconds later.
                    QMUITipDialog tip = qmuiTipDialog;
                    new Thread(() -> {
                            try {
                                // The fail tip stays up for 3000 ms. Then the background thread
                                // dismisses it.
                                Thread.sleep(3000);
                                tip.dismiss();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }).start();
                }
            }
        };
        return root;
    }

    /**
     * 软件分享
     */
    private void share(){
        // The request is set up on a new thread, but enqueue runs the call on OkHttp's own
        // dispatcher. Both callbacks therefore arrive on an OkHttp thread, not the main one.
        new Thread(() -> {
            // A new client is built on every tap, with a 5-second read timeout. A read that times
            // out lands in onFailure.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url("http://www.site.example/xiaoai/api/share")
                    .get()
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    //请求失败或者找不到服务器时
                    Log.i("TAG","onFailure: 异步请求失败");
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        // The reply is unwrapped twice, because the outer object's data value is
                        // itself JSON text. For example, {"data":"{\"content\":\"hi\"}"} gives a
                        // map whose content is hi.
                        com.alibaba.fastjson.JSONObject data = JSON.parseObject(response.body().string());
                        String dataJson = data.getString("data");
                        Log.i("TAG", "获取data : " + dataJson);
                        Map json = (Map) JSON.parse(dataJson);
                        Log.i("TAG", "软件分享 >>>" + json.get("content"));
                        Intent textIntent = new Intent();
                        textIntent.setAction(Intent.ACTION_SEND);
                        // If the content key is missing, toString throws a NullPointerException.
                        // The catch below takes it as a RuntimeException.
                        textIntent.putExtra(Intent.EXTRA_TEXT,json.get("content").toString());
                        textIntent.setType("text/plain");
                        startActivity(textIntent);
                    } catch (IOException | RuntimeException e) {
                        // A reply without the nested content gets the same tip as a failed request.
                        Log.i("TAG","证件信息 JSON 解析失败: ");
                        // sendEmptyMessage(0) uses the same what value as the Message built in
                        // onFailure, so a bad reply and a failed request show the same network
                        // tip.
                        handler.sendEmptyMessage(0);
                    }
                }
            });
        }).start();
    }

    /**
     * 交流扣群,让用户加入群来简单的沟通
     */
    public void chat(){
        // Uses the same thread, client and callback pattern as share, but against the chat
        // endpoint. From the parsed map, privateKey goes to joinQQGroup.
        new Thread(() -> {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url("http://www.site.example/xiaoai/api/chat")
                    .get()
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    //请求失败或者找不到服务器时
                    Log.i("TAG","onFailure: 异步请求失败");
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        com.alibaba.fastjson.JSONObject data = JSON.parseObject(response.body().string());
                        String dataJson = data.getString("data");
                        Log.i("TAG", "获取data : " + dataJson);
                        Map json = (Map) JSON.parse(dataJson);
                        String chat = (String) json.get("chat");
                        String privateKey = (String)json.get("privateKey");
                        joinQQGroup(privateKey);
                    } catch (IOException | RuntimeException e) {
                        // Unlike share, a reply that cannot be read here is only logged. No tip is
                        // shown to the user.
                        Log.i("TAG","证件信息 JSON 解析失败: ");
                    }
                }
            });
        }).start();
    }

    /**
     * 这个方法用来读取公众号图片地址
     */
    public void Official(){
        // The read timeout here is 3 seconds, shorter than the 5 used by share and chat. A
        // successful reply only stores imgurl in img_url.
        new Thread(() -> {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url("http://www.site.example/xiaoai/api/feedback")
                    .get()
                    .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    //请求失败或者找不到服务器时
                    Log.i("TAG","读取公众号: 异步请求失败");
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        com.alibaba.fastjson.JSONObject data = JSON.parseObject(response.body().string());
                        String dataJson = data.getString("data");
                        Log.i("TAG", "获取data : " + dataJson);
                        Map json = (Map) JSON.parse(dataJson);
                        String imgurl = (String) json.get("imgurl");
                        Log.i("TAG","读取出来的微信公众号 "+imgurl);
                        img_url = imgurl;
                    } catch (IOException | RuntimeException e) {
                        Log.i("TAG","证件信息 JSON 解析失败: ");
                    }
                }
            });
        }).start();
    }

    //加群key,
    public boolean joinQQGroup(String key) {
        // The key is appended as it is at the very end of a fixed deep-link URI, so the key
        // becomes the last query value.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles this
            // URI. The catch turns that into a false return, and true means an activity was
            // started.
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }

    /**
     * 创建并显示提示框
     * 0、1 普通转菊花
     * 2 成功对号
     * 3 失败提示
     * 4 无图标
     * 其他类型直接显示已有的提示框
     *
     * @param type 提示框类型
     * @param info 提示框文本
     */
    private void showTipDialog(int type, String info) {
        // Types 0 and 1 fall through to the same loading dialog. Each case that builds a dialog
        // replaces qmuiTipDialog without dismissing the one it held before.
        switch (type) {
            case 0:
            case 1:
                qmuiTipDialog = new QMUITipDialog.Builder(getContext())
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                        .setTipWord(info)
                        .create();
                break;
            case 2:
                qmuiTipDialog = new QMUITipDialog.Builder(getContext())
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                        .setTipWord(info)
                        .create();
                break;
            case 3:
                qmuiTipDialog = new QMUITipDialog.Builder(getContext())
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                        .setTipWord(info)
                        .create();
                break;
            case 4:
                qmuiTipDialog = new QMUITipDialog.Builder(getContext())
                        .setTipWord(info)
                        .create();
                break;
            default:
                break;
        }
        qmuiTipDialog.show();
    }



    public void sendEmail(Context context, String subject, String text, String email) {
        // The address is placed in the mailto URI and is also passed as EXTRA_EMAIL. The result
        // goes into a chooser so the user picks the mail app.
        String mailto = "mailto:" + email;
        Uri uri = Uri.parse(mailto);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, "选择邮箱"));
    }

    /**
     * Finds the activities that answer a bare mailto ACTION_SENDTO, then offers each of those
     * apps' launch intents in one chooser.
     */
    private void openEmail() {
        // 创建一个通用的邮件Intent
        Uri mailUri = Uri.parse("mailto:");
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, mailUri);

        // 使用PackageManager来列出所有能够响应邮件Intent的应用
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(mailIntent, 0);

        // 创建一个列表来存储所有找到的邮件客户端
        List<String> packageNames = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();

        // 遍历所有找到的邮件客户端
        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            // Several activities from one app share a package name. This check keeps one launch
            // intent per package, so two mail activities from the same app give a single chooser
            // entry.
            if (!packageNames.contains(packageName)) {
                packageNames.add(packageName);
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                intents.add(launchIntent);
            }
        }

        // 第一个邮件客户端作为Chooser的目标，从列表中移除它
        if (!intents.isEmpty()) {
            // The first launch intent becomes the chooser's target and the rest go in
            // EXTRA_INITIAL_INTENTS, so each distinct mail client is listed once.
            Intent chooserIntent = Intent.createChooser(intents.remove(0), "选择邮箱");
            if (chooserIntent != null) {
                // 将剩余的邮件客户端Intent添加到Chooser中
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
                // 启动Chooser
                startActivity(chooserIntent);
            } else {
                Toast.makeText(getActivity(), "没有找到可用的邮件客户端", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 如果列表为空，说明没有找到邮件客户端
            Toast.makeText(getContext(), "没有找到可用的邮件客户端", Toast.LENGTH_SHORT).show();
        }
    }
}
