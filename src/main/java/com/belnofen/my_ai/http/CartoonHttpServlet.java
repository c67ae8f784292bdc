/*
 * Submits a cartoon conversion through the shared ImageApiClient and reports the image URL, or
 * null on any failure, to onSuccess on the Android main thread.
 */
package com.belnofen.my_ai.http;

import android.os.Handler;
import android.os.Looper;

import com.belnofen.my_ai.data.OkhttpData;

import okhttp3.Call;

public final class CartoonHttpServlet {

    private CartoonHttpServlet() {
    }

    public static Call getBase64(String base64, String style, OkhttpData okhttpData) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return ImageApiClient.shared().cartoon(base64, style, (url, exception) ->
                mainHandler.post(() -> okhttpData.onSuccess(exception != null ? null : url)));
    }

}
