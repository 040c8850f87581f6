/*
 * Shows a remote catalog page in a WebView and lets that page send a chosen title and barcode back
 * to the app. loadWeb builds the page URL from the device's ANDROID_ID, Main.VERSION and the
 * stored nickname, then loads it. It also registers ProxyBridge, so page JavaScript can call
 * pBridge.two, which decodes its arguments and opens WishEdit through createNote. The tab views
 * and the options menu move to other screens. Back steps through the WebView's own history before
 * it leaves the activity, and analytics tracking follows the activity's start and stop.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class Others extends Activity{

	private static final int ACTIVITY_CREATE=0;
	private WebView webview;
	private ProgressDialog myProgressDialog = null;
	private String strURL;
	private String Android_ID = "";
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
	  	super.onCreate(savedInstanceState);
    	// requestWindowFeature has to run before setContentView, or the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.others);
	
		// setListeners looks the tabs up with findViewById, so it needs the layout set first.
		setListeners();
		loadWeb();

    }
	
    void loadWeb(){
    	webview = (WebView) findViewById(R.id.webview);
        // Page scripts can only reach pBridge while JavaScript is enabled.
        webview.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every visit fetch the catalog from the network instead of showing a
        // stored copy.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.setVerticalScrollbarOverlay(true);
        
        ProxyBridge pBridge = new ProxyBridge();
        // Exposes ProxyBridge to page scripts as window.pBridge; only methods marked
        // @JavascriptInterface can be called from the page.
        webview.addJavascriptInterface(pBridge, "pBridge");
        
        webview.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        		String htmldata = "<html><head><style type=text/css>body{background-color:#FFFFFF;color:#000000}</style></head><body><form action=''><div style='text-align:center;padding-top:130px;'>Unable to connect to the server<br /><br />Please try again later</div></form></body></html>";
				webview.loadDataWithBaseURL(null, htmldata, "text/html", "UTF-8", null);
        	}
        });
        strURL = "http://catalog.example/game/a101/";

		// add device id, version and nickname
        try{
        	// The ANDROID_ID becomes the key parameter; if the lookup throws, the literal
        	// id_not_found is sent in its place.
        	Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }catch (Exception e){
        	Android_ID = "id_not_found";
        }
        
        // With no saved nickname the default empty string gives a bare "&nickname=" at the end of
        // the URL.
        String strNickPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "");    
	    
        try{
        	// Encoding stops spaces, & or = in a nickname from breaking the query, e.g. "Ann B&C"
        	// becomes "Ann+B%26C"; if encoding throws, the raw nickname is used.
        	strNickPref = URLEncoder.encode(strNickPref, "UTF-8");
        }catch (Exception e){
        	Log.e("History", "encoding error" + strNickPref);
        }
        
        strURL += "?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + strNickPref;
        webview.loadUrl(strURL);
        
    }
    
    /**
     * Page JavaScript calls these methods on a WebView background thread, not on the UI thread.
     */
    public class ProxyBridge {
        @JavascriptInterface
        public void two(String strTitle, String strBarcode){
        	String strDecodedTitle = "";
        	String strDecodedUPC = "";
        	try{
        		strDecodedTitle = URLDecoder.decode(strTitle, "UTF-8");
        		strDecodedUPC = URLDecoder.decode(strBarcode, "UTF-8");
        	}catch (Exception e){
        		strDecodedTitle = strTitle;
        		strDecodedUPC = strBarcode;
        	}
        	
        	createNote(strDecodedTitle, strDecodedUPC);
        }
    
    }; // proxybridge 
    
    /**
     * Opens WishEdit with the title and barcode as the "name" and "upc" extras, started for a
     * result under ACTIVITY_CREATE.
     */
    private void createNote(String strTitle, String strBarcode) 
    {
        Intent i = new Intent(this, WishEdit.class);
        i.putExtra("name", strTitle);
        i.putExtra("upc", strBarcode);
        startActivityForResult(i, ACTIVITY_CREATE);
    }
	
    /**
     * All four tabs share this listener; tab3 has no case, so tapping it on this screen does
     * nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		  public void onClick(View v) {

			    switch (v.getId()) 
		        {

					case R.id.tab1:

						Intent playIntent = new Intent(Others.this, Main.class);
						playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
						// CLEAR_TOP brings an existing Main to the front and removes the
						// activities above it, this one included, instead of stacking a new Main.
						playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						startActivity(playIntent);
						
						break;
					
					case R.id.tab2:

						Intent myIntent = new Intent(Others.this, Search.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
						startActivity(myIntent);
						
						break;
										
			    case R.id.tab4:

			        Intent myIntent4 = new Intent(Others.this, Dashboard.class);
			        myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			        startActivity(myIntent4);
			        
			        break;

			    }
		    } // onclick

	}; // onclicklistener

    
	private void setListeners()
	{
        TextView tab1 = (TextView)this.findViewById(R.id.tab1);
        tab1.setOnClickListener(onClickListener);
        
        TextView tab2 = (TextView)this.findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);
     
        TextView tab3 = (TextView)this.findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);

        TextView tab4 = (TextView)this.findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);

        
	} // setlisteners

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
      
	  // Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
	  menu.add(0, 0, 0, "Home");
      menu.add(0, 1, 0, "Settings");
      menu.add(0, 2, 0, "Exit");
      
      return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {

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
        	// Sends mode=exit to Main, raised by CLEAR_TOP, and finish() closes this screen as
        	// well.
        	exitIntent.putExtra("mode", "exit");
        	startActivity(exitIntent);
        	finish();
            
            return true;

        
        }
        
        // Ids not handled here return false, so the default menu handling still runs.
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the pages visited inside the WebView; only when it has no history does
        // the activity handle the key normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
    
	@Override
	public void onStart() {
	      super.onStart();
	      EasyTracker.getInstance(this).activityStart(this);
	 }
	 @Override
	 public void onStop() {
	       super.onStop();
	       EasyTracker.getInstance(this).activityStop(this);
	 }
    
    @Override
    protected void onPause() {
        super.onPause();
    	// The dialog is dismissed only if it exists and is showing, and any exception from dismiss
    	// is swallowed so pausing always completes.
    	if(myProgressDialog != null) 
    	{
    		if(myProgressDialog.isShowing())
    		{
    			try
    			{
    				myProgressDialog.dismiss();
    			}
    			catch(Exception e)
    			{
    				// ignore
    			}
    		}
    	}
        
    }
    
	@Override
	public void onDestroy() 
	{
    	// The same guarded dismiss runs before super.onDestroy, while the window still exists.
    	if(myProgressDialog != null) 
    	{
    		if(myProgressDialog.isShowing())
    		{
    			try
    			{
    				myProgressDialog.dismiss();
    			}
    			catch(Exception e)
    			{
    				// ignore
    			}
    		}
    	}
    

    	super.onDestroy();

	}
    
}
