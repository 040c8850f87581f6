/*
 * Shows a CSV export form with field checkboxes and a delimiter spinner, but in this free build
 * all three action buttons only open an upgrade dialog, and nothing is exported. The dialog lives
 * in myAlertDialog, which onPause and onDestroy check so it is closed with the screen. The tab bar
 * and the options menu start other activities without animation. onStart and onStop report the
 * screen's visible period to EasyTracker analytics as a matched pair.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class CsvExport extends Activity {
	TextView status;
	/**
	 * Field selectors found in onCreate; in this class only the name box is changed after lookup.
	 */
	CheckBox chkName,chkPlatform,chkCategory,chkRating,chkNote,chkWatched,chkLoaned,chkBarcode,chkLocation;
	private Spinner chcDelimiter;
	String strExport = "";
	ProgressDialog myProgressDialog ;

	boolean bSuccess = false;
	/**
	 * The most recent upgrade dialog, or null until a button is first pressed; each press replaces
	 * it with a newly built dialog.
	 */
	private AlertDialog myAlertDialog = null;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the platform throws
        // when the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.csvexport);
        RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
        App.getTheme(this,baselayout);
        // Runs right after setContentView because the tab views it looks up exist only once the
        // layout is inflated.
        setListeners();
        
        status = (TextView) findViewById(R.id.status);
        
        chkName = (CheckBox) findViewById(R.id.chk_name);
        chkPlatform = (CheckBox) findViewById(R.id.chk_platform);
        chkCategory = (CheckBox) findViewById(R.id.chk_category);
        chkRating = (CheckBox) findViewById(R.id.chk_rating);
        chkNote = (CheckBox) findViewById(R.id.chk_note);
        chkWatched = (CheckBox) findViewById(R.id.chk_watched);
        chkLoaned = (CheckBox) findViewById(R.id.chk_loaned);
        chkBarcode = (CheckBox) findViewById(R.id.chk_barcode);
        chkLocation = (CheckBox) findViewById(R.id.chk_location);
        
        // Disabled, so the user cannot change the name box's checked state from the layout.
        chkName.setEnabled(false);
        
        chcDelimiter = (Spinner) findViewById(R.id.delimiter);
        // Entries come from the delimiters string array; the closed spinner and its drop-down rows
        // use separate platform layouts.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.delimiters, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcDelimiter.setAdapter(adapter);

        
        Button emailButton = (Button) findViewById(R.id.btn_email);
        Button saveButton = (Button) findViewById(R.id.btn_save);
        Button attachButton = (Button) findViewById(R.id.btn_attach);
        
        // Email, save and attach all route to the same upgrade dialog; none of them reads the
        // checkboxes or the spinner.
        emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				showUpgrade();
			}

        });
        
        saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				showUpgrade();
			}

        });
        attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				showUpgrade();
			}

        });
    }
    
    /**
     * Builds a new dialog on every call and stores it in myAlertDialog, so the lifecycle methods
     * always see the latest one.
     */
    private void showUpgrade() {
    	myAlertDialog  = new AlertDialog.Builder(this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Not Available in Free Version");
		myAlertDialog.setMessage("CSV Export is not available in the free version of this app.\n\n" +
				"Please purchase the full version to use this feature. (plus, the paid version has no ads!)\n\n" +
				"Note: If you buy the full version, you don't need to re-enter your games. Just backup your games from the" +
				" free version under Tools and restore them in the paid version.");
		
		myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Checked against the field rather than the callback's dialog argument, which
				// works because the field holds the dialog being shown.
				if (myAlertDialog.isShowing()) {
					myAlertDialog.dismiss();
				}
			}
		});
		myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"More Info", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				// Opens the paid app's store listing through a market URI handled by ACTION_VIEW.
				intent.setData(Uri.parse("market://details?id=com.syviza.game"));
				startActivity(intent);
			}
		});
        myAlertDialog.show();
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
	 * One listener serves all four tabs, and the view id chooses the target; an id matching no
	 * case does nothing. Only the home tab adds CLEAR_TOP, so an existing Main is brought back and
	 * the activities above it are finished.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
				Intent i = new Intent(CsvExport.this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			case R.id.tab2:
				i = new Intent(CsvExport.this, Search.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			case R.id.tab3:
				i = new Intent(CsvExport.this, Others.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			case R.id.tab4:
				i = new Intent(CsvExport.this, Dashboard.class);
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
    	// Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected, so the two methods
    	// must change together.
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
			// Exit returns to Main with CLEAR_TOP and a mode extra of "exit" for Main to read,
			// then finishes this screen as well.
			Intent i = new Intent(this, Main.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("mode", "exit");
			startActivity(i);
			finish();
			return true;
		}
        }
        // False tells the framework that this activity did not handle the item.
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
	protected void onPause() {
		super.onPause();
		// Closing the dialog here keeps it from outliving the window once the activity leaves the
		// foreground.
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (myAlertDialog != null) {
			if (myAlertDialog.isShowing()) {
				myAlertDialog.dismiss();
			}
		}
		super.onDestroy();
	}
}
