/*
 * Robolectric tests of the launch flow: the splash hands on to MainActivity, and the consent
 * dialog gates the app. The backend's replies drive the home list, a notice, an update download or
 * a closing dialog. Shared helpers, also used by HomeScreenshot, start the screens, poll the main
 * looper until a value appears, find dialogs and views by text, and press dialog buttons.
 * resetBackend runs after each test so that a reply recorded by one test does not carry into the
 * next.
 */
package com.belnofen.my_ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.activity.SysWebActivity;
import com.belnofen.my_ai.preview.ListActivity;
import com.belnofen.my_ai.ui.personage.PersonageFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void resetBackend() throws IOException {
        StubServerListener.reset();
    }

    /** Runs the launcher screen through its delay and starts what it hands on to. */
    static MainActivity openFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper 1.5 s so the splash's delayed hand-off has run before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the very intent the splash started, keeping its extras.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static MainActivity openConsented() {
        // Stores the current policy version first so that MainActivity skips the consent dialog.
        // commit writes synchronously, before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.FILE_NAME, Context.MODE_PRIVATE)
                .edit().putInt(MainActivity.PRIVACY_POLICY_VERSION_KEY, MainActivity.PRIVACY_POLICY_VERSION).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper until the value is there, for up to 20 s. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // Idling first runs the work posted to the main thread, so each check sees its
            // effects. A null result means the value is not there yet.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The showing dialog that holds the text. */
    static AlertDialog dialogWith(String text) throws InterruptedException {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, and only while it is showing, so an older or
            // dismissed dialog with the same text is not matched.
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && find(dialog.getWindow().getDecorView(), text) != null ? (AlertDialog) dialog : null;
        });
    }

    /** Taps a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(View view, String text) {
        // Depth-first search for any TextView whose text contains the string, so a fragment of a
        // longer message also matches. Returns the first hit, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void firstStartAsksConsentThenSyncsTheHomeAndShowsTheNotice() throws Exception {
        MainActivity main = openFromSplash();
        AlertDialog consent = dialogWith("服务协议和隐私政策");
        // The settings tab stays locked until consent.
        main.findViewById(R.id.settings_tab).performClick();
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PersonageFragment);

        press(consent, DialogInterface.BUTTON_POSITIVE);
        // Consent stores the current policy version, whereas the decline test expects 0.
        assertEquals(MainActivity.PRIVACY_POLICY_VERSION, main.getSharedPreferences(MainActivity.FILE_NAME,
                Context.MODE_PRIVATE).getInt(MainActivity.PRIVACY_POLICY_VERSION_KEY, 0));
        // The backend's four common sizes replace the eight built-in ones on the home list.
        RecyclerView hotSizes = main.findViewById(R.id.home_hot_sizes);
        // Polls until the list holds exactly four items. The supplier returns null meanwhile,
        // which keeps await waiting.
        await(() -> hotSizes.getAdapter().getItemCount() == 4 ? true : null);
        await(() -> find(main.getWindow().getDecorView(), "小一寸"));
        // The version equals the installed one, so the notice follows.
        press(dialogWith("证件尺寸已更新，新增签证证件规格。"), DialogInterface.BUTTON_POSITIVE);

        main.findViewById(R.id.settings_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After consent, the same tap does switch to the settings fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PersonageFragment);
    }

    @Test
    public void startsZeroShowsTheUnavailableDialogThatCloses() throws Exception {
        // This reply replaces the start response for this test only, and resetBackend clears it
        // afterwards.
        StubServerListener.record("start", "{\"starts\":0}");
        MainActivity main = openConsented();
        press(dialogWith("暂时无法使用"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerVersionPromptsAndNowDownloadsThePackage() throws Exception {
        StubServerListener.record("version", "{\"version\":\"9.0.0\",\"download\":"
                + "\"https://www.service-host.example/xiaoai/download/update.apk\",\"introduce\":\"新增拼图\"}");
        MainActivity main = openConsented();
        // The expected text joins the reported introduce field with the installed version and the
        // reported version.
        AlertDialog prompt = dialogWith("新增拼图\n\n当前版本 3.3.3.3，最新版本 9.0.0");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        // Waits for any dialog newer than the prompt, which is the download progress dialog.
        Dialog download = await(() -> ShadowDialog.getLatestDialog() != prompt ? ShadowDialog.getLatestDialog() : null);
        assertNotNull(find(download.getWindow().getDecorView(), "正在下载新版本 9.0.0"));

        // The install intent arrives once the download completes. The test then checks for full
        // progress and a closed dialog.
        Intent install = await(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progressBar)).getProgress());
        assertFalse(download.isShowing());
    }

    @Test
    public void policyNamesOpenTheirPagesAndDeclineClosesTheApp() throws Exception {
        MainActivity main = openFromSplash();
        AlertDialog consent = dialogWith("服务协议和隐私政策");
        TextView message = consent.findViewById(android.R.id.message);
        // The consent message carries two clickable spans, and the second opens the privacy policy
        // page.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(message);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(SysWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("《隐私政策》", page.getStringExtra("title"));
        assertEquals("https://www.service-host.example/aitt/user_privacy.html", page.getStringExtra("url"));

        // Declining finishes the screen, shows a toast and leaves the stored policy version at its
        // default of 0.
        press(consent, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertEquals("需要同意服务协议和隐私政策后才能使用", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.getSharedPreferences(MainActivity.FILE_NAME, Context.MODE_PRIVATE)
                .getInt(MainActivity.PRIVACY_POLICY_VERSION_KEY, 0));
    }

    @Test
    public void cameraButtonOpensTheSizeListAndBackTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.photograph).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        // The list is told that the photo source is the camera.
        assertEquals("camera", list.getStringExtra(ListActivity.EXTRA_PHOTO_SOURCE));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed without finishing, and the second one finishes the
        // screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
