package com.pax.nebula.util;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One shared OkHttp client for the calls to the cloud.
 */
public class OkHttpClientUtil {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static OkHttpClient client;

    private OkHttpClientUtil() {
    }

    /**
     * Creates the shared client on the first call; later calls keep it.
     */
    public static synchronized OkHttpClient okHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Posts the JSON asynchronously. The future completes with the response body whatever the HTTP
     * status, since the cloud's error bodies carry errorCode and errorMessage, and exceptionally
     * when the call fails.
     */
    public static Future<String> doPostJson(String url, String json) {
        CompletableFuture<String> future = new CompletableFuture<>();
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        okHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("doPostJson " + url + " failed: " + e);
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    future.complete(body == null ? "" : body.string());
                } catch (IOException e) {
                    future.completeExceptionally(e);
                }
            }
        });
        return future;
    }
}
