/*
 * Shows and edits the user's preferences in the default SharedPreferences: a nickname, a
 * sort-order index, a platform-format index and a hide flag. onCreate reads the stored values into
 * the widgets. The save button writes them back through saveState and returns to Main. Four theme
 * ToggleButtons act as a single-choice group through clearThemeButtons and repaint the background
 * of baselayout in place. The tab bar and the options menu move to the other screens without
 * animation.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;

public class Settings extends Activity {
	private Spinner chcSort;
	private Spinner chcFormat;
	private CheckBox chkHide;
	private EditText mNicknameText;
	private SharedPreferences prefs;
	/**
	 * Working copies of the stored ints: sort and format are spinner positions, and hide is 0 or 1
	 * because the checkbox is stored as an int rather than a boolean.
	 */
	private int intSort, intHide, intFormat;
	private ToggleButton btnTheme0, btnTheme1, btnTheme2, btnTheme3;
	/**
	 * Root layout, kept as a field because the theme click listeners change its background after
	 * onCreate has returned.
	 */
	RelativeLayout baselayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings );
		
		baselayout = (RelativeLayout)findViewById(R.id.baselayout);	
		App.getTheme(this, baselayout);
		// Must come after setContentView, since setListeners looks up the tab views by id.
		setListeners();
        	
		mNicknameText = (EditText)findViewById(R.id.nickname);
		chkHide = (CheckBox)findViewById(R.id.chk_hide);
		btnTheme0 = (ToggleButton)findViewById(R.id.btnTheme0);
		btnTheme1 = (ToggleButton)findViewById(R.id.btnTheme1);
		btnTheme2 = (ToggleButton)findViewById(R.id.btnTheme2);
		btnTheme3 = (ToggleButton)findViewById(R.id.btnTheme3);
		
		// When a key has never been saved, the defaults apply: an empty nickname, position 0 (the
		// first entry) for sort and format, and 0 (unchecked) for hide.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        	String strNickPref = prefs.getString("nickname","");
        	intSort = prefs.getInt("sort", 0);
         	intHide = prefs.getInt("hide", 0);
         	intFormat = prefs.getInt("format", 0);

        	mNicknameText.setText(strNickPref);
		
        	chcSort = (Spinner)findViewById(R.id.chcSort);
        	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sort_prefs, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcSort.setAdapter(adapter);
		// The stored int is an index into R.array.sort_prefs, so reordering that array changes
		// which option an already-saved value selects.
		chcSort.setSelection(intSort);
		// Only the exact value 1 checks the box; 0 or any other stored number leaves it unchecked.
		if (intHide == 1)
			chkHide.setChecked(true);
		
        	chcFormat = (Spinner)findViewById(R.id.format);
        	ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.platforms, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcFormat.setAdapter(adapter2);
		// Same scheme as sort: the saved format is a position in R.array.platforms.
		chcFormat.setSelection(intFormat);
		
		// The first theme toggle starts checked; the stored theme is not read here.
		btnTheme0.setChecked(true);

		Button saveButton = (Button) findViewById(R.id.save_settings);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    	public void onClick(View view) {

				// Preferences are committed before Main starts, so Main reads the new values.
				saveState();
				Intent playIntent = new Intent(Settings.this, Main.class);
				// CLEAR_TOP: if Main is already in the task, the activities above it, including
				// this one, are finished instead of a second Main being stacked.
				playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent); 
		    	}
		});
		  
		btnTheme0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing all four and then re-checking the clicked one makes them a radio group.
				// A ToggleButton click flips its own state, so a click on the already-checked
				// button would otherwise uncheck it.
				clearThemeButtons();
				btnTheme0.setChecked(true);
				baselayout.setBackgroundResource(R.drawable.back_gradient_blue);
			}
		});

		btnTheme1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearThemeButtons();
				btnTheme1.setChecked(true);
				baselayout.setBackgroundResource(R.drawable.back_gradient_white);
			}
		});

		btnTheme2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearThemeButtons();
				btnTheme2.setChecked(true);
				baselayout.setBackgroundResource(R.drawable.back_gradient_gray);
			}
		});
		
		btnTheme3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearThemeButtons();
				btnTheme3.setChecked(true);
				baselayout.setBackgroundResource(R.drawable.back_gradient_green);
			}
		});

	}

	/**
	 * Unchecks every theme toggle; each theme listener calls this before checking its own button.
	 */
	private void clearThemeButtons() {
		btnTheme0.setChecked(false);
		btnTheme1.setChecked(false);
		btnTheme2.setChecked(false);
		btnTheme3.setChecked(false);
	}
	
	/**
	 * Puts all four keys into one editor and writes them with a single synchronous commit. The
	 * theme choice is not part of what gets written.
	 */
	private void saveState() {

		SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
	        prefsPrivateEditor.putString("nickname", mNicknameText.getText().toString());

		// Spinner positions are stored directly; for example, picking the third sort entry stores
		// 2, which setSelection restores on the next onCreate.
		intSort = chcSort.getSelectedItemPosition();
        	prefsPrivateEditor.putInt("sort", intSort);
        	intFormat = chcFormat.getSelectedItemPosition();
        	prefsPrivateEditor.putInt("format", intFormat);

		// Maps the checkbox back to the 0/1 form that onCreate reads at the hide check.
		if (chkHide.isChecked())
			intHide = 1;
		else
			intHide = 0;

		prefsPrivateEditor.putInt("hide", intHide);

	        prefsPrivateEditor.commit();
	}

	/**
	 * All four tabs share one listener, which tells them apart by view id.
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

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {

		switch (v.getId()) {
			case R.id.tab1:
				Intent playIntent = new Intent(Settings.this, Main.class);
				// setFlags replaces any flags, and addFlags then ORs CLEAR_TOP in, so both apply;
				// like the save button, but nothing is saved.
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent); 
				break;
	
			
			case R.id.tab2:
				Intent myIntent = new Intent(Settings.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent); 
				break;	
			
			case R.id.tab3:
				Intent infoIntent = new Intent(Settings.this, Others.class);
				infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(infoIntent); 
				break;

			case R.id.tab4:
				Intent toolsIntent = new Intent(Settings.this , Dashboard.class); 
				toolsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(toolsIntent); 
				break;
		}
		}
	};

	@Override
    	public boolean onCreateOptionsMenu(Menu menu) {
	
		// The item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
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
			// Exit goes back to Main with CLEAR_TOP and the extra mode=exit, then finishes this
			// activity itself; how Main handles the extra is up to Main.
			Intent exitIntent = new Intent(this, Main.class);
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exitIntent.putExtra("mode", "exit");
			startActivity(exitIntent); 
			finish();
			return true;
			
    	}
		
		// False for any other id lets the framework handle the item.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics tracker records when this screen is
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
