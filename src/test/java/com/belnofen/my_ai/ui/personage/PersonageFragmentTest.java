/*
 * Covers the rows of the personal tab. The web rows and About start their screens at once, while
 * share and chat finish asynchronously, so those tests wait for the started intent. A network
 * failure is forced by pointing http.proxyPort at port 1, and finally blocks restore the old value
 * so later requests reach the stub server again. The last test checks that a failure arriving
 * after the fragment has been removed shows no dialog.
 */
package com.belnofen.my_ai.ui.personage;

import static com.belnofen.my_ai.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.belnofen.my_ai.StubServerListener;
import com.belnofen.my_ai.activity.SysAdobeActivity;
import com.belnofen.my_ai.activity.SysWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class PersonageFragmentTest {
    private AppCompatActivity host;
    private PersonageFragment fragment;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = (PersonageFragment) PersonageFragment.newInstance("me");
        // commitNow attaches the fragment synchronously, so requireView works at once in every
        // test.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private void click(int id) {
        fragment.requireView().findViewById(id).performClick();
    }

    @Test
    public void webRowsAndAboutOpenTheirScreens() {
        // The three arrays are parallel: row i must open SysWebActivity with titles[i] and the
        // page pages[i] under the site's /aitt/ path.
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
        click(R.id.share);
        // The share intent is started only after the reply arrives, so the test waits for it
        // instead of reading it at once.
        Intent send = await(() -> shadowOf(host).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("推荐一个好用的证件照"));
    }

    @Test
    public void chatOpensTheGroupJoinWithThePrivateKeyAndWithoutQqStartsNothing() throws Exception {
        click(R.id.chat);
        Intent join = await(() -> shadowOf(host).getNextStartedActivity());
        assertTrue(join.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        // The key travels URL-encoded inside the url value: %26k%3D is &k=, so the key is the last
        // parameter of that inner URL.
        assertTrue(join.getDataString().endsWith("%26k%3Dstubgroupkey01"));

        // checkActivities(true) makes startActivity throw for an intent that no installed app
        // resolves, as on a device without QQ; joinQQGroup must then return false.
        shadowOf(host.getApplication()).checkActivities(true);
        assertFalse(fragment.joinQQGroup("Kq7"));
    }

    @Test
    public void networkFailureOrAReplyWithoutContentShowsTheErrorTip() throws Exception {
        // The stub server's proxy is swapped for a closed port, so the request fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        Dialog tip;
        try {
            click(R.id.share);
            // The error tip appears only after the request fails, so the test waits for the latest
            // dialog.
            tip = await(ShadowDialog::getLatestDialog);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(tip.isShowing());
        assertNotNull(find(tip.getWindow().getDecorView(), "网络错误"));

        // Second case: the reply is {}, which has no content and must give the same tip; reset in
        // the finally block undoes this recording.
        StubServerListener.record("share", "{}");
        try {
            click(R.id.share);
            // Waits for a dialog other than the first tip, so the first tip's text cannot satisfy
            // the check.
            Dialog second = await(() -> ShadowDialog.getLatestDialog() != tip ? ShadowDialog.getLatestDialog() : null);
            assertNotNull(find(second.getWindow().getDecorView(), "网络错误"));
        } finally {
            StubServerListener.reset();
        }
    }

    @Test
    public void aFailureAfterTheTabIsLeftShowsNothing() throws Exception {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            click(R.id.share);
            // The fragment is removed while its failing request is still in flight.
            host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            // Waits for the failure to reach the main looper.
            for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Once the failure's callback has run, no dialog may exist for the removed fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given string, and
     * returns the first match or null; contentEquals also matches styled text.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
