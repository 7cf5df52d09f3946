/*
 * Robolectric tests of the download path. They cover the pending panel and its rows, DownloadTask
 * running against a local HTTP server (success, live progress with cancel, an HTTP error and a
 * refused connection), and the Downloads tab listing, playing and deleting files. They finish with
 * Utils' size and duration text. Rows are found by file name through the list's adapter, and
 * background work is awaited with TestApp.idleUntil.
 */
package com.pelvoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelvoto.adapter.DownloadsAdapter;
import com.pelvoto.adapter.TabsPagerAdapter;
import com.pelvoto.downloadvideoupdate.R;
import com.pelvoto.fragment.FragmentDownloadsTab;
import com.pelvoto.model.DownloadItem;
import com.pelvoto.utils.Utils;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private MainActivity activity;
    private ListView pending;
    private ListView downloads;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** A local HTTP server for the videos' links; returns its base URL. */
    private String serve(HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context receives every path, so any file name in the link reaches the handler.
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void start() {
        activity = TestApp.start();
        pending = (ListView) activity.findViewById(R.id.vdd_lvPending);
        downloads = (ListView) activity.findViewById(R.id.vdd_lvList);
    }

    private File folder() {
        // The same folder handleMediaUri builds its file paths under.
        return new File(Environment.getExternalStorageDirectory(), Utils.getDownloadFolderName(activity));
    }

    /**
     * Scans the adapter's rows in order and returns the first whose name matches, or -1.
     */
    private int row(String name) {
        for (int i = 0; i < downloads.getAdapter().getCount(); i++)
            if (((DownloadItem) downloads.getAdapter().getItem(i)).name.equals(name))
                return i;
        return -1;
    }

    private DownloadItem shown(String name) {
        // Expects the row to exist; it is used only after a wait or an earlier check.
        return (DownloadItem) downloads.getAdapter().getItem(row(name));
    }

    private TextView text(int position, int id) {
        // Builds a fresh row view, with no convertView, so the text reflects the item's current
        // state.
        return (TextView) downloads.getAdapter().getView(position, null, downloads).findViewById(id);
    }

    /** Taps a Downloads row and picks an item of its menu: 1 Play, 2 Delete, 3 Cancel download. */
    private void pick(int position, int menuItem) {
        // Clicking the row opens its popup menu; the test then calls that menu's click listener
        // directly with the chosen item id.
        downloads.performItemClick(downloads.getAdapter().getView(position, null, downloads), position, 0);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuItem));
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so the work the button posts, such as deleting a file or
        // refreshing the list, runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pendingListShowsVideosUntilDeleted() {
        start();
        View panel = activity.findViewById(R.id.vdd_pendingPanel);
        // At start the panel is translated down by its own layout height, which hides it.
        float hidden = panel.getLayoutParams().height;
        assertEquals(hidden, panel.getTranslationY(), 0);
        assertTrue(activity.handleMediaUri(Uri.parse("http://example.org/a.mp4"), false));
        // The same URL reported twice still gives one pending row.
        assertTrue(activity.handleMediaUri(Uri.parse("http://example.org/a.mp4"), false));
        assertFalse(activity.handleMediaUri(Uri.parse("http://example.org/a.html"), false));

        assertEquals(1, pending.getAdapter().getCount());
        View row = pending.getAdapter().getView(0, null, pending);
        assertEquals("a.mp4", ((TextView) row.findViewById(R.id.vdd_tvTitle)).getText().toString());
        assertEquals("http://example.org/a.mp4", ((TextView) row.findViewById(R.id.vdd_tvSubTitle)).getText().toString());
        assertEquals(0, panel.getTranslationY(), 0);
        // The row's delete icon removes the item; with the map empty again, the panel slides back
        // down.
        row.findViewById(R.id.vdd_ivDelete).performClick();
        assertEquals(0, pending.getAdapter().getCount());
        assertEquals(hidden, panel.getTranslationY(), 0);
    }

    @Test
    public void tappingAPendingVideoDownloadsIt() throws Exception {
        byte[] body = new byte[50000];
        // Bytes 0..255 repeat, so a reordered or skipped buffer changes the file and fails the
        // byte comparison.
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        String base = serve(exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        start();
        activity.handleMediaUri(Uri.parse(base + "/clip.mp4"), false);
        // The click listener reads the item from the adapter, so no row view is needed.
        pending.performItemClick(null, 0, 0);
        // The task is registered synchronously by the click, before it has done any work.
        assertTrue(MainActivity.downloadTasks.containsKey("clip.mp4"));
        assertEquals(0, pending.getAdapter().getCount());

        // Waits until onPostExecute has removed the task, meaning the download has finished.
        TestApp.idleUntil(() -> MainActivity.downloadTasks.isEmpty());
        File file = new File(folder(), "clip.mp4");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertFalse(shown("clip.mp4").downloading);
        // 50000 bytes divided by 1024 is 48.83, which prints as "48.8 KB".
        assertEquals("48.8 KB", text(row("clip.mp4"), R.id.vdd_tvSize).getText().toString());
        assertTrue(DownloadsAdapter.durationCache.containsKey(file.getPath()));

        // the folder's durations are measured off the UI thread
        Map<String, Thread> measuredOn = new ConcurrentHashMap<String, Thread>();
        Map<String, String> cache = DownloadsAdapter.durationCache;
        // Swaps in a map that records the thread of each put. A ConcurrentHashMap is used because
        // the puts are expected on a background thread.
        DownloadsAdapter.durationCache = new ConcurrentHashMap<String, String>() {
            @Override
            public String put(String path, String duration) {
                measuredOn.put(path, Thread.currentThread());
                return super.put(path, duration);
            }
        };
        try {
            ViewPager pager = (ViewPager) activity.findViewById(R.id.vdd_pager);
            ((FragmentDownloadsTab) ((TabsPagerAdapter) pager.getAdapter()).getItem(1)).getDurations(activity);
            // Polls up to 100 times, 100 ms apart, giving the background measurement about ten
            // seconds.
            for (int i = 0; i < 100 && !measuredOn.containsKey(file.getPath()); i++)
                Thread.sleep(100);
        } finally {
            // The real cache is put back even when the wait fails, so later tests see the shared
            // static map.
            DownloadsAdapter.durationCache = cache;
        }
        assertTrue(measuredOn.containsKey(file.getPath()));
        assertNotSame(Looper.getMainLooper().getThread(), measuredOn.get(file.getPath()));
    }

    @Test
    public void runningDownloadShowsProgressAndCancelStopsIt() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        String base = serve(exchange -> {
            // Announces 100,000,000 bytes but trickles 4 KB every 20 ms, so the download stays
            // running with a known length. The write fails once the client disconnects, and the
            // catch then counts the latch down.
            exchange.sendResponseHeaders(200, 100000000);
            try {
                OutputStream out = exchange.getResponseBody();
                while (true) {
                    out.write(new byte[4096]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                stopped.countDown();
            }
        });
        start();
        activity.handleMediaUri(Uri.parse(base + "/live.mp4"), false);
        pending.performItemClick(null, 0, 0);
        // A status ending in "%" shows the percent mode that a known length selects.
        TestApp.idleUntil(() -> row("live.mp4") >= 0 && shown("live.mp4").status.endsWith("%"));
        assertTrue(shown("live.mp4").downloading);
        MainActivity.DownloadTask task = MainActivity.downloadTasks.get("live.mp4");

        // Menu item 3 is "Cancel download"; after confirming, the task is cancelled, the partial
        // file is deleted and its row is gone.
        pick(row("live.mp4"), 3);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(task.isCancelled());
        assertFalse(new File(folder(), "live.mp4").exists());
        assertEquals(-1, row("live.mp4"));
        // The latch shows the server saw the connection drop within ten seconds.
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void failedDownloadsShowTheErrorInRed() throws Exception {
        String base = serve(exchange -> {
            // A 404 with length -1 sends no body; the task's result "404 Not Found" is shown on
            // the row in red.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        int closedPort;
        // Opening a socket on a free port and closing it leaves a port where connecting is
        // refused, which yields a ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        start();
        activity.handleMediaUri(Uri.parse(base + "/gone.mp4"), false);
        pending.performItemClick(null, 0, 0);
        TestApp.idleUntil(() -> MainActivity.downloadTasks.isEmpty());
        assertTrue(shown("gone.mp4").failed);
        TextView size = text(row("gone.mp4"), R.id.vdd_tvSize);
        assertEquals("404 Not Found", size.getText().toString());
        assertEquals(Color.RED, size.getCurrentTextColor());

        activity.handleMediaUri(Uri.parse("http://127.0.0.1:" + closedPort + "/none.mp4"), false);
        pending.performItemClick(null, 0, 0);
        TestApp.idleUntil(() -> MainActivity.downloadTasks.isEmpty());
        assertTrue(shown("none.mp4").failed);
        assertTrue(shown("none.mp4").status.contains("ConnectException"));
    }

    @Test
    public void downloadsTabListsPlaysAndDeletes() throws Exception {
        // This folder name must match the download folder resource, since the Downloads tab is
        // expected to list it.
        File dir = new File(Environment.getExternalStorageDirectory(), "VideoDownloader");
        dir.mkdirs();
        File newer = new File(dir, "newer.mp4");
        File older = new File(dir, "older.mp4");
        Files.write(newer.toPath(), new byte[100]);
        // older is 1536 bytes, shown as "1.5 KB", and newer is 100 bytes. older has the smaller
        // modification time, and the assertions expect it at row 0.
        new RandomAccessFile(older, "rw").setLength(1536);
        older.setLastModified(1000000000000L);
        newer.setLastModified(1500000000000L);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // 3725000 ms prints as "1:02:05", and the added frame gives older a bitmap thumbnail.
        // newer has neither, so it shows "" and the default thumbnail drawable.
        ShadowMediaMetadataRetriever.addMetadata(older.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        ShadowMediaMetadataRetriever.addFrame(older.getPath(), 0, frame);
        start();

        assertEquals(0, row("older.mp4"));
        assertEquals(1, row("newer.mp4"));
        View first = downloads.getAdapter().getView(0, null, downloads);
        assertEquals("1.5 KB", ((TextView) first.findViewById(R.id.vdd_tvSize)).getText().toString());
        assertEquals("1:02:05", ((TextView) first.findViewById(R.id.vdd_tvDuration)).getText().toString());
        assertTrue(((ImageView) first.findViewById(R.id.vdd_ivThumb)).getDrawable() instanceof BitmapDrawable);
        View second = downloads.getAdapter().getView(1, null, downloads);
        assertEquals("", ((TextView) second.findViewById(R.id.vdd_tvDuration)).getText().toString());
        assertEquals(R.drawable.vdd_thumb,
                shadowOf(((ImageView) second.findViewById(R.id.vdd_ivThumb)).getDrawable()).getCreatedFromResId());

        pick(0, 1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(older), play.getData());
        assertEquals("video/*", play.getType());

        // Deleting asks first: the negative button keeps the file and its row, and the positive
        // one removes both.
        pick(1, 2);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(newer.exists());
        assertEquals(2, downloads.getAdapter().getCount());
        pick(1, 2);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        assertEquals(-1, row("newer.mp4"));
    }

    @Test
    public void sizesAndDurationsAsText() {
        // 512 stays in bytes, 5<<20 is exactly 5 MB and 3<<30 is exactly 3 GB; 65000 ms is 65 s,
        // shown as "1:05".
        assertEquals("512 B", Utils.formatSize(512));
        assertEquals("5.0 MB", Utils.formatSize(5L << 20));
        assertEquals("3.0 GB", Utils.formatSize(3L << 30));
        ShadowMediaMetadataRetriever.addMetadata("/clips/short.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        assertEquals("1:05", Utils.getDuration("/clips/short.mp4"));
    }
}
