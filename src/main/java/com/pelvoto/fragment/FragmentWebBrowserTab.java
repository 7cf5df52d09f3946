/*
 * Runs a WebView browser tab that opens google.com at start, shows the current URL and title in
 * MainActivity, and passes media links to MainActivity.handleMediaUri. Unless isAllVideoAllowed is
 * set, any navigation to a host containing youtube is replaced with a bundled asset page.
 * WebChrome and WebClient report back to this fragment through the WebControllder methods. After
 * each finished page, a background thread loads Utils.getScriptUrl into the WebView once a second;
 * a single tap does the same through download(). A non-blob video URL reported through
 * JavascriptInterface is handed to MainActivity and stops that thread.
 */
package com.pelvoto.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvoto.MainActivity;
import com.pelvoto.downloadvideoupdate.R;
import com.pelvoto.utils.Utils;
import com.pelvoto.utils.WebChrome;
import com.pelvoto.utils.WebClient;
import com.pelvoto.utils.WebControllder;
import com.pelvoto.utils.WebDownloadListener;
import com.pelvoto.utils.WebIntentUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class FragmentWebBrowserTab extends SherlockFragment implements MainActivity.WebTabListener, WebControllder {

	private WebView webView;
	protected Context mContext;
	
	public MainActivity main;
	private Thread mThread;
	
	/**
	 * When false, shouldOverrideUrlLoading sends youtube hosts to a local page. The one exception
	 * is the terms page, which it leaves to the WebView.
	 */
	private boolean isAllVideoAllowed = false;
	/**
	 * Counts back steps taken through history; onBackPressed resets it to 0 on every third step.
	 */
	private int count = 0;
	private int countDown = 0;
	private static final int API = Build.VERSION.SDK_INT;
	private WebIntentUtils utils;
	private GestureDetector mGestureDetector;

	/**
	 * Sets main before the fragment is attached; onCreateView later replaces it with
	 * getActivity().
	 */
	public static FragmentWebBrowserTab getInstance(MainActivity main) 
	{
		FragmentWebBrowserTab fragment = new FragmentWebBrowserTab();
		fragment.main = main;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.vdd_fragment_web_browser_tab, container, false);

		main = (MainActivity) getActivity() ;
		mContext = getActivity() ;
		
		webView = (WebView) v.findViewById(R.id.vdd_webView);
		
		mGestureDetector = new GestureDetector(main,new CustomGestureListener());

		// Asking for focus on touch lets the WebView take keyboard input. The event also goes to
		// the gesture detector, and returning false leaves the touch to the WebView as well.
		webView.setOnTouchListener(new View.OnTouchListener(){
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v != null && !v.hasFocus()){
					v.requestFocus();
				}
				mGestureDetector.onTouchEvent(event) ;
				return false;
			}
		});

		utils = new WebIntentUtils(main);

		initWebSetting();

		// onPageStarted and shouldOverrideUrlLoading turn the home: URL into a load of google.com.
		webView.loadUrl("home:");

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	@Override
	public void iconReceived(Bitmap icon) {
	}

	@Override
	public void onPageFinished(String url)
	{
		try {
			// Calls page functions named goPortrait or goLandscape to match the current
			// orientation, so they only take effect on pages that define them.
			if (url.contains("google.com")) {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)  
					webView.loadUrl("javascript:goPortrait()");
				else
					webView.loadUrl("javascript:goLandscape()");
			}
			// Stops any earlier polling thread before starting a new one, so each finished page
			// leaves one thread running.
			interupt();
			initThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		if (url.contains("home:")) {
			webView.loadUrl("http://google.com");
		}

		// The address bar shows the URL, except that file: pages such as the bundled block page
		// show an empty query.
		if(main.searchView!=null){
			if(url.startsWith("file:")){
				main.searchView.setQuery("",false);
			} else {
				main.searchView.setQuery(url,false);
			}
				
		}
	}

	@Override
	public void onProgressChanged(int newProgress) {
		
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the URL itself. mailto: links go to an
		// outside app and keep this true.
		boolean isInternal = true;
		if(url.contains("home:"))
			view.loadUrl("http://google.com");

		if(url.startsWith("mailto:")) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(!isAllVideoAllowed){
				if(url.equals("https://www.youtube.com/static?template=terms")){
					return false;
				} else {
					Uri uriTemp = Uri.parse(url);
					if(uriTemp!=null && uriTemp.getHost() != null && uriTemp.getHost().contains("youtube")){
						Log.e("Host",uriTemp.getHost());
						view.loadUrl("file:///android_asset/youtube_not_allowed.html");
						return true;
					}
				}
			}
			if (main.handleMediaUri(Uri.parse(url),false)) {
				isInternal = true;
			} else if (url.startsWith("http://")) {
				isInternal = false;
			} else if (url.startsWith("https://")) {
				isInternal = false;
			} else if (utils == null) {
				isInternal = false;
			} else {
				isInternal = utils.handleIntentUrl(webView, url);
			}
		}
		return isInternal;
	}
	
	@Override
	public void titleReceived(String title)
	{
		if (main != null) {
			main.setPageTitle(title);
		}
	}

	/**
	 * An empty script URL means there is nothing to run, and nothing is loaded.
	 */
	public void download(){
		String strUrl = Utils.getScriptUrl(main);
		if(webView != null){
			if(strUrl.equals("")==false){
				webView.loadUrl(strUrl);
			}
		}
	}
	
	/**
	 * Returns true only when there is no history to go back to. After a back step the result is
	 * false whatever count or the random draw gives.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			count = count + 1;
			if(count < 3) 
				return false;
			count = 0;
			if(isAllVideoAllowed){
				Random rndVideoAd = new Random();
				if(rndVideoAd.nextInt(4) == 0){
					return false;
				} else {
					return false;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * pauseTimers affects WebView timers across the whole process, not just this view. onResumeWeb
	 * does not restart polling; the next onPageFinished does that.
	 */
	public void onPauseWeb()
	{
		interupt();
		if (webView != null){
			webView.pauseTimers();
		}
	}

	public void onResumeWeb()
	{
		if (webView != null){
			webView.resumeTimers();
		}
	}
	
	/**
	 * Interrupts the thread and drops the reference. The thread sees the interrupt at its next
	 * isInterrupted check or during its sleep.
	 */
	public synchronized void interupt()
	{
		try {
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every single tap on the page runs download().
	 */
	private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			download();
			return super.onSingleTapUp(e);
		}
	}

	private void initWebSetting()
	{
		webView.setDrawingCacheBackgroundColor(0);
		webView.setFocusableInTouchMode(true);
		webView.setFocusable(true);
		webView.setAnimationCacheEnabled(false);
		webView.setDrawingCacheEnabled(true);
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webView.setBackground(null);
			webView.getRootView().setBackground(null);
		} else {
			webView.getRootView().setBackgroundDrawable(null);
		}
		webView.setWillNotCacheDrawing(false);
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setSaveEnabled(true);

		webView.setWebChromeClient(new WebChrome(this));
		webView.setWebViewClient(new WebClient(this));
		webView.setDownloadListener(new WebDownloadListener(main));

		initializeSettings(webView.getSettings(), mContext);
		
		// below API 17 a page could reach any method of the bridge by reflection
		if (API >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(new JavascriptInterface(), "MyJavascriptInterface") ;
	}
	
	/**
	 * Options are gated by API level because some setters exist only on certain versions. On API
	 * 17 and up, media needs a user gesture to play, and pages from file: URLs get no script
	 * access to other files or origins.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void initializeSettings(WebSettings settings, Context context)
	{
		if (API < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setAppCacheMaxSize(Long.MAX_VALUE);
		}
		if (API < Build.VERSION_CODES.JELLY_BEAN_MR1 && API >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setEnableSmoothTransition(true);
		}
		if (API > Build.VERSION_CODES.JELLY_BEAN) {
			settings.setMediaPlaybackRequiresUserGesture(true);
		}
		if (API < Build.VERSION_CODES.KITKAT) {
			settings.setDatabasePath(context.getCacheDir() + "/databases");
		}
		
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(context.getCacheDir().toString());
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setGeolocationDatabasePath(context.getFilesDir().toString());
		settings.setAllowFileAccess(true);
		settings.setDatabaseEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		if (API >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
			settings.setAllowContentAccess(true);
		}
		settings.setDefaultTextEncodingName("utf-8");
		if (API > Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSaveFormData(true);
	}
	/**
	 * The posted Runnable runs on the UI thread and reads webView.getUrl there. A null or file:
	 * URL stops the loop through interupt, for example on the bundled block page.
	 */
	private synchronized void initThread()
	{
		// reloads the script url once a second while a web page is shown
		mThread = new Thread() {
			public void run() {
				for (;;) {
					try {
						if (isInterrupted())
							break;
						if (webView != null) {
							webView.post(new Runnable() {
								public void run() {
									if (webView.getUrl() == null ||  webView.getUrl().startsWith("file:")) 
										interupt();
									else {
										String strUrl = Utils.getScriptUrl(main);
										if(strUrl.equals("")==false){
											webView.loadUrl(strUrl);
										}
									}
								}
							});
							Thread.sleep(1000);
						} else {
							// Interrupting itself makes the isInterrupted check on the next pass
							// exit the loop when the WebView is gone.
							currentThread().interrupt();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// sleep clears the interrupt flag when it throws, so the flag is set again
						// before leaving the loop.
						currentThread().interrupt();
						break;
					}
					countDown = countDown + 1;

				}

			}
		};
		mThread.start();

	}

	public class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void onAudioSourcesItercept(String s) {
		}

		@android.webkit.JavascriptInterface
		public void onAudioSrcItercept(String s) {
		}

		@android.webkit.JavascriptInterface
		public void onVideoSourcesItercept(String s) {
		}

		@android.webkit.JavascriptInterface
		public void onVideoSrcItercept(String s) {
			// Null, empty and blob: sources are ignored, since a blob URL resolves only inside the
			// page that made it. A handled source also stops the polling thread.
			if (s != null && s.length() > 0 && main != null && !s.startsWith("blob")) {
				main.handleMediaUri(Uri.parse(s), true);
				interupt();
			}
		}
	}

	public void hideKeyboard(View view){
		if(view != null){
			InputMethodManager imm =(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void search(String url) {
		boolean useGoogle = false;
		hideKeyboard(main.searchView);
		if (!url.equals("")) {
			url = url.trim();
			webView.stopLoading();
			if (url.startsWith("www."))
				url = "http://" + url;
			else if (url.startsWith("ftp."))
				url = "ftp://" + url;
			boolean containsPeriod = url.contains(".");
			boolean isIPAddress = TextUtils.isDigitsOnly(url.replace(".", ""))
					&& (url.replace(".", "").length() >= 4) && url.contains(".");
			boolean aboutScheme = url.contains("about:");
			boolean validURL = url.startsWith("ftp://")
					|| url.startsWith("http://")
					|| url.startsWith("https://") || isIPAddress;
			if ((url.contains(" ") || !containsPeriod) && !aboutScheme)
				useGoogle = true;
			if (isIPAddress && (!url.startsWith("http://") || !url.startsWith("https://")))
				url = "http://" + url;

			if (!useGoogle) {
				if (!validURL)
					webView.loadUrl("http://" + url);
				else
					webView.loadUrl(url);
			} else {
				String searchString = "";
				try{
					searchString = URLEncoder.encode(url, "UTF-8");
				} catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				String strSearchUrl = "https://www.google.com/search?tbm=vid&client=lightning&ie=UTF-8&oe=UTF-8&q="+searchString;
				webView.loadUrl(strSearchUrl);
			}
		}
	}

}
