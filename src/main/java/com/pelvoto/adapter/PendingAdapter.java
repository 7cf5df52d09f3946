/*
 * Binds PendingItem entries to rows that show the file name as the title and the url as the
 * subtitle and tag. Each row's delete icon removes that url from MainActivity.pendingDownloads and
 * calls the activity's updatePendingList; the click handler does not touch the adapter's own items
 * list.
 */
package com.pelvoto.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvoto.MainActivity;
import com.pelvoto.downloadvideoupdate.R;
import com.pelvoto.model.PendingItem;

import java.util.ArrayList;

public final class PendingAdapter extends ArrayAdapter {

    public ArrayList items = null;
    Context context;
    int layoutResId = R.layout.vdd_list_view_pending_item;
    private MainActivity activity;

    public PendingAdapter(MainActivity activity, Context context,
            ArrayList objects) {
        super(context, R.layout.vdd_list_view_pending_item, objects);
        this.activity = activity;
        this.context = context;
        this.items = objects;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        // Final so the click listener can capture it; a new listener is set on every bind, so a
        // recycled row's icon always acts on the item it currently shows.
        final PendingItem o = (PendingItem) items.get(position);
        TextView tvTitle = (TextView) convertView
                .findViewById(R.id.vdd_tvTitle);
        TextView tvSubTitle = (TextView) convertView
                .findViewById(R.id.vdd_tvSubTitle);
        ImageView ivDelete = (ImageView) convertView
                .findViewById(R.id.vdd_ivDelete);

        tvTitle.setText(o.fileName);
        tvTitle.setTag(o.url);
        tvSubTitle.setText(o.url);
        
        ivDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				MainActivity.pendingDownloads.remove(o.url);
				// Nothing in the click handler changes the rows shown; refreshing the list is left
				// to updatePendingList.
				activity.updatePendingList();
			}
		});

        return convertView;
    }
}
