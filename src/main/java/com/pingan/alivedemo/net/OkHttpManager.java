/*
 * Keeps one OkHttpClient behind an eagerly built singleton and sends POSTs asynchronously, passing
 * the outcome to an OkHttpCallback. A transport failure goes to failed. Any HTTP response,
 * whatever its status code, goes to success. The response is closed as soon as success returns or
 * throws, so the body must be read inside success.
 */
package com.pingan.alivedemo.net;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One OkHttp client for the app's requests; answers come on OkHttp's threads.
 */
public class OkHttpManager {
    /**
     * Created when the class loads; every call shares this one client and its connection pool.
     */
    private static final OkHttpManager INSTANCE = new OkHttpManager();
    private final OkHttpClient client = new OkHttpClient();

    public static OkHttpManager getInstance() {
        return INSTANCE;
    }

    /**
     * Posts the body with the headers, which give its Content-Type.
     */
    public void httpPost(String url, Map<String, String> headers, String body, final OkHttpCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .post(RequestBody.create(null, body))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The finally block frees the connection even if success throws; the body can't be
                // read after this returns.
                try {
                    callback.success(response);
                } finally {
                    response.close();
                }
            }
        });
    }

    public interface OkHttpCallback {
        void success(Response response) throws IOException;

        void failed(IOException e);
    }
}
