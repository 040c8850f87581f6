/*
 * Shows a server web page for posting a game entry, built from the launching intent's extras.
 * onCreate copies the upc, puid, title, rating and note extras, sets photo to "server" and calls
 * loadWeb. loadWeb enables JavaScript with caching off and shows a progress dialog while each page
 * loads. It replaces a failed load with an inline error page and registers ProxyBridge so page
 * script can close the screen. The back key first walks the web history, and JavaScript is
 * switched off while paused and on again on resume.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLEncoder;

public class FbWeb extends Activity {
	//Web Info
	private String strURL;
	private WebView webview;
    private ProgressDialog myProgressDialog = null;
    private ProgressDialog myProgressDialog2 = null;
    /**
     * All query values default to an empty string, so every parameter appears in the URL even when
     * an extra is missing.
     */
    private String puid = "";
    private String strBarcode = "";
    private String photo = ""; 
    private String title = "";
    private String rating = "";
    private String note = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
		//Remove Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fbweb);

        final Bundle extras = getIntent().getExtras();
        // With no extras at all, the page is still requested with empty values.
        if(extras !=null)
        {
	        if (extras.getString("upc") != null)
	        {
	        	strBarcode = extras.getString("upc");
	        }
	        if (extras.getString("puid") != null)
	        {
	        	puid = extras.getString("puid");
	        }
	        if (extras.getString("title") != null)
	        {
	        	title = extras.getString("title");
	        }
	        if (extras.getString("rating") != null)
	        {
	        	rating = extras.getString("rating");
	        }
	        if (extras.getString("note") != null)
	        {
	        	note = extras.getString("note");
	        }
        }
        // Always "server", whatever the intent carries.
        photo = "server";
        loadWeb(); 
    }
	
    void loadWeb()
    {
    	myProgressDialog = new ProgressDialog(FbWeb.this);
		myProgressDialog.setIcon(R.drawable.dialog);
		myProgressDialog.setTitle("Game Collection");
		myProgressDialog.setMessage("Contacting Game Server...");

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// Every load goes to the network and never uses a cached page.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setVerticalScrollbarOverlay(true);

		//Add in The Java to Javascript Bridge
		final ProxyBridge pBridge = new ProxyBridge();
		// Page script reaches this object as "pBridge", and only methods annotated with
		// JavascriptInterface are callable from it.
		webview.addJavascriptInterface(pBridge,  "pBridge");
		webview.setWebViewClient(new WebViewClient() {
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				try
				{
					myProgressDialog.show();
				}
	      		catch (Exception e)
	      		{
	      			
	      		}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if (myProgressDialog.isShowing())
				{
					try
					{
						myProgressDialog.dismiss();
					}catch (Exception e){}
				}
			}

			@Override	
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the failed page with a static message loaded with no base URL.
				String htmldata = "<html><head><style type=text/css>body{background-color:#FFFFFF;color:#000000}</style></head><body><form action=''><div style='text-align:center;padding-top:130px;'>Unable to connect to the server<br /><br />Please try again later</div></form></body></html>";
				webview.loadDataWithBaseURL(null, htmldata, "text/html", "UTF-8", null);
			}	
		});	
		
		//Make URL Safe
		try
		{
			// Only title, rating and note are encoded; for example "Zelda & Link" becomes
			// "Zelda+%26+Link". The barcode and puid are appended as given, and if encoding
			// throws, any remaining values stay unencoded.
			title = URLEncoder.encode(title,"UTF-8");
			rating = URLEncoder.encode(rating,"UTF-8");
			note = URLEncoder.encode(note,"UTF-8");
		}catch (Exception e){}
		
		strURL = "http://gameserver.example/game/a101/fbPost?note=" + note;
		strURL += "&barcode=" + strBarcode;
		strURL += "&title=" + title;
		strURL += "&rating=" + rating;
		strURL += "&puid=" + puid;
		strURL += "&photo=" + photo;
		webview.loadUrl(strURL);   	
    }

	//Define menu items
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}
	
	//Respond to Menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    //Handle item selection
	    switch (item.getItemId()) {
	    case 0:
	        Intent homeIntent = new Intent(this, Main.class);
        	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(homeIntent);
          	return true;
	    case 1:
	    	//Load Preferences Screen
	        Intent settingsIntent = new Intent(this, Settings.class);
        	settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	startActivity(settingsIntent);
	        return true;
	    case 2:
        	Intent exitIntent = new Intent(this, Main.class);
        	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	exitIntent.putExtra("mode", "exit");
        	startActivity(exitIntent);
        	finish();
	        return true;
	    default:
	        return false;
	    }
	}
	
	@Override // This makes the back button go back to previous web page
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through the page history while there is one and only then falls through to
	    // the default back behaviour.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
	    	webview.goBack();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
	@Override
    protected void onPause() {
        super.onPause();
        // JavaScript stays off while the activity is paused; onResume turns it back on.
        webview.getSettings().setJavaScriptEnabled(false);
        if (myProgressDialog != null && myProgressDialog.isShowing())
		{
			try
			{
				  myProgressDialog.dismiss();
			}catch (Exception e){}
		}
        if (myProgressDialog2 != null && myProgressDialog2.isShowing())
		{
			try
			{
				  myProgressDialog2.dismiss();
			}catch (Exception e){}
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		webview.getSettings().setJavaScriptEnabled(true);
	}
	
	//Java Bridge from JavaScript to Java
	public class ProxyBridge {
	    @JavascriptInterface
		public void back()
	    {
  			// Called from page script to close this screen.
  			finish();
	    }
   }

  @Override
  public void onDestroy()
  {
	if (myProgressDialog != null && myProgressDialog.isShowing())
  	{
  		try
  		{
  			  myProgressDialog.dismiss();
  		}catch (Exception e){}
  	}
	// Checks the second dialog's reference before running the same dismissal on the first dialog.
	if (myProgressDialog2 != null && myProgressDialog.isShowing())
  	{
  		try
  		{
  			  myProgressDialog.dismiss();
  		}catch (Exception e){}
  	}
    super.onDestroy();
  }
  
  //Google Analytics
  @Override
  public void onStart() {
	super.onStart();
	EasyTracker.getInstance(this).activityStart(this);
  }

  @Override
  public void onStop() {
    // Tracking is stopped before super.onStop(), the reverse order of onStart.
    EasyTracker.getInstance(this).activityStop(this);
	super.onStop();
  }
}
