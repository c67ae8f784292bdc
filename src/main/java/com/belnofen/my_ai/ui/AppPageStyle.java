/*
 * Restyles the page header of the app's own activities each time one resumes. install registers an
 * application-wide lifecycle callback that hands each matching activity to setup. setup looks for
 * two kinds of header: a view with id toolbar that is a Toolbar, and a camera header made of three
 * separate views. Both paths share helpers that fix the header height, restyle the back button and
 * title, and then paint the status and navigation bars. The title font is loaded once and kept in
 * a static field for all later titles.
 */
package com.belnofen.my_ai.ui;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.belnofen.my_ai.R;

public final class AppPageStyle {
    /**
     * Filled by the first styleTitle call and reused after that, so the font resource is resolved
     * only once while this class stays loaded.
     */
    private static Typeface titleTypeface;

    private AppPageStyle() {
    }

    /**
     * Each call registers one more callback, so calling this twice would style every resumed
     * activity twice.
     */
    public static void install(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            // Runs on every resume, not just on creation, so the same values are applied again
            // whenever an activity returns to the foreground.
            @Override public void onActivityResumed(Activity activity) {
                // Only style the app's own activities, not those of libraries.
                if (activity instanceof AppCompatActivity && activity.getClass().getName().startsWith("com.belnofen.my_ai.")) {
                    setup((AppCompatActivity) activity);
                }
            }
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * The two checks are independent: an activity holding both headers gets both styled, and
     * colors runs once per header. The camera branch runs only when all three views exist.
     */
    public static void setup(AppCompatActivity activity) {
        View toolbarView = activity.findViewById(R.id.toolbar);
        if (toolbarView instanceof Toolbar) setup(activity, (Toolbar) toolbarView);

        View cameraToolbar = activity.findViewById(R.id.camera_toolbar);
        ImageButton back = activity.findViewById(R.id.camera_back);
        TextView title = activity.findViewById(R.id.camera_page_title);
        if (cameraToolbar != null && back != null && title != null) {
            resizeHeader(activity, cameraToolbar);
            // Only the end side gets 8dp of padding, so the back button sits flush against the
            // start edge.
            cameraToolbar.setPaddingRelative(0, 0, dp(activity, 8), 0);
            styleBack(activity, back);
            styleTitle(activity, title);
            ViewGroup.LayoutParams params = title.getLayoutParams();
            // The margin is set only when the parent supplies margin-capable params, and
            // setLayoutParams is needed so the changed margin takes effect in layout.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMarginStart(dp(activity, 8));
                title.setLayoutParams(params);
            }
            colors(activity);
        }
    }

    /**
     * The navigation icon and its content description are set before the child loop, because the
     * loop finds the toolbar's own navigation ImageButton by matching that description. A 48dp
     * inset with navigation matches the 48dp back button.
     */
    public static void setup(AppCompatActivity activity, Toolbar toolbar) {
        resizeHeader(activity, toolbar);
        toolbar.setPaddingRelative(0, 0, 0, 0);
        toolbar.setTitleTextAppearance(activity, R.style.AppPageTitle);
        toolbar.setTitleTextColor(activity.getColor(R.color.editorial_ink));
        toolbar.setTitleMargin(dp(activity, 8), 0, dp(activity, 4), 0);
        toolbar.setContentInsetsRelative(0, dp(activity, 8));
        toolbar.setContentInsetStartWithNavigation(dp(activity, 48));
        toolbar.setNavigationIcon(R.drawable.size_editorial_back);
        toolbar.setNavigationContentDescription(R.string.app_page_back);

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && TextUtils.equals(child.getContentDescription(), activity.getString(R.string.app_page_back))) {
                styleBack(activity, (ImageButton) child);
                // A back-dispatch listener is added only when the button has none, so an existing
                // navigation handler is kept.
                if (!child.hasOnClickListeners()) {
                    toolbar.setNavigationOnClickListener(view -> activity.getOnBackPressedDispatcher().onBackPressed());
                }
            } else if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), toolbar.getTitle())) {
                styleTitle(activity, (TextView) child);
            }
        }
        // A flat paper-colored app bar with zero elevation leaves no shadow under the toolbar.
        if (toolbar.getParent() instanceof AppBarLayout) {
            AppBarLayout appBar = (AppBarLayout) toolbar.getParent();
            appBar.setElevation(0);
            appBar.setBackgroundColor(activity.getColor(R.color.editorial_paper));
        }
        colors(activity);
    }

    private static void styleTitle(AppCompatActivity activity, TextView title) {
        if (titleTypeface == null) titleTypeface = ResourcesCompat.getFont(activity, R.font.app_page_serif);
        title.setTypeface(titleTypeface);
        // getDimension already returns pixels, so the pixel unit is used; an sp unit here would
        // scale the size a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.app_page_title_size));
        title.setTextColor(activity.getColor(R.color.editorial_ink));
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
    }

    private static void styleBack(AppCompatActivity activity, ImageButton back) {
        // The back button must already have layout params. With a 48dp square and 12dp padding on
        // each side, 24dp is left for the icon; at density 2.0 that is 96px with 24px padding.
        ViewGroup.LayoutParams params = back.getLayoutParams();
        params.width = dp(activity, 48);
        params.height = dp(activity, 48);
        if (params instanceof Toolbar.LayoutParams) ((Toolbar.LayoutParams) params).gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        back.setLayoutParams(params);
        back.setMinimumWidth(dp(activity, 48));
        back.setMinimumHeight(dp(activity, 48));
        int pad = dp(activity, 12);
        back.setPadding(pad, pad, pad, pad);
        back.setImageResource(R.drawable.size_editorial_back);
        // Clearing the tint lets the drawable show its own colors.
        back.setImageTintList(null);
        back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back.setBackgroundResource(R.drawable.app_page_navigation_bg);
        back.setContentDescription(activity.getString(R.string.app_page_back));
    }

    private static void resizeHeader(AppCompatActivity activity, View header) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        // The minimum height is set to the same pixel value, so the fixed height from the
        // dimension resource is also the floor.
        params.height = activity.getResources().getDimensionPixelSize(R.dimen.app_page_toolbar_height);
        header.setLayoutParams(params);
        header.setMinimumHeight(params.height);
        header.setBackgroundColor(activity.getColor(R.color.editorial_paper));
        header.setElevation(0);
    }

    private static void colors(AppCompatActivity activity) {
        int color = activity.getColor(R.color.editorial_paper);
        activity.getWindow().setStatusBarColor(color);
        activity.getWindow().setNavigationBarColor(color);
        View decorView = activity.getWindow().getDecorView();
        // Dark icons on the light status and navigation bars.
        int flags = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(flags);
    }

    private static int dp(AppCompatActivity activity, int dp) {
        // Rounds the dp value to whole pixels; for example, 8dp at density 2.625 gives 21px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
