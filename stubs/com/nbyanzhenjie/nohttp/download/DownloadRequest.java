/*
 * Stand-in for the NoHttp HTTP client library, which no registry serves: a small working
 * replacement on HttpURLConnection with only the members this SDK calls.
 */
package com.nbyanzhenjie.nohttp.download;

public class DownloadRequest {
    final String url;
    final String folder;
    final String filename;
    final boolean deleteOld;

    public DownloadRequest(String url, String folder, String filename, boolean deleteOld) {
        this.url = url;
        this.folder = folder;
        this.filename = filename;
        this.deleteOld = deleteOld;
    }
}
