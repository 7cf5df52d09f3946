/*
 * Lists the files in the app's download folder on external storage in a ListView, oldest first,
 * and gives each row a popup menu to play, delete or cancel the download. onCreateView finds the
 * list and calls updateListview, which builds a DownloadsAdapter from getFilesList; refresh later
 * reloads that same adapter's contents in place. getDurations scans the same folder on its own
 * thread to fill the adapter's shared static duration cache. Menu actions find their item by row
 * position in the adapter's items list, so that list must match what the ListView shows.
 */
package com.pelvoto.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvoto.DialogHelper;
import com.pelvoto.MainActivity;
import com.pelvoto.adapter.DownloadsAdapter;
import com.pelvoto.downloadvideoupdate.R;
import com.pelvoto.model.DownloadItem;
import com.pelvoto.utils.ImageLoader;
import com.pelvoto.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FragmentDownloadsTab extends SherlockFragment {

	/**
	 * Set from getActivity in onCreateView; refresh does nothing while this is still null, so
	 * refreshing before the view exists is a no-op.
	 */
	public MainActivity main;
	public ImageLoader imageLoader;

	public ListView lvList;
	/**
	 * Raw list of DownloadItem objects from the latest folder scan, replaced by each
	 * updateListview or refresh.
	 */
	ArrayList arrData;

	public FragmentDownloadsTab() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.vdd_fragment_downloads_tab, container, false);

		imageLoader = new ImageLoader(getActivity());

		lvList = (ListView) v.findViewById(R.id.vdd_lvList);

		// Must be assigned before updateListview, because that method posts its work through
		// main.runOnUiThread.
		main = (MainActivity) getActivity();

		updateListview();

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	/**
	 * Returns an empty list when listFiles gives null, as for a folder that mkdir could not create
	 * because a parent is missing. Only regular files are kept, so subfolders never appear.
	 * Example: files modified at 300, 100 and 200 come out in the order 100, 200, 300.
	 */
	public ArrayList getFilesList(String strPath) {

		ArrayList arrDownloadList = new ArrayList();
			File f = new File(strPath);
			if (!f.exists()) {
				f.mkdir();
			}
			File[] list = f.listFiles();

		if (list == null)
			return arrDownloadList;

		// oldest files first
		Arrays.sort(list, new Comparator() {

				public int compare(Object o1, Object o2) {

				Long lastModifiedDate1 = ((File) o1).lastModified();
				Long lastModifiedDate2 = ((File) o2).lastModified();
				return lastModifiedDate1.compareTo(lastModifiedDate2);
			}
		});

		for (int i = 0; i < list.length; i++) {
			File file = list[i];
			if (file.isFile()) {

				String name = file.getName() ;
				String path = file.getPath() ;
				long length = file.length();
				// Each item starts with downloading and failed false and an empty status, from
				// DownloadItem's field defaults.
				arrDownloadList.add( new DownloadItem(name,path,length));
			}
		}

		return arrDownloadList;
	}

	/**
	 * Starts a new thread on every call, so the UI thread never waits on duration reads. The
	 * static cache is keyed by full path, so a file already in it is not measured again.
	 */
	public void getDurations(final MainActivity main) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String strDownloadPath = Environment.getExternalStorageDirectory()
						.toString() + "/" + Utils.getDownloadFolderName(main);
				File f = new File(strDownloadPath);
				if (!f.exists()) {
					f.mkdir();
				}
				File[] list = f.listFiles();
				if (list == null)
					return;
				for (int i = 0; i < list.length; i++) {
					File file = list[i];
					if (file.isFile()) {

						String path = file.getPath();
						// fill the duration cache for files not measured yet
						if( DownloadsAdapter.durationCache.containsKey(path)){
							DownloadsAdapter.durationCache.get(path);
						} else {
							String len = Utils.getDuration(path);
							DownloadsAdapter.durationCache.put(path,len);
						}
					}
				}

			}
		}).start();
	}

	/**
	 * The scan and adapter setup are posted to the UI thread, but the click listener is attached
	 * right away, before that posted work has run. Tapping a row opens the popup for that row's
	 * position.
	 */
	private void updateListview() {
		main.runOnUiThread(new Runnable() {
			public void run() {
				String strDownloadFolder = Environment
						.getExternalStorageDirectory().toString()
						+ "/"
						+ Utils.getDownloadFolderName(getActivity());
				arrData = getFilesList(strDownloadFolder);
				DownloadsAdapter adapter = new DownloadsAdapter(FragmentDownloadsTab.this,main,arrData);
				lvList.setAdapter(adapter);
			}
		});

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showPopupMenu(view,position);
			}
		});
	}

	/**
	 * The position is fixed when the menu opens, and each action looks it up in adapter.items only
	 * when it runs, so the list must not change in between.
	 */
	public void showPopupMenu(View anchorView,final int intPos) {
		PopupMenu popup = new PopupMenu(getActivity(), anchorView);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
				case 1:
					final DownloadsAdapter adapterPlay = (DownloadsAdapter) lvList.getAdapter();
					final DownloadItem itemPlay = (DownloadItem) adapterPlay.items.get(intPos);
					File fileToPlay = new File(itemPlay.path);
					// create intent to open file
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// set the data and type
					intent.setDataAndType(Uri.fromFile(fileToPlay), "video/*");

					getActivity().startActivity(intent);
					break;
				case 2:
					
					
					// Deletion happens only inside the Runnable given to DialogHelper; choosing
					// the menu item by itself removes nothing.
					DialogHelper.showDialog(main, main.getString(R.string.vdd_delete_dialog_title),
							main.getString(R.string.vdd_delete_dialog_text),
							main.getString(R.string.vdd_no),
							main.getString(R.string.vdd_yes),
							new Runnable() 
							{
								public void run()
								{
									
										final DownloadsAdapter adapterDel = (DownloadsAdapter) lvList.getAdapter();
										final DownloadItem itemDel = (DownloadItem) adapterDel.items.get(intPos);
										File fileToBeDeleted = new File(itemDel.path);
										// The result of delete is ignored, so the row is removed
										// from the adapter even if the file stays on disk.
										// notifyDataSetChanged then redraws the list.
										fileToBeDeleted.delete();
										adapterDel.items.remove(intPos);
										adapterDel.notifyDataSetChanged();
										
								}
							}
							);

					break;

				case 3:
					final DownloadsAdapter adapter = (DownloadsAdapter) lvList.getAdapter();
					final DownloadItem fileItem = (DownloadItem) adapter.items.get(intPos);
					// Cancel applies only to items flagged as downloading; for any other row this
					// menu choice does nothing.
					if(fileItem.downloading){
						DialogHelper.showDialog(main, main.getString(R.string.vdd_cancel_downloading_dialog_title),
								main.getString(R.string.vdd_cancel_downloading_dialog_text),
								main.getString(R.string.vdd_no),
								main.getString(R.string.vdd_yes),
								new Runnable(){
									public void run()
									{
										// downloadTasks is keyed by file name. If no task is
										// stored under this name, the file and the row are both
										// left as they are.
										MainActivity.DownloadTask task = MainActivity.downloadTasks.get(fileItem.name);
										if(task!=null){
											// The task is cancelled with interruption before its
											// partial file is deleted and its row removed.
											task.cancel(true);
											MainActivity.downloadTasks.remove(fileItem.name);
											File fileToBeDeleted = new File(fileItem.path);
											fileToBeDeleted.delete();
											adapter.items.remove(intPos);
											adapter.notifyDataSetChanged();
										}
									}
								});
					}
					break;
				}

				// Returning true reports the click as handled for every item ID, including unknown
				// ones.
				return true;
			}
		});

		// The item IDs 1, 2 and 3 must match the cases in the switch above.
		popup.getMenu().add(0, 1, 0, R.string.vdd_play);
		popup.getMenu().add(0, 2, 0, R.string.vdd_delete_video);
		popup.getMenu().add(0,3,0,R.string.vdd_cancel_download);

		popup.show();
	}

	/**
	 * Keeps the existing adapter and refills it (clear, rescan, addAll, notify) on the UI thread.
	 * This relies on updateListview having already set an adapter on lvList.
	 */
	public void refresh(){
		if( main != null){
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DownloadsAdapter adapter =(DownloadsAdapter) lvList.getAdapter();
					adapter.clear();
					String strDownloadFolder = Environment
							.getExternalStorageDirectory().toString()
							+ "/"
							+ Utils.getDownloadFolderName(main);
					arrData = getFilesList(strDownloadFolder);
					adapter.addAll(arrData);
					adapter.notifyDataSetChanged();
				}
			});

		}
	}

}
