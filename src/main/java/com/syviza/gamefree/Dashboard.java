/*
 * Runs the tools dashboard: a grid of buttons that start other screens, a sponsor button, and a
 * WebView panel. onCreate wires every button and configures the WebView client. Each onResume
 * reloads strURL through loadWeb, and onPause turns JavaScript off. The isError flag is shared by
 * loadWeb, which clears it before each load, and by the WebView callbacks, which keep the panel
 * hidden once a load fails. Two dialogs, upgrade and sponsor, are kept in fields so the lifecycle
 * methods can dismiss them. The tab bar and the options menu navigate in the same way as the other
 * screens.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Random;

import org.acra.ACRA;

public class Dashboard extends Activity {
	/**
	 * Assigned inside onCreate's try block and then used by onResume, onPause and onDestroy.
	 */
	private WebView webview;
	private AlertDialog myAlertDialog = null;
	private AlertDialog alertAppwall = null;
	/**
	 * The page loadWeb shows on every resume; links tapped inside it are not followed in the view.
	 */
	String strURL = "http://gamelist.example/game/a101/dash?p=0&t=0";
	int intTheme = 0;
	private static final String TAG = "Dashboard";
	/**
	 * Set by onReceivedError and read by onPageFinished to keep the view hidden; loadWeb clears it.
	 */
	private boolean isError = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.dashboard);
		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this,baselayout);
		setListeners();
		
		
		// Appwall
		Button btnAppwall = (Button) findViewById(R.id.btn_appwall);
		// nextInt(8) returns 0 to 7, so randomIcon is 1 to 8, each picking its own drawable. The
		// four labels repeat, so 1 and 5, 2 and 6, 3 and 7, and 4 and 8 share text. For example,
		// nextInt giving 0 makes randomIcon 1, which falls through every test to the final else
		// with btn_appwall1.
		Random r = new Random();
		int randomIcon = r.nextInt(8) + 1;
		if (randomIcon == 8) {
        	Drawable myImg = getResources().getDrawable(R.drawable.btn_appwall8);
        	// The icon sits above the button text and uses the drawable's own size as its bounds.
        	btnAppwall.setCompoundDrawablesWithIntrinsicBounds(null, myImg, null, null);
        	btnAppwall.setText("Today's Free Apps...");
		} else {
			if (randomIcon == 7) {
				Drawable myImg = getResources().getDrawable(R.drawable.btn_appwall7);
				btnAppwall.setCompoundDrawablesWithIntrinsicBounds(null, myImg, null, null);
				btnAppwall.setText("Download New Apps...");
			} else {
				if (randomIcon == 6) {
					Drawable myImg = getResources().getDrawable(R.drawable.btn_appwall6);
					btnAppwall.setCompoundDrawablesWithIntrinsicBounds(null, myImg, null, null);
					btnAppwall.setText("Get Free Apps..");
				} else {
					if (randomIcon == 5) {
						Drawable myImg = getResources().getDrawable(R.drawable.btn_appwall5);
						btnAppwall.setCompoundDrawablesWithIntrinsicBounds(null, myImg, null, null);
						btnAppwall.setText("Support This App...");
					} else {
						if (randomIcon == 4) {
							Drawable myImg = getResources().getDrawable(R.drawable.btn_appwall4);
							btnAppwall.setCompoundDrawablesWithIntrinsicBounds(null, myImg, null, null);
							btnAppwall.setText("Today's Free Apps...");
						} else {
							if (randomIcon == 3) {
								Drawable myImg = getResources().getDrawable(R.drawable.btn_appwall3);
								btnAppwall.setCompoundDrawablesWithIntrinsicBounds(null, myImg, null, null);
								btnAppwall.setText("Download New Apps...");
							} else {
								if (randomIcon == 2) {
									Drawable myImg = getResources().getDrawable(R.drawable.btn_appwall2);
									btnAppwall.setCompoundDrawablesWithIntrinsicBounds(null, myImg, null, null);
									btnAppwall.setText("Get Free Apps..");
								} else {
									Drawable myImg = getResources().getDrawable(R.drawable.btn_appwall1);
									btnAppwall.setCompoundDrawablesWithIntrinsicBounds(null, myImg, null, null);
									btnAppwall.setText("Support This App...");
								}
							}
						}
					}
				}
			}
        }
		
		// buttons
        Button btnSettings = (Button) findViewById(R.id.btn_settings);
        Button btnStats = (Button) findViewById(R.id.btn_stats);
        Button btnExport = (Button) findViewById(R.id.btn_export);
        Button btnImport = (Button) findViewById(R.id.btn_import);
        Button btnBulkscan = (Button) findViewById(R.id.btn_bulkscan);
        
        Button btnCsvExport = (Button) findViewById(R.id.btn_csvexport);
        Button btnMy = (Button) findViewById(R.id.btn_my);
        Button btnAbout = (Button) findViewById(R.id.btn_about);
        
        Button btnDelete = (Button) findViewById(R.id.btn_delete);
        Button btnFilter = (Button) findViewById(R.id.btn_filter);
        Button btnWish = (Button) findViewById(R.id.btn_wish);
        Button btnRate = (Button) findViewById(R.id.btn_rate);
        Button btnCategories = (Button) findViewById(R.id.btn_categories);
        
        Button btnNew = (Button) findViewById(R.id.btn_new);
        Button btnRandom = (Button) findViewById(R.id.btn_random);
        Button btnWhy = (Button) findViewById(R.id.btn_why);
        
       
        btnAppwall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Kept in its own field, so that onDestroy can dismiss it.
				alertAppwall = new AlertDialog.Builder(Dashboard.this).create();
				alertAppwall.setIcon(R.drawable.dialog);
				alertAppwall.setTitle("Help Support This App");
				alertAppwall.setMessage("Please support this app and help keep it free by trying out an app from our sponsors");
		        
	        	alertAppwall.setButton(DialogInterface.BUTTON_POSITIVE,"View Free Apps", new DialogInterface.OnClickListener() {
	      		  public void onClick(DialogInterface dialog, int whichButton) {
        			if (alertAppwall.isShowing()) {
        				alertAppwall.dismiss();
        			}
        			
        			// The dialog is closed first, and then the AppBrain interstitial is requested
        			// with this activity as its host.
        			AppBrain.getAds().showInterstitial(Dashboard.this);
	      		  }});
	        	
	        	alertAppwall.show();
				
			}
		});
        // Each navigation button below starts its screen with no transition animation and does not
        // finish the dashboard, so Back returns here.
        btnWhy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, Why.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, PickRandom.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, WhatsNew.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnCategories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Category editing is gated in this build, and showUpgrade explains why.
				showUpgrade();
			}
		});
        btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Toast msg = Toast.makeText(Dashboard.this, "Let me know what to improve in the next update by leaving a comment on this app's page in the Play Store. Thanks!", Toast.LENGTH_LONG);
		        
	        	// Centres the toast, halves its current horizontal offset and keeps the vertical
	        	// one.
	        	msg.setGravity(Gravity.CENTER, msg.getXOffset() /2, msg.getYOffset());
	        	msg.show(); 
				
				// After the toast, the store page of this free app opens so the user can leave a
				// review.
				String strLink = "market://details?id=com.syviza.gamefree";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strLink));
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnWish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, Wishlist.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, Filter.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, Delete.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, Settings.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, Stats.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, ExportServer.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, ImportServer.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnBulkscan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, Bulk.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnCsvExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, CsvExport.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnMy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, History.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Dashboard.this, About.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			}
		});
        
        // Any exception during WebView setup goes to ACRA, and onCreate still completes.
        try {
        	webview = (WebView) findViewById(R.id.webview);
        	webview.getSettings().setJavaScriptEnabled(true);
        	webview.setWebViewClient(new WebViewClient() {
        		@Override
        		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        			Toast.makeText(getApplicationContext(), "Opening browser...", Toast.LENGTH_LONG).show();

                    Uri uri = Uri.parse("http://gamelist.example/game/a101/dash?p=0&browser=1&t=0");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
        		}
        		
        		@Override
        		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        			// The view is hidden at once, and the flag keeps it hidden because
        			// onPageFinished can still run for the failed load.
        			view.setVisibility(View.GONE);
        			isError = true;
        		}
        		
        		@Override
        		public void onPageFinished(WebView view, String url) {
        			// The panel becomes visible only if no error was reported since loadWeb last
        			// cleared the flag.
        			if (isError) {
        				view.setVisibility(View.GONE);
        			} else {
        				view.setVisibility(View.VISIBLE);
        			}
        		}
        	});
        	
        } catch (Exception e) {
			ACRA.getErrorReporter().handleException(e);
		}
    }

    
    /**
     * Same upgrade dialog as the CSV screen, worded for category editing, and stored in
     * myAlertDialog so onPause and onDestroy can close it.
     */
    private void showUpgrade() {
    	myAlertDialog  = new AlertDialog.Builder(this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Not Available in Free Version");
		myAlertDialog.setMessage("Editing Categories is not available in the free version of this app.\n\n" +
				"Please purchase the full version to use this feature. (plus, the paid version has no ads!)\n\n" +
				"Note: If you buy the full version, you don't need to re-enter your games. Just backup your games from the" +
				" free version under Tools and restore them in the paid version.");
		
		myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (myAlertDialog.isShowing()) {
					myAlertDialog.dismiss();
				}
			}
		});
		myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"More Info", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setData(Uri.parse("market://details?id=com.syviza.game"));
				startActivity(intent);
			}
		});
        myAlertDialog.show();
	}
    
    
/**
 * Clearing isError before loadUrl stops an earlier failure from hiding a page that now loads. When
 * the call comes from onResume it is already on the UI thread, so runOnUiThread runs the block
 * immediately.
 */
private void loadWeb() {
	try {
		runOnUiThread(new Runnable() {
			public void run() {
		  	  		isError = false;
		  	  		webview.loadUrl(strURL);
			}
		});
	} catch (Exception e) {
		Log.e(TAG, e.getMessage());
		ACRA.getErrorReporter().handleException(e);
	}
}
    
    
    /*
	* ##### Tab Listeners
	*/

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
	 * Tab 4 starts another Dashboard on top of this one without clear flags, so repeated taps
	 * stack instances.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
				Intent i = new Intent(Dashboard.this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			case R.id.tab2:
				i = new Intent(Dashboard.this, Search.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			case R.id.tab3:
				i = new Intent(Dashboard.this, Others.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			case R.id.tab4:
				i = new Intent(Dashboard.this, Dashboard.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			}
		}
	};

	/*
	 * #### Menu methods
	 */
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0 to 2 must match the cases in onOptionsItemSelected.
    	menu.add(0, 0, 0, "Home");
    	menu.add(0, 1, 0, "Settings");
    	menu.add(0, 2, 0, "Exit");
        return true;
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
		{
			Intent i = new Intent(this, Main.class);
	  		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	  		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		}
        case 1:
		{
			Intent i = new Intent(this, Settings.class);
	  		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			return true;
		}
        case 2:  
		{
			// Exit goes back to Main with CLEAR_TOP and the "exit" mode extra, then finishes the
			// dashboard.
			Intent i = new Intent(this, Main.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("mode", "exit");
			startActivity(i);
			finish();
			return true;
		}
        }
        return false;
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// The panel is reloaded on every return to the foreground, and JavaScript, which onPause
		// turned off, is turned back on.
		loadWeb();
		webview.getSettings().setJavaScriptEnabled(true);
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
		
		// Stops scripts on the page from running while the dashboard is not in the foreground.
		webview.getSettings().setJavaScriptEnabled(false);

		// Only the upgrade dialog is dismissed here. The app-wall dialog is dismissed in onDestroy.
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Both dialogs are closed before the window goes away, because a dialog still showing at
		// that point would outlive its activity.
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}
		if (alertAppwall != null && alertAppwall.isShowing()) {
			alertAppwall.dismiss();
		}
		if (webview != null) {
			// The WebView's child views are removed and the view is destroyed before
			// super.onDestroy. After destroy it must not be used again, and the activity is
			// ending, so it is not.
			webview.removeAllViews();
			webview.destroy();
		}
		super.onDestroy();
		
	}
}
