/*
 * Runs queued intents on a worker thread: an intent whose added_info is ADD_PACK only registers a
 * package to watch, while any other intent downloads the file named by its url extra into its
 * location extra, reporting progress in kilobytes through the caller's ResultReceiver. After a
 * good download it either marks an already watched package through updatePack or registers it
 * through addPack. Registered packages live in the packs list, which is shared with a Runnable
 * that re-posts itself every ten seconds; for each unstarted package that is now installed, it
 * sends START_APP with the guid, zone and isApk values and opens the package's launch activity. A
 * client can also bind through LocalBinder and call addPack directly.
 */
package com.appnext.appnextsdk.welcome;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

@SuppressLint("WorldReadableFiles")
public class DownloadService extends IntentService {
    
	/**
	 * Created by addPack on first use; updatePack and isExist both allow it to be null before any
	 * package is registered.
	 */
	private ArrayList<Pack> packs;
	/**
	 * One watched package: the receiver that gets START_APP and the guid, zone and isApk values
	 * echoed in that bundle; started turns true once the package is found installed, so it is
	 * reported only once.
	 */
	private class Pack {
		boolean started = false;
		String guid;
		String pack;
		ResultReceiver receiver;
		String zone;
		String isApk;
	}
	
	/**
	 * Set by the first addPack call, which also schedules the first check; once it is non-null,
	 * later calls skip scheduling, so only one polling chain runs.
	 */
	private Handler mHandler;
	
	/**
	 * Result codes sent to the receiver count up in steps of one, e.g. ERR is 8344 + 3 = 8347;
	 * ADD_PACK and UPDATE_PACK are read from the intent's added_info extra, not sent.
	 */
	public static final int UPDATE_PROGRESS = 8344;
	public static final int INIT_PROGRESS = UPDATE_PROGRESS+1;	
	public static final int START_APP = UPDATE_PROGRESS+2;
	public static final int ERR = UPDATE_PROGRESS+3;
	public static final int ADD_PACK = UPDATE_PROGRESS+4;
	public static final int UPDATE_PACK = UPDATE_PROGRESS+5;	
	
	private Runnable chackPackRunnable = new Runnable() {
		public void run() {
			// packs is non-null here because the runnable is first posted only after addPack has
			// created the list.
			for (Pack p : packs) {
				if (!p.started) {
					if (isPackageExists(p.pack)) {
						p.started = true;
						Bundle bundle = new Bundle();
						bundle.putString("guid", p.guid);
						bundle.putString("zone", p.zone);
						bundle.putString("isApk", p.isApk);
						p.receiver.send(START_APP, bundle);
						Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(p.pack);
						// getLaunchIntentForPackage returns null for a package with no launcher
						// activity; START_APP has still been sent in that case, but nothing is
						// opened.
						if (LaunchIntent != null)
							startActivity(LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			}
			// Re-posts with no stop condition, so the check keeps running every 10000 ms even
			// after every pack has started.
			mHandler.postDelayed(chackPackRunnable, 10000);
		}
	};	
	
	
	public DownloadService() {
		super("DownloadService");
	}

	// Will be called asynchronously by Android  
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// ADD_PACK intents carry no url and download nothing; their zone is stored as an empty
		// string.
		if (intent.getIntExtra("added_info", 0)==ADD_PACK) {
			addPack(intent.getStringExtra("package"), intent.getStringExtra("guid"), intent.getParcelableExtra("receiver"), intent.getStringExtra("isApk"),"");
		} else {
			String urlToDownload = intent.getStringExtra("url");
			ResultReceiver receiver = intent.getParcelableExtra("receiver");
			Bundle bundle = new Bundle();
			// A placeholder length of 70 is reported before connecting; the real size in kilobytes
			// follows once the response is in.
			bundle.putInt("len", 70);
			receiver.send(INIT_PROGRESS, bundle);
					
			try {
				URL url = new URL(urlToDownload);
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100% progress bar
				int fileLength = connection.getContentLength();

				bundle = new Bundle();
				// Integer division to whole kilobytes: a 2,500,000-byte file reports 2441, and an
				// unknown length of -1 reports 0.
				bundle.putInt("len", fileLength/1024);
				receiver.send(INIT_PROGRESS, bundle);
				
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				FileOutputStream fileOutput;
		    	// Creates or truncates a world-readable file named after the package plus .apk in
		    	// the app's files directory and leaves it empty; the downloaded bytes go to the
		    	// location extra instead.
		    	fileOutput = openFileOutput(intent.getStringExtra("package") + ".apk",  Context.MODE_WORLD_READABLE);
				fileOutput.write("".getBytes());
		        fileOutput.close();  		    	
										        
				OutputStream output = new FileOutputStream(intent.getStringExtra("location"));

				// Copies in reads of up to 1024 bytes and sends UPDATE_PROGRESS after each one
				// with the running total, e.g. after 3000 bytes progress is 3000/1024 = 2.
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					bundle = new Bundle();
					bundle.putInt("progress", (int)(total/1024));
					bundle.putInt("len", fileLength/1024);
					receiver.send(UPDATE_PROGRESS, bundle);
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
		
			} catch (final Exception e) {
				// Any failure while connecting, opening or copying sends ERR with an empty bundle
				// and returns before the registration below, so the package is not watched.
				e.printStackTrace();
				receiver.send(ERR, new Bundle());
				stopSelf();
				return;
			}
		
			// UPDATE_PACK only changes isApk of an already watched package; any other value
			// registers it, which addPack skips if the name is already listed.
			if (intent.getIntExtra("added_info", 0)==UPDATE_PACK) {
				updatePack(intent.getStringExtra("package"));
			} else {
				addPack(intent.getStringExtra("package"), intent.getStringExtra("guid"), receiver, intent.getStringExtra("isApk"),intent.getStringExtra("zone"));			
			}
			
		}
	}
	
	/**
	 * Sets isApk to "1" on the first pack with that name; nothing changes if the list is null or
	 * has no match.
	 */
	private void updatePack(String pack) {
		if (packs != null) { 
			for (Pack p : packs) {
				if (pack.equals(p.pack)) {
					p.isApk = "1";
					break;
				}
			}		
		}
	}
	
	/**
	 * Names stay unique in the list: a second call with the same package keeps the first entry's
	 * receiver, guid, zone and isApk.
	 */
	public void addPack(String pack, String guid, ResultReceiver receiver, String isApk, String zone) {
		if (!isExist(pack)) {
			if (packs == null)
				packs = new ArrayList<Pack>();
			
			Pack p = new Pack();
			p.guid = guid;
			p.pack = pack;
			p.receiver = receiver;
			p.isApk = isApk;
			p.zone = zone;
			packs.add(p);	
			if (mHandler == null) {
				mHandler = new Handler();
				mHandler.postDelayed(chackPackRunnable, 10000);		
			}
			Log.v("AppnextSDK", "Package added: " + p.pack);
		}
	}
	
	/**
	 * Linear scan by exact name; it calls pack.equals, so pack must not be null once the list
	 * exists.
	 */
	private boolean isExist(String pack) {
		if (packs != null) { 
			for (Pack p : packs) {
				if (pack.equals(p.pack))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * getPackageInfo succeeding means the package is installed; NameNotFoundException means it is
	 * not.
	 */
	private boolean isPackageExists(String targetPackage){
	   PackageManager pm = getPackageManager();
	   try {
	       pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);        
	   } catch (PackageManager.NameNotFoundException e) {
	       return false;
	   }
	   return true;
	}	
	
	private final IBinder mBinder = new LocalBinder();
    
    /**
     * Returned by onBind, so a client that binds can cast the binder and get this service instance
     * through getService.
     */
    public class LocalBinder extends Binder {
    	public DownloadService getService() {
            return DownloadService.this;
        }
    }
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
