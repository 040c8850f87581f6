/*
 * Shows the local collection's search results as a list. onCreate reads a search text or barcode
 * from the launching intent. fillData queries DbAdapter for matching rows and builds parallel
 * lists of titles, detail lines, ratings and row ids, and IconicAdapter draws each row from those
 * lists by position. Tapping a row saves its position in the default shared preferences and opens
 * ItemView with that row's id, and onResume reads the saved position back to restore the scroll. A
 * bottom tab bar and an options menu lead to other screens, and a banner ad is loaded below the
 * list.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Locale;

import org.acra.ACRA;

public class MySearch extends ListActivity {
	private static final String TAG = "MySearch";
	/**
	 * matches, arrDetails and arrRatings always grow together, so they share indexes with the list
	 * rows; arrIDs holds one id per real row and stays empty for the no-match placeholder.
	 */
	ArrayList<String> matches, arrDetails,  arrCompleted, arrIDs;
	ArrayList<Float> arrRatings;
	static boolean bMatch=false;
	/**
	 * Set when a search returns nothing, so the adapter hides the rating bar on the placeholder
	 * row.
	 */
	private boolean bIntro=false;
	int intSort;
	TextView selection;
    private String strSearch = "", strPassword, strBarcode="";
    
    // for settings
    private SharedPreferences prefs;
	
	//ad
    private AdView myAdView;
    /**
     * intSelected holds the list position last stored under "selectedsearch".
     */
    int randomAd=1, intSelected; 
    /**
     * Shared by the four tab views wired in setListeners. The Main tab adds
     * FLAG_ACTIVITY_CLEAR_TOP so an existing Main is brought forward with the screens above it
     * removed, while the other tabs push a new screen.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
          switch (v.getId()) {
          case R.id.tab1:
        	  Intent myIntent1 = new Intent(MySearch.this, Main.class);
        	  myIntent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	  myIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	  MySearch.this.startActivity(myIntent1);
        	  break;
          case R.id.tab2:
              Intent myIntent = new Intent(MySearch.this, Search.class);
              myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              MySearch.this.startActivity(myIntent);
              break;
          case R.id.tab3:
        	  Intent myIntent3 = new Intent(MySearch.this, Others.class);
              myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              MySearch.this.startActivity(myIntent3);
              break;
          case R.id.tab4:
        	  Intent myIntent4 = new Intent(MySearch.this, Dashboard.class);
              myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
              MySearch.this.startActivity(myIntent4);
              break;
          }
        }
      };
    
  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mysearch);
		
		// set theme
		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getListTheme(this, baselayout);

		// set divider
		App.getListDivider(this, getListView());
		getListView().setDividerHeight(1);
		
        // The lists must exist before fillData, which only clears and refills them.
        matches = new ArrayList<String>();
		arrDetails = new ArrayList<String>();
    	arrRatings = new ArrayList<Float>();
    	
        // A barcode extra takes priority over the search text in fillData; with neither extra,
        // both stay empty and the text search runs with an empty string.
        Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	if (extras.getString("search")!=null){
	    		strSearch = extras.getString("search");
	    		
	    		AdMediator.doCensor(strSearch.toLowerCase(Locale.US).trim()).trim();
	    	}
	    	if (extras.getString("barcode")!=null){
	    		strBarcode = extras.getString("barcode");
	    	}
	    }

        fillData();
        
        // set listeners
        setListeners();

        //Create a banner ad. This call requires internet.
		LinearLayout banner=(LinearLayout)findViewById(R.id.banner);
		// Old views are cleared from the banner container before the ad view is added. A failure
		// creating or loading the ad is logged and sent to ACRA's error reporter instead of
		// stopping the screen.
		banner.removeAllViews();

            try {
                myAdView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
                banner.addView(myAdView);
                AdRequest adRequest = new AdRequest();		
                myAdView.loadAd(adRequest);                		
            }
            catch(Exception e){ 
            	Log.e(TAG, "error loading ad" + e.getMessage());
            	ACRA.getErrorReporter().handleException(e);
            }
    }
    
    /** Loads the matching items into the list */
    private void fillData() {
     	// fillData runs again from onActivityResult, so the display lists are emptied first, while
     	// arrIDs is replaced with a new list.
     	matches.clear();	
    	arrDetails.clear();
    	arrRatings.clear();
    	
       arrIDs = new ArrayList<String>();
		DbAdapter db = new DbAdapter(this);
		db.open();
     	Cursor c;
     	// An empty barcode means a text search; any other value looks items up by barcode.
     	if (strBarcode.equals("")){
        	c = db.getItemsSearch(strSearch);
     	} else {
     		c = db.getItemsBarcode(strBarcode);
     	}
		if (c != null) {
			if (c.moveToFirst()) {
			do {
					// Columns are read by position (0 id, 1 name, 3 category, 4 rating, 7 note, 8
					// completion count, 10 loaned to, 11 platform, 12 location), so these indexes
					// must follow the column order of DbAdapter's queries.
					String strName = c.getString(1);
					String strCategory = c.getString(3);
					int intWatched = c.getInt(8);
					String strNote = c.getString(7);
					float fltRating = c.getFloat(4);
					String strLoaned = c.getString(10);
					String strPlatform = c.getString(11);
					String strLocation = c.getString(12);
					String strExcerpt, strDetails="", strTitle = strName;
					
					matches.add(strTitle);
					arrRatings.add(fltRating);

					// Detail parts are joined in a fixed order, each ending in ". ". For example,
					// platform "PC", category "RPG" and a count of 2 give "PC. RPG. Completed 2
					// times. ".
					if (!strPlatform.equals("")){
						strDetails = strDetails + strPlatform + ". ";
					}
					if (!strCategory.equals("")){
						strDetails = strDetails + strCategory + ". ";
					}
					if (strLoaned!=null && !strLoaned.equals("")){
						strDetails = strDetails + "Loaned to " + strLoaned + ". ";
					}
					if (strLocation!=null && !strLocation.equals("")){
						strDetails = strDetails + "Location: " + strLocation + ". ";
					}
					// A count of -1 leaves the completion text out, and a count of 1 uses the
					// singular form.
					if (intWatched!=-1) {
						if (intWatched==1){
							strDetails = strDetails + "Completed 1 time.";
						} else {
							strDetails = strDetails + "Completed " + intWatched + " times. ";
						}
					}
					// A note longer than 46 characters becomes its first 45 characters, trimmed,
					// plus "..", while a 46-character note is kept whole. The excerpt goes on its
					// own line after any other details.
					if (strNote.length() > 46){
						strExcerpt = strNote.substring(0, 45).trim() + "..";
					} else {
						strExcerpt = strNote;
					}
					if (!strExcerpt.equals("")){
						if (strDetails.equals("")){
							strDetails = strDetails + strExcerpt;
						} else {
							strDetails = strDetails + "\n" + strExcerpt;
						}
					}
					arrDetails.add(strDetails);
					
					// Added last so that arrIDs lines up by index with the other three lists.
					arrIDs.add(c.getString(0));
				}
			while (c.moveToNext());
			}
			
			c.close();
			db.close();
				
			// With no rows, a single placeholder entry fills the list and arrIDs stays empty,
			// which onListItemClick uses to ignore taps on it.
			if (matches.size()==0){
				bIntro=true;
				matches.add("No matches found.  Please try a different search.");				
				arrDetails.add("");
				arrRatings.add(0.0f);
			}
    	
				// list
				setListAdapter(new IconicAdapter(this));	
				
			}
    }
    
    
    public void onListItemClick(ListView parent, View v, int position, long id) {
	    	if (arrIDs.size()==0){
		    	// do nothing	
	    	} else {
	    		// An id of a single space marks a header row, which opens nothing.
	    		String strIndex = arrIDs.get(position);
	
	    		if (strIndex.equals(" ")){
	    			// do nothing
	    		} else {
	 				// store index
	 				SharedPreferences.Editor editor = prefs.edit();
	 				// The tapped position is saved so onResume can scroll back to it on return.
	 				// prefs is assigned in onResume, which runs before any row can be tapped.
	 				editor.putInt("selectedsearch", position);
	 				editor.commit();
	
	 				// ItemView receives the id as a long under "_id".
	 				long lngIndex = Long.parseLong(strIndex);
	 				Intent i = new Intent(this, ItemView.class);
	 					i.putExtra("_id", lngIndex);
	 					startActivity(i);
	 				}	
	    	}
    }
    
	/**
	 * Draws each row from the activity's parallel lists at the same position, so all of them must
	 * stay aligned with matches, the adapter's backing list.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;
		
		IconicAdapter(Activity context) {
			super(context, R.layout.row, matches);
			this.context=context;
		}
	
		public View getView(int position, View convertView,
												ViewGroup parent) {
			LayoutInflater inflater=context.getLayoutInflater();
			// A fresh row is inflated on every call, and convertView is not reused.
			View row=inflater.inflate(R.layout.row, null);
	
			TextView label=(TextView)row.findViewById(R.id.label);
			TextView details=(TextView)row.findViewById(R.id.details);
			RatingBar list_ratingbar=(RatingBar)row.findViewById(R.id.list_ratingbar);
			ImageView icon=(ImageView)row.findViewById(R.id.icon);
			
			if (bIntro){
				list_ratingbar.setVisibility(View.INVISIBLE);
			}
			label.setText(matches.get(position));			
			details.setText(arrDetails.get(position));
			list_ratingbar.setRating(arrRatings.get(position));
			// Row 0 keeps the icon the row layout defines. Later rows get a blank icon when their
			// id is a single space and the list icon otherwise.
			if (position==0){
				// do nothing
			} else {
				// check if it's a header
				if (arrIDs.get(position).equals(" ")){
					icon.setImageResource(R.drawable.blank);
				} else {
						icon.setImageResource(R.drawable.list);
				}
			}
			return(row);
		}
	}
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
        case 0:
      		    Intent homeIntent = new Intent(MySearch.this, Main.class);
      		    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      		    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      		    startActivity(homeIntent);
      		    return true;
        case 1:
      		    Intent settingsIntent = new Intent(MySearch.this, Settings.class);
      		    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      		    startActivity(settingsIntent);
      		    return true;
        case 2:	
      		    // Exit returns to Main with the "mode" extra set to "exit", clearing the screens
      		    // above it, and finishes this one.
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
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// A screen started for a result may have changed items, so the list is rebuilt on return.
		super.onActivityResult(reqCode, resultCode, data);
          		
		// reload the list
		fillData();
    }
	
    @Override
	protected void onPause() {
		super.onPause();
		bMatch=false;
		//pause, not quit
	}
    
    @Override
	protected void onResume() {
	    super.onResume();
	    // get preferences file
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
     	// The stored position is applied only when it is below the current row count, because the
     	// list may be shorter than when the position was saved.
     	intSelected = prefs.getInt("selectedsearch", 0);
    	// check if valid
    	if (intSelected<getListView().getCount()){
    		getListView().setSelection(intSelected);	
    	}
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
    public void onDestroy() { 
        // The ad view is emptied and destroyed before the activity is torn down.
        if (myAdView != null) { 
            myAdView.removeAllViews(); 
            myAdView.destroy(); 
    	}
        super.onDestroy(); 
    }
    
    private void setListeners() {
	      // Each tab is a TextView sent to the shared onClickListener, which tells them apart by
	      // view id.
	      TextView tab1 = (TextView) findViewById(R.id.tab1);
	      tab1.setOnClickListener(onClickListener);
	      
	      TextView tab2 = (TextView) findViewById(R.id.tab2);
	      tab2.setOnClickListener(onClickListener);
	      
	      TextView tab3 = (TextView) findViewById(R.id.tab3);
	      tab3.setOnClickListener(onClickListener);	      
	      
	      TextView tab4 = (TextView) findViewById(R.id.tab4);
	      tab4.setOnClickListener(onClickListener);	     
    } 
    
}
