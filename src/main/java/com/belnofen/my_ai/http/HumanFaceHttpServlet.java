/*
 * Runs face detection through the shared ImageApiClient and delivers the YES or NO answer, or null
 * on any failure, to onSuccess on the main thread.
 */
package com.belnofen.my_ai.http;

import android.os.Handler;
import android.os.Looper;

import com.belnofen.my_ai.data.OkhttpData;

import okhttp3.Call;

public final class HumanFaceHttpServlet {

    private HumanFaceHttpServlet() {
    }

    public static Call getBase64(String base64, OkhttpData okhttpData) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return ImageApiClient.shared().detectFace(base64, (value, exception) ->
                mainHandler.post(() -> okhttpData.onSuccess(exception != null ? null : value)));
    }

}
