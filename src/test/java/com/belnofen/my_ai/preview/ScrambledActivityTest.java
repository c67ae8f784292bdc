/*
 * Checks that ScrambledActivity finishes setup without waiting for its image download, and that it
 * later shows the image. A one-connection loopback server serves a 3×2 PNG but holds the reply
 * until the opened latch is released. The test releases that latch only after setup returns, so a
 * screen that waited for the image during setup would hang for the 10 s hold and fail the 5 s
 * bound.
 */
package com.belnofen.my_ai.preview;

import static com.belnofen.my_ai.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belnofen.my_ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrambledActivityTest {
    @Test
    public void opensAtOnceAndShowsTheImageWhenTheSlowServerSendsIt() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        CountDownLatch opened = new CountDownLatch(1);
        // Port 0 picks any free port; the backlog of 1 and the loopback bind are enough for the
        // single request.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server holds the image back until the screen is open, or for 10 s.
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    while (!request.readLine().isEmpty()) continue;
                    opened.await(10, TimeUnit.SECONDS);
                    OutputStream out = client.getOutputStream();
                    // An exact Content-Length plus Connection: close tell the client where the
                    // body ends.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + png.size() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    png.writeTo(out);
                } catch (Exception ignored) {
                }
            }).start();

            long start = System.nanoTime();
            Intent intent = new Intent().putExtra("url", "http://127.0.0.1:" + server.getLocalPort() + "/feedback.png");
            ScrambledActivity activity = Robolectric.buildActivity(ScrambledActivity.class, intent).setup().get();
            // Setup must return well inside the server's 10 s hold, which proves it did not wait
            // for the reply.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
            opened.countDown();

            ImageView image = activity.findViewById(R.id.scrambled_img);
            // The drawable arrives only after setup, so it is awaited; a width of 3 matches the
            // served bitmap.
            assertEquals(3, ((BitmapDrawable) await(image::getDrawable)).getBitmap().getWidth());
        }
    }
}
