/*
 * Posts base64 images as JSON to the image service and reduces each reply to one string delivered
 * through Result. The public operations only build request bodies and call post, which enqueues
 * the request on OkHttp. Each reply passes through readBounded and then parse, which uses object
 * and string to pull out the field for that operation. Any failure arrives as an IOException with
 * a null value, and a cancelled call reports nothing. Result runs on an OkHttp background thread,
 * so callers switch threads themselves.
 */
package com.belnofen.my_ai.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ImageApiClient {

    /**
     * A 24 MiB cap, checked against the declared length and again while reading.
     */
    private static final int MAX_RESPONSE_BYTES = 24 * 1024 * 1024;
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");
    /**
     * Shared by every caller of shared(); callTimeout limits each whole call, body reading
     * included, to 45 s.
     */
    private static final ImageApiClient SHARED = new ImageApiClient(new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build());

    private final OkHttpClient client;

    public ImageApiClient(OkHttpClient client) {
        this.client = client;
    }

    public static ImageApiClient shared() {
        return SHARED;
    }

    /**
     * Sends the image inside an images array, unlike the single image property of the other two
     * bodies.
     */
    public Call detectFace(String base64, Result result) {
        JsonObject body = new JsonObject();
        JsonArray images = new JsonArray();
        images.add(base64);
        body.add("images", images);
        return post(HttpUtil.FACEDETECT, body, "face", result);
    }

    public Call matting(String base64, Result result) {
        return post(HttpUtil.MATTINGTWO, imageBody(base64), "matting", result);
    }

    public Call cartoon(String base64, String style, Result result) {
        JsonObject body = imageBody(base64);
        body.addProperty("type", style);
        return post(HttpUtil.CARTOON, body, "cartoon", result);
    }

    private static JsonObject imageBody(String base64) {
        JsonObject body = new JsonObject();
        body.addProperty("image", base64);
        return body;
    }

    /**
     * operation picks the parse rule; any value other than cartoon or face reads results.data with
     * no further check.
     */
    public Call post(String url, JsonObject body, String operation, Result result) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Cancelled calls end silently, so cancelling never reaches the error path.
                if (!call.isCanceled()) {
                    result.complete(null, exception);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String value = null;
                IOException error = null;
                try (response) {
                    if (!response.isSuccessful())
                        throw new IOException("Image service HTTP " + response.code());
                    ResponseBody body = response.body();
                    if (body == null) throw new IOException("Empty image response");
                    value = parse(readBounded(body), operation);
                } catch (IOException | RuntimeException exception) {
                    error = exception instanceof IOException
                            ? (IOException) exception
                            : new IOException("Invalid image response");
                }
                // Checked again because cancel may come during the download; value stays null
                // whenever error is set.
                if (!call.isCanceled()) result.complete(value, error);
            }
        });
        return call;
    }

    private static String readBounded(ResponseBody body) throws IOException {
        // An unknown length is -1 and passes, leaving the loop as the only guard.
        if (body.contentLength() > MAX_RESPONSE_BYTES)
            throw new IOException("Image response too large");
        try (InputStream input = body.byteStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing: 25,165,820 buffered bytes plus a 10-byte read fails, so
                // the buffer never exceeds the cap.
                if (output.size() + read > MAX_RESPONSE_BYTES)
                    throw new IOException("Image response too large");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Also accepts a string holding JSON text: a string whose text is {"data":"YES"} is parsed
     * into that object.
     */
    private static JsonObject object(JsonElement element) throws IOException {
        if (element == null || element.isJsonNull())
            throw new IOException("Missing image result");
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString())
            element = JsonParser.parseString(element.getAsString());
        if (!element.isJsonObject())
            throw new IOException("Invalid image result");
        return element.getAsJsonObject();
    }

    /**
     * Rejects absent, non-string, empty or whitespace-only values; the untrimmed string is
     * returned.
     */
    private static String string(JsonObject object, String key) throws IOException {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() ||
                !value.getAsJsonPrimitive().isString() || value.getAsString().trim().isEmpty()) {
            throw new IOException("Missing image result field");
        }
        return value.getAsString();
    }

    /**
     * Cartoon reads data.imageURL; others read results.data, and face must be exactly YES or NO,
     * so yes fails.
     */
    private static String parse(String response, String operation) throws IOException {
        JsonObject object = object(JsonParser.parseString(response));
        if ("cartoon".equals(operation))
            return string(object(object.get("data")), "imageURL");
        String value = string(object(object.get("results")), "data");
        if ("face".equals(operation) && !"YES".equals(value) && !"NO".equals(value))
            throw new IOException("Invalid face result");
        return value;
    }

    /**
     * Gets a non-null value with a null exception, or a null value with the exception, at most
     * once per call.
     */
    public interface Result {
        void complete(String value, IOException exception);
    }
}
