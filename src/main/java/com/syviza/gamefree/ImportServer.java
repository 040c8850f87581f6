/*
 * Collects a name and email for restoring games, prefilled from saved preferences, and checks them
 * before handing off to ImportWeb. onCreate applies the app theme, fills the two fields from the
 * nickname and email preferences, and wires the send button to startImport along with the four
 * tabs. startImport checks the name first and then the email, showing an alert for the first empty
 * one, with bSuccess carrying the outcome between steps. On success both values are saved back to
 * preferences and passed as extras to ImportWeb.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class ImportServer extends Activity {
	
	private EditText txtName;
	private EditText txtEmail;
	/**
	 * These are overwritten on each startImport call; bSuccess is reset to true at its start.
	 */
	String strName;
	String strEmail;
	String strBody;
	boolean bSuccess = false;
	DbAdapter db = new DbAdapter(this);
	
	private SharedPreferences prefs;
	/**
	 * Holds the latest validation alert; each failed check replaces it, and pause and destroy
	 * dismiss whichever one is current.
	 */
	private AlertDialog myAlertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.importserver);
		
		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, baselayout);
		
		txtName = (EditText) findViewById(R.id.import_name);
		txtEmail = (EditText) findViewById(R.id.import_email);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Missing preferences default to empty, so on first use both fields start blank.
		String strNickPref = prefs.getString("nickname", "");
		String strEmailPref = prefs.getString("email", "");
		txtName.setText(strNickPref);
		txtEmail.setText(strEmailPref);
		txtName.setText(strNickPref);

		Button importButton = (Button) findViewById(R.id.import_send);
        importButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		startImport();
            }
        });
        setListeners();
	}
	
	private void startImport() {
		// Values are read at click time, so edits made after onCreate are what get checked and
		// sent.
		strName = txtName.getText().toString();
		strEmail = txtEmail.getText().toString();
		strBody = "";
		bSuccess = true;
		
		// Only exactly empty text fails; a name of spaces passes.
		if (strName.equals("")) {
			bSuccess = false;	
			try {
			    myAlertDialog = new AlertDialog.Builder(this).create();
			    myAlertDialog.setIcon(R.drawable.dialog);
			    myAlertDialog.setTitle("Restore Games");
			    myAlertDialog.setMessage("Please enter a Name");
			    myAlertDialog.setButton(
			    	AlertDialog.BUTTON_POSITIVE, 
			    	"OK", 
			    	new DialogInterface.OnClickListener() {
			    		// The OK button only closes the alert and leaves the entered text as it
			    		// is.
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			if (myAlertDialog.isShowing()){							
			    				myAlertDialog.dismiss();
			    			}
			    		}
			    	}
			    );
			    myAlertDialog.show();
			} catch (Exception ex) {
				Log.i("ItemEdit", ex.getMessage());
			}
		}
		// The email is checked only when the name passed, so one tap shows at most one alert; with
		// both fields empty only the name alert appears.
		if (bSuccess) {	
			if (strEmail.equals("")) {	
				bSuccess = false;
				try {
				    myAlertDialog = new AlertDialog.Builder(this).create();
				    myAlertDialog.setIcon(R.drawable.dialog);
				    myAlertDialog.setTitle("Restore Games");	
				    myAlertDialog.setMessage("Please enter the email address you specified when exporting");
				    myAlertDialog.setButton(
				    	AlertDialog.BUTTON_POSITIVE, 
				    	"OK", 
				    	new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int whichButton) {
				    			if (myAlertDialog.isShowing()){							
				    				myAlertDialog.dismiss();
				    			}
				    		}
				    	}
				    );
				    myAlertDialog.show();
				} catch (Exception ex) {
					Log.i("ItemEdit", ex.getMessage());
				}
			}		
		}	
		
		// Saving before launching means the fields are prefilled with these values next time;
		// commit writes synchronously.
		if (bSuccess) {
			
			//save info to preferences
			SharedPreferences.Editor editor = prefs.edit();	
			editor.putString("nickname", txtName.getText().toString());
			editor.putString("email", txtEmail.getText().toString());
			editor.commit();
			
			//launch webview
			Intent i = new Intent(this, ImportWeb.class);
			i.putExtra("nickname", strName);
			i.putExtra("email", strEmail);
			startActivity(i);
			
		}
		
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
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
     * Same tab routing as the other screens: only the Main tab adds CLEAR_TOP, the rest start a
     * new activity on top.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1: {
				Intent playIntent = new Intent(ImportServer.this, Main.class);
				// setFlags must come before addFlags, since it replaces every flag already set.
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent);
				break;
			}
			case R.id.tab2: {
				Intent myIntent = new Intent(ImportServer.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				break;
			}
			case R.id.tab3: {
				Intent infoIntent = new Intent(ImportServer.this, Others.class);
				infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(infoIntent);
				break;
			}
			case R.id.tab4: {
				Intent toolsIntent = new Intent(ImportServer.this, Dashboard.class);
				toolsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(toolsIntent);
				break;
			}
			default:
				break;
			}
		}
	};
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Ids 0, 1 and 2 are the values matched in onOptionsItemSelected.
    	menu.add(0,0,0, "Home");	
    	menu.add(0,1,0, "Settings");
		menu.add(0,2,0, "Exit");
		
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
				// Main receives mode=exit and this activity finishes itself as well.
				exitIntent.putExtra("mode", "exit");
				startActivity(exitIntent);
    			finish();
    			return true;
    	}
    	// Returning false leaves unknown items to the framework.
    	return false;
    }
    
    @Override
    public void onStart()
	{
    	super.onStart();
    	// Paired with activityStop in onStop so tracking covers the visible period.
    	EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
    
    @Override
    protected void onPause() {
      super.onPause();
      // Dismissing on pause keeps an alert from staying attached to a hidden window; errors from
      // dismiss are ignored.
      if (myAlertDialog != null){
    	  if(myAlertDialog.isShowing()) {
    		  try {
    			  myAlertDialog.dismiss();
    		  } catch (Exception ex) {			
    		  }
    	  }
      }
    }  
  
    @Override
    public void onDestroy(){	
    	// The alert is dismissed before super.onDestroy so its window is not leaked.
    	if (myAlertDialog != null) {
    		if (myAlertDialog.isShowing()) {
    			try {
    				myAlertDialog.dismiss();
    			} catch (Exception ex) {
    			}
    		}
    	}
		super.onDestroy();
	}
    
}
