/*
 * Stand-in for the NoHttp HTTP client library, which no registry serves: a small working
 * replacement on HttpURLConnection with only the members this SDK calls.
 */
package com.nbyanzhenjie.nohttp;

import android.content.Context;

import com.nbyanzhenjie.nohttp.download.DownloadQueue;
import com.nbyanzhenjie.nohttp.download.DownloadRequest;
import com.nbyanzhenjie.nohttp.rest.RequestQueue;

public class NoHttp {
    private static Config sConfig = new Config();

    public static void initialize(Context context, Config config) {
        sConfig = config;
    }

    public static Config getConfig() {
        return sConfig;
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }

    /**
     * The isRange argument is ignored, so this stub always downloads the whole file from the start
     * and never resumes a partial one, unlike the library, which can resume a download with a
     * Range request.
     */
    public static DownloadRequest createDownloadRequest(String url, String fileFolder, String filename, boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, fileFolder, filename, isDeleteOld);
    }

    public static class Config {
        private int connectTimeout = 10000;
        private int readTimeout = 10000;

        public Config setNetworkExecutor(OkHttpNetworkExecutor executor) {
            return this;
        }

        public Config setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Config setReadTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }
    }
}
