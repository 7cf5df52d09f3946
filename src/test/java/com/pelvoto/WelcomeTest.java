package com.pelvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.welcome.AppnextWelcome;
import com.appnext.appnextsdk.welcome.DownloadService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private MainActivity activity;
    private AppnextWelcome welcome;
    private WebView web;
    private View widget;
    /**
     * Counts calls of the close callback. JUnit makes a new instance for each test, so the count
     * starts at zero.
     */
    private final AtomicInteger closed = new AtomicInteger();

    private void start() {
        activity = TestApp.start();
        welcome = activity.welcome;
        web = ReflectionHelpers.getField(welcome, "web");
        widget = ReflectionHelpers.getField(welcome, "widgetView");
        welcome.setOnCloseCallback(() -> closed.incrementAndGet());
    }

    private void command(String command) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "appnext://" + command);
    }

    /**
     * The first sample fixes the animation's start at now. The second, a second later, runs any
     * animation of up to one second to its end, so its last step (here the widget height) is
     * applied without the looper.
     */
    private void finishAnimation() {
        Animation animation = widget.getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        animation.getTransformation(now, new Transformation());
        animation.getTransformation(now + 1000, new Transformation());
    }

    private int dp(int dp) {
        // Converts dp to pixels as densityDpi / 160 and truncates the result, e.g. dp(410) = 615
        // at 240 dpi.
        return (int) (dp * (activity.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    @Test
    public void startLoadsTheWidgetPageWithThePlacementId() {
        start();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(
                "https://admin.welcome-ads.example/welcomesdk/index.html?id=PLACEMENT_ID&cat=&pbk=&title=Welcome+to+Video+Downloader"));
        assertSame(activity.getWindow().getDecorView(), widget.getParent());
    }

    @Test
    public void settersGoIntoThePageUrlAndAnInvalidColourIsIgnored() {
        start();
        welcome.setCategories("News & Sports");
        welcome.setPostback(null);
        welcome.setTitleText("Hi there");
        welcome.setSubTitleText("Try these");
        welcome.setTextColor("ff0000");
        // This value is rejected, so ctitle keeps ff0000; a colour given with or without # appears
        // in the URL without it.
        welcome.setTextColor("not a colour");
        welcome.setBackgroundColor("#00ff00");
        welcome.load();
        // Form encoding turns spaces into + and & into %26, and the null postback gives an empty
        // pbk.
        assertEquals("https://admin.welcome-ads.example/welcomesdk/index.html?id=PLACEMENT_ID&cat=News+%26+Sports"
                + "&pbk=&title=Hi+there&tstitle=Try+these&bgc=00ff00&ctitle=ff0000", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void readyThenResizeCommandsOnlyFromTheOtherState() {
        start();
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        command("ready");
        assertEquals(View.VISIBLE, web.getVisibility());
        // Nine seconds is past the eight after which an unready page hides the widget (see the
        // close test), so the widget staying visible shows that ready stops that hiding.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, widget.getVisibility());

        command("maximize_screen");
        Animation opening = widget.getAnimation();
        finishAnimation();
        assertEquals(dp(410), widget.getLayoutParams().height);
        command("maximize_screen");
        // A second maximize while already maximized starts no new animation.
        assertSame(opening, widget.getAnimation());
        command("minimize_screen");
        // Minimizing does start a new animation, back to 90 dp.
        assertNotSame(opening, widget.getAnimation());
        finishAnimation();
        assertEquals(dp(90), widget.getLayoutParams().height);
    }

    @Test
    public void pidAnswersWithTheInstalledPackages() {
        start();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // Of the comma-separated packages, only the installed one is sent back to the page, in a
        // javascript: URL.
        command("pid:org.example.missing,org.example.installed");
        assertEquals("javascript:(function() { installedApps('org.example.installed',false); })()",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void closeAppwallAnErrorOrNoReadyHideTheWidget() {
        start();
        command("close_appwall");
        assertEquals(View.GONE, widget.getVisibility());
        assertEquals(1, closed.get());

        // The widget is made visible again before each path so that every hide is seen anew. The
        // counter shows the callback fires once per hide.
        widget.setVisibility(View.VISIBLE);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://x");
        assertEquals(View.GONE, widget.getVisibility());
        assertEquals(2, closed.get());

        widget.setVisibility(View.VISIBLE);
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        // No ready command follows this page start, so eight seconds on the looper are enough to
        // hide the widget.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(View.GONE, widget.getVisibility());
        assertEquals(3, closed.get());
    }

    @Test
    public void appShowsTheClickMaskAndTheStoreLinkStartsDownloadService() {
        start();
        command("app:{\"androidPackage\":\"org.example.game\",\"urlApp\":\"https://example.org/app/7\"}");
        WebView side = ReflectionHelpers.getField(welcome, "sideweb");
        assertEquals("https://example.org/app/7", shadowOf(side).getLastLoadedUrl());
        RelativeLayout mask = ReflectionHelpers.getField(welcome, "clickMask");
        assertSame(activity.getWindow().getDecorView(), mask.getParent());
        // The label and loader are found by the ids the widget gives them. A non-zero width on the
        // last of the 25 frames shows the frame images were loaded.
        assertEquals("Opening Play Store...", ((TextView) mask.findViewById(8387)).getText().toString());
        AnimationDrawable loader = (AnimationDrawable) ((ImageView) mask.findViewById(8385)).getDrawable();
        assertEquals(25, loader.getNumberOfFrames());
        assertTrue(loader.getFrame(24).getIntrinsicWidth() > 0);

        shadowOf(side).getWebViewClient().shouldOverrideUrlLoading(side,
                "https://play.google.com/store/apps/details?id=org.example.game");
        assertEquals("market://details?id=org.example.game",
                shadowOf(activity).getNextStartedActivity().getDataString());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(DownloadService.ADD_PACK, service.getIntExtra("added_info", 0));
        assertEquals("org.example.game", service.getStringExtra("package"));
        assertTrue(service.getParcelableExtra("receiver") != null);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertNull(mask.getParent());
    }
}
