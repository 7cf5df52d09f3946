package com.pelvoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.pelvoto.adapter.DownloadsAdapter;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** Starts the app as the launcher does, with the static state of an earlier test cleared. */
final class TestApp {

    /**
     * These statics can outlive an activity and a test, so they are reset before the activity is
     * created.
     */
    static MainActivity start() {
        MainActivity.pendingDownloads.clear();
        MainActivity.downloadTasks.clear();
        MainActivity.moreApps = "";
        DownloadsAdapter.durationCache.clear();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Waits for the fetches that the start runs one after the other (ScriptLoadTask, MoreAppsLoadTask). */
    static void awaitStartFetches() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task ends only after
        // every task queued before it.
        FutureTask<Void> after = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
