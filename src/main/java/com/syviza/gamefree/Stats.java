/*
 * Builds a text summary of the game collection from queries on DbAdapter and WishDb and shows it
 * as HTML in a single TextView. Each query's cursor is read row by row into HTML lines, then
 * closed before the next query runs. A section header is added only when its section produced
 * text. A banner ad is loaded above. Failures in the ad or in the stats are reported to ACRA, and
 * the screen stays open. Tab and menu navigation matches the Settings screen.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.DecimalFormat;

import org.acra.ACRA;

public class Stats extends Activity {
    private static final String TAG = "Stats";
    private AdView myAdView;
    int randomAd = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stats );

		RelativeLayout baselayout = (RelativeLayout)findViewById(R.id.baselayout);	
		App.getTheme(this, baselayout);
		
		setListeners();

		LinearLayout banner = (LinearLayout)findViewById(R.id.banner); 
	        // Emptied before the ad view is added, so the banner holds only the new ad.
	        banner.removeAllViews();

		// The ad has its own try block, so an ad failure is logged and reported but the stats
		// below are still built.
		try {
			myAdView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
			banner.addView(myAdView);

		    	final AdRequest adRequest = new AdRequest();
		    	myAdView.loadAd(adRequest);
		} catch (Exception e) {
			Log.e(TAG, "error loading ad" + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}

		TextView lblStats = (TextView)findViewById(R.id.lblStats);
		Cursor c;
		String strLoaned = "";
		String strCompleted = "";
		String strByPlatform = "";
		String strCategoryAverage = "";
		// Collects the HTML. It is declared outside the try so that the catch can still show
		// whatever was built before an error.
		String strStats = "";
		try {
			DbAdapter db = new DbAdapter(this);
			db.open();
			c = db.getCount();

			// Column 0 is a count, and singular or plural is chosen from it: 1 gives "1 game in
			// your collection", 5 gives "5 games in your collection".
			if (c.moveToFirst() ) {
				do {
					int intCount = c.getInt(0); 
					if (intCount == 1) {
						strStats += intCount + " game in your collection";
					} else {
						strStats += intCount + " games in your collection";
					}
	
				} while (c.moveToNext());
			
			}

			c.close();

			String strWish = "";
			WishDb dbWish = new WishDb(this);
			dbWish.open();
			Cursor cWish;
			cWish = dbWish.getCount();

			if (cWish.moveToFirst() ) {
				do {
					int total = cWish.getInt(0); 
					// A wish-list line is produced only for a total above zero, and strWish is
					// reassigned rather than appended, so the last row's value is used.
					if (total > 0) {		
						if (total == 1) {
							strWish = "<br/><br/>" + total + " game in your wish list";
						} else {
							strWish = "<br/><br/>" + total + " games in your wish list";
						}					
					}
				} while (cWish.moveToNext());
			}
			// Appended after the collection count; it adds nothing when the wish list is empty.
			strStats += strWish;
			cWish.close();
			dbWish.close();
			
			c = db.getAverage();

			if (c.moveToFirst() ) {
				do {
					float fltAverage = c.getFloat(0);
					// "#.00" always prints two decimals but no required integer digit: 3.5 becomes
					// "3.50" and 0.5 becomes ".50".
					DecimalFormat dec = new DecimalFormat("#.00");
					strStats += "<br/><br/>Average rating: " + dec.format(fltAverage) + " stars";
	
				} while (c.moveToNext());
			}
			c.close();

			int intCount = 0;
			c = db.getLoaned();

			if (c.moveToFirst() ) {
				do {
					String strName = c.getString(0);
					// Column 1 is the borrower. Rows whose borrower is blank after trim are
					// skipped and not counted.
					String strTo = c.getString(1).trim();
					if (!strTo.equals("")) {
						strLoaned += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strName + " loaned to " + strTo;
						intCount++;
					}
				} while (c.moveToNext());			
			}
			c.close();

			// The loan list is built first so that its count is known when the bold header is
			// added ahead of it; for example, two loans give "2 games loaned out" followed by two
			// indented lines.
			if (!strLoaned.equals("")) {
				if (intCount == 1) {
					strStats += "<br/><br/><b>" + intCount + " game loaned out</b>";
				} else {
					strStats += "<br/><br/><b>" + intCount + " games loaned out</b>";
				}
				strStats += strLoaned;
			}

			intCount = 0;
			c = db.getFinished();

			if (c.moveToFirst() ) {
				do {
					String strName = c.getString(0);
					int intWatched = c.getInt(1);
					// Only games completed at least once are listed; the count picks "time" or
					// "times".
					if (intWatched > 0) {
						if (intWatched == 1) {
							strCompleted += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strName + ": completed " + intWatched + " time";
						} else {
							strCompleted += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strName + ": completed " + intWatched + " times";
						}
						intCount++;
					}
				} while (c.moveToNext());			
			}

			c.close();

			if (!strCompleted.equals("")) {
				strStats += "<br/><br/><b>Most Completed</b>";
				strStats += strCompleted;
			}

			String strTop = "";
			
			c = db.getTop();
		
			if (c.moveToFirst() ) {
				do {
					String strCategory = c.getString(0); 
					int intNumber = c.getInt(1);
					// An empty category string is shown as "Uncategorized" instead of a blank
					// label.
					if (strCategory.equals("")) {
						if (intNumber == 1) {
							strTop += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: " + intNumber + " game";
						} else {
							strTop += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: " + intNumber + " games";
						}
					} else {
						if (intNumber == 1) {
							strTop += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strCategory + ": " + intNumber + " game";
						} else {
							strTop += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strCategory + ": " + intNumber + " games";
						}
					}
				} while (c.moveToNext());			
			}

			c.close();

			if (!strTop.equals("")) {
				strStats += "<br/><br/><b>Games by Category</b>";
				strStats += strTop;
			}
		
			c = db.getPlatform();

			if (c.moveToFirst() ) {
				do {
					String strPlatform = c.getString(0);
					int intNumber = c.getInt(1);
					// An empty platform string is shown as "Unspecified".
					if (strPlatform.equals("")) {
						if (intNumber == 1) {
							strByPlatform += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: " + intNumber + " game";
						} else {
							strByPlatform += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: " + intNumber + " games";
						}
					} else {
						if (intNumber == 1) {
							strByPlatform += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strPlatform + ": " + intNumber + " game";
						} else {
							strByPlatform += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strPlatform + ": " + intNumber + " games";
						}
					}
				} while (c.moveToNext());			
			}

			c.close();

			if (!strByPlatform.equals("")) {
				strStats += "<br/><br/><b>Games by Platform</b>";
				strStats += strByPlatform;
			}

			c = db.getCategoryAverage();
			// One formatter is shared by every row of this section, with the same two-decimal
			// pattern as the overall average.
			DecimalFormat dec = new DecimalFormat("#.00");

			if (c.moveToFirst() ) {
				do {
					// Column order here is rating first and category second, the reverse of getTop
					// and getPlatform.
					float rating = c.getFloat(0);
					String strCategory = c.getString(1);
					if (strCategory.equals(""))
						strCategoryAverage += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: " + dec.format(rating) + " stars";
					else {
						try {
							strCategoryAverage += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + strCategory + ": " + dec.format(rating) + " stars";
						} catch (Exception e) {
							strCategoryAverage += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unknown: " + dec.format(rating) + " stars";
						}
					}
				} while (c.moveToNext());
			}
			
			c.close();

			if (!strCategoryAverage.equals("")) {
				strStats += "<br/><br/><b>Average Rating by Category</b>";
				strStats += strCategoryAverage;
			}

			db.close();
			// Html.fromHtml turns the br, b and &nbsp; markup into styled line breaks, bold text
			// and indents.
			strStats = "<html><body>" + strStats + "</body></html>";
			lblStats.setText(Html.fromHtml(strStats));
		} catch (Exception e) {
			// On any exception, the partly built string is shown as raw text, not rendered HTML,
			// with the error appended, and the exception goes to ACRA.
			lblStats.setText(strStats + "\n\nError loading stats: " + e.toString());
			ACRA.getErrorReporter().handleException(e);
		}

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
	 * Same routing as the Settings tab bar: tab1 returns to Main with CLEAR_TOP, and the others
	 * open Search, Others and Dashboard.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {

		switch (v.getId()) {
			case R.id.tab1:
				Intent playIntent = new Intent(Stats.this, Main.class);
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent); 
				break;
	
			
			case R.id.tab2:
				Intent searchIntent = new Intent(Stats.this, Search.class);
				searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(searchIntent); 
				break;	
			
			case R.id.tab3:
				Intent infoIntent = new Intent(Stats.this, Others.class);
				infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(infoIntent); 
				break;

			case R.id.tab4:
				Intent myIntent = new Intent(Stats.this , Dashboard.class); 
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent); 
				break;
		}
		}
	};
	
	@Override
    	public boolean onCreateOptionsMenu(Menu menu) {
	
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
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
			exitIntent.putExtra("mode", "exit");
			startActivity(exitIntent); 
			finish();
			return true;
			
    	}
		
		return false;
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
	public void onDestroy() {
		// myAdView stays null if AdView construction threw, hence the check before the ad is torn
		// down ahead of super.onDestroy.
		if (myAdView != null) {
			myAdView.removeAllViews();
			myAdView.destroy();
		}
		super.onDestroy();
	}

}
