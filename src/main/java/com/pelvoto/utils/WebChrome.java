/*
 * Passes a WebView's progress, title and icon callbacks on to a WebControllder, leaving out the
 * WebView argument, so the controller can update its own screen.
 */
package com.pelvoto.utils;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class WebChrome extends WebChromeClient {

    private final WebControllder controller;

    public WebChrome(WebControllder controller) {
        this.controller = controller;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        controller.onProgressChanged(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        controller.titleReceived(title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        controller.iconReceived(icon);
    }
}
