package com.belnofen.my_ai.ui.personage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.activity.SysAdobeActivity;
import com.belnofen.my_ai.activity.SysWebActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PersonageFragmentTest {
    private AppCompatActivity host;
    private PersonageFragment fragment;
    private HttpServer backend;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = (PersonageFragment) PersonageFragment.newInstance("me");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Answers the share and chat paths as the backend would; reached as the JVM's http proxy. */
    private void serveBackend() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer("/xiaoai/api/share", "{\"data\":\"{\\\"content\\\":\\\"证件照一键生成\\\"}\"}");
        answer("/xiaoai/api/chat", "{\"data\":\"{\\\"chat\\\":\\\"1\\\",\\\"privateKey\\\":\\\"Kq7\\\"}\"}");
        backend.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getAddress().getPort()));
    }

    private void answer(String path, String body) {
        backend.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private void click(int id) {
        fragment.requireView().findViewById(id).performClick();
    }

    @Test
    public void webRowsAndAboutOpenTheirScreens() {
        int[] rows = {R.id.jurisdiction, R.id.explain, R.id.attention};
        String[] titles = {"用户隐私协议", "用户服务协议", "关注一下"};
        String[] pages = {"user_privacy", "user_service", "image"};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            Intent next = shadowOf(host).getNextStartedActivity();
            assertEquals(SysWebActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(titles[i], next.getStringExtra("title"));
            assertEquals("http://site.example/aitt/" + pages[i] + ".html", next.getStringExtra("url"));
        }
        click(R.id.About);
        assertEquals(SysAdobeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheBackendsText() throws Exception {
        serveBackend();
        click(R.id.share);
        Intent send = await(() -> shadowOf(host).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("证件照一键生成", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chatOpensTheGroupJoinWithThePrivateKeyAndWithoutQqStartsNothing() throws Exception {
        serveBackend();
        click(R.id.chat);
        Intent join = await(() -> shadowOf(host).getNextStartedActivity());
        assertTrue(join.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(join.getDataString().endsWith("%26k%3DKq7"));

        shadowOf(host.getApplication()).checkActivities(true);
        assertFalse(fragment.joinQQGroup("Kq7"));
    }

    @Test
    public void networkFailureShowsTheErrorTip() throws Exception {
        click(R.id.share);
        Dialog tip = await(ShadowDialog::getLatestDialog);
        assertTrue(tip.isShowing());
        assertNotNull(find(tip.getWindow().getDecorView(), "网络错误"));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
