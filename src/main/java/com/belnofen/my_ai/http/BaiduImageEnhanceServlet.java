/*
 * Sends a local image file to a remote enhancement service and hands back the enhanced image as a
 * Base64 string through OkhttpData.onSuccess. The flow is: encode the file, fetch an OAuth access
 * token synchronously, then post the image asynchronously. Every failure is reported as
 * onSuccess(null) rather than through a separate error path. Both requests share the static
 * HTTP_CLIENT. The callback arrives either on the executor thread or on an OkHttp dispatcher
 * thread.
 */
package com.belnofen.my_ai.http;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belnofen.my_ai.data.OkhttpData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 百度AI图像清晰度增强服务
 */
public class BaiduImageEnhanceServlet {
    private static final String TAG = "BaiduImageEnhance";
    /**
     * Sent as client_id and client_secret in the token request body. They are not URL-encoded
     * there, so they must contain only form-safe characters.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY"; // 百度AI密钥
    /**
     * Shared by both requests. It keeps up to 5 idle connections for 10 minutes and allows each
     * read to block up to 300 seconds.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
            .readTimeout(300, TimeUnit.SECONDS)
            .build();
    /**
     * 对图片进行清晰度增强
     * @param imagePath 图片路径
     * @param  okhttpData 回调接口
     */
    public static void enhanceImageClarity(String imagePath, OkhttpData okhttpData) {
        // Each call builds its own executor and submits exactly one task to it, so the pool sizes
        // and queue never come into play beyond that one thread.
        ExecutorService executorService = new ThreadPoolExecutor(
                10,                      // 核心线程数
                20,                      // 最大线程数
                60L,                     // 線程空闲时间
                TimeUnit.SECONDS,        // 时间单位
                new LinkedBlockingQueue<>(),  // 任务队列
                new CustomThreadFactory("BaiduEnhanceThread")  // 自定义线程工厂
        );

        // Steps run in order because each needs the previous result. Any null along the way ends
        // the task after reporting null.
        executorService.execute(() -> {
            try {
                // 1. 将图片转换为Base64
                String imageBase64 = encodeImageToBase64(imagePath);
                if (imageBase64 == null) {
                    Log.e(TAG, "图片编码失败");
                    okhttpData.onSuccess(null);
                    return;
                }

                // 2. 获取Access Token
                String accessToken = getAccessToken();
                if (accessToken == null) {
                    Log.e(TAG, "获取Access Token失败");
                    okhttpData.onSuccess(null);
                    return;
                }

                // 3. 调用百度AI进行图片增强
                enhanceImage(imageBase64, accessToken, okhttpData);

            } catch (Exception e) {
                // Catches runtime failures such as a JSON parse error escaping from
                // getAccessToken, and turns them into the same null result.
                Log.e(TAG, "图片增强处理失败", e);
                okhttpData.onSuccess(null);
            }
        });
        // Stops new submissions without waiting. The task already queued still runs, and the
        // thread exits afterwards.
        executorService.shutdown();
    }

    /**
     * 将图片编码为Base64格式
     */
    private static String encodeImageToBase64(String imagePath) {
        // The extension check happens before the file is opened. A missing file raises
        // FileNotFoundException, an IOException, and so also yields null.
        try {
            // 检测图片格式
            if (!isSupportedImageFormat(imagePath)) {
                Log.e(TAG, "不支持的图片格式，支持的格式：PNG、JPG、JPEG、BMP");
                return null;
            }

            try (FileInputStream inputStream = new FileInputStream(imagePath);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                byte[] imageBytes = outputStream.toByteArray();

                // NO_WRAP yields one line with no newline characters, which keeps the form field a
                // single value.
                return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            Log.e(TAG, "图片编码失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 检测图片格式是否支持
     */
    private static boolean isSupportedImageFormat(String imagePath) {
        // Decides by file name only, ignoring case. "photo.JPG" passes, while "photo.webp" and a
        // correctly formatted file with no extension both fail; the file content is never checked.
        if (imagePath == null || imagePath.isEmpty()) {
            return false;
        }

        String lowerPath = imagePath.toLowerCase();
        return lowerPath.endsWith(".png") ||
                lowerPath.endsWith(".jpg") ||
                lowerPath.endsWith(".jpeg") ||
                lowerPath.endsWith(".bmp");
    }

    /**
     * 获取百度AI Access Token
     */
    private static String getAccessToken() {
        // Blocks the executor thread until the token call finishes. It returns null on an
        // IOException or an empty body. If the JSON lacks access_token, getString also gives null.
        try {
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/x-www-form-urlencoded"),
                    "grant_type=client_credentials&client_id=" + API_KEY + "&client_secret=" + SECRET_KEY
            );

            Request request = new Request.Builder()
                    .url("https://aip.baidubce.com/oauth/2.0/token")
                    .method("POST", body)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            Response response = HTTP_CLIENT.newCall(request).execute();

            if (response.body() != null) {
                String responseBody = response.body().string();
                JSONObject jsonObject = JSON.parseObject(responseBody);
                return jsonObject.getString("access_token");
            }
        } catch (IOException e) {
            Log.e(TAG, "获取Access Token失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * 调用百度AI进行图片增强
     */
    private static void enhanceImage(String imageBase64, String accessToken,OkhttpData okhttpData) {
        // The Base64 text is URL-encoded because '+', '/' and '=' have meaning in form bodies. For
        // example "a+b=" is sent as "a%2Bb%3D".
        try {
            // 构建表单参数
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/x-www-form-urlencoded"),
                    "image=" + URLEncoder.encode(imageBase64, "UTF-8")
            );

            // The token travels as a query parameter, not a header.
            Request request = new Request.Builder()
                    .url("https://aip.baidubce.com/rest/2.0/image-process/v1/image_definition_enhance?access_token=" + accessToken)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Accept", "application/json")
                    .build();

            // enqueue returns at once. The executor task then finishes, and the result arrives
            // later on an OkHttp thread.
            HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "图片增强请求失败: " + e.getMessage());
                    okhttpData.onSuccess(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.body() != null) {
                            // The body can be read only once, so the same string is used for both
                            // logging and parsing.
                            String responseBody = response.body().string();
                            Log.d(TAG, "百度AI响应: " + responseBody);

                            // 解析响应
                            JSONObject jsonObject = JSON.parseObject(responseBody);

                            // Only the presence of the error_code key is tested, whatever its
                            // value. It is checked before looking for the image.
                            if (jsonObject.containsKey("error_code")) {
                                String errorCode = jsonObject.getString("error_code");
                                String errorMsg = jsonObject.getString("error_msg");
                                Log.e(TAG, "百度AI返回错误: " + errorMsg+" "+errorCode);
                                if("216201".equals(errorCode)){
                                    Log.e(TAG,"image format error");
                                }
                                okhttpData.onSuccess(null);
                                return;
                            }

                            // 获取增强后的图片
                            String enhancedImageBase64 = jsonObject.getString("image");
                            if (enhancedImageBase64 != null) {
                                Log.d(TAG, "图片增强成功");
                                okhttpData.onSuccess(enhancedImageBase64);
                            } else {
                                Log.e(TAG, "响应中未找到增强后的图片");
                                okhttpData.onSuccess(null);
                            }
                        } else {
                            Log.e(TAG, "响应体为空");
                            okhttpData.onSuccess(null);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "响应解析失败", e);
                        okhttpData.onSuccess(null);
                    }
                }
            });

        } catch (Exception e) {
            // Covers failures while building the request, such as URL encoding, before anything is
            // sent.
            Log.e(TAG, "构建请求失败", e);
            okhttpData.onSuccess(null);
        }
    }

    // 自定义线程工厂
    static class CustomThreadFactory implements ThreadFactory {

        private final String namePrefix;

        public CustomThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName(namePrefix + "-" + t.getId());
            return t;
        }
    }

}
