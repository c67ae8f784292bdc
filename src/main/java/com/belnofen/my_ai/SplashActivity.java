/*
 * Shows a launch screen for 1.5 seconds of visible time and then opens MainActivity. The countdown
 * runs only while resumed: onPause stores what is left and cancels the posted runnable, onResume
 * reposts it for the remainder, and the remainder survives recreation through the saved state. The
 * navigating flag makes the hand-off happen at most once.
 */
package com.belnofen.my_ai;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 冷启动展示页，展示结束后进入 {@link MainActivity}。
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Total time the screen stays visible while resumed, and also the upper bound for a restored
     * remainder.
     */
    private static final long PRESENTATION_DURATION_MS = 1_500L;
    private static final String REMAINING_TIME = "splash_remaining_time";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable enterHome = this::openHome;
    private long remainingTime = PRESENTATION_DURATION_MS;
    private long resumedAt;
    private boolean resumed;
    private boolean navigating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher relaunch while this task already has other activities just closes this
        // screen, so no second splash runs on top of them.
        if (!isTaskRoot() && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // Clamped to 0..1500, so a saved 2000 becomes 1500 and a negative value becomes 0,
            // which opens home at the next resume.
            remainingTime = Math.max(0L, Math.min(PRESENTATION_DURATION_MS,
                    savedInstanceState.getLong(REMAINING_TIME, PRESENTATION_DURATION_MS)));
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int paper = getResources().getColor(R.color.editorial_paper, getTheme());
        getWindow().setStatusBarColor(paper);
        getWindow().setNavigationBarColor(paper);
        getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // On Android 12 and later the system splash view is removed as soon as its exit animation
        // would start, so this layout shows directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSplashScreen().setOnExitAnimationListener(splashScreenView -> splashScreenView.remove());
        }
        setContentView(R.layout.activity_splash_editorial);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finishing or already-navigating instance is not rescheduled.
        if (!isFinishing() && !navigating) {
            resumed = true;
            resumedAt = SystemClock.uptimeMillis();
            handler.postDelayed(enterHome, remainingTime);
        }
    }

    @Override
    protected void onPause() {
        // Captured before resumed is cleared, since getRemainingTime subtracts elapsed time only
        // while resumed.
        remainingTime = getRemainingTime();
        resumed = false;
        handler.removeCallbacks(enterHome);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(REMAINING_TIME, getRemainingTime());
        super.onSaveInstanceState(outState);
    }

    private long getRemainingTime() {
        if (!resumed) {
            return remainingTime;
        }
        // Subtracts the time since the last resume, floored at 0; for example, 1500 left and a
        // resume 600 ms ago gives 900.
        return Math.max(0L, remainingTime - (SystemClock.uptimeMillis() - resumedAt));
    }

    private void openHome() {
        // Guards against a run after pause or destruction and against a second hand-off.
        if (!resumed || navigating || isFinishing() || isDestroyed()) {
            return;
        }
        navigating = true;
        Intent intent = new Intent(this, MainActivity.class);
        // Clear-top with single-top reuses an existing MainActivity instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(enterHome);
        super.onDestroy();
    }
}
