/*
 * Hosts the two-tab home screen and runs the startup sequence behind a privacy-consent gate. On
 * creation it compares the stored accepted policy version with PRIVACY_POLICY_VERSION; until they
 * match, only the consent dialog runs and the settings tab is blocked. Once consent exists,
 * startAfterConsent starts analytics, a background certificate sync that refreshes the home
 * fragment, and a chain of server checks: availability, then version, then a notice shown only
 * when no update is offered. The subscriptions and the sync call are released in onDestroy so late
 * results do not reach a destroyed activity.
 */
package com.belnofen.my_ai;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belnofen.my_ai.activity.SysWebActivity;
import com.belnofen.my_ai.dialog.AppDialog;
import com.belnofen.my_ai.dialog.UpdateDialog;
import com.belnofen.my_ai.preview.ListActivity;
import com.belnofen.my_ai.sqlite.CertificateSync;
import com.belnofen.my_ai.ui.home.HomeFragment;
import com.belnofen.my_ai.ui.personage.PersonageFragment;
import com.belnofen.my_ai.utils.UpdateManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 应用首页
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.HostActions {

    /**
     * Shared application object whose activities list is used here both to register this screen
     * and to finish every tracked screen on exit or declined consent.
     */
    private EnhanceApplication enhanceApplication;
    /**
     * Created in onCreate; it compares versions, opens the download dialog and is cleaned up in
     * onDestroy.
     */
    private UpdateManager updateManager;
    /**
     * 首次使用必须明确同意服务协议和隐私政策后才能继续使用。
     */
    private boolean needsPrivacyConsent;

    //标志变量，记录是否再按一次返回键即退出
    private boolean isExit;
    /**
     * Maps each tab's radio button id to the fragment shown for it, built once in initView so
     * switching tabs reuses the same instances.
     */
    private SparseArray<Fragment> frameLayoutSparseArray;
    public static final String FILE_NAME = "xai_data";
    public static final String PRIVACY_POLICY_VERSION_KEY = "accepted_privacy_policy_version";
    /**
     * Raising this value makes the stored version differ, so every user sees the consent dialog
     * again on next launch; a missing key reads as 0 and likewise triggers it.
     */
    public static final int PRIVACY_POLICY_VERSION = 20261108;
    /**
     * Held so onDestroy can dispose them; otherwise results could arrive after the activity is
     * gone and try to show dialogs on it.
     */
    private Disposable startDisposable;
    private Disposable updateDisposable;
    private Disposable noticeDisposable;
    /**
     * Kept so onDestroy can cancel the in-flight certificate request; onFailure then sees a
     * cancelled call and stays silent.
     */
    private Call certificateSyncCall;
    /**
     * Shared by fetchUpdateMetadata; callTimeout bounds the whole request, including reading the
     * body, to 8 seconds, and redirects that switch between HTTPS and HTTP are not followed.
     */
    private static final OkHttpClient UPDATE_HTTP = new OkHttpClient.Builder()
            .callTimeout(8, TimeUnit.SECONDS)
            .followSslRedirects(false)
            .build();

    /**
     * Order matters: the application object and UpdateManager must exist before the startup work,
     * and needsPrivacyConsent must be computed before initView, which uses it to swap a restored
     * settings fragment and to block the settings tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        configureSystemBars();

        enhanceApplication = (EnhanceApplication) getApplicationContext();
        enhanceApplication.activities.add(this);
        updateManager = new UpdateManager(this);
        SharedPreferences preferences = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
        needsPrivacyConsent = preferences.getInt(PRIVACY_POLICY_VERSION_KEY, 0)
                != PRIVACY_POLICY_VERSION;
        initView();
        // With consent pending, no network or analytics work starts here; the dialog's accept
        // button calls startAfterConsent later.
        if (needsPrivacyConsent) {
            showPrivacyDialog(preferences);
        } else {
            startAfterConsent();
        }

    }

    /**
     * Runs once per creation, either directly from onCreate or from the consent dialog's accept
     * button, so analytics and all server calls start only after the current policy version is
     * accepted.
     */
    private void startAfterConsent() {
        enhanceApplication.initializeAnalytics();
        // The certificate sync and the availability check run in parallel; neither waits for the
        // other.
        server();
        getStart();
    }

    /**
     * Clears translucent status so the explicit colours apply, and sets the light bar flags so
     * system icons draw dark on the light backgrounds.
     */
    private void configureSystemBars() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.editorial_paper, getTheme()));
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EnhanceApplication) getApplication()).activities.remove(this);
        // Each release is guarded because consent may never have been given, leaving these null,
        // or the work may already be finished.
        if (certificateSyncCall != null) {
            certificateSyncCall.cancel();
        }
        if (updateManager != null) {
            updateManager.cleanup();
        }
        if (updateDisposable != null && !updateDisposable.isDisposed()) {
            updateDisposable.dispose();
        }

        if (startDisposable != null && !startDisposable.isDisposed()) {
            startDisposable.dispose();
        }

        if (noticeDisposable != null && !noticeDisposable.isDisposed()) {
            noticeDisposable.dispose();
        }
    }

    /**
     * 使用短超时在 RxJava 的 IO 线程读取更新元数据。
     */
    private Maybe<JSONObject> fetchUpdateMetadata(String path) {
        // Resolves to the data object only when the HTTP status is successful and the JSON code
        // field is 200; any other status, an empty body, a missing data field, an IO error or a
        // parse failure yields null, which makes the Maybe complete empty, so the subscriber's
        // success callback is skipped. A reply with code 500, for example, produces no callback at
        // all.
        return Maybe.fromCallable(() -> {
                    Request request = new Request.Builder()
                            .url("https://www.service-host.example/xiaoai" + path)
                            .build();
                    // try-with-resources closes the response on every return path, including the
                    // early null return.
                    try (Response response = UPDATE_HTTP.newCall(request).execute()) {
                        if (!response.isSuccessful() || response.body() == null) {
                            return null;
                        }
                        JSONObject body = JSON.parseObject(response.body().string());
                        return body != null && body.getIntValue("code") == 200
                                ? body.getJSONObject("data")
                                : null;
                    } catch (IOException | RuntimeException e) {
                        Log.w("Update", "Could not read update metadata for " + path, e);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Second step of the startup chain, reached only when the availability check reports a
     * non-zero starts value.
     */
    private void getWebVersion() {
        updateDisposable = fetchUpdateMetadata("/api/version")
                .subscribe(data -> {
                    // The result arrives on the main thread, possibly after the user has left, so
                    // no dialog is shown on a finishing or destroyed activity.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    String remoteVersion = data.getString("version");
                    String downloadUrl = data.getString("download");
                    // An update is offered only when needUpdate returns true and the download link
                    // passes UpdateDialog's check; otherwise the notice is fetched, so an update
                    // prompt and a notice are never both requested in one launch.
                    if (updateManager.needUpdate(remoteVersion)
                            && UpdateDialog.isSupportedDownloadUrl(downloadUrl)) {
                        // The version is trimmed for display, while needUpdate above receives the
                        // untrimmed value.
                        showUpdatePrompt(
                                data.getString("introduce"),
                                remoteVersion.trim(),
                                downloadUrl
                        );
                    } else {
                        Log.i("Update", "Version endpoint returned no applicable update");
                        notice();
                    }
                }, error -> Log.w("Update", "Could not check the latest version", error));
    }

    private void notice() {
        // Uses its own client with a 5-second read timeout; an IO failure returns null, so the
        // Maybe completes empty and nothing is shown.
        noticeDisposable = Maybe.fromCallable(() -> {
                    try {
                        OkHttpClient client = new OkHttpClient.Builder()
                                .readTimeout(5, TimeUnit.SECONDS)
                                .build();
                        Request noticeRequest = new Request.Builder()
                                .url("http://xiaoai.service-host.example/dist/notice.json")
                                .get()
                                .build();
                        return client.newCall(noticeRequest).execute();
                    } catch (IOException e) {
                        Log.i("TAG", "notice: request ended: " + e.getClass().getSimpleName());
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccessful()) {
                        try {
                            //解析 JSON 数据
                            JSONObject jsonObject = JSON.parseObject(response.body().string());
                            // The data field holds the notice as a JSON string that is parsed a
                            // second time into a map; a missing or non-integer open value, or
                            // malformed text, throws and lands in the catch, so nothing is shown.
                            String data = jsonObject.getString("data");
                            Map map = (Map) JSON.parse(data);
                            int open = (int) map.get("open");
                            String title = (String) map.get("title");
                            String content = (String) map.get("content");
                            String cancelText = (String) map.get("cancelText");
                            String confirmText = (String) map.get("confirmText");

                            // The notice appears only when its open flag is 1 and consent has been
                            // given; blank labels fall back to defaults in showNoticeDialog.
                            if (open == 1 && !needsPrivacyConsent) {
                                showNoticeDialog(title, content, cancelText, confirmText);
                            }

                        } catch (Exception e) {
                            Log.i("TAG", "通知 JSON 解析失败: ");
                        }
                    } else {
                        // string() above closes a successful reply; any other is closed here.
                        response.close();
                    }

                }, error -> Log.e("TAG", "notice: " + error.getMessage()));
    }

    /**
     * First step of the startup chain: a starts value of 0 blocks the app with the unavailable
     * dialog, any other number, for example 1, moves on to getWebVersion, and a missing value or
     * failed request stops the chain silently.
     */
    private void getStart() {
        startDisposable = fetchUpdateMetadata("/api/start")
                .subscribe(data -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    Integer number = data.getInteger("starts");
                    if (number == null) return;

                    if (number == 0) {
                        showUnavailableDialog();
                    } else {
                        getWebVersion();
                    }
                }, error -> Log.w("Update", "Could not check app availability", error));
    }

    /**
     * Fetches certificate data asynchronously with OkHttp; both callbacks run on OkHttp's worker
     * thread, not the main thread.
     */
    private void server() {
        Request certificateRequest = new Request.Builder()
                .url("https://www.service-host.example/xiaoai/api/papers")
                .get()
                .build();
        certificateSyncCall = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
                .newCall(certificateRequest);
        certificateSyncCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancel from onDestroy also ends here, so only real failures are logged.
                if (!call.isCanceled()) {
                    Log.w("CertificateSync", "证件信息同步失败，保留本地数据", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Rebinding the response in try-with-resources closes it on every path, including
                // the early return for an unsuccessful reply.
                try (Response certificateResponse = response) {
                    if (!certificateResponse.isSuccessful() || certificateResponse.body() == null) {
                        Log.w("CertificateSync", "证件接口返回失败: " + certificateResponse.code());
                        return;
                    }
                    // 证件信息同步在后台线程完成。
                    CertificateSync certificateSync = new CertificateSync(getApplicationContext());
                    // Runs on the callback thread, keeping the database work off the main thread;
                    // an exception here skips the refresh and is logged in the catch below.
                    certificateSync.sync(certificateResponse.body().string());
                    // Fragment access must happen on the main thread; the home list is refreshed
                    // only if it is the fragment currently shown.
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            Fragment currentFragment = getSupportFragmentManager()
                                    .findFragmentById(R.id.fragment_container);
                            if (currentFragment instanceof HomeFragment) {
                                ((HomeFragment) currentFragment).refreshResources();
                            }
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    Log.w("CertificateSync", "证件信息同步失败，当前分类更新已回滚", e);
                }
            }
        });
    }

    /**
     * Builds the message from the trimmed introduction, a blank line and the version line; a null
     * or blank introduction leaves only the version line. The dialog is not cancelable, so the
     * user must choose later or update now.
     */
    private void showUpdatePrompt(String introduction, String remoteVersion, String downloadUrl) {
        String versions = getString(R.string.home_dialog_update_versions,
                updateManager.getCurrentVersion(), remoteVersion);
        String message;
        if (introduction == null || introduction.trim().isEmpty()) {
            message = versions;
        } else {
            message = introduction.trim() + "\n\n" + versions;
        }
        AppDialog.builder(this)
                .setTitle(R.string.app_update)
                .setMessage(message)
                .setNegativeButton(R.string.home_dialog_update_later, null)
                .setPositiveButton(R.string.home_dialog_update_now,
                        (dialog, which) -> updateManager.showUpdateDialog(downloadUrl, remoteVersion))
                .setCancelable(false)
                .show();
    }

    private void showNoticeDialog(String title, String content, String cancelText, String confirmText) {
        AppDialog.builder(this)
                .setTitle(labelOrDefault(title, R.string.home_dialog_notice))
                .setMessage(content)
                .setNegativeButton(labelOrDefault(cancelText, R.string.cancel), null)
                .setPositiveButton(labelOrDefault(confirmText, R.string.home_dialog_acknowledge), null)
                .setCancelable(false)
                .show();
    }

    /**
     * Returns the fallback string for null, empty or whitespace-only text, so "  " gives the
     * default label, while any other text is returned untrimmed.
     */
    private String labelOrDefault(String value, int fallbackResId) {
        return value == null || value.trim().isEmpty()
                ? getString(fallbackResId)
                : value;
    }

    /**
     * The confirm button finishes this activity; outside taps do not dismiss the dialog.
     */
    private void showUnavailableDialog() {
        AlertDialog dialog = AppDialog.builder(this)
                .setTitle(R.string.home_dialog_unavailable_title)
                .setMessage(R.string.home_dialog_unavailable_message)
                .setPositiveButton(R.string.confirm, (dialogInterface, which) -> finish())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Accepting stores the current policy version, clears needsPrivacyConsent and starts the
     * deferred work; declining, or cancelling with back, finishes every tracked activity. Outside
     * taps are disabled so they cannot count as a decline.
     */
    private void showPrivacyDialog(SharedPreferences preferences) {
        String serviceTitle = getString(R.string.home_dialog_service_agreement);
        String privacyTitle = getString(R.string.home_dialog_privacy_policy);
        SpannableString message = new SpannableString(
                getString(R.string.home_dialog_privacy_message, serviceTitle, privacyTitle));
        addPolicyLink(message, serviceTitle,
                "https://www.service-host.example/aitt/user_service.html");
        addPolicyLink(message, privacyTitle,
                "https://www.service-host.example/aitt/user_privacy.html");
        AlertDialog dialog = AppDialog.builder(this)
                .setTitle(R.string.user_title)
                .setMessage(message)
                .setNegativeButton(R.string.home_dialog_decline, (dialogInterface, which) -> declinePrivacyDialog())
                .setPositiveButton(R.string.user_confirm, (dialogInterface, which) -> {
                    // apply writes asynchronously; the in-memory flag is cleared right after so
                    // the settings tab and the notice check see consent at once.
                    preferences.edit().putInt(PRIVACY_POLICY_VERSION_KEY, PRIVACY_POLICY_VERSION).apply();
                    needsPrivacyConsent = false;
                    startAfterConsent();
                })
                .setOnCancelListener(dialogInterface -> declinePrivacyDialog())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The message view can be found only after show; the movement method is what makes the
        // ClickableSpans respond to taps.
        TextView dialogMessage = dialog.findViewById(android.R.id.message);
        if (dialogMessage != null) {
            dialogMessage.setLinkTextColor(getColor(R.color.size_editorial_action));
            dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Covers the first occurrence of label in the message with a span that opens the page in
     * SysWebActivity, passing the label as the title.
     */
    private void addPolicyLink(SpannableString message, String label, String url) {
        int start = message.toString().indexOf(label);
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(MainActivity.this, SysWebActivity.class);
                intent.putExtra("title", label);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }, start, start + label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Finishes every activity in the application's list, including this one, so the app cannot be
     * used without consent.
     */
    private void declinePrivacyDialog() {
        Toast.makeText(getApplicationContext(), R.string.home_dialog_consent_required, Toast.LENGTH_SHORT).show();
        for (Activity activity : enhanceApplication.activities) {
            activity.finish();
        }
    }

    /**
     * Rebuilds tab state after a possible recreation by reusing whatever fragment the fragment
     * manager restored into the container.
     */
    private void initView() {
        RadioGroup tabsRg = findViewById(R.id.tabs_rg);
        Fragment restoredFragment = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // With consent pending, a restored settings fragment is swapped for a home fragment;
        // commitNow applies it at once so the container and restoredFragment agree before the tabs
        // are set up.
        if (needsPrivacyConsent && restoredFragment instanceof PersonageFragment) {
            restoredFragment = new HomeFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, restoredFragment)
                    .commitNow();
        }
        frameLayoutSparseArray = new SparseArray<>();
        // Reusing the restored fragment avoids a second instance for the same tab; otherwise a new
        // one is created.
        frameLayoutSparseArray.append(R.id.today_tab,
                restoredFragment instanceof HomeFragment ? restoredFragment : new HomeFragment());
        frameLayoutSparseArray.append(R.id.settings_tab,
                restoredFragment instanceof PersonageFragment
                        ? restoredFragment
                        : PersonageFragment.newInstance("关于"));
        // Checked before the listener is attached, so restoring the selection does not trigger a
        // replace.
        tabsRg.check(restoredFragment instanceof PersonageFragment
                ? R.id.settings_tab
                : R.id.today_tab);
        tabsRg.setOnCheckedChangeListener((group, checkedId) -> {
            // Blocks the settings tab until consent by checking home again; that nested check
            // re-enters this listener, which finds the home fragment already shown.
            if (needsPrivacyConsent && checkedId == R.id.settings_tab) {
                group.check(R.id.today_tab);
                return;
            }
            Fragment to = frameLayoutSparseArray.get(checkedId);
            Fragment from = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Skips the replace when the tab's fragment is already in the container, e.g. when
            // home is re-checked after a blocked settings tap.
            if (to != null && to != from) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, to)
                        .commit();
            }

        });
        // The home fragment is added only on a fresh start; after recreation the fragment manager
        // already holds one.
        if (restoredFragment == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, frameLayoutSparseArray.get(R.id.today_tab))
                    .commit();
        }
        findViewById(R.id.photograph).setOnClickListener(view -> onHomeCameraRequested());


    }

    @Override
    public void onHomeCameraRequested() {
        // Both photo entries open ListActivity and differ only in the source string passed along.
        startActivity(ListActivity.forPhotoSource(this, "camera"));
    }

    @Override
    public void onHomeAlbumRequested() {
        startActivity(ListActivity.forPhotoSource(this, "album"));
    }

    /**
     * 两次按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听退出按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press only warns and consumes the key; the posted reset clears the
            // flag two seconds later.
            if (!isExit) {
                Toast.makeText(this, R.string.home_dialog_press_back_again, Toast.LENGTH_SHORT).show();
                isExit = true;
                //两秒后isExit重新复原
                new Handler().postDelayed(() -> isExit = false, 2000);
                return true;
            }
            // A second press inside that window finishes every tracked activity and then still
            // passes the key to the default handling.
            for (Activity activity : enhanceApplication.activities) {
                Log.i("TAG", "销毁页面 >>>" + activity);
                activity.finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
