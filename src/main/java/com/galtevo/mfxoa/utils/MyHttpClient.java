/*
 * Sends a form-encoded POST through a given OkHttp client without blocking; the caller's callback
 * receives the response or failure.
 */
package com.galtevo.mfxoa.utils;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MyHttpClient {

    /**
     * POSTs params to url as a form, asynchronously; the answer goes to callback.
     */
    public static void sendAsyncPost(OkHttpClient client, String url, Callback callback, Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        // The Map allows one value per key; FormBody encodes names and values itself.
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        // enqueue returns at once; OkHttp runs the callback on its own dispatcher thread, not on
        // the main thread.
        client.newCall(request).enqueue(callback);
    }
}
