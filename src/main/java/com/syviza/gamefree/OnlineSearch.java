/*
 * Shows an online game search page in a WebView. onCreate takes an optional search text and
 * barcode from the launching intent, and loadWeb builds the request URL from the device's Android
 * ID, Main.VERSION, the URL-encoded search text and the barcode. A WebViewClient shows a progress
 * dialog while each page loads and replaces a failed load with a local error page. The page's
 * JavaScript calls back through ProxyBridge to open ItemEdit or WishEdit filled in with a name and
 * UPC. The Back key steps through the WebView history before leaving the screen.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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

public class OnlineSearch extends Activity {

	/**
	 * Created in loadWeb and shown and hidden by the WebViewClient; onPause and onDestroy dismiss
	 * it if it is still showing.
	 */
	private ProgressDialog myProgressDialog = null;	
	private WebView webview;
	/**
	 * Search and barcode default to empty strings, so the URL always carries both parameters even
	 * without extras.
	 */
	private String Android_ID="", strSearch="", strBarcode="";
	
    /**
     * Shared by the four tab views wired in setListeners. Only the Main tab clears the screens
     * above an existing Main; the others push a new screen without animation.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
          switch (v.getId()) {
          case R.id.tab1:
        	  Intent playIntent = new Intent(OnlineSearch.this, Main.class);
        	  playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	  playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	  OnlineSearch.this.startActivity(playIntent);
              break;
          case R.id.tab2:
        	  Intent searchIntent = new Intent(OnlineSearch.this, Search.class);
        	  searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          	  OnlineSearch.this.startActivity(searchIntent);
 	          break;	
          case R.id.tab3:
        	  Intent myIntent = new Intent(OnlineSearch.this, Others.class);
        	  myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          	  OnlineSearch.this.startActivity(myIntent);
              break;
          case R.id.tab4:
        	  Intent myIntent4 = new Intent(OnlineSearch.this, Dashboard.class);
        	  myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          	  OnlineSearch.this.startActivity(myIntent4);
	          break;	
          }
        }
      };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.onlinesearch);
		// set listeners
	    setListeners();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	if (extras.getString("search")!=null){
        		strSearch = extras.getString("search");
        	}
        	if (extras.getString("barcode")!=null){
        		strBarcode = extras.getString("barcode");
        	}
        }
        // loadWeb must run after the extras are read because it builds the URL from strSearch and
        // strBarcode.
        loadWeb();
    }  // END onCreate

    void loadWeb() {  
        // set title
        myProgressDialog = new ProgressDialog(this);
        myProgressDialog.setIcon(R.drawable.dialog);
        myProgressDialog.setTitle("Search Games");
        myProgressDialog.setMessage("Contacting Game Server...");
        
        webview = (WebView) findViewById(R.id.webview);
        // allow JavaScript
        webview.getSettings().setJavaScriptEnabled(true);
        // don't cache pages
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.setVerticalScrollbarOverlay(true);
        // bridge
        ProxyBridge pBridge = new ProxyBridge();
        // The page's JavaScript reaches the bridge object under the name pBridge and calls its
        // @JavascriptInterface methods two and three.
        webview.addJavascriptInterface(pBridge,  "pBridge");
        // keep links inside the WebView and show progress
        webview.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            // Errors from showing or dismissing the dialog are ignored, so a page event that
	            // arrives when the dialog can't be shown or dismissed does not crash the activity.
	            try {
				    myProgressDialog.show();
	            } catch (Exception ex) {
                    // don't do anything
	            }
	        }	        
            @Override
            public void onPageFinished(WebView view, String url) {           	
            	if (myProgressDialog.isShowing()) {
	                try {
	                    myProgressDialog.dismiss();
	                } catch (Exception ex) {
	                    // don't do anything
	                }
            	}
            }	        
            @Override
            public void onReceivedError(WebView view, int errorCode,  
            String description, String failingUrl) {  
                // html data, mime type, encoding  
            	String htmldata = 
            			"<html><head>" +
            			"<style type=text/css>body{background-color:#FFFFFF;color:#000000}</style>" +
            			"</head>" +
            			"<body><form action=''>" +
            			"<div style='text-align:center;padding-top:130px;'>" +
            			"Unable to connect to the server<br /><br />Please try again later</div>" +
            			"</form></body></html>";
            	// On any load error the page is replaced with an inline white page saying the
            	// server can't be reached, with no base URL or history URL given.
            	webview.loadDataWithBaseURL(null, htmldata, "text/html", "UTF-8", null);
            }           
        }); // end set client
        
        String strURL = "http://games.example/game/a101/" + "onlineSearch?key=";
        
        // get android id
		try {
			// If the Android ID can't be read, the text "id_not_found" is sent in its place.
			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e1) {
			Android_ID = "id_not_found";
		}
  		try{
  			// Only the search text is URL-encoded, so "mario kart" is sent as "mario+kart". If
  			// encoding fails, the text is sent as it was and the failure is logged. The barcode is
  			// appended as given.
  			strSearch = URLEncoder.encode(strSearch, "UTF-8");
  		} catch (Exception e){
			Log.e("OnlineSearch", "decoding error" + strSearch);
  		}
		strURL = strURL + Android_ID + "&version=" + Main.VERSION 
				 + "&search=" + strSearch + "&code=" + strBarcode;

        webview.loadUrl(strURL);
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
    
    
    // ===================================================================    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
        menu.add(Menu.NONE, 0, Menu.NONE, "Home");
    	menu.add(Menu.NONE, 1, Menu.NONE, "Settings");
    	menu.add(Menu.NONE, 2, Menu.NONE, "Exit");
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // home
        case 0:
    	    Intent homeIntent = new Intent(OnlineSearch.this, Main.class);
    	    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(homeIntent);
    	    return true;
        // settings
        case 1:
    	    Intent settingsIntent = new Intent(OnlineSearch.this, Settings.class);
    	    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	    startActivity(settingsIntent);
    	    return true;    		
        // exit
        case 2:	
    	  // Exit returns to Main with the "mode" extra set to "exit", clearing the screens above
    	  // it, and finishes this one.
    	  Intent exitIntent = new Intent(OnlineSearch.this, Main.class);
    	  exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	  exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	  exitIntent.putExtra("mode", "exit");
    	  startActivity(exitIntent);
    	  finish();
    	  return true;    		
        }
        return false;
    }
    
    // ===================================================================    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps back in the WebView's own history; only when there is no earlier page
        // does the key reach the default activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
        	webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity tracking starts here and stops in onStop.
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
	    // The dialog is dismissed whenever the screen pauses, and any error from dismissing it is
	    // ignored.
	    if(myProgressDialog != null && myProgressDialog.isShowing()) {
	    	try {
	            // dismiss popup
	            myProgressDialog.dismiss();
	    	} catch (Exception ex) {
	            // don't do anything
	    	}
	    }			
    }
    
    @Override
    public void onDestroy() {
    	// The same guarded dismissal runs before teardown in case onPause did not close the
    	// dialog.
    	if(myProgressDialog != null && myProgressDialog.isShowing()) {
    		try {
	            // dismiss popup
	            myProgressDialog.dismiss();
    		} catch (Exception ex) {
	            // don't do anything
    		}
    	}
    	super.onDestroy();
    }
    
    /**
     * Both methods are called from the page's JavaScript with a URL-encoded item name and UPC.
     * They decode both as UTF-8 and pass them to an edit screen as the "name" and "upc" extras.
     */
    public class ProxyBridge {
        
    	@JavascriptInterface
        public void two(String strItem, String strUPC)
        {
            // Decoding and launch share one try block, so if decoding fails ItemEdit does not open
            // and the error is only logged.
            try {	    				
	    		// decode
	    	    String strDecoded=URLDecoder.decode(strItem, "UTF-8");
	    	    String strDecodedUPC=URLDecoder.decode(strUPC, "UTF-8");
	    		Intent myIntent = new Intent(OnlineSearch.this, ItemEdit.class);
	    		// populate data
	    		myIntent.putExtra("name", strDecoded);
	    		myIntent.putExtra("upc", strDecodedUPC);
	    		OnlineSearch.this.startActivity(myIntent);  
    		} catch (Exception e2) {
	    	    Log.e("OnlineSearch",e2.toString());
    		}
    	}
        
    	@JavascriptInterface
        public void three(String strItem, String strUPC)
        {
    		// Here a decoding failure falls back to the raw arguments, so WishEdit still opens
    		// with the undecoded text.
    		String strDecoded, strDecodedUPC;
    		
    		// decode
    		try {
	    	    strDecoded=URLDecoder.decode(strItem, "UTF-8");
	    	    strDecodedUPC=URLDecoder.decode(strUPC, "UTF-8");
    		}  catch (Exception e){
	    	    strDecoded=strItem;
	    	    strDecodedUPC=strUPC;
    		}
    		
            try {	    				
	    		Intent myIntent = new Intent(OnlineSearch.this, WishEdit.class);
	    		// populate data
	    		myIntent.putExtra("name", strDecoded);
	    		myIntent.putExtra("upc", strDecodedUPC);
	    		OnlineSearch.this.startActivity(myIntent);  
    		} catch (Exception e2) {
	    	    Log.e("OnlineSearch",e2.toString());
    		}
    	}

    }    
}
