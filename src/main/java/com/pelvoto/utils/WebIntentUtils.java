/*
 * Opens links of other schemes, such as intent: or market: links, in an app that can handle them.
 * When no app resolves the intent but it carries a fallback page, the WebView loads that page
 * instead.
 */
package com.pelvoto.utils;

import android.content.Intent;
import android.webkit.WebView;

import com.pelvoto.MainActivity;

import java.net.URISyntaxException;

public final class WebIntentUtils {

    private final MainActivity main;

    public WebIntentUtils(MainActivity main) {
        this.main = main;
    }

    // an intent: or other app link: starts the app that handles it, else loads its fallback page
    public boolean handleIntentUrl(WebView view, String url) {
        Intent intent;
        try {
            // URI_INTENT_SCHEME parses the "#Intent;...;end" form; an unparsable link returns
            // false, so the caller decides what to do with it.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }
        // resolveActivity with no flags checks that some activity can take the intent before
        // starting it.
        if (main.getPackageManager().resolveActivity(intent, 0) != null) {
            main.startActivity(intent);
            return true;
        }
        // This extra comes from an "S.browser_fallback_url=..." part of the link, already decoded
        // by parseUri.
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback == null)
            return false;
        view.loadUrl(fallback);
        return true;
    }
}
