/*
 * Holds a queued download's file name, target path, source URL, id and size; the constructor also
 * writes the URL to the error log.
 */
package com.pelvoto.model;

import android.util.Log;

public final class PendingItem {
    public String fileName;
    public String path;
    public String url;
    public String id;
    public long length;

    public PendingItem(String fileName, String path, String url, String id, long length) {
        this.fileName = fileName;
        this.path = path;
        this.url = url;
        Log.e("URL", "URL: " + this.url);
        this.id = id;
        this.length = length;
    }
}
