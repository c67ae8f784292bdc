/*
 * Sends two base64 JPEGs through the shared ImageApiClient face check and expects "YES" for the
 * bundled portrait resource and "NO" for a flat one-colour picture. The helper turns the callback
 * API into a blocking call with a one-count latch, so each assertion runs only after the callback
 * fires or sixty seconds pass.
 */
package com.belnofen.my_ai.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageApiClientTest {
    /**
     * Holds the latest detect answer; each detect call replaces it with a fresh one-slot array
     * before starting the request.
     */
    private String[] answer;

    @Test
    public void faceCheckAnswersYesForAPortraitAndNoForAPlainPicture() throws Exception {
        byte[] face;
        try (InputStream in = getClass().getResourceAsStream("/stub/face.jpg")) {
            face = in.readAllBytes();
        }
        assertEquals("YES", detect(Base64.encodeToString(face, Base64.NO_WRAP)));

        // A 320 × 320 bitmap filled with a single colour has no face in it, so the service must
        // answer NO.
        Bitmap plain = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.rgb(90, 140, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        plain.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertEquals("NO", detect(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)));
    }

    private String detect(String base64) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        answer = new String[1];
        IOException[] failure = new IOException[1];
        ImageApiClient.shared().detectFace(base64, (value, exception) -> {
            answer[0] = value;
            failure[0] = exception;
            done.countDown();
        });
        // The await result is not checked: on timeout both slots stay null, so assertNull passes
        // and the caller's assertEquals then fails on the null answer.
        done.await(60, TimeUnit.SECONDS);
        assertNull(failure[0]);
        return answer[0];
    }
}
