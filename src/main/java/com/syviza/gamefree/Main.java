/*
 * Shows the home list of games from the local database: a header row with the total count, then
 * one row per game whose title, details line and rating are built from cursor columns. Tapping the
 * header opens stats, tapping a game opens its view screen, and tapping the header image opens the
 * editor; whenever a started activity returns, fillData rebuilds the list. matches, arrDetails,
 * arrRatings and arrIDs get one entry per game in the same order and are read by position. A
 * random draw in onCreate decides which interstitial source the back button uses.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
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

import com.appbrain.AppBrain;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Random;

import org.acra.ACRA;

public class Main extends ListActivity implements AdListener
{

	private static final String TAG = "Main";
	/**
	 * Request codes for startActivityForResult; onActivityResult ignores them and refreshes the
	 * list for either one.
	 */
	private static final int ACTIVITY_CREATE=0;
	private static final int ACTIVITY_VIEW=2;

	public static final String ACRA_URL = "http://app-maker.example/crash/";
	public static final String THUMBNAIL_URL = "http://thumbs.example/game/";
	public static final String SERVER_URL = "http://app-maker.example/game/a101/";

	/**
	 * Filled in onCreate from the package versionName and stays "notset" if that lookup throws.
	 */
	public static String VERSION = "notset";
	
	private SharedPreferences prefs;
	/**
	 * Row titles and the adapter's backing list; when there are no games it holds the single intro
	 * text instead.
	 */
	ArrayList<String> matches;
	ArrayList<String> arrDetails;
	/**
	 * A value of -1 hides the row's rating bar in getView.
	 */
	ArrayList<Float> arrRatings;
	/**
	 * Database ids as strings, one per game in the same order as matches. A single space marks a
	 * row that gets a blank icon and opens nothing when tapped. It stays empty when there are no
	 * games, which onListItemClick uses to detect intro mode.
	 */
	ArrayList<String> arrIDs;
	String strPassword;
	TextView selection;
	TextView statView;
	/**
	 * Reset to false on every pause.
	 */
	static boolean bMatch = false;
	/**
	 * True while the list shows the intro text rather than games; it hides the rating bar in every
	 * row.
	 */
	private boolean bIntro = false;
	int intSelected;
	/**
	 * Sort mode from the "sort" preference, passed to getItemsSorted; it is only read in onCreate.
	 */
	int intSort;

	int randomAd = 1;
	/**
	 * Drawn as 1 to 10 in onCreate. A value of 1 (one chance in ten) uses the AppBrain
	 * interstitial on back press; any other value loads and uses the InterstitialAd.
	 */
	int randomInterstitial = 1;

	private AdView myAdView;
	private InterstitialAd interstitialAd;
	
	/**
	 * Shared by all four tabs; clicks on tab1 match no case and do nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener(){
		public void onClick(View v) {  

			// Perform action on clicks  
			switch (v.getId()){  		               
			case R.id.tab2: {

				Intent myIntent = new Intent(Main.this, Search.class);
				// No animation, so switching tabs looks instant.
				myIntent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Main.this.startActivity(myIntent);
				
				break;
			}
			case R.id.tab3: {

				Intent myIntent = new Intent(Main.this, Others.class);
				myIntent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Main.this.startActivity(myIntent);
				
				break;
			}
			case R.id.tab4: {

				Intent myIntent = new Intent(Main.this, Dashboard.class);
				myIntent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Main.this.startActivity(myIntent);
				
				break;
			}

			}  		                            
		}
	};
	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
	        // Must run before setContentView, or Android throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A failed lookup is swallowed and leaves VERSION as it was.
			try{PackageManager manager = getPackageManager();
				VERSION = manager.getPackageInfo(getPackageName(), 0).versionName;}
			catch(Exception e){};			
	        setContentView(R.layout.main);
	        
			
	        RelativeLayout baselayout = (RelativeLayout)findViewById(R.id.baselayout);
			App.getListTheme(this, baselayout);
			App.getListDivider(this,getListView());	        
	        getListView().setDividerHeight(1);
				
	       	Bundle extras = getIntent().getExtras();
	    	// The Exit menu item relaunches Main with CLEAR_TOP and mode "exit", so the recreated
	    	// instance lands here and finishes. finish() does not return, so the rest of onCreate
	    	// still runs.
	    	if ((extras != null)&&(extras.getString("mode") != null))
	    	{
	    		if(extras.getString("mode").equals("exit")){finish();}
	    	}
			
			// Created once here; fillData only clears them, but it creates arrIDs anew on each
			// call.
			matches = new ArrayList();
			arrDetails = new ArrayList();
			arrRatings = new ArrayList();
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
			intSort = prefs.getInt("sort", 0);
			ImageView header = (ImageView)findViewById(R.id.header);
			
			//header view
			statView = new TextView(this);
			statView.setGravity(Gravity.CENTER);
			statView.setHeight(40);
			statView.setTextColor(getResources().getColor(R.color.darkgray));
			getListView().addHeaderView(statView);
	        fillData();	
	        
	        setListeners();
			
			//header listener, opens the add screen
		      	header.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View view) {
		        		createNote();
		        }
			});
		      	
		        Random myRandomGenerator = new Random();
				randomInterstitial = myRandomGenerator.nextInt(10) + 1;
				try{					
					// The listener is this activity, whose AdListener callbacks are all empty.
					if(randomInterstitial!=1)
					{
						// interstitial ad 
						this.interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
						AdRequest interstitialRequest = new AdRequest();
						interstitialAd.loadAd(interstitialRequest);
						interstitialAd.setAdListener(this);
					}
				}
				catch (Exception e) {
				      Log.e("Main", "error loading ad" + e.getMessage());
				      ACRA.getErrorReporter().handleException(e);
				    }
				LinearLayout banner = (LinearLayout)findViewById(R.id.banner);
				// Cleared before adding the new AdView, so only one banner is ever shown.
				banner.removeAllViews();
				try
				{
					// banner ad small
					myAdView = new AdView(this,AdSize.BANNER,"YOUR_BANNER_AD_UNIT_ID");
					banner.addView(myAdView);	
					AdRequest adMobRequest = new AdRequest();
					myAdView.loadAd(adMobRequest);					
				}
				catch (Exception e) {
				      Log.e("Main", "error loading ad" + e.getMessage());
				      ACRA.getErrorReporter().handleException(e);
				    }
	        
	    }
	  
	    /**
	     * Rebuilds every list from the database: the count goes to the header, sorted items become
	     * titles, ratings, details and ids, an intro row stands in when there are none, and a
	     * fresh adapter is set. It is called from onCreate and after each returning activity.
	     */
	    private void fillData() {
	    	
	    	bIntro = false;
	    	matches.clear();
	    	arrDetails.clear();
	    	arrRatings.clear();
	    	arrIDs = new ArrayList(); 	    	
	    	DbAdapter mDbHelper = new DbAdapter(this);
	        mDbHelper.open();	
	        
	        //information for header (total games)
			Cursor mCursor = mDbHelper.getCount();			                
	          	// The header text comes from the last row's first column: 1 gives "1 game" and 3
	          	// gives "3 games".
	          	if (mCursor.moveToFirst()) {
	        		do {
	        			int intCount =  mCursor.getInt(0);
	        			
	        			if(intCount == 1){statView.setText(Integer.toString(intCount) + " game");}
	        			else{statView.setText(Integer.toString(intCount) + " games");}
	        		
	        		} 
	        		while (mCursor.moveToNext());
	        	}
	        mCursor.close();
        	        
	        //games list
	        mCursor = mDbHelper.getItemsSorted(intSort);
	              	        
	          	if (mCursor.moveToFirst()) {
	        		do {
	        			// Columns are read by index, so these depend on the column order that
	        			// getItemsSorted returns.
	        			String strName = mCursor.getString(1);
						String strCategory = mCursor.getString(3);
						int intWatched = mCursor.getInt(8);
						String strNote = mCursor.getString(7);
						float fltRating = mCursor.getFloat(4);
						String strStatus = mCursor.getString(10);
						String strPlatform = mCursor.getString(11);
						String strLocation = mCursor.getString(12);
							
						
						//truncate string
						if(strNote.length()>46){strNote = strNote.substring(0, 45).trim() + "..";}
							
						//add values to list
						String strTitle = strName;								
										
						matches.add(strTitle);		
						arrRatings.add(fltRating);
										
						//details string
						String strDetails = "";
						
						if(!strPlatform.equals(""))
						{strDetails = strDetails + strPlatform + ". ";}
						
						if(!strCategory.equals(""))
						{strDetails = strDetails + strCategory + ". ";}
						
						if((strStatus!=null)&&(!strStatus.equals("")))
						{strDetails = strDetails + "Loaned to " + strStatus + ". ";}
						
						if((strLocation!=null))
						{
							if(!strLocation.equals(""))
							{strDetails = strDetails + "Location: " + strLocation + ". ";}}
						
						// A watched count of -1 leaves the completion count out of the details.
						if(intWatched != -1)
						{
							// The plural form leaves a trailing space, which getView removes with
							// trim().
							if(intWatched==1){strDetails = strDetails + "Completed 1 time.";	}
							else{strDetails = strDetails + "Completed " + Integer.toString(intWatched) + " times. ";}
						}
						
						//set note 
						if(!strNote.equals("")){
							// The note goes on its own line only when other details precede it.
							if(strDetails.equals("")){strDetails = strDetails + strNote;}
							else{strDetails = strDetails + "\n" + strNote;}
						}

						arrDetails.add(strDetails);
						
						//set id for query
						arrIDs.add(mCursor.getString(0));			        
	        		} 
	        		while (mCursor.moveToNext());
	        	}
	        mCursor.close();
	        mDbHelper.close();
	        
	        // With no games, a single intro row is shown: its trailing newlines make the row
	        // taller, it has empty details and a rating of 0, and the header is blanked. arrIDs
	        // stays empty.
	        if(matches.size()==0)
	        {
	        	bIntro = true;
	        	
	        	matches.add("Track your game collection with this app." +
	        			"\n\nUse the Tools tab on the bottom to access the Wish List, Stats, Bulk Scan and other features." +
	        			"\n\nTap the Add button in the upper right to add your first game." +
	        			"\n\n\n\n\n\n\n\n\n\n\n\n\n");
				arrDetails.add("");
				arrRatings.add( 0.0f);
				statView.setText("");

	        }	     
					    
	        // A new adapter is set on each refresh, over the same matches list.
	        setListAdapter(new IconicAdapter(this));
	                       
		}
	     
	    /**
	     * Inflates a new row on every call and does not reuse convertView. Positions here count
	     * data rows only, without the list header.
	     */
	    class IconicAdapter extends ArrayAdapter<String> {
	    	Activity context;
	    	
	        IconicAdapter(Activity context) {
	    		super(context, R.layout.row, matches);
	    		this.context = context;
	    	}
	    	
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		
	    		LayoutInflater inflater = context.getLayoutInflater();
	    		View row = inflater.inflate(R.layout.row, null);
	            TextView label=(TextView)row.findViewById(R.id.label);
	            TextView details=(TextView)row.findViewById(R.id.details);
	            RatingBar list_ratingbar=(RatingBar)row.findViewById(R.id.list_ratingbar);
	            ImageView icon=(ImageView)row.findViewById(R.id.icon);
	            
	            if(bIntro){list_ratingbar.setVisibility(View.INVISIBLE);}
	            
	            label.setText(matches.get(position));
	            details.setText(arrDetails.get(position).trim());
	            // A rating of -1 hides the bar; any other value is drawn as given.
	            if(arrRatings.get(position) == -1){list_ratingbar.setVisibility(View.INVISIBLE);}
	            else {list_ratingbar.setRating(arrRatings.get(position));}
	            
	            // A space id shows the blank drawable and any other id shows the list drawable;
	            // position 0 keeps the layout's default icon.
	            if(position>0){				            	
	            	if(arrIDs.get(position).equals(" ")){icon.setImageResource(R.drawable.blank);}
	            	else{icon.setImageResource(R.drawable.list);}			            	}		           	    		
	            return(row);
	          }
	        
	     }
	     
	    /**
	     * Opens the editor for a result, so onActivityResult refreshes the list on return.
	     */
	    private void createNote() {  
	        
	    	Intent i = new Intent(this, ItemEdit.class);
	    	i.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        startActivityForResult(i, ACTIVITY_CREATE);    
	    }
	    
	    @Override
		public void onListItemClick(ListView parent, View v, int position, long id) {
	    	    	
	    	//if intro, do edit
	    	if(arrIDs.size()==0){createNote();}
	    	
	    	//stats header
	    	else if (position == 0){ 
	    		Intent i = new Intent(this, Stats.class);
	    		startActivity(i);}
	    	
	    	//details
	    	else{
	    		// The stored value is the original list position, header included, which onResume
	    		// passes to setSelection. For example, tapping the third game gives position 3,
	    		// index 2 and a stored 3.
	    		position-=1; //adjust for header

			    SharedPreferences.Editor editor = prefs.edit();
		        editor.putInt("selectedmain", position+1); 
		        editor.commit();	
		        
	    		String strIndex = arrIDs.get(position);	    		
	    		
	    		//check for ad			    
	    		if(!strIndex.equals(" "))
	    		{
	    			// Throws if the stored id is not numeric.
	    			long lngIndex = Long.parseLong(strIndex);
	    			
	    			Intent i = new Intent(this, ItemView.class);
	    			i.putExtra("_id", lngIndex);
				    startActivityForResult(i, ACTIVITY_VIEW);
				                
	    		}
	    	}
	    }
	    
	    private void setListeners()
			{
				//tabs
				TextView tab1 = (TextView)findViewById(R.id.tab1);
				tab1.setOnClickListener(onClickListener);
				TextView tab2 = (TextView)findViewById(R.id.tab2);
				tab2.setOnClickListener(onClickListener);
				TextView tab3 = (TextView)findViewById(R.id.tab3);
				tab3.setOnClickListener(onClickListener);
				TextView tab4 = (TextView)findViewById(R.id.tab4);
				tab4.setOnClickListener(onClickListener);
			}
	    
	    @Override 
	    public void onBackPressed(){
	    	
	    	try
	    	{
	    		// If the chosen ad is not ready, nothing is shown. Either way, the activity closes
	    		// after the try block.
	    		if(this.randomInterstitial==1){AppBrain.getAds().showInterstitial(this);}
	    		else if(this.interstitialAd.isReady()){this.interstitialAd.show();}
	    	}
	    	catch (Exception e) {
			      Log.e("Main", "error loading ad" + e.getMessage());
			      ACRA.getErrorReporter().handleException(e);
			    }
	        	    		
	    	finish();
	    	super.onBackPressed();
	    	
	    }
		
		@Override
		    
		//Creates the menu items
		public boolean onCreateOptionsMenu(Menu menu) {
		    // Item ids 0 to 2 match the cases in onOptionsItemSelected.
		    menu.add(0, 0, 0, "Home");
		    menu.add(0, 1, 0, "Settings");
		    menu.add(0, 2, 0, "Exit");
		    return true;
		}

		//Handles item selections
		
		public boolean onOptionsItemSelected(MenuItem item) {
		    
			boolean result = true;
			
			switch (item.getItemId()) {
		    // Home is consumed without any action.
		    case 0:
		    	
		        break;
		    
		    case 1:
		    	Intent settingsIntent = new Intent(this, Settings.class);
		    	settingsIntent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        startActivity(settingsIntent);  
		        break;
		    
		    case 2:
		    	// CLEAR_TOP removes activities above Main and relaunches it with mode "exit",
		    	// which onCreate handles by finishing.
		    	Intent exitIntent = new Intent(this, Main.class);
		    	exitIntent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	exitIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	exitIntent.putExtra("mode", "exit");
		        startActivity(exitIntent);  
		        break;
		    default:
		    	result = false;
			}
		    
		    return result;
		}
		
		@Override
	    protected void onActivityResult(int requestCode, int resultCode,
	            Intent intent) {
	        super.onActivityResult(requestCode, resultCode, intent);
	        
	        // The list is refreshed whatever the request or result code, so edits, adds and
	        // deletes show up.
	        fillData();
		}
		
		@Override
		protected void onPause()
		{			    
		    super.onPause();
		    bMatch=false;
		} 
		
		@Override
		protected void onResume()
		{
		    super.onResume();
		    
		    App.getListDivider(this,getListView());
			getListView().setDividerHeight(1);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// Restores the row last tapped in onListItemClick. The bound check skips an index that
			// no longer fits, such as after a delete has shortened the list; getCount includes the
			// header.
			intSelected = prefs.getInt("selectedmain", 0);
			
		    if(intSelected<getListView().getCount()){getListView().setSelection(intSelected);}
		    		    
		} 
				
		public void onStart() {
		    super.onStart();
		    // Paired with activityStop in onStop so analytics tracks when this screen is visible.
		    EasyTracker.getInstance(this).activityStart(this);
		  }

		  @Override
		  public void onStop() {
		    //Stop the analytics tracking
		    EasyTracker.getInstance(this).activityStop(this);

		    super.onStop();
		  }
		  
		  @Override
			public void onDestroy() {
				  
				// myAdView is null if building the banner threw in onCreate.
				if (myAdView != null)
				{
					myAdView.removeAllViews();
					myAdView.destroy();
				}	
				
				super.onDestroy();
				
		  }

			/**
			 * AdListener callbacks for the interstitial; they take no action.
			 */
			@Override
			public void onDismissScreen(Ad ad) {
				
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
				
			}

			@Override
			public void onLeaveApplication(Ad ad) {
				
			}

			@Override
			public void onPresentScreen(Ad ad) {
				
			}

			@Override
			public void onReceiveAd(Ad ad) {
				
			}
}
