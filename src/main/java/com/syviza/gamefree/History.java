/*
 * Shows the user's shared game history in a WebView loaded from a game server, with four tab
 * labels and an options menu that start other activities. onCreate wires the tab listeners and
 * then calls loadWeb, which builds the request URL from the device's Android ID, Main.VERSION and
 * the URL-encoded saved nickname. A progress dialog is shown when a page starts and dismissed when
 * it finishes, and a failed load is replaced with a local offline message. The back key steps
 * through WebView history before leaving, JavaScript is off while paused, and analytics tracking
 * follows onStart and onStop.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLEncoder;

public class History extends Activity {

	/**
	 * Assigned in loadWeb; onKeyDown, onPause and onResume use it, so they depend on onCreate
	 * having run loadWeb.
	 */
	private WebView webview;
	/**
	 * Created in loadWeb and shared by the WebView callbacks and the pause and destroy handlers,
	 * which check for null before dismissing it.
	 */
	private ProgressDialog myProgressDialog = null;
	/**
	 * Sent as the key query parameter; falls back to the text id_not_found when reading the secure
	 * setting throws.
	 */
	private String Android_ID = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
   	    super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout has to be set before setListeners and loadWeb, because both look up views by
        // id in it.
        setContentView(R.layout.history);
        setListeners();
        loadWeb();
    }
    
    private void setListeners() {
		
		TextView tab1 = (TextView) findViewById(R.id.tab1);
        tab1.setOnClickListener(onClickListener);
        TextView tab2 = (TextView) findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);
        TextView tab3 = (TextView) findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);
        TextView tab4 = (TextView) findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);
		
	}
    
    /**
     * Shared by all four tabs and dispatched on the clicked view's id; unknown ids fall through to
     * default and do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1: {
				Intent playIntent = new Intent(History.this, Main.class);
				// setFlags replaces every flag, so it must come before addFlags; in the reverse
				// order CLEAR_TOP would be wiped. CLEAR_TOP reuses an existing Main by finishing
				// the activities above it.
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent);
				break;
			}
			case R.id.tab2: {
				Intent myIntent = new Intent(History.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			}
			case R.id.tab3: {
				Intent infoIntent = new Intent(History.this, Others.class);
				infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(infoIntent);
				break;
			}
			case R.id.tab4: {
				Intent myIntent4 = new Intent(History.this, Dashboard.class);
				myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent4);
				break;
			}
			default:
				break;
			}
		}
	};

    void loadWeb() {
    	
    	myProgressDialog = new ProgressDialog(History.this);
 		myProgressDialog.setIcon(R.drawable.dialog);
		myProgressDialog.setTitle("My Shared Games");
		myProgressDialog.setMessage("Contacting Game Server...");
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			public void run() {
			}
		};
		
    	webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true); 
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setVerticalScrollbarOverlay(true);
		// The custom client keeps navigation inside this WebView and ties the progress dialog to
		// the page load cycle.
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Any exception from show is swallowed so the page load itself carries on.
				try {
				    myProgressDialog.show();
				} catch (final Exception ex) {				
				}
			}
						
			@Override
			public void onPageFinished(WebView view, String url) {
				// The isShowing check makes a finish without a matching start a no-op.
				if (myProgressDialog.isShowing()) {
					try {
						myProgressDialog.dismiss();							
					} catch (final Exception ex) {	
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				//show an offline page instead of the browser error
				String htmldata = "<html><head><style type=text/css>body{background-color:#" + "FFFFFF" + ";color:#" + "000000" + "}</style></head><body>" +
								"<form action=''>" +
								"<div style='text-align:center;padding-top:130px;'>" +
								"Unable to connect to the server<br /><br />" +
								"Please try again later" + 
								"</div></form></body></html>";
				// Replaces the failed page with a local message. Loading it starts a new page load,
				// so the start and finish callbacks run again for it.
				webview.loadDataWithBaseURL(null, htmldata, "text/html", "UTF-8", null);
            }
			
		});

		// Base address; the history path and query string are appended below.
		String strURL = "http://games.example/game/a101/";
		try {
			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
			Android_ID = "id_not_found";
		}
		// With no saved nickname the default is empty, so the query ends with nickname= and no
		// value.
		String strNickPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "");
        try {
        	// Encoding turns, for example, "Ann Lee" into "Ann+Lee" and "&" into "%26", so the
        	// nickname cannot split the query; if it throws, the raw text is logged and sent as
        	// is.
        	strNickPref = URLEncoder.encode(strNickPref, "UTF-8");
        } catch (Exception e) {
        	Log.e("History", "decoding error" + strNickPref);
        }
        // Only the nickname is encoded; the ID and version are appended exactly as they are.
        strURL += "history?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + strNickPref;
		webview.loadUrl(strURL);
		uiThreadCallback.post(runInUIThread);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0, 1 and 2 are matched in onOptionsItemSelected, so both places must change
    	// together.
    	menu.add(0,0,0,"Home");
		menu.add(0,1,0,"Settings");
		menu.add(0,2,0,"Exit");	

		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case 0:				
				Intent homeIntent = new Intent(this, Main.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeIntent);
    			return true;
    		case 1:
    			Intent settingsIntent = new Intent(this, Settings.class);
    			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivity(settingsIntent);
    			return true;
    		case 2:		
				Intent exitIntent = new Intent(this, Main.class);
				exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Main is brought forward with the extra mode=exit, and this activity finishes
				// itself as well.
				exitIntent.putExtra("mode", "exit");
				startActivity(exitIntent);
    			finish();
    			return true;
    	}
    	// Returning false lets the framework handle any other item.
    	return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves to the previous page inside the WebView; only when there is none does the
        // default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onStart()
	{
		super.onStart();
		// Paired with activityStop in onStop so the analytics session matches the visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}
 
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onPause(){
	  super.onPause();
	  // JavaScript stays off while paused and is turned back on in onResume; the dialog is
	  // dismissed so it does not stay up over a hidden activity.
	  webview.getSettings().setJavaScriptEnabled(false);
	  if (myProgressDialog != null){
		  if(myProgressDialog.isShowing()){
			  myProgressDialog.dismiss();
		  }
	  }
	}

	@Override
	protected void onResume() {
		super.onResume();
		webview.getSettings().setJavaScriptEnabled(true);
	}
    
	@Override
	public void onDestroy() {
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed before super.onDestroy.
		if (myProgressDialog != null)
			if (myProgressDialog.isShowing())
				myProgressDialog.dismiss();
	    super.onDestroy();
	}
	
}
