/*
 * Robolectric tests of DownloadService, driven by calling onHandleIntent directly with intents
 * built from extras. The first test checks that ADD_PACK requests stay silent until their package
 * is installed, then report a result and start the package's launcher activity when one exists.
 * The second test checks, against a local HTTP server, that a download writes the file and reports
 * progress, and that a bad path ends in ERR. Every report passes through one ResultReceiver into
 * two parallel lists.
 */
package com.appnext.appnextsdk.welcome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Result codes and bundles are appended in the same order, so index i of one list matches
     * index i of the other.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    private final List<Bundle> results = new ArrayList<Bundle>();
    /**
     * With a null handler, send calls onReceiveResult straight away on the sending thread, so
     * results appear as soon as the service reports them.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            results.add(resultData);
        }
    };
    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly created service.
     */
    private final DownloadService service = Robolectric.buildService(DownloadService.class).create().get();

    @Test
    public void addedPackageIsLaunchedOnceItIsInstalled() {
        Intent add = new Intent().putExtra("added_info", DownloadService.ADD_PACK)
                .putExtra("package", "org.example.game").putExtra("guid", "g1").putExtra("receiver", receiver);
        service.onHandleIntent(add);
        // The same request for the game is sent twice; the later count of two reports shows the
        // repeat produces only one result.
        service.onHandleIntent(add);
        service.onHandleIntent(new Intent(add).putExtra("package", "org.example.tool").putExtra("guid", "g0"));
        // Idles the main looper over ten seconds of fake time so any delayed checks the service
        // posts can run; with nothing installed, nothing is reported.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(codes.isEmpty());

        // a package with no launcher activity is reported, and nothing is started
        PackageInfo tool = new PackageInfo();
        tool.packageName = "org.example.tool";
        // The tool package has no launcher activity: the test expects one report carrying its guid
        // "g0", and no activity started.
        shadowOf(service.getPackageManager()).installPackage(tool);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("g0", results.get(0).getString("guid"));
        assertNull(shadowOf(service).getNextStartedActivity());

        ComponentName main = new ComponentName("org.example.game", "org.example.game.Main");
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Gives the game a MAIN/LAUNCHER activity, so the next check can find something to start.
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // One report for the tool and one for the game, despite the duplicate request.
        assertEquals(2, codes.size());
        assertEquals(DownloadService.START_APP, (int) codes.get(1));
        assertEquals("g1", results.get(1).getString("guid"));
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        // The service starts the game from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void downloadReportsProgressOrAnError() throws Exception {
        byte[] body = new byte[3000];
        // Port 0 lets the system choose a free port, read back when building base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File location = new File(service.getCacheDir(), "app.apk");
        try {
            // Runs the whole download synchronously on the test thread.
            service.onHandleIntent(new Intent().putExtra("url", base + "/app.apk").putExtra("location", location.getPath())
                    .putExtra("package", "org.example.game").putExtra("receiver", receiver));
            assertArrayEquals(body, Files.readAllBytes(location.toPath()));
            // Index 1 is expected to be INIT_PROGRESS. The final report is expected to be
            // UPDATE_PROGRESS with "progress" equal to the announced "len" of 2, so the last
            // report reaches the announced length.
            assertEquals(DownloadService.INIT_PROGRESS, (int) codes.get(1));
            assertEquals(2, results.get(1).getInt("len"));
            int last = codes.size() - 1;
            assertEquals(DownloadService.UPDATE_PROGRESS, (int) codes.get(last));
            assertEquals(2, results.get(last).getInt("progress"));

            // Only codes is read afterwards, so results is left as it is.
            codes.clear();
            // The server has a context only for "/app.apk", so it answers 404 for this path, and
            // the last report must be ERR.
            service.onHandleIntent(new Intent().putExtra("url", base + "/missing.apk").putExtra("location", location.getPath())
                    .putExtra("package", "org.example.game").putExtra("receiver", receiver));
            assertEquals(DownloadService.ERR, (int) codes.get(codes.size() - 1));
        } finally {
            // Stopping with delay 0 closes the server at once, even when an assertion failed.
            server.stop(0);
        }
    }
}
