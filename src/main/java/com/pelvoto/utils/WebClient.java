/*
 * Passes a WebView's page-start, page-finish and link-loading callbacks on to a WebControllder. In
 * shouldOverrideUrlLoading, the controller's true answer means the WebView does not load the link
 * itself.
 */
package com.pelvoto.utils;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebClient extends WebViewClient {

    private final WebControllder controller;

    public WebClient(WebControllder controller) {
        this.controller = controller;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        controller.onPageStarted(url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        controller.onPageFinished(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return controller.shouldOverrideUrlLoading(view, url);
    }
}
