/*
 * Posts a JSON string gzip-compressed, with one OkHttpClient shared by every call so that calls
 * reuse its connection pool and dispatcher threads.
 */
package com.alveno.websdk.utils;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AlveNoNetwork {
    /**
     * The content type stays JSON, while the Content-Encoding header set below tells the server
     * that the body is gzipped.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the gzipped body asynchronously; the callback gets the reply or the failure.
     */
    public static void postGzip(String url, String body, Callback callback) {
        byte[] gzipped;
        try {
            gzipped = GZIP.compress(body);
        } catch (IOException e) {
            L.e("AlveNoNetwork", "postGzip " + e);
            // If compression fails, nothing is sent and the callback is never called, so the
            // caller gets neither a reply nor a failure.
            return;
        }
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Encoding", "gzip")
                .post(RequestBody.create(JSON, gzipped))
                .build();
        client.newCall(request).enqueue(callback);
    }
}
