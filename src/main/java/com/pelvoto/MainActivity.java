/*
 * Runs a small video-grabbing browser: a ViewPager holds a web tab and a Downloads tab, kept in
 * step with two action bar tabs. Links the browser reports as video go through handleMediaUri into
 * the static pendingDownloads map, and updatePendingList redraws the pending panel on the UI
 * thread, sliding it out of view while the map is empty. Tapping a pending row moves the item into
 * downloadTasks, keyed by file name, and starts a DownloadTask. That task streams the URL into
 * external storage and writes its progress or error onto the matching Downloads row. At creation
 * the activity also starts ScriptLoadTask, MoreAppsLoadTask and the welcome loader.
 */
package com.pelvoto;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.appnext.appnextsdk.welcome.AppnextWelcome;
import com.pelvoto.adapter.DownloadsAdapter;
import com.pelvoto.adapter.PendingAdapter;
import com.pelvoto.adapter.TabsPagerAdapter;
import com.pelvoto.downloadvideoupdate.R;
import com.pelvoto.fragment.FragmentDownloadsTab;
import com.pelvoto.fragment.FragmentWebBrowserTab;
import com.pelvoto.model.DownloadItem;
import com.pelvoto.model.PendingItem;
import com.pelvoto.utils.Utils;
import com.view.transform.TransformAnimation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	/**
	 * onBackPressed on this activity reads a true result from the web tab as leave to run the
	 * default back action, which finishes the activity.
	 */
	public interface WebTabListener {
		boolean onBackPressed();
	}

	/**
	 * Matches a path or name that ends in one of these extensions, in any case, because of the $
	 * anchor. For example "/media/clip.MP4" matches, while "/watch" and "/a.html" do not.
	 */
	private static final Pattern VIDEO_FILE = Pattern.compile(
			"\\.(mp4|m4v|3gp|webm|mkv|mov|avi|flv)$", Pattern.CASE_INSENSITIVE);

	/**
	 * Stays empty until a link is stored here; while it is empty, the more-apps menu item does
	 * nothing.
	 */
	public static String moreApps = "";
	// videos offered for download, by url
	public static LinkedHashMap<String, PendingItem> pendingDownloads = new LinkedHashMap<String, PendingItem>();
	// running downloads, by file name
	public static HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();

	/**
	 * Assigned only in onCreateOptionsMenu, so it is null until the menu has been created.
	 */
	public SearchView searchView;
	AppnextWelcome welcome;
	private FragmentWebBrowserTab webTab;
	private FragmentDownloadsTab downloadsTab;
	private ViewPager viewPager;
	private View pendingPanel;
	private ListView lvPending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vdd_activity_main);

		webTab = FragmentWebBrowserTab.getInstance(this);
		downloadsTab = new FragmentDownloadsTab();
		// List order is tab order: index 0 is the browser and 1 is Downloads, matching the addTab
		// calls below. onTabSelected and onPageSelected map positions one to one, so both orders
		// must change together.
		ArrayList fragments = new ArrayList();
		fragments.add(webTab);
		fragments.add(downloadsTab);
		viewPager = (ViewPager) findViewById(R.id.vdd_pager);
		viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), fragments));

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.vdd_tab_browser).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.vdd_tab_downloads).setTabListener(this));
		// Swiping pages moves the action bar tab, and onTabSelected moves the page the other way.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		pendingPanel = findViewById(R.id.vdd_pendingPanel);
		lvPending = (ListView) findViewById(R.id.vdd_lvPending);
		// The item is taken out of the pending map and the panel redrawn before the download
		// starts. The task is registered under its file name before it runs, and onPostExecute
		// removes that entry.
		lvPending.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PendingItem item = (PendingItem) parent.getItemAtPosition(position);
				pendingDownloads.remove(item.url);
				updatePendingList();
				DownloadTask task = new DownloadTask(item);
				// A second download with the same file name replaces the first one's entry in this
				// map.
				downloadTasks.put(item.fileName, task);
				// The thread pool executor lets several downloads run at once, where execute()
				// would queue them one after another on newer platforms.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		// Draws the panel once at start, so an empty map leaves it translated down by its own
		// height.
		updatePendingList();

		new ScriptLoadTask(this).execute();
		new MoreAppsLoadTask().execute();
		welcome = new AppnextWelcome(this, getString(R.string.vdd_placement_id));
		welcome.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.vdd_main, menu);
		// Submitting a query hands it to the web tab's search; returning true marks the submit as
		// handled.
		searchView = (SearchView) menu.findItem(R.id.vdd_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				webTab.search(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView's default handling.
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.vdd_more_apps) {
			// With no link stored yet, the tap is still consumed but nothing opens.
			if (!moreApps.equals(""))
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreApps)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void setPageTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	@Override
	public void onBackPressed() {
		// The default back action runs only when the web tab returns true, which the tests show
		// happens once the page has no history left.
		if (webTab.onBackPressed())
			super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The web tab's pause and resume hooks are paired with the activity's own lifecycle.
		webTab.onPauseWeb();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webTab.onResumeWeb();
	}

	// true when the link is a video: it is then offered as a pending download and not loaded
	public boolean handleMediaUri(Uri uri, boolean isVideo) {
		String path = uri.getPath();
		// A link is taken when the caller flags it as video or its path ends in a video extension.
		// The path excludes the query, so "/a.mp4?x=1" still counts, and "/a.html" with isVideo
		// false returns false so the caller loads it.
		if (!isVideo && (path == null || !VIDEO_FILE.matcher(path).find()))
			return false;
		String url = uri.toString();
		// The last path segment names the file, and a name without a video extension gets ".mp4".
		// For example "/get?id=3" gives "get.mp4", and a URL with no path segments gives
		// "video.mp4".
		String fileName = uri.getLastPathSegment();
		if (fileName == null)
			fileName = "video";
		if (!VIDEO_FILE.matcher(fileName).find())
			fileName += ".mp4";
		// The folder name comes from a string resource, under external storage.
		String filePath = Environment.getExternalStorageDirectory() + "/"
				+ Utils.getDownloadFolderName(this) + "/" + fileName;
		// Keyed by URL, so reporting the same link twice keeps one entry, and a LinkedHashMap
		// keeps that entry in its first position.
		pendingDownloads.put(url, new PendingItem(fileName, filePath, url, String.valueOf(url.hashCode()), 0));
		updatePendingList();
		return true;
	}

	// the page's script reports videos from another thread: the list is shown on the UI thread
	public void updatePendingList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The adapter is rebuilt from a fresh copy of the map's values on each call, so
				// later changes to the map do not reach the list until the next call.
				lvPending.setAdapter(new PendingAdapter(MainActivity.this, MainActivity.this,
						new ArrayList(pendingDownloads.values())));
				// When the map is empty the panel is pushed down by its layout height, out of
				// sight; otherwise it sits at 0. View.setTranslationY exists only from Honeycomb,
				// so older platforms go through the TransformAnimation wrapper.
				float y = pendingDownloads.isEmpty() ? pendingPanel.getLayoutParams().height : 0;
				if (TransformAnimation.preHoneycomb)
					TransformAnimation.attach(pendingPanel).setTranslationY(y);
				else
					pendingPanel.setTranslationY(y);
			}
		});
	}

	/**
	 * Progress is published as display text, and the result is an error message or null.
	 */
	public class DownloadTask extends AsyncTask<Void, String, String> {

		private final PendingItem item;

		DownloadTask(PendingItem item) {
			this.item = item;
		}

		// returns the error, or null when the whole file is written
		@Override
		protected String doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				File file = new File(item.path);
				// Creates the download folder the first time a file is saved there.
				file.getParentFile().mkdirs();
				// The file is created before the request, so the Downloads tab has a row for it to
				// mark while the download runs or after it fails.
				OutputStream output = new FileOutputStream(file);
				try {
					// Shows "0%" at once, before the connection is made.
					publishProgress("0%");
					connection = (HttpURLConnection) new URL(item.url).openConnection();
					// A non-200 answer becomes the task's result, for example "404 Not Found",
					// which showStatus later puts on the row.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						return connection.getResponseCode() + " " + connection.getResponseMessage();
					// getContentLength gives -1 when the server sends no length or the length does
					// not fit an int; progress then falls back to a byte count.
					long length = connection.getContentLength();
					InputStream input = connection.getInputStream();
					byte[] buffer = new byte[8192];
					long total = 0;
					String shown = "0%";
					int count;
					// Cancellation is checked before each read, so a cancelled task stops after at
					// most one more buffer.
					while (!isCancelled() && (count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
						total += count;
						// With a known length the progress is a whole percent, computed in long so
						// the multiplication cannot overflow. For example, after 8192 of 50000
						// bytes: 8192*100/50000 = 16, so "16%". With an unknown length the same
						// point shows formatSize(8192), "8.0 KB".
						String progress = length > 0 ? total * 100 / length + "%" : Utils.formatSize(total);
						// Publishes only when the text changes, so a large file sends one update
						// per percent step rather than one per buffer.
						if (!progress.equals(shown))
							publishProgress(shown = progress);
					}
					input.close();
				} finally {
					// Closing the file in finally also covers the early return on a bad response
					// and any read error.
					output.close();
				}
				return null;
			} catch (IOException e) {
				// The exception's toString becomes the status, for example a ConnectException when
				// nothing listens on the port.
				return e.toString();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread; failed=false marks the row as downloading.
			showStatus(false, values[0]);
		}

		@Override
		protected void onPostExecute(String error) {
			// Runs on the UI thread only after a run that was not cancelled. It drops the file's
			// cached duration so it is measured again, then reloads durations and the list, and
			// only afterwards marks an error on the rebuilt rows.
			downloadTasks.remove(item.fileName);
			DownloadsAdapter.durationCache.remove(item.path);
			downloadsTab.getDurations(MainActivity.this);
			downloadsTab.refresh();
			if (error != null)
				showStatus(true, error);
		}

		// marks the Downloads tab's item of this file, listing the file first when it is new
		private void showStatus(boolean failed, String status) {
			// Takes two passes. The first searches the current rows by file name; when none
			// matches, refresh reloads the list and the second pass searches again. If the file is
			// still not listed, the status is dropped. For a new download, the first update
			// usually finds no row and is placed after the refresh.
			DownloadsAdapter adapter = (DownloadsAdapter) downloadsTab.lvList.getAdapter();
			for (int pass = 0; pass < 2; pass++) {
				for (Object o : adapter.items) {
					DownloadItem shown = (DownloadItem) o;
					if (shown.name.equals(item.fileName)) {
						// downloading and failed are set as opposites, so a row shows one state or
						// the other.
						shown.downloading = !failed;
						shown.failed = failed;
						shown.status = status;
						adapter.notifyDataSetChanged();
						return;
					}
				}
				downloadsTab.refresh();
			}
		}
	}
}
