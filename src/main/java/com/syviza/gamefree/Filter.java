/*
 * Builds a filter screen with three spinners and three buttons, and each button starts FilterPost
 * with a different "type" extra. The category and platform spinners are filled from string-array
 * resources. When searching, their selected positions are turned back into strings from those same
 * arrays. The location spinner is backed by a database cursor that stays open while the screen
 * lives and is closed with its DbAdapter in onDestroy. Four tab views and a three-item options
 * menu switch to other screens, and the analytics tracker is started and stopped with the
 * activity.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class Filter extends Activity {

	protected static RadioGroup mRadioGroup;  // make available globally

	private Spinner chcCategory;
	private Spinner chcFormat;
	private Spinner chcLocation;
	private SimpleCursorAdapter adapterLocation;
	/**
	 * Cursor over the location rows that feeds adapterLocation for as long as the spinner shows
	 * it, so it is closed only in onDestroy, before db2.
	 */
	private Cursor cur2;
	/**
	 * Database helper opened in onCreate before getLocations runs and closed in onDestroy after
	 * cur2.
	 */
	private DbAdapter db2;
	private AlertDialog myAlertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter);
		// # Set the theme
		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, baselayout);

		// # Lists
		chcCategory = (Spinner) findViewById(R.id.category);
		// # fill with the default vals  
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.categories, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcCategory.setAdapter(adapter);
		chcFormat = (Spinner) findViewById(R.id.format);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.platforms, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcFormat.setAdapter(adapter2);

		chcLocation = (Spinner) findViewById(R.id.location);
		db2 = new DbAdapter(this);
		// The helper must be open before getLocations is called, and it is left open because the
		// cursor it returns stays in use by the spinner.
		db2.open();
		cur2 = db2.getLocations();
		// SimpleCursorAdapter maps the "location" column to the built-in text1 view of the spinner
		// item layout, and as a CursorAdapter it needs an _id column in the cursor as well.
		String[] columns2 = new String[] {"location"};
		// the XML defined views which the data will be bound to
		int[] to2 = new int[] { android.R.id.text1 };
		// create the adapter using the cursor pointing to the desired data 
		// as well as the layout information
		adapterLocation = new SimpleCursorAdapter(this, 
				android.R.layout.simple_spinner_item, 
				cur2, columns2, to2 ); 
		adapterLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcLocation.setAdapter(adapterLocation);

		// # Set the listeners for the main tab buttons
		setListeners();  
		// Each button reaches FilterPost through one of the click methods below, while the tab
		// views get their shared listener from setListeners.
		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		Button btnLoaned = (Button) findViewById(R.id.btnLoaned);
		Button btnLocation = (Button) findViewById(R.id.btnLocation);

		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clickSearch();
			}
		});	
		btnLoaned.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clickLoaned();
			}
		});	
		btnLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clickLocation();
			}
		});		
	} 

	// #############################################
	private void clickSearch() {
		// # get the current spinner values from the position
		int intCategory = chcCategory.getSelectedItemPosition();
		int intFormat = chcFormat.getSelectedItemPosition();

		// These arrays come from the same resources that fill the spinner adapters, so a selected
		// position indexes the matching string; position 2 in the category spinner gives
		// arrCategories[2].
		String[] arrCategories = getResources().getStringArray(
				R.array.categories);
		String[] arrFormats = getResources().getStringArray(
				R.array.platforms);

		// FilterPost uses "type" to choose its query and takes the category and format strings as
		// the filter values.
		Intent intent = new Intent(this, FilterPost.class);
		intent.putExtra("type", "category");
		intent.putExtra("category", arrCategories[intCategory]);
		intent.putExtra("format", arrFormats[intFormat]);
		startActivity(intent); 
	}
	/**
	 * Only the type is sent, so FilterPost keeps its own defaults for category, format and
	 * location.
	 */
	private void clickLoaned() {
		Intent intent = new Intent(this, FilterPost.class);
		intent.putExtra("type", "loaned");
		startActivity(intent); 		
	}
	private void clickLocation() {
		String location=null;
		// For a cursor-backed spinner the selected item is the adapter's cursor moved to the
		// selected row, so the column is read from it directly; with an empty location list
		// nothing is selected, the result is null and location stays null.
		Cursor cc = (Cursor) chcLocation.getSelectedItem();
		if (cc != null) {
			location = cc.getString(cc.getColumnIndex("location"));
		}
		Intent intent = new Intent(this, FilterPost.class);
		intent.putExtra("type", "bylocation");
		// A null location is still put in the intent; FilterPost ignores null extras and keeps its
		// default.
		intent.putExtra("location", location);		
		startActivity(intent); 	

	}
	/**
	 * One listener shared by all four tab views, which it tells apart by view id; any other id
	 * does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {    
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
				Intent myIntent = new Intent(Filter.this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// CLEAR_TOP brings back an existing Main in this task and closes the screens
				// stacked above it, rather than adding another Main.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent); 
				break;
			case R.id.tab2:
				Intent myIntent2 = new Intent(Filter.this, Search.class);
				myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent2);
				break;
			case R.id.tab3:
				Intent myIntent3 = new Intent(Filter.this, Others
						.class);
				myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent3);
				break;
			case R.id.tab4:
				Intent myIntent4 = new Intent(Filter.this, Dashboard
						.class);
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
		// Item ids 0, 1 and 2 set here are the cases matched in onOptionsItemSelected, so both
		// must change together.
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
			// Main is brought to the top with CLEAR_TOP and given mode=exit, and this screen also
			// finishes itself.
			myIntent.putExtra("mode", "exit");
			startActivity(myIntent);
			finish();
			return true;

		}
		// Unknown item ids return false so the framework can handle them.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are paired with onStart and onStop so the tracker sees each visible
		// period of this screen.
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
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			myAlertDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		// The cursor is closed before the database it came from.
		if (cur2 != null) {
			cur2.close();
		}
		if (db2 !=null){
			db2.close();
		}
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			myAlertDialog.dismiss();
		}
		super.onDestroy();
	}


}
