/*
 * Binds DownloadItem entries to list rows that show the name, duration, thumbnail and either the
 * size or a status. Each path's duration comes from Utils.getDuration once and is kept in the
 * static durationCache, which outlives any adapter instance; thumbnails load through the owning
 * fragment's imageLoader. Failed items get a red size line, no duration and a placeholder image.
 */
package com.pelvoto.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvoto.downloadvideoupdate.R;
import com.pelvoto.fragment.FragmentDownloadsTab;
import com.pelvoto.model.DownloadItem;
import com.pelvoto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DownloadsAdapter extends ArrayAdapter {

    // filled on the UI thread and by FragmentDownloadsTab.getDurations on its own thread
    public static Map<String, String> durationCache = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * The same list handed to ArrayAdapter's constructor, read here directly by position.
     */
    public ArrayList items = null;
    Context context;
    int layoutResId = R.layout.vdd_list_view_downloads_item;
    FragmentDownloadsTab fragment;


    public DownloadsAdapter(FragmentDownloadsTab fragment, Context context,
            ArrayList objects) {
        super(context, R.layout.vdd_list_view_downloads_item, objects);
        this.fragment = fragment;
        this.context = context;
        this.items = objects;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; inflating casts the context to Activity, so the
        // adapter needs an Activity context.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        DownloadItem o = (DownloadItem) items.get(position);
        TextView tvFileName = (TextView) convertView
                .findViewById(R.id.vdd_tvFileName);
        tvFileName.setText(o.name);
        tvFileName.setTag(o.path);
        
        TextView tvDuration = (TextView) convertView.findViewById(R.id.vdd_tvDuration);
        ImageView ivThumb = (ImageView) convertView.findViewById(R.id.vdd_ivThumb);
        TextView tvSize = (TextView) convertView.findViewById(R.id.vdd_tvSize);
        // Both branches set the color, duration and thumbnail, so a recycled row never shows
        // values left from its previous item.
        if (o.failed == false) {        
            tvSize.setTextColor(Color.WHITE);
            String duration;
            // The first display of a path computes its duration on the UI thread inside getView;
            // later binds and later adapters reuse the cached string.
            if (durationCache.containsKey(o.path)) {
                duration = durationCache.get(o.path);
            } else {
                duration = Utils.getDuration(o.path);
                durationCache.put(o.path, duration);
            }
            tvDuration.setText(duration);
            fragment.imageLoader.displayImage(o.path, ivThumb);
        } else {
            tvSize.setTextColor(Color.RED);
            tvDuration.setText("");
            ivThumb.setImageResource(R.drawable.vdd_thumb);
        }
        // status must be non-null; when it is empty, the length is shown through Utils.formatSize,
        // otherwise the status text replaces the size.
        if (o.status.equals("")) {
            String size = Utils.formatSize(o.length);
            tvSize.setText(size);
        } else {
            tvSize.setText(o.status);
        }

        return convertView;
    }
}
