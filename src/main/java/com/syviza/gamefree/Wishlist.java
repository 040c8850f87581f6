/*
 * Shows the wish list of games. onCreate adds a header row for the game count, then fillData reads
 * the count and the sorted items from WishDb into parallel lists of names, details, ratings and
 * ids, which IconicAdapter draws row by row. When the database has no items, a single intro row is
 * shown and any tap opens WishEdit to add a game. Every return from WishEdit calls fillData again.
 * The bottom tabs and the options menu start other screens, and Exit sends Main a "mode" extra of
 * "exit".
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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

public class Wishlist extends ListActivity {
	/**
	 * Parallel to matches, arrDetails and arrRatings: index i of each list describes the same
	 * game. It stays empty in intro mode, and onListItemClick relies on that.
	 */
	ArrayList<String> arrIDs;
	ArrayList<String> arrCompleted;
	ArrayList<String> matches;
	ArrayList<String> arrDetails;
	ArrayList<Float> arrRatings;
	int intSort;
	int intSelected;
	TextView selection;
	private boolean bIntro = false;
	static boolean bMatch = false;
	String strPassword;
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_VIEW = 2;
	TextView statView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wishlist);
		// get theme
		RelativeLayout baselayout = (RelativeLayout) this
				.findViewById(R.id.baselayout);
		App.getListTheme(this, baselayout);
		App.getListDivider(this, getListView());
		getListView().setDividerHeight(1);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String strMode = extras.getString("mode");
			if (strMode != null) {
				// check if is exit
				if (extras.getString("mode").equals("exit")) {
					finish();
				}
			}
		}

		matches = new ArrayList<String>();
		arrDetails = new ArrayList<String>();
		arrRatings = new ArrayList<Float>();

		ImageView header = (ImageView) findViewById(R.id.header);

		// "first line"
		statView = new TextView(this);
		statView.setGravity(Gravity.CENTER);
		statView.setHeight(40);
		statView.setTextColor(this.getResources().getColor(R.color.darkgray));

		// Added before fillData calls setListAdapter, because older ListView versions accept
		// header views only before an adapter is set. The header shifts click positions by one.
		getListView().addHeaderView(statView);

		fillData();

		setListeners();

		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				createNote();
			}

		});
	}

	private void fillData() {
		matches.clear();
		arrDetails.clear();
		arrRatings.clear();
		arrIDs = new ArrayList<String>();
		bIntro = false;

		String strName = "";

		WishDb db = new WishDb(this);

		// database must be opened in order to retrieve data
		db.open();

		// *** GET NUMBER OF LISTED GAMES
		Cursor c = db.getCount();
		// Only one count row is expected. If more arrive, the last one's text wins, e.g. 1 gives
		// "1 game" and 3 gives "3 games".
		if (c.moveToFirst()) {
			do {
				int total = c.getInt(0);
				if (total == 1) {
					// update title
					statView.setText(total + " game");
				} else {
					statView.setText(total + " games");
				}
			} while (c.moveToNext());
		}
		c.close();
		c = null;

		// fill the matches array with all games from the database
		// Use number zero for choosing sort order
		c = db.getItemsSorted(0);
		// Columns read: 0 id, 1 name, 3 category, 4 rating, 7 note.
		if (c.moveToFirst()) {
			do {
				strName = c.getString(1);
				String strCategory = c.getString(3);
				String strNote = c.getString(7);
				float fltRating = c.getFloat(4);

				String strTitle = "";
				String strDetails = "";

				strTitle = strName;
				matches.add(strTitle);
				arrRatings.add(fltRating);

				// A category of "" or "0" counts as none and is left out of the details line.
				if (!strCategory.equals("") && !strCategory.equals("0")) {
					strDetails = strDetails + strCategory + " ";
				}

				// Notes of 47 or more characters are cut to their first 45 characters, trimmed,
				// plus "..", e.g. 60 characters becomes at most 47. A note of exactly 46
				// characters is kept whole.
				if (strNote.length() > 46) {
					strNote = strNote.substring(0, 45).trim() + "..";
				}
				// The details line is "category " alone, the note alone, or "category \nnote". For
				// example "Puzzle " + "\n" + "Short" gives two lines. getView trims only the outer
				// ends, so "Puzzle " alone shows as "Puzzle".
				if (!strNote.equals("")) {
					if (strDetails.equals("")) {
						strDetails = strDetails + strNote;
					} else {
						strDetails = strDetails + "\n" + strNote;
					}
				}

				arrDetails.add(strDetails);
				arrIDs.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		c = null;

		db.close();
		// The intro row fills the lists so the adapter has one item. Its trailing newlines make
		// the row tall, and bIntro hides its stars.
		if (matches.size() == 0) {
			bIntro = true;

			final String strIntro = "Keep track of your wish list of games to add to your collection.\n\nTap the Add button in the upper right to add a game to your wish list.\n\n\n\n\n\n\n\n\n\n\n\n\n";

			matches.add(strIntro);
			arrDetails.add("");
			// something that doesn't show stars
			arrRatings.add(0.0f);
			statView.setText("");
		}
		// A new adapter is set on each fill. It wraps the matches list itself rather than a copy.
		setListAdapter(new IconicAdapter(this));
	}

	private void createNote() {
		Intent i = new Intent(this, WishEdit.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, ACTIVITY_CREATE);
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// In intro mode every tap, including on the header, opens an empty WishEdit.
		if (arrIDs.size() == 0) {
			createNote();
		} else if (position != 0) {
			// -1 to account for header row
			int index = position - 1;

			String strIndex = arrIDs.get(index);
			// An id of a single space opens nothing. Any other id must parse as a long, or
			// parseLong throws NumberFormatException.
			if (!strIndex.equals(" ")) {
				long lngIndex = Long.parseLong(strIndex);
				Intent i = new Intent(this, WishEdit.class);
				i.putExtra("_id", lngIndex);
				startActivityForResult(i, ACTIVITY_VIEW);
			}
		}
	}

	/**
	 * One listener serves all four tabs and dispatches on the clicked view's id. Only the Main tab
	 * clears the activities above an existing Main.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
				Intent playIntent = new Intent(Wishlist.this, Main.class);
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent);
				break;
			case R.id.tab2:
				Intent myIntent = new Intent(Wishlist.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			case R.id.tab3:
				Intent myIntent3 = new Intent(Wishlist.this, Others.class);
				myIntent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent3);
				break;
			case R.id.tab4:
				Intent myIntent4 = new Intent(Wishlist.this, Dashboard.class);
				myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent4);
				break;
			default:

				break;
			}
		}
	};

	private void setListeners() {
		TextView tab1 = (TextView) this.findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);

		TextView tab2 = (TextView) this.findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);

		TextView tab3 = (TextView) this.findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);

		TextView tab4 = (TextView) this.findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// code below for Home
		case 0:
			Intent homeIntent = new Intent(this, Main.class);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			return true;

		// code below for Settings
		case 1:
			Intent settingsIntent = new Intent(this, Settings.class);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settingsIntent);
			return true;

		// code below for Exit
		case 2:
			// Exit clears the stack back to Main, passes mode "exit", then finishes this screen
			// too.
			Intent exitIntent = new Intent(this, Main.class);
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exitIntent.putExtra("mode", "exit");
			startActivity(exitIntent);
			finish();
			return true;
		}

		// Returning false for unknown ids leaves those items to default handling.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// fillData runs whatever the request or result code, so a cancelled edit also rebuilds the
		// list and the count.
		fillData();
	}

	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;

		IconicAdapter(Activity context) {
			super(context, R.layout.row, matches);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();

			// Each call inflates a fresh row and ignores convertView, so every row starts with a
			// visible rating bar.
			View row = inflater.inflate(R.layout.row, null);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView details = (TextView) row.findViewById(R.id.details);
			RatingBar list_ratingbar = (RatingBar) row
					.findViewById(R.id.list_ratingbar);

			// In intro mode the single row never shows stars, whatever its rating.
			if (bIntro == true) {
				list_ratingbar.setVisibility(View.INVISIBLE);
			}

			// This position counts from the first item, not the header, so it indexes matches,
			// arrDetails and arrRatings directly, unlike the click position.
			label.setText(matches.get(position));
			details.setText(arrDetails.get(position).trim());
			// A rating of -1 hides the stars. INVISIBLE, unlike GONE, keeps the row's height.
			if (arrRatings.get(position) == -1) {
				list_ratingbar.setVisibility(View.INVISIBLE);
			} else {
				list_ratingbar.setRating(arrRatings.get(position));
			}

			return (row);
		}
	}

	// GOOGLE ANALYTICS
	public void onStart() {
		super.onStart();
		// Analytics tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}	
}
