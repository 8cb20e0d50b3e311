/*
 * Stand-in for the NoHttp HTTP client library, which no registry serves: a small working
 * replacement on HttpURLConnection with only the members this SDK calls.
 */
package com.nbyanzhenjie.nohttp.download;

import com.nbyanzhenjie.nohttp.Headers;

public interface DownloadListener {
    void onDownloadError(int what, Exception exception);

    void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

    void onProgress(int what, int progress, long fileCount, long speed);

    void onFinish(int what, String filePath);

    void onCancel(int what);
}
