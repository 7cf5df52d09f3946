/*
 * Mutable record for one listed file: name, path and size come from the constructor, and the
 * download state fields start false or empty.
 */
package com.pelvoto.model;

public final class DownloadItem {
    public String source = "";
    public boolean downloading = false;
    public boolean failed = false;
    public String status = "";

    public long length;
    public String name;
    public String path;

    public DownloadItem(String name, String path, long length) {
        this.name = name;
        this.path = path;
        this.length = length;
    }
}
