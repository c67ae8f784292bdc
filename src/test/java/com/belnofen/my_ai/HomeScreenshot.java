package com.belnofen.my_ai;

import static com.belnofen.my_ai.MainActivityTest.dialogWith;
import static com.belnofen.my_ai.MainActivityTest.find;
import static com.belnofen.my_ai.MainActivityTest.press;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not part of the normal test run): {@code mvn -B test -Dtest=HomeScreenshot}
 * opens SplashActivity against the stub server, accepts the consent, waits for the synced home screen,
 * closes the notice and writes the screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class HomeScreenshot {

    @Test
    public void startToTheHomeScreen() throws Exception {
        MainActivity main = MainActivityTest.openFromSplash();
        press(dialogWith("服务协议和隐私政策"), DialogInterface.BUTTON_POSITIVE);
        View screen = main.getWindow().getDecorView();
        MainActivityTest.await(() -> find(screen, "小一寸"));
        press(dialogWith("证件尺寸已更新"), DialogInterface.BUTTON_POSITIVE);

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Home screen written to " + file.getAbsolutePath());
    }
}
