/*
 * Sends a base64 image to Baidu's office-document OCR endpoint and hands the raw JSON reply, or
 * null on failure, to an OkhttpData callback. Each public entry point starts a new thread that
 * first obtains an OAuth access token through getAccessToken, which reuses a static cached token
 * until shortly before it expires. It then posts a form request that either has every advanced
 * flag off or takes its fields from a DocAnalysisConfig. Requests are enqueued asynchronously with
 * OkHttp, so results may arrive on the started thread or on an OkHttp callback thread, and
 * failures are logged and reported as onSuccess(null) instead of being thrown to the caller.
 */
package com.belnofen.my_ai.http;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belnofen.my_ai.data.OkhttpData;
import com.belnofen.my_ai.entity.DocAnalysisResult;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DocAnalysisHttpServlet {
    private static final String TAG = "DocAnalysisHttpServlet";

    // 百度AI密钥
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Sent as client_secret by getAccessToken, together with API_KEY as client_id, in the
     * client-credentials token request.
     */
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";

    // Access Token缓存
    private static String accessToken;
    /**
     * Epoch milliseconds after which the cached accessToken is no longer reused. Both statics are
     * shared by every call and start as null and 0, so the first call always fetches a token over
     * the network.
     */
    private static long tokenExpireTime;

    /**
     * 不带配置的办公文档识别（仅提交图片）
     */
    public static void analyzeDocument(String base64, OkhttpData okhttpData) {
        // A null config makes performDocumentAnalysis send only the image field, with no option
        // fields at all.
        analyzeDocument(base64, null, okhttpData);
    }

    /**
     * 简单办公文档识别（禁用所有高级功能）
     */
    public static void analyzeDocumentSimple(String base64, OkhttpData okhttpData) {
        // Token lookup and request setup run on a new thread so the caller returns at once; the
        // outcome comes back only through okhttpData.
        new Thread(() -> {
            try {
                getAccessToken(new OkhttpData() {
                    @Override
                    public void onSuccess(String accessToken) {
                        // getAccessToken reports every failure by passing null, so null here means
                        // no token could be fetched or parsed.
                        if (accessToken != null) {
                            performSimpleDocumentAnalysis(base64, accessToken, okhttpData);
                        } else {
                            Log.e(TAG, "获取Access Token失败");
                            okhttpData.onSuccess(null);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "办公文档识别异常: " + e.getMessage());
                okhttpData.onSuccess(null);
            }
        }).start();
    }

    /**
     * 带配置的办公文档识别
     */
    public static void analyzeDocument(String base64, DocAnalysisConfig config, OkhttpData okhttpData) {
        new Thread(() -> {
            try {
                // 获取Access Token
                getAccessToken(new OkhttpData() {
                    @Override
                    public void onSuccess(String accessToken) {
                        if (accessToken != null) {
                            // The config is read only at this point, after the token is ready, so
                            // changes made to the same instance after analyzeDocument returns may
                            // still be sent.
                            performDocumentAnalysis(base64, config, accessToken, okhttpData);
                        } else {
                            Log.e(TAG, "获取Access Token失败");
                            okhttpData.onSuccess(null);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "办公文档识别异常: " + e.getMessage());
                okhttpData.onSuccess(null);
            }
        }).start();
    }

    /**
     * 执行简单文档识别
     */
    private static void performSimpleDocumentAnalysis(String base64, String accessToken, OkhttpData okhttpData) {
        try {
            // A new client with its own connection pool is built for each request; a response that
            // takes longer than 60 seconds to read fails through onFailure.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // 使用简单配置，禁用所有高级功能
            FormBody formBody = new FormBody.Builder()
                    .add("image", base64)
                    .add("detect_direction", "false")
                    .add("line_probability", "false")
                    .add("disp_line_poly", "false")
                    .add("layout_analysis", "false")
                    .add("recg_tables", "false")
                    .add("recog_seal", "false")
                    .add("recg_formula", "false")
                    .add("erase_seal", "false")
                    .add("disp_underline_analysis", "false")
                    .add("char_probability", "false")
                    .build();

            // The simple request sends the image plus ten option flags, all "false", and no
            // language_type, result_type or words_type. The token travels in the query string, not
            // in the form.
            String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/doc_analysis_office?access_token=" + accessToken;
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .build();

            // enqueue returns immediately; OkHttp later calls exactly one of onFailure or
            // onResponse, and each of them calls okhttpData exactly once.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "办公文档识别请求失败: " + e.getMessage());
                    okhttpData.onSuccess(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "办公文档识别请求成功");
                    try {
                        // The body is read whatever the HTTP status code is, so an error reply
                        // from the service is forwarded like a normal result string.
                        String result = response.body().string();
                        if (result == null) {
                            Log.e(TAG, "响应数据为null");
                            okhttpData.onSuccess(null);
                            return;
                        }

                        Log.i(TAG, "获取识别结果: " + result);
                        okhttpData.onSuccess(result);

                    } catch (Exception e) {
                        Log.e(TAG, "解析办公文档识别结果异常: " + e.getMessage());
                        okhttpData.onSuccess(null);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "构建办公文档识别请求异常: " + e.getMessage());
            okhttpData.onSuccess(null);
        }
    }

    /**
     * 执行文档识别
     */
    private static void performDocumentAnalysis(String base64, DocAnalysisConfig config,
                                                String accessToken, OkhttpData okhttpData) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            FormBody.Builder builder = new FormBody.Builder();
            // image is always the first field; when config is null it is the only one.
            builder.add("image", base64);

            // 添加配置参数
            if (config != null) {
                // Each option is added only when it is non-null, so calling a setter with null
                // removes that key from the request entirely.
                if (config.getLanguageType() != null) {
                    builder.add("language_type", config.getLanguageType());
                }
                if (config.getResultType() != null) {
                    builder.add("result_type", config.getResultType());
                }
                if (config.getCharProbability() != null) {
                    builder.add("char_probability", config.getCharProbability());
                }
                if (config.getDetectDirection() != null) {
                    builder.add("detect_direction", config.getDetectDirection());
                }
                if (config.getLineProbability() != null) {
                    builder.add("line_probability", config.getLineProbability());
                }
                if (config.getDispLinePoly() != null) {
                    builder.add("disp_line_poly", config.getDispLinePoly());
                }
                if (config.getWordsType() != null) {
                    builder.add("words_type", config.getWordsType());
                }
                if (config.getLayoutAnalysis() != null) {
                    builder.add("layout_analysis", config.getLayoutAnalysis());
                }
                if (config.getRecgTables() != null) {
                    builder.add("recg_tables", config.getRecgTables());
                }
                if (config.getRecogSeal() != null) {
                    builder.add("recog_seal", config.getRecogSeal());
                }
                if (config.getRecgFormula() != null) {
                    builder.add("recg_formula", config.getRecgFormula());
                }
                if (config.getEraseSeal() != null) {
                    builder.add("erase_seal", config.getEraseSeal());
                }
                if (config.getDispUnderlineAnalysis() != null) {
                    builder.add("disp_underline_analysis", config.getDispUnderlineAnalysis());
                }
            }

            FormBody formBody = builder.build();
            // Same endpoint and token placement as the simple path, but no Accept header is set
            // here.
            String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/doc_analysis_office?access_token=" + accessToken;
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "办公文档识别请求失败: " + e.getMessage());
                    okhttpData.onSuccess(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "办公文档识别请求成功");
                    try {
                        String result = response.body().string();
                        if (result == null) {
                            Log.e(TAG, "响应数据为null");
                            okhttpData.onSuccess(null);
                            return;
                        }

                        Log.i(TAG, "获取识别结果: " + result);

                        // 解析结果
                        DocAnalysisResult analysisResult = JSON.parseObject(result, DocAnalysisResult.class);
                        // The parse into DocAnalysisResult only chooses the log level: whether
                        // results_num is above zero or not, the same raw string is forwarded, so
                        // callers parse it themselves. A body that is not valid JSON makes
                        // parseObject throw, and the catch below turns that into null.
                        if (analysisResult != null && analysisResult.getResults_num() != null
                                && analysisResult.getResults_num() > 0) {
                            okhttpData.onSuccess(result);
                        } else {
                            Log.w(TAG, "未识别到有效内容");
                            okhttpData.onSuccess(result);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "解析办公文档识别结果异常: " + e.getMessage());
                        okhttpData.onSuccess(null);
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "构建办公文档识别请求异常: " + e.getMessage());
            okhttpData.onSuccess(null);
        }
    }

    /**
     * 获取百度AI Access Token
     */
    private static void getAccessToken(OkhttpData okhttpData) {
        // 检查缓存
        if (accessToken != null && System.currentTimeMillis() < tokenExpireTime) {
            // A cached token is returned synchronously on the calling thread, with no network
            // call.
            okhttpData.onSuccess(accessToken);
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // Client-credentials grant: the two keys are exchanged for a bearer token at the OAuth
            // endpoint below.
            FormBody formBody = new FormBody.Builder()
                    .add("grant_type", "client_credentials")
                    .add("client_id", API_KEY)
                    .add("client_secret", SECRET_KEY)
                    .build();

            Request request = new Request.Builder()
                    .url("https://aip.baidubce.com/oauth/2.0/token")
                    .post(formBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "获取Access Token失败: " + e.getMessage());
                    okhttpData.onSuccess(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String responseBody = response.body().string();
                        Log.i(TAG, "Token响应已收到");

                        // A non-JSON or empty body ends in an exception that the catch below
                        // reports as null. A JSON reply without access_token or expires_in reaches
                        // the else branch instead.
                        JSONObject jsonObject = JSONObject.parseObject(responseBody);
                        String token = jsonObject.getString("access_token");
                        Integer expiresIn = jsonObject.getInteger("expires_in");

                        if (token != null && expiresIn != null) {
                            // Expiry is stored 300 seconds early, and the 1000L keeps the product
                            // long: with expires_in 2592000, (2592000 - 300) * 1000L = 2591700000
                            // ms, which is more than an int can hold.
                            accessToken = token;
                            // 提前5分钟视为过期
                            tokenExpireTime = System.currentTimeMillis() + (expiresIn - 300) * 1000L;
                            // Both statics are set before the callback, so any later call made
                            // before the deadline reuses this token.
                            okhttpData.onSuccess(token);
                        } else {
                            Log.e(TAG, "Token响应格式错误");
                            okhttpData.onSuccess(null);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "解析Token响应异常: " + e.getMessage());
                        okhttpData.onSuccess(null);
                    }
                }
            });

        } catch (Exception e) {
            // Errors while building the request, before any network call, are also reported as
            // null rather than thrown.
            Log.e(TAG, "构建Token请求异常: " + e.getMessage());
            okhttpData.onSuccess(null);
        }
    }
}
