/*
 * Static helpers for the app: the page script kept in private shared preferences, the download
 * folder name from resources, and video durations and file sizes turned into display text.
 */
package com.pelvoto.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.pelvoto.downloadvideoupdate.R;

import java.util.Locale;

public final class Utils {

    private static final String PREFERENCES = "vdd_preferences";
    private static final String SCRIPT = "script";
    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB" };

    /**
     * commit writes synchronously and replaces any script kept before.
     */
    public static void saveScript(Context context, String script) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(SCRIPT, script).commit();
    }

    // the kept script as a url that the web view runs in the page, or "" when none is kept
    public static String getScriptUrl(Context context) {
        // Trimmed first, so a script made only of whitespace counts as none.
        String script = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(SCRIPT, "").trim();
        return script.equals("") ? "" : "javascript:" + script;
    }

    public static String getDownloadFolderName(Context context) {
        return context.getString(R.string.vdd_download_folder);
    }

    /**
     * Reads the duration in milliseconds from the file's metadata; any exception or missing value
     * gives "". For example, 3725000 ms is 3725 s, which prints as "1:02:05", and 65000 ms prints
     * as "1:05".
     */
    public static String getDuration(String path) {
        String millis;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
        } catch (Exception e) {
            millis = null;
        }
        if (millis == null)
            return "";
        // Integer division drops the part of a second, so 65999 ms still shows as "1:05".
        long seconds = Long.parseLong(millis) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSize(long size) {
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value drops below 1024 or reaches GB, so sizes past 1024 GB
        // stay in GB. For example 1536 gives "1.5 KB", 50000 gives "48.8 KB", and 5<<20 gives "5.0
        // MB".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Sizes under 1024 print as whole bytes, such as "512 B".
        if (unit == 0)
            return size + " B";
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }
}
