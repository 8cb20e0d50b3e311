/*
 * Stand-in for the NoHttp HTTP client library, which no registry serves: a small working
 * replacement on HttpURLConnection with only the members this SDK calls.
 */
package com.nbyanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.nbyanzhenjie.nohttp.Headers;
import com.nbyanzhenjie.nohttp.NoHttp;
import com.nbyanzhenjie.nohttp.error.NetworkError;
import com.nbyanzhenjie.nohttp.error.ServerError;
import com.nbyanzhenjie.nohttp.error.StorageReadWriteError;
import com.nbyanzhenjie.nohttp.error.TimeoutError;
import com.nbyanzhenjie.nohttp.error.URLError;
import com.nbyanzhenjie.nohttp.error.UnKnownHostError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file at a time to its folder, reporting start, progress and the end on the main
 * thread.
 */
public class DownloadQueue {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Nothing in this stub can cancel a queued or running download, so onCancel is never called,
     * unlike the library, whose download requests can be cancelled.
     */
    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        executor.execute(() -> {
            try {
                final String path = download(what, request, listener);
                handler.post(() -> listener.onFinish(what, path));
            } catch (final Exception e) {
                handler.post(() -> listener.onDownloadError(what, e));
            }
        });
    }

    private String download(final int what, DownloadRequest request, final DownloadListener listener) throws Exception {
        HttpURLConnection conn;
        final long total;
        try {
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setConnectTimeout(NoHttp.getConfig().getConnectTimeout());
            conn.setReadTimeout(NoHttp.getConfig().getReadTimeout());
            if (conn.getResponseCode() >= 400) {
                throw new ServerError("HTTP " + conn.getResponseCode());
            }
            total = conn.getContentLengthLong();
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new URLError(e.getMessage());
        } catch (UnknownHostException e) {
            throw new UnKnownHostError(e.getMessage());
        } catch (SocketTimeoutException e) {
            throw new TimeoutError(e.getMessage());
        } catch (IOException e) {
            throw new NetworkError(e.getMessage());
        }
        final Headers headers = new Headers(conn.getHeaderFields());
        // No Range request is ever sent, so onStart always reports isResume as false and rangeSize
        // as 0.
        handler.post(() -> listener.onStart(what, false, 0, headers, total));

        File file = new File(request.folder, request.filename);
        if (request.deleteOld) {
            file.delete();
        }
        OutputStream out;
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
        } catch (IOException e) {
            throw new StorageReadWriteError(e.getMessage());
        }
        long start = System.currentTimeMillis();
        try (InputStream in = conn.getInputStream(); OutputStream fileOut = out) {
            byte[] buf = new byte[8192];
            long count = 0;
            int lastProgress = -1;
            for (int n; (n = in.read(buf)) > 0; ) {
                fileOut.write(buf, 0, n);
                count += n;
                final int progress = total > 0 ? (int) (count * 100 / total) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    final long fileCount = count;
                    final long speed = count * 1000 / Math.max(1, System.currentTimeMillis() - start);
                    handler.post(() -> listener.onProgress(what, progress, fileCount, speed));
                }
            }
        } catch (SocketTimeoutException e) {
            throw new TimeoutError(e.getMessage());
        } catch (IOException e) {
            throw new NetworkError(e.getMessage());
        } finally {
            conn.disconnect();
        }
        return file.getAbsolutePath();
    }
}
