/*
 * Stand-in for the NoHttp HTTP client library, which no registry serves: a small working
 * replacement on HttpURLConnection with only the members this SDK calls.
 */
package com.nbyanzhenjie.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.nbyanzhenjie.nohttp.NoHttp;
import com.nbyanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a thread pool and reports each result on the main thread.
 */
public class RequestQueue {
    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RequestQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        handler.post(() -> listener.onStart(what));
        executor.execute(() -> {
            Response<T> response;
            boolean ok;
            try {
                response = execute(request);
                ok = true;
            } catch (Exception e) {
                response = new Response<>(-1, null, e);
                ok = false;
            }
            final Response<T> result = response;
            final boolean succeed = ok;
            handler.post(() -> {
                if (succeed) {
                    listener.onSucceed(what, result);
                } else {
                    listener.onFailed(what, result);
                }
                listener.onFinish(what);
            });
        });
    }

    private static <T> Response<T> execute(Request<T> request) throws Exception {
        String params = request.encodedParams();
        boolean post = request.getMethod() == RequestMethod.POST;
        String url = request.getUrl();
        if (!post && !params.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + params;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(NoHttp.getConfig().getConnectTimeout());
        conn.setReadTimeout(NoHttp.getConfig().getReadTimeout());
        conn.setRequestMethod(request.getMethod().name());
        if (post) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buf = new byte[8192];
                for (int n; (n = stream.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
        }
        conn.disconnect();
        return new Response<>(code, request.parseResponse(body.toByteArray()), null);
    }
}
