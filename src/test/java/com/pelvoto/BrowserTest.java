/*
 * Robolectric tests that drive MainActivity's web tab through its ShadowWebView, which records
 * loaded URLs, goBack calls and the clients set on the view. They cover search and address rules,
 * page events, the back key, and how each kind of link is routed. They also cover the injected
 * script on tap and after page loads, the more-apps menu, and how downloads become pending.
 * TestApp starts the activity and waits for its start-up fetches.
 */
package com.pelvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvoto.downloadvideoupdate.R;
import com.pelvoto.fragment.FragmentWebBrowserTab;
import com.pelvoto.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /**
     * The shadow is what the assertions read, since Robolectric's WebView loads nothing.
     */
    private void start() {
        activity = TestApp.start();
        webView = (WebView) activity.findViewById(R.id.vdd_webView);
        web = shadowOf(webView);
    }

    /**
     * A down and an up event at the same point, 50 ms apart, count as one tap.
     */
    private void tap() {
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** A file that the file server's stand-in serves, as the app reads it. */
    private static String served(String name) throws Exception {
        // Trimmed because getScriptUrl trims the kept script, so a trailing newline in the file
        // does not break the comparison.
        return new String(Files.readAllBytes(Paths.get("stubs", name)), "UTF-8").trim();
    }

    @Test
    public void searchAndPageEvents() {
        start();
        // Passing true submits the query, which reaches the web tab's search through the
        // SearchView listener. Plain words become a video search with spaces encoded as "+".
        activity.searchView.setQuery("funny cats", true);
        assertEquals("https://www.google.com/search?tbm=vid&client=lightning&ie=UTF-8&oe=UTF-8&q=funny+cats",
                web.getLastLoadedUrl());

        // A started page's URL is copied into the search box, while the local asset page clears
        // the box.
        web.getWebViewClient().onPageStarted(webView, "http://example.org/cats", null);
        assertEquals("http://example.org/cats", activity.searchView.getQuery().toString());
        web.getWebViewClient().onPageStarted(webView, "file:///android_asset/youtube_not_allowed.html", null);
        assertEquals("", activity.searchView.getQuery().toString());
        // The received title ends up as the action bar title.
        web.getWebChromeClient().onReceivedTitle(webView, "Cats");
        assertEquals("Cats", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void searchUrlRules() {
        start();
        activity.searchView.setQuery("www.example.org", true);
        assertEquals("http://www.example.org", web.getLastLoadedUrl());
        activity.searchView.setQuery("example.org/videos", true);
        assertEquals("http://example.org/videos", web.getLastLoadedUrl());
        activity.searchView.setQuery("https://example.org/a b", true);
        assertTrue(web.getLastLoadedUrl().endsWith("&q=https%3A%2F%2Fexample.org%2Fa+b"));
        activity.searchView.setQuery("", true);
        assertTrue(web.getLastLoadedUrl().endsWith("&q=https%3A%2F%2Fexample.org%2Fa+b"));
    }

    @Test
    public void backGoesBackThenCloses() {
        start();
        web.setCanGoBack(true);
        // With history, back calls goBack once and the activity stays; without history it
        // finishes.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksThePageFollows() {
        start();
        WebViewClient client = web.getWebViewClient();
        // A mailto link is handed to another app with the same data.
        client.shouldOverrideUrlLoading(webView, "mailto:me@example.org");
        assertEquals("mailto:me@example.org", shadowOf(activity).getNextStartedActivity().getDataString());

        // A YouTube watch link is replaced by a local asset page, and true keeps the WebView from
        // loading the original.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.youtube.com/watch?v=1"));
        assertEquals("file:///android_asset/youtube_not_allowed.html", web.getLastLoadedUrl());

        // A link whose path ends in a video extension becomes a pending download instead of being
        // loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.org/media/clip.mp4"));
        assertEquals("clip.mp4", MainActivity.pendingDownloads.get("http://example.org/media/clip.mp4").fileName);

        // No app resolves this intent: link, so its decoded fallback page loads and nothing is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=http%3A%2F%2Fexample.org%2Fscan;end"));
        assertEquals("http://example.org/scan", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.app"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "org.example.store";
        store.activityInfo.name = "Store";
        // Registers an activity for the market intent, so the next market link starts it instead
        // of being dropped.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=org.example.app"));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // An ordinary web page returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
    }

    @Test
    public void scriptRunsOnTapAndAfterPageLoadsAndReportsVideos() throws Exception {
        start();
        // Waits until the start-up fetches have finished, so the script has been saved.
        TestApp.awaitStartFetches();
        String script = served("script.txt");
        assertEquals("javascript:" + script, Utils.getScriptUrl(activity));

        // A tap runs the saved script as a "javascript:" URL.
        tap();
        assertEquals("javascript:" + script, web.getLastLoadedUrl());

        webView.loadUrl("http://example.org/");
        web.getWebViewClient().onPageFinished(webView, "http://example.org/");
        // After a page finishes, the script is expected to be loaded again; idleUntil keeps
        // running queued work until that happens.
        TestApp.idleUntil(() -> web.getLastLoadedUrl().equals("javascript:" + script));
        // a file: page stops the one-second loop, and only the loop
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.youtube.com/watch?v=2");
        // Sleeping longer than one cycle of the loop gives it time to reload the script, if it
        // were still running.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // Also clears the flag, and checks that the test thread was not interrupted when the loop
        // stopped.
        assertFalse(Thread.interrupted());
        assertEquals("file:///android_asset/youtube_not_allowed.html", web.getLastLoadedUrl());

        ((FragmentWebBrowserTab.JavascriptInterface) web.getJavascriptInterface("MyJavascriptInterface"))
                .onVideoSrcItercept("https://cdn.example.org/v/stream?id=7");
        // A video source reported by the page script becomes pending; its URL has no video
        // extension, so the last segment "stream" gains ".mp4".
        assertEquals("stream.mp4", MainActivity.pendingDownloads.get("https://cdn.example.org/v/stream?id=7").fileName);
    }

    /** Starts with these files of target/stub moved away: served files, or the hosts file to be offline. */
    private void startWithout(String... names) throws Exception {
        File away = new File("target/stub/away");
        away.mkdirs();
        // Slashes become '_' so each file sits flat in the away folder and can be renamed back.
        for (String name : names)
            new File("target/stub", name).renameTo(new File(away, name.replace('/', '_')));
        try {
            start();
            TestApp.awaitStartFetches();
        } finally {
            // Restored in finally, so later tests find the files even when start fails.
            for (String name : names)
                new File(away, name.replace('/', '_')).renameTo(new File("target/stub", name));
        }
    }

    @Test
    public void failedFetchesKeepNoScriptAndNoMoreAppsLink() throws Exception {
        startWithout("files/script.txt", "files/moreapp.txt");
        // With the script fetch failing, nothing is kept, and a tap loads nothing new.
        assertEquals("", Utils.getScriptUrl(activity));
        String shown = web.getLastLoadedUrl();
        tap();
        assertEquals(shown, web.getLastLoadedUrl());
        // moreApps stays empty, so the menu item starts nothing.
        shadowOf(activity).clickMenuItem(R.id.vdd_more_apps);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // offline, the script of an earlier start is kept
        Utils.saveScript(activity, "earlier();");
        // The script saved before this offline start is expected to survive the failed fetch.
        startWithout("hosts");
        assertEquals("javascript:earlier();", Utils.getScriptUrl(activity));
    }

    @Test
    public void moreAppsOpensTheFetchedLink() throws Exception {
        start();
        TestApp.awaitStartFetches();
        // The menu opens the fetched link with ACTION_VIEW.
        shadowOf(activity).clickMenuItem(R.id.vdd_more_apps);
        String link = served("moreapp.txt");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
    }

    @Test
    public void downloadThePageStartsBecomesPending() {
        start();
        // A download the page starts with a video MIME type becomes pending even though its path
        // "/get" has no extension, and it is named "get.mp4".
        web.getDownloadListener().onDownloadStart("https://example.org/get?id=3", "agent",
                "attachment", "video/mp4", 1000);
        assertEquals("get.mp4", MainActivity.pendingDownloads.get("https://example.org/get?id=3").fileName);
    }
}
