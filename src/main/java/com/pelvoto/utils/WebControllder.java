/*
 * Callbacks that WebChrome and WebClient forward from one WebView, so a single controller handles
 * both sets.
 */
package com.pelvoto.utils;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebControllder {

    void iconReceived(Bitmap icon);

    void onPageFinished(String url);

    void onPageStarted(String url, Bitmap favicon);

    void onProgressChanged(int newProgress);

    boolean shouldOverrideUrlLoading(WebView view, String url);

    void titleReceived(String title);
}
