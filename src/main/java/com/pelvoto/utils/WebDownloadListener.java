/*
 * Hands any download the WebView offers to handleMediaUri. It is flagged as video when its MIME
 * type starts with "video/"; other types are kept only if the path has a video extension. The
 * result is ignored.
 */
package com.pelvoto.utils;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.pelvoto.MainActivity;

public final class WebDownloadListener implements DownloadListener {

    private final MainActivity main;

    public WebDownloadListener(MainActivity main) {
        this.main = main;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        main.handleMediaUri(Uri.parse(url), mimetype != null && mimetype.startsWith("video/"));
    }
}
