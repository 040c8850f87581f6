/*
 * Base for the tabbed screens. A subclass calls setScreen from onCreate in place of
 * setContentView; that sets up the window, background and tab buttons. The options menu and
 * tracker start/stop come from the overridden callbacks, with no work by the subclass.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * What Search, Bulk and the plain text screens share with the other screens: a window without
 * title, the app's background, the tab bar, the Home / Settings / Exit menu and the tracker.
 */
abstract class TabScreen extends Activity {

	protected void setScreen(int layout) {
		// Must come before setContentView, or Android refuses the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		// The layout must contain a RelativeLayout with id baselayout and all four tab ids;
		// otherwise findViewById returns null and this line or the loop below throws.
		App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
		for (int tab : new int[] { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 }) {
			findViewById(tab).setOnClickListener(onClickListener);
		}
	}

	/**
	 * A field initialiser runs when the activity is constructed, before onCreate, so the listener
	 * exists when setScreen attaches it.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
				Intent i = new Intent(TabScreen.this, Main.class);
				// CLEAR_TOP goes back to an existing home screen and finishes the screens above
				// it, instead of stacking a new copy.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			case R.id.tab2:
				open(Search.class);
				break;
			case R.id.tab3:
				open(Others.class);
				break;
			case R.id.tab4:
				open(Dashboard.class);
				break;
			}
		}
	};

	private void open(Class<?> screen) {
		Intent i = new Intent(this, screen);
		// NO_ANIMATION makes tab switches instant.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 0, 1 and 2 are what onOptionsItemSelected switches on.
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
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			return true;
		case 1:
			open(Settings.class);
			return true;
		case 2:
			// Home is reached with CLEAR_TOP and the extra mode "exit"; finish() also ends this
			// screen.
			Intent exitIntent = new Intent(this, Main.class);
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exitIntent.putExtra("mode", "exit");
			startActivity(exitIntent);
			finish();
			return true;
		}
		// false lets ids not handled here go to other handlers.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees each visible period of every
		// tabbed screen.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
