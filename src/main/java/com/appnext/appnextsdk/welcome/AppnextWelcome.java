/*
 * Shows a full-screen panel of recommended apps in a WebView placed over the host Activity, and
 * lets the loaded page drive it through custom-scheme URLs. A call to load() builds the page query
 * from values the setters stored, and the page answers with commands: resize the panel, report
 * which listed packages are installed, signal readiness, open an app, or close. Picking an app
 * loads its link in a hidden second WebView and shows a loading overlay. When that view reaches a
 * store link, the download service is started for the chosen package and the market app is opened.
 * The panel is hidden and the close callback fired on timeout, on a page error, or on a close
 * command.
 */
package com.appnext.appnextsdk.welcome;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AppnextWelcome {

    /**
     * Milliseconds each resize animation runs.
     */
    private static final int ANIMATION_LENGTH = 300;
    /**
     * Panel heights in dp for the collapsed and expanded states, turned into pixels in the
     * constructor.
     */
    private static final int CLOSED = 90;
    private static final int OPENED = 410;
    /**
     * Main page WebView; it takes all of the panel's spare height and stays invisible until the
     * page sends its ready command.
     */
    private WebView web;
    /**
     * Dim overlay shown while a chosen app's link is resolved; it is rebuilt whenever it has no
     * children.
     */
    private RelativeLayout clickMask;
    private Context context;
    /**
     * WebView that is never added to the layout; it only follows an app's link until a store URL
     * appears.
     */
    private WebView sideweb;
    private String cat;
    /**
     * Package of the app last picked on the page; empty when the command's JSON could not be read.
     */
    private String pack;
    private OnWelcomeClosedInterface closeCallback;
    private String placementID;
    private LinearLayout widgetView;
    private String pbk;
    private String titleText;
    /**
     * True once the panel has been expanded; it keeps a resize command from animating again when
     * the panel is already in that state.
     */
    private boolean isOpen;
    private int openedHeight;
    private int closedHeight;
    /**
     * Runs the loading timeout on the thread that built this object.
     */
    private Handler loadingHandler;
    private int screenHeight;
    /**
     * Zero-size child whose only job is to pass configuration changes back to load().
     */
    private ConfigurationView view;
    private int screenWidth;
    private String subTitleText;
    private String textColor;
    private String backgroundColor;

    /**
     * Timeout task posted when a page starts loading; unless the ready command removes it first,
     * it hides the panel and fires the close callback.
     */
    private Runnable loadingRunnable = new Runnable(){

        @Override
        public void run() {
            ((Activity)context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Runs through runOnUiThread so that views are touched only on the UI thread,
					// so the context must be an Activity.
					widgetView.setVisibility(View.GONE);
		            if ( closeCallback != null )
		                closeCallback.onWelcomeClosed();
				}
			});
        }
        
    };

    /**
     * Keeps a reference to the download service while it is bound; finalize() uses it to stop the
     * service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((DownloadService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };
    private DownloadReceiver mDownloadReceiver;
    private DownloadService mBoundService;
    
    /**
     * The context must be an Activity, since the panel is added to its window's decor view and the
     * Activity's flags and UI thread are used.
     */
    public AppnextWelcome( Context context , String placementID ) {
        isOpen = false;
        cat = "";
        pbk = "";
        titleText = "";
        subTitleText = "";
        textColor = "";
        backgroundColor = "";
        loadingHandler = new Handler();
        
        this.context = context;
        this.placementID = placementID;
        
        // Takes the app's label for the default title; if the package can't be found, the title
        // falls back to a generic wording.
        PackageManager packageManager = this.context.getPackageManager();
        ApplicationInfo applicationInformation;
        try {
            applicationInformation = packageManager.getApplicationInfo(this.context.getPackageName(), 0);
        } catch ( NameNotFoundException e ) {
            applicationInformation = null;
        }
        setTitleText("Welcome to " + (( applicationInformation != null ) ? packageManager.getApplicationLabel(applicationInformation) : "the app" ));
        setSubTitleText("People who are using this app are recommending these apps:");

        // At 480 dpi the panel is 410 × 3 = 1230 px high when expanded and 90 × 3 = 270 px when
        // collapsed.
        openedHeight = convertDpToPixel( OPENED );
        closedHeight = convertDpToPixel( CLOSED );

        // Vertical container that holds the page WebView and the configuration listener; it is the
        // view that gets resized and animated.
        widgetView = new LinearLayout(this.context);
        widgetView.setOrientation(LinearLayout.VERTICAL);
        
        web = new WebView(this.context);
        widgetView.addView(web);
        web.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        // Zero height with weight 1 lets the WebView take whatever height the container has left.
        web.getLayoutParams().height = 0;
        ((LinearLayout.LayoutParams)web.getLayoutParams()).weight = 1;
        web.getSettings().setJavaScriptEnabled(true);
        
        // Each URL the page loads passes through here: URLs with the custom prefix are treated as
        // commands, and any other URL is loaded in the same view.
        web.setWebViewClient(new WebViewClient()  {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if ( url == null )
                        return false;
                    
                    if ( url.startsWith("appnext") ) {
                        // Drops the first ten characters of the prefix, leaving a command such as
                        // maximize_screen or pid:a,b.
                        String params = url.substring(10);
                        
                        // Expanding grows the panel from the collapsed to the expanded pixel
                        // height, and only when it is collapsed.
                        if ( params.equals("maximize_screen") ) {
                        	if (!isOpen) {
	                            Animation anim = new ExpandAnimation( closedHeight, openedHeight );
	                            anim.setDuration(ANIMATION_LENGTH);
	                            anim.setInterpolator(new AccelerateInterpolator());
	                            widgetView.startAnimation(anim);
	                            
	                            isOpen = !isOpen;
                        	}
                        } else if ( params.equals("minimize_screen") ) {
                        	if (isOpen) {
	                            Animation anim = new ExpandAnimation( openedHeight, closedHeight );
	                            anim.setDuration(ANIMATION_LENGTH);
	                            anim.setInterpolator(new AccelerateInterpolator());
	                            widgetView.startAnimation(anim);
	                            
	                            isOpen = !isOpen;
                        	}
                        } else if ( params.startsWith("pid:") ) {
                            // Keeps only the listed packages that are installed; for a,b,c with a
                            // and c installed, packs becomes a,c once the trailing comma is cut,
                            // and it is empty when none are installed.
                            String pkgNames = params.substring(4);
                            String packs = "";
                            for ( String pack : pkgNames.split(",") )
                                if ( isPackageExists(pack) )
                                    packs += pack + ",";
                            if ( packs.length() > 0 ) {
                                packs = packs.substring(0, packs.length() - 1);
                            }
                            String id = "";
                            // Sends only true or false for whether a matching account email
                            // exists, never the address itself.
                            if ( getEmail().equals("") == false ) {
                                id = "true";
                            } else id = "false";
                            // This view is the callback's WebView parameter, so the page's own
                            // installedApps function is called with the filtered list.
                            view.loadUrl("javascript:(function() { installedApps('"+packs+"',"+id+"); })()");
                        } else if ( params.startsWith("ready") ) {
                            // The page reports it has loaded: it is shown, and every pending
                            // timeout run is removed, including one posted for each page start.
                            web.setVisibility(View.VISIBLE);
                            loadingHandler.removeCallbacks(loadingRunnable);
                        } else if ( params.startsWith("app:") ) {
                            // The rest of the command is JSON with the app's package and its link;
                            // the link is loaded in the hidden side WebView.
                            params = params.substring(4);
                            try {
                                JSONObject data = new JSONObject(params);
                                pack = data.getString("androidPackage");
                                
                                sideweb.loadUrl(data.getString("urlApp"));
                            } catch ( JSONException e ) {
                                pack = "";
                            }
                            
                            // The overlay is shown even when the JSON fails, so the user sees the
                            // loading screen in both cases.
                            showClickmask();
                        } else if ( params.startsWith("close_appwall") ) {
                            widgetView.setVisibility(View.GONE);
                            if ( closeCallback != null )
                                closeCallback.onWelcomeClosed();
                        }
                    } else {
                        view.loadUrl(url);
                    }
                    
                    // Returning true tells the WebView the URL is handled here, so it does not
                    // load it itself.
                    return true;
                }
                
                @Override public void onPageStarted(WebView view, String url, Bitmap favicon){
                    super.onPageStarted(view, url, favicon);
                    // Gives each page load 8 seconds to send its ready command before
                    // loadingRunnable closes the panel.
                    loadingHandler.postDelayed(loadingRunnable, 8000);
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    
                    // On a load error the panel closes at once and the pending timeout is removed,
                    // so the close callback fires just once for this error.
                    widgetView.setVisibility(View.GONE);
                    loadingHandler.removeCallbacks(loadingRunnable);
                    if ( closeCallback != null )
                        closeCallback.onWelcomeClosed();
                }
            });
            
        ((ViewGroup)((Activity)this.context).getWindow().getDecorView().getRootView()).addView(widgetView);
        
        // Runs only after the panel is added to the decor view, because its layout params do not
        // exist before that; the casts below take them to be frame-layout params.
        Display display = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
        int statusBarHeight = 0;
        // The status bar height is subtracted only when the window is not full screen; the
        // resource lookup returns 0 when the dimension is absent.
        if ( ( ((Activity) this.context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ) {
            int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                statusBarHeight = this.context.getResources().getDimensionPixelSize(resourceId);
        }
        ((FrameLayout.LayoutParams)widgetView.getLayoutParams()).gravity = Gravity.TOP;
        
        ((ViewGroup.MarginLayoutParams)widgetView.getLayoutParams()).setMargins(0, statusBarHeight, 0, 0);
        // A 1920 px screen with a 72 px status bar gives a 1848 px panel placed 72 px from the
        // top.
        widgetView.getLayoutParams().height = screenHeight - statusBarHeight;
        widgetView.getLayoutParams().width = screenWidth;

        // Zero size keeps this view invisible while it is still attached and so receives
        // configuration changes.
        view = new ConfigurationView(this.context);
        widgetView.addView(view);
        view.getLayoutParams().width = 0;
        view.getLayoutParams().height = 0;
        
        web.setVisibility(View.INVISIBLE);
        
        // Not attached to any layout; it only loads pages for the URL filter below.
        sideweb = new WebView(this.context);
        sideweb.getSettings().setJavaScriptEnabled(true);
        sideweb.setWebViewClient(new WebViewClient()  {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)  {
                    if ( url == null )
                        return false;
                    
                    if ( url.startsWith("https://play.google.com/store/apps/") ) {
                        url = url.replace("https://play.google.com/store/apps/", "market://");
                    }
                    
                    if ( url.startsWith("market://") ) {
                        // The download service is started only when the app command gave a package
                        // name; the store opens either way.
                        if ( pack != null && !pack.equals("") ) {
                            Intent intent;
                            intent = new Intent(AppnextWelcome.this.context, DownloadService.class);

                            intent.putExtra("added_info", DownloadService.ADD_PACK);
                            intent.putExtra("package", pack);

                            // One receiver is made and reused for every later download intent.
                            if(mDownloadReceiver == null)
                                mDownloadReceiver = new DownloadReceiver(new Handler());
                            intent.putExtra("receiver", mDownloadReceiver);

                            // Binding delivers the service instance to mConnection, and starting
                            // it as well keeps it running on its own after unbind.
                            AppnextWelcome.this.context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                            AppnextWelcome.this.context.startService(intent);
                        }
                        // The overlay is removed before the store opens, so it is gone when the
                        // user comes back.
                        hideClickMask();
                        openMarket(url);
                    } else {
                       // Non-store redirects stay in the hidden view until a store URL is reached.
                       view.loadUrl(url);
                    }
                    
                    return true;
                }
                
            });
    }

    /**
     * Handed to the download service in the intent; results arrive on the Handler it was built
     * with.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Unbinds and stops the download service when this object is collected; any exception, such as
     * never having bound, is ignored.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            context.unbindService(mConnection);
            mBoundService.stopSelf();
            context = null;
        } catch ( Exception e ) { }
        super.finalize();
    }
    
    /**
     * The setters must be called before this, because the query is built from the already-encoded
     * fields at call time.
     */
    public void load() {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
        int statusBarHeight = 0;
        if ( ( ((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        int scaledScreenHeight = screenHeight;
        float webDensity = context.getResources().getDisplayMetrics().density;
        // The title, subtitle, category and postback values are inserted as stored, already
        // URL-encoded by their setters, and the colors go in without '#'.
        String address = "https://admin.welcome-ads.example/welcomesdk/index.html?id=" + placementID + "&cat=" + cat + "&pbk=" + pbk
                + "&title=" + titleText
                + "&tstitle=" + subTitleText
                + "&bgc=" + backgroundColor
                + "&ctitle=" + textColor;
        web.loadUrl(address);
        
        // The page stays hidden until it sends its ready command.
        web.setVisibility(View.INVISIBLE);
    }
        
    public void setPlacementID( String placementID ) {
        this.placementID = placementID;
    }
    
    /**
     * Null becomes empty, and the value is URL-encoded so it can go straight into the query; for
     * example, games, tools becomes games%2C+tools.
     */
    public void setCategories( String cat ) {
        try {
            if ( cat == null )
                cat = "";
            cat = URLEncoder.encode(cat, "UTF-8");
        } catch ( UnsupportedEncodingException e ) {
            cat = "";
            Log.e("welcome widget", "Category encoding error, please check your parameters.");
        }
        this.cat = cat;
    }
    
    public void setPostback( String pbk ) {
        try {
            if ( pbk == null )
                pbk = "";
            pbk = URLEncoder.encode(pbk, "UTF-8");
        } catch ( UnsupportedEncodingException e ) {
            pbk = "";
            Log.e("welcome widget", "Postback encoding error, please check your parameters.");
        }
        this.pbk = pbk;
    }
    
    /**
     * Takes the color with or without '#', checks it with Color.parseColor and stores it without
     * '#', so FF0000 and #FF0000 both store FF0000; an invalid color leaves the old value.
     */
    public void setTextColor( String textColor ) {
        if ( textColor.startsWith("#") == false )
            textColor = "#" + textColor;
        try {
            Color.parseColor(textColor);
            this.textColor = textColor.substring(1);
        } catch ( Exception e ) {
            Log.e("welcome widget", "Invalid color error, please check your parameters.");
        }
    }
    
    /**
     * Uses the same rules as setTextColor: '#' is optional, the value is checked, and it is stored
     * without '#'.
     */
    public void setBackgroundColor( String backgroundColor ) {
        if ( backgroundColor.startsWith("#") == false )
            backgroundColor = "#" + backgroundColor;
        try {
            Color.parseColor(backgroundColor);
            this.backgroundColor = backgroundColor.substring(1);
        } catch ( Exception e ) {
            Log.e("welcome widget", "Invalid color error, please check your parameters.");
        }
    }
    
    /**
     * The title is stored URL-encoded because load() puts it into the query unchanged.
     */
    public void setTitleText( String titleText ) {
        try {
            if ( titleText == null )
                titleText = "";
            titleText = URLEncoder.encode(titleText, "UTF-8");
        } catch ( UnsupportedEncodingException e ) {
            titleText = "";
            Log.e("welcome widget", "Title text encoding error, please check your parameters.");
        }
        
        this.titleText = titleText;
    }
    
    /**
     * Like the title, the subtitle is stored URL-encoded, and null becomes empty.
     */
    public void setSubTitleText( String subTitleText ) {
        try {
            if ( subTitleText == null )
                subTitleText = "";
            subTitleText = URLEncoder.encode(subTitleText, "UTF-8");
        } catch ( UnsupportedEncodingException e ) {
            subTitleText = "";
            Log.e("welcome widget", "Sub title text encoding error, please check your parameters.");
        }
        
        this.subTitleText = subTitleText;
    }
    
    public void setOnCloseCallback( OnWelcomeClosedInterface callback ) {
        closeCallback = callback;
    }
    
    /**
     * Scales by densityDpi / 160 and truncates; 84 dp at 240 dpi gives 126 px.
     */
    private int convertDpToPixel( float dp ){
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        int pixel = (int)( dp * ( densityDpi / 160f ) );
        return pixel;
    }
    
    private void openMarket( String pack ) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(pack));
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(goToMarket);
    }
    
    /**
     * A configuration change reloads the page with the current settings and hides it until it is
     * ready again.
     */
    private void configurationChanged() {
        load();
    }
    
    private class ConfigurationView extends View {
        public ConfigurationView(Context context) {
            super(context);
        }
        
        /**
         * Calls back into the outer object before passing the event on.
         */
        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            configurationChanged();
            super.onConfigurationChanged(newConfig);
        }
    }
    
    /**
     * Reports a package as installed only when PackageManager finds it; a missing package gives
     * false.
     */
    private boolean isPackageExists( String pack ) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pack, PackageManager.GET_META_DATA);
            return true;
        } catch ( NameNotFoundException e ) {
            return false;
        }
    }
    
    /**
     * Animates the panel's height and sets its top margin so the bottom edge stays fixed and the
     * panel grows or shrinks upward.
     */
    private class ExpandAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = widgetView.getLayoutParams();
            // Going from 270 to 1230 px, a frame at time 0.5 gives 750 px with a top margin of
            // screenHeight − 750.
            lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            ((ViewGroup.MarginLayoutParams)widgetView.getLayoutParams()).setMargins(0, screenHeight - lp.height, 0, 0);
            widgetView.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            // Both overrides return true, so the framework treats each frame as changing the
            // view's bounds and lays it out again.
            return true;
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
    
    /**
     * Removing all children makes the next showClickmask() build the overlay again, but the same
     * layout object is kept.
     */
    void hideClickMask() {
        if ( clickMask != null ) {
            clickMask.removeAllViews();
            ((ViewGroup)((Activity)context).getWindow().getDecorView().getRootView()).removeView(clickMask);
        }
    }
    
    /**
     * Builds and attaches the overlay only when it has no children, so showing it again while it
     * is up does nothing.
     */
    void showClickmask() {
        if ( clickMask == null )
            clickMask = new RelativeLayout(context);
        if ( clickMask.getChildCount() <= 0 ) {
            PaintDrawable draw = new PaintDrawable();
            draw.getPaint().setColor(Color.parseColor("#99000000"));
            clickMask.setBackgroundDrawable(draw);
            
            // Detaches it from any earlier parent before adding it, because addView fails on a
            // view that already has a parent.
            if ( clickMask.getParent() != null )
                ((ViewGroup)((Activity)context).getWindow().getDecorView().getRootView()).removeView(clickMask);
                
            ((ViewGroup)((Activity)context).getWindow().getDecorView().getRootView()).addView(clickMask);
            clickMask.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            clickMask.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            
            ImageView image = new ImageView(context);
            AnimationDrawable frameAnimation = new AnimationDrawable();
            // Loads 25 frames shown 50 ms each, a 1.25 s loop; names are zero-padded, so frame 7
            // loads loader0007.png and frame 12 loads loader0012.png.
            for ( int i = 1; i <= 25; ++i )
                frameAnimation.addFrame(( i < 10 ) ? getImageDrawable("loader000"+i+".png") : getImageDrawable("loader00"+i+".png"), 50);
            image.setImageDrawable(frameAnimation);
            frameAnimation.setOneShot(false);
            
            frameAnimation.start();
            
            clickMask.addView(image);
            ((RelativeLayout.LayoutParams)image.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // The ids let a RelativeLayout rule refer to the image and the label.
            image.setId(8385);
            image.getLayoutParams().width = convertDpToPixel(195);
            image.getLayoutParams().height = convertDpToPixel(84);

            clickMask.setVisibility(View.GONE);
            // The empty click handler takes every tap, so nothing behind the overlay can be
            // touched while it shows.
            clickMask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            
            TextView label = new TextView(context);
            label.setText("Opening Play Store...");
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            label.setId(8387);
            
            clickMask.addView(label);
            ((RelativeLayout.LayoutParams)label.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            
            clickMask.setVisibility(View.VISIBLE);
            
            ((RelativeLayout.LayoutParams)image.getLayoutParams()).addRule(RelativeLayout.ABOVE, label.getId());
            
            // Removes the overlay after 10 seconds, even if the store link has not been reached.
            new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideClickMask();
                    }
                }, 10000);
        }
    }
    
    /**
     * Reads a bundled image from the class path under the SDK's imgs folder and closes the stream;
     * a close failure is ignored.
     */
    private Drawable getImageDrawable(String fileName) {
        InputStream istr = getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/" + fileName);
        Drawable drawable = new BitmapDrawable(context.getResources(), istr).getCurrent();
        try {
            istr.close();
        } catch ( Exception e ) { }
        return drawable;
    }

    /**
     * Returns the first account name that is an email address, checking one account type in a
     * first pass and another in a second; it returns an empty string when none match or the
     * account list can't be read.
     */
    private String getEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        Account[] accounts = null;
        try{
            accounts = AccountManager.get(context).getAccounts();
        }catch(Exception e){

        }
        if ( accounts != null )
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches() == false)
                    continue;

                if (account.type.equals("com.google"))
                    return account.name;
            }
        if ( accounts != null )
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches() == false)
                    continue;

                if (account.type.equals("com.android.email"))
                    return account.name;
            }
        return "";
    }

}
