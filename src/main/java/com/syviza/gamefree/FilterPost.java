/*
 * Runs one database query chosen by the "type", "category", "format" and "location" extras and
 * shows each returned game as a list row with name, rating and a details line. fillData reads the
 * cursor into parallel lists of names, details, ratings and ids. It adds a single message row when
 * nothing matched, puts a count header view above the list and binds an IconicAdapter over those
 * lists. Because the header takes list position 0, clicks are shifted by one before the id is
 * looked up and passed to ItemView. Returning from another activity runs fillData again, and the
 * tabs and options menu navigate as on the filter screen.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class FilterPost extends ListActivity {

	/*
	 * Displays a list of all items in your collection that match the filtering
	 * criteria that have been passed in The imported category from the original
	 * search will be displayed
	 */
	static boolean bMatch = false;
	TextView selection;
	/**
	 * Parallel lists in which entry n of matches, arrDetails and arrRatings describe row n, and
	 * arrIDs holds that row's database id when the query returned rows.
	 */
	ArrayList<String> matches;
	ArrayList<String> arrDetails;
	ArrayList<Float> arrRatings;
	ArrayList<String> arrIDs;
	int intSort;
	String strPassword;
	// passed in values are type, category, format, location
	String strType = "category";
	private  String category="";
	private  String format="0";
	private  String location="";
	/**
	 * Set when the query returned no rows, and the adapter then hides the rating bar on every row.
	 */
	private boolean bIntro=false;
	String[] arrFormats;
	ArrayList<String> arrCompleted;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filterpost);
		// # set the backgroundcolour for the whole window
		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getListTheme(this, baselayout);
		App.getListDivider(this, getListView());
		getListView().setDividerHeight(1);	
		
		matches = new ArrayList<String>();
		arrDetails = new ArrayList<String>();
		arrRatings = new ArrayList<Float>();	
		arrFormats = getResources().getStringArray(R.array.platforms);	
		Bundle extras = getIntent().getExtras(); 
		// Only non-null extras replace the defaults, so a loaned request carrying just a type
		// keeps category "" and format "0".
		if(extras !=null)
		{
			if (extras.getString("type") != null) {
				strType = extras.getString("type");
			}
			if (extras.getString("format") != null) {
				format = extras.getString("format");
			}
			if (extras.getString("category") != null) {
				category = extras.getString("category");
			}
			if (extras.getString("location") != null) {
				location = extras.getString("location"); 
			}
		}

		fillData();		
		
		// # Set the listeners for the main tab buttons
		setListeners();  	

		}

	private void fillData()  {
		matches.clear();;
		arrDetails.clear();;
		arrRatings.clear();;
		// arrIDs is replaced rather than cleared, so it starts empty on every reload.
		arrIDs = new ArrayList<String>();	
		// Counts rows read from the cursor, and unlike matches.size() it stays 0 when the message
		// row is added.
		int intCount=0; 
		DbAdapter db = new DbAdapter(this);
		db.open();
		Cursor c;
 			
		// Branch order matters: type is checked first, then an empty category means a
		// platform-only query even if format is empty too, then an empty format means a
		// category-only query; category "RPG" with format "PC" reaches getItemsCategoryFormat.
		if (strType.equals("loaned")) { 
			c = db.getItemsLoaned();
		} else if (strType.equals("bylocation")) { 
			c = db.getItemsLocation(location); 
		} else if (category.equals("")) { // filtering on just Format
				c = db.getItemsFormat(format);	
		} else if (format.equals("")) { // filtering on just Category
				c = db.getItemsCategory(category);
		} else { // filtering on Category and Format
				c = db.getItemsCategoryFormat(category, format); 	
		}
		// Column positions are fixed: 0 id, 1 name, 3 category, 4 rating, 7 note, 8 watched, 10
		// loaned, 11 platform, 12 location. Every query above must return columns in this order.
		// Platform, category and note are read without a null check, so those columns must hold
		// text.
		if (c.moveToFirst())  {	
			do { // add the items and ratings to arrays
				String strName = c.getString(1);		
				String strCategory = c.getString(3);
				int intWatched = c.getInt(8);
				String strNote = c.getString(7);
				Float fltRating = c.getFloat(4);
				String strLoaned = c.getString(10);
				String strPlatform = c.getString(11);    			
	    		String strLocation = c.getString(12);
	    		String strDetails = "";
				String strTitle = strName;	
				matches.add(strTitle);
				arrRatings.add(fltRating);
				// Platform and category are added only when non-empty, each followed by ". ",
				// while loaned and location are also checked for null first.
				if (!strPlatform.equals("")) {
					strDetails = strDetails + strPlatform + ". ";
				}
				if (!strCategory.equals("")) {
					strDetails = strDetails + strCategory + ". ";
				}
				if (strLoaned != null && !strLoaned.equals("")) {
					strDetails = strDetails + "Loaned to " + strLoaned + ". ";
				}
				if (strLocation != null && !strLocation.equals("")) {
					strDetails = strDetails + "Location: " + strLocation + ". ";
				}    			
				// A watched count of -1 leaves the completion count out. Example: platform "PC",
				// category "RPG" and watched 2 give "PC. RPG. Completed 2 times. ".
				if (intWatched != -1) {
					// Exactly one completion gives the singular wording, which has no trailing
					// space.
					if (intWatched == 1) {
						strDetails = strDetails + "Completed 1 time.";
					} else {
						strDetails = strDetails + "Completed " + intWatched + " times. ";
					}						
				}
				String strExcerpt;
				// Notes longer than 46 characters are cut to their first 45, trimmed and marked
				// with "..", so a 50-character note becomes at most 47 characters; a 46-character
				// note is kept whole.
				if (strNote.length() > 46) {
					strExcerpt = strNote.substring(0, 45).trim() + "..";
				} else {
					strExcerpt = strNote;
				}
				if (!strExcerpt.equals("")) {
				// The note excerpt goes on its own line only when some details text comes before
				// it.
				if (strDetails.equals("")) {
					strDetails = strDetails + strExcerpt;
				}
				else
				{
					strDetails = strDetails + "\n" + strExcerpt;
				}						
				}	
				//then add
				arrDetails.add(strDetails);
			    // The id is kept as text and parsed back to a long when the row is clicked.
			    String strID = c.getString(0);	
			    arrIDs.add(strID);			
				intCount++;			
			} while (c.moveToNext());
		} 
		// Cursor and database can be closed here because every value has been copied into the
		// lists.
		c.close();
		db.close();  
		
		// With no rows, one message row goes into matches, details and ratings but not into
		// arrIDs, and that empty arrIDs is how the click handler recognises the empty case.
		if (matches.size()==0) {
			bIntro = true;
		    String header ="No games found matching this category/platform";
		    if (strType.equals("loaned")) {
		    	header ="No games loaned out";			    	
			} else if (strType.equals("bylocation")) {
		    	header ="No games at location: " + location;
			}
		    matches.add(header);
		    arrDetails.add("");
		    arrRatings.add(0f);	    
		}

		// make up the strHeader stats
		TextView statView = new TextView(this);
		statView.setGravity(Gravity.CENTER);
		String strHeader ="";
		if (strType.equals("loaned")) {
				strHeader ="Loaned";			
		} else if (strType.equals("bylocation")) {
		    if (location.equals("")) {
		    	strHeader ="Location=unspecified";
		    } else {
		    	strHeader ="Location=" + location;
		    }
		} else {
			if (!category.equals("")) {
				strHeader = strHeader + "Category=" + category;
			}
			if (!format.equals("")) {
				strHeader = strHeader + " Platform=" + format;			    				
			}
			if (category.equals("") && format.equals("")) {
				strHeader ="Unspecified platform and category";
			}
		}
		if (intCount==1) {
			strHeader = strHeader + ": 1 game";
		} else {
			strHeader = strHeader + ": " + intCount + " games";
			}			
		statView.setText(strHeader);
		statView.setHeight(40);
		statView.setTextColor(getResources().getColor(R.color.gray));
		// The header occupies list position 0, so every data row appears one position lower than
		// its index in the lists.
		getListView().addHeaderView(statView);
		setListAdapter(new IconicAdapter(this));

	} 

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// An empty arrIDs means only the message row is shown, so clicks do nothing.
		if (arrIDs.size() != 0) { // not empty list
			if (position == 0) { return; } // ignore clicks on the header
			// Subtracting one undoes the header offset, so list position 3 maps to arrIDs entry 2.
			position = position - 1; // array is off by 1 line
			String strIndex = arrIDs.get(position);    		
			// Entries equal to a single space are skipped, and any other id must parse as a long
			// or parseLong throws.
			if (!strIndex.equals(" ")) { 
				long lngIndex = Long.parseLong(strIndex);
				Intent i = new Intent(this, ItemView.class);
				i.putExtra("_id", lngIndex);  
				startActivity(i);
			}}
	}

	/**
	 * Backed by the matches list itself, so the row count is matches.size(), and the other lists
	 * are read at the same index and must be at least as long.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.row, matches);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// regular inflation
			row = context.getLayoutInflater().inflate(R.layout.row, null);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView details = (TextView) row.findViewById(R.id.details);
			RatingBar list_ratingbar = (RatingBar) row.findViewById(R.id.list_ratingbar); 
			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			if (bIntro) {
				list_ratingbar.setVisibility(RatingBar.INVISIBLE);     
			}

			label.setText(matches.get(position));
			details.setText(arrDetails.get(position));
			list_ratingbar.setRating(arrRatings.get(position));
			// The icon is chosen only for rows after the first, and the message-row case never
			// reaches the arrIDs lookup because it has only position 0.
			if (position>0) {
				if (arrIDs.get(position).equals(" ")) {
					icon.setImageResource(R.drawable.blank); // special blank icon for msg					
				} else {
					icon.setImageResource(R.drawable.list);; // list item					
				}
			}     
			return (row);
		} 
	} 
	
	/**
	 * Tab handling matches the filter screen: Main is reopened with CLEAR_TOP and the other three
	 * screens are started on top.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {    
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
				Intent myIntent1 = new Intent(FilterPost.this, Main.class);
				myIntent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				myIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent1); 
				break;
			case R.id.tab2:
				Intent myIntent = new Intent(FilterPost.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			case R.id.tab3:
				Intent myIntent3 = new Intent(FilterPost.this, Others.class);
				myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent3);
				break;
			case R.id.tab4:
				Intent myIntent4 = new Intent(FilterPost.this, Dashboard.class);
				myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent4);
				break;
			}
		}
	}; 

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
	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 0 to 2 must match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent myIntent;
		switch (item.getItemId()) {
		case 0:
			myIntent = new Intent(this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);	
			return true;
		case 1:
			myIntent = new Intent(this, Settings.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);			
			return true;
		case 2:
			myIntent = new Intent(this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main receives mode=exit, and this screen finishes as well.
			myIntent.putExtra("mode", "exit");
			startActivity(myIntent);
			finish();
			return true;

		} 
		return false;
	}

	// an outside activity has returned, so reload the list
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The list is rebuilt from the database so that changes made in the returned activity show
		// up.
		fillData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the shared static flag whenever this screen leaves the foreground.
		bMatch = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the stop call in onStop so the tracker records each visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
