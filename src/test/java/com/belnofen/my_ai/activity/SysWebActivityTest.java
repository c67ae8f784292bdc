/*
 * Checks the web screen. The url extra is loaded, and a title extra fixes the toolbar title, while
 * an untitled screen takes the page's own title. The WebViewClient lets only some links load
 * inside the WebView.
 */
package com.belnofen.my_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.belnofen.my_ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SysWebActivityTest {
    private SysWebActivity activity;

    /**
     * Builds the screen with the url extra and, when given, the title extra; the activity is kept
     * for title().
     */
    private WebView open(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SysWebActivity.class)
                .putExtra("url", url);
        if (title != null) intent.putExtra("title", title);
        activity = Robolectric.buildActivity(SysWebActivity.class, intent).setup().get();
        return activity.findViewById(R.id.web_view);
    }

    private CharSequence title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    @Test
    public void titledPageShowsItsTitleAndLoadsTheOcrAsset() throws Exception {
        WebView web = open("文档扫描", "file:///android_asset/html/index.html");
        assertEquals("file:///android_asset/html/index.html", shadowOf(web).getLastLoadedUrl());
        // The loaded asset must exist in the packaged assets and be an HTML page.
        try (InputStream page = activity.getAssets().open("html/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<body>"));
        }
        // A page title arriving later does not replace the title passed in.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "index");
        assertEquals("文档扫描", title().toString());
    }

    @Test
    public void untitledPageTakesThePagesOwnTitle() {
        WebView web = open(null, "https://policy.example/privacy.html");
        assertEquals("https://policy.example/privacy.html", shadowOf(web).getLastLoadedUrl());
        // Without a title extra the toolbar starts empty.
        assertTrue(TextUtils.isEmpty(title()));
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "隐私政策");
        assertEquals("隐私政策", title().toString());
    }

    @Test
    public void linksAreFollowedOnlyWhereThePolicyAllows() {
        WebView web = open("备案信息", "http://beian.miit.gov.cn/");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load the link itself, and true means it does not. A link on the
        // policy host from the untitled test is loaded, while another host and a local asset are
        // not.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://policy.example/terms.html")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://other.example/")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("file:///android_asset/html/index.html")));
    }

    /**
     * A stub request for a main-frame, user-initiated GET with no headers; only the Uri varies.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
