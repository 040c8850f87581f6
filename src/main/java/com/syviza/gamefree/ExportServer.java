/*
 * Uploads the user's game collection and wish list to a remote server and reports the outcome on
 * screen. onCreate fills the name and email boxes from the default shared preferences, and the
 * send button calls startExport. startExport validates the input, saves it, shows a progress
 * dialog and starts a worker thread. The worker serialises both databases, posts them as form
 * fields and then posts runInUIThread through a Handler. The worker writes strBody, intCount,
 * intCountWish, bExported and strError, and the runnable reads them only after that post.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ExportServer extends Activity {
	private SharedPreferences prefs;
	/**
	 * Validation result for one startExport call; both empty-field checks clear it, and the export
	 * block runs only while it stays true.
	 */
	private boolean bSuccess = false;
	/**
	 * Written by the worker thread from the HTTP status (true only for 200) and read by the UI
	 * runnable to choose the status text.
	 */
	private boolean bExported = false;
	private String Android_ID = "";
	private EditText txtName;
	private EditText txtEmail;
	private CheckBox chkConfirm;
    ProgressDialog myProgressDialog;
    DbAdapter db = new DbAdapter(this);
    /**
     * Number of collection rows appended to strBody, reset at the start of each export; a row
     * whose read throws is not counted.
     */
    private int intCount = 0;
    /**
     * Number of wish list rows serialised by the worker, sent as "wishcount" and shown in the
     * success message.
     */
    private int intCountWish = 0;
    /**
     * Kept in a field so the OK listener, onPause and onDestroy can all dismiss whichever alert is
     * currently open.
     */
    private AlertDialog myAlertDialog = null;
    String strBody;
    String strEmail;
    String strName;
    /**
     * Holds the HTTP status line or an exception description; shown only when bExported is false.
     */
    private String strError = "";
    /**
     * Sent as the "confirm" form field, "1" when the checkbox is ticked and "0" otherwise.
     */
    private String strConfirm = "1";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exportserver);

        RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.baselayout);
        App.getTheme(this,mLayout);
        
        txtName = (EditText) findViewById(R.id.export_name);
        txtEmail = (EditText) findViewById(R.id.export_email);
        chkConfirm = (CheckBox) findViewById(R.id.chkConfirm);
        //Names are in preferences file
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        	
        // Both preferences default to an empty string, so a first run shows blank boxes, which
        // startExport then rejects.
        String strNickPref = prefs.getString("nickname", "");
        String strEmailPref = prefs.getString("email", "");
        txtName.setText(strNickPref);
        txtEmail.setText(strEmailPref);
        final Button exportButton = (Button) findViewById(R.id.export_send);
        
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	startExport();
            }
        });
        // Wires the four tab views to the shared onClickListener.
        setListeners();
	}
    
    /**
     * Validates name then email, each failure showing its own alert, and only when both are
     * non-empty starts the background upload.
     */
    private void startExport() {
    	strName = txtName.getText().toString();
    	strEmail = txtEmail.getText().toString();
    	strBody = "";
    	bSuccess = true;
    	intCount = 0;
    	//Ensure Name/Email Has Been Added
    	if (strName.equals("")) {
        	// Could not export    	
        	bSuccess = false;
        	// Any exception while building or showing this alert is only logged, and the export
        	// still stops because bSuccess is already false.
        	try
    		{
        		myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();
    			myAlertDialog.setIcon(R.drawable.dialog);
    			myAlertDialog.setTitle("Backup Games");
    			myAlertDialog.setMessage("Please enter a Name");
    			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton)
    				{
    					if (myAlertDialog.isShowing())
    					{
    						try
    						{
    							myAlertDialog.dismiss();

    						}catch (Exception e){}
    					}
    				}
    			});
    			myAlertDialog.show();
    		}catch (Exception e){
    			Log.i("ItemEdit", e.getMessage());
    		}
    	}
    	// Testing bSuccess first means that when both boxes are empty, only the name alert
    	// appears, not two stacked dialogs.
    	if (bSuccess && strEmail.equals("")) {
        	// Could not export
        	bSuccess = false;
        	try
    		{
        		myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();
    			myAlertDialog.setIcon(R.drawable.dialog);
    			myAlertDialog.setTitle("Backup Games");
    			myAlertDialog.setMessage("Please enter an Email Address or something unique");
    			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton)
    				{
    					if (myAlertDialog.isShowing())
    					{
    						try
    						{
    							myAlertDialog.dismiss();

    						}catch (Exception e){}
    					}
    				}
    			});
    			// A failure while showing is ignored silently
    			try
    			{
    				myAlertDialog.show();
    			}catch (Exception e1){}
    		}catch (Exception e){
    			Log.i("ItemEdit", e.getMessage());
    		}
    	}
    	
    	//Proceed With Export if We Got Here
		if (bSuccess) {
			//Remember the name and email in the prefs Key/Values
	    	SharedPreferences.Editor editor = prefs.edit();
	    	// Saved before the upload starts, so the values are remembered even if the server call
	    	// later fails.
	    	editor.putString("nickname", txtName.getText().toString());
	    	editor.putString("email", txtEmail.getText().toString());
	    	editor.commit();
			myProgressDialog = new ProgressDialog(ExportServer.this);
			myProgressDialog.setIcon(R.drawable.dialog);
			myProgressDialog.setTitle("Game Collection");
			myProgressDialog.setMessage("Exporting Games...");
		      try {
		    	  myProgressDialog.show();
		      }
		      catch (Exception e1) {}

		      // Created on the UI thread, so runnables posted to it from the worker thread run on
		      // the UI thread and may touch views.
		      final Handler uiThreadCallback = new Handler();
		      final Runnable runInUIThread = new Runnable() {
		          public void run() {
		        	if (myProgressDialog.isShowing())
		  			{
		  				try
		  				{
		    	  			myProgressDialog.dismiss();
		    	  		}catch (Exception e){}
		  			}
		            //Runs in UI thread, can update user interface!

		    		TextView txtStatus = (TextView)findViewById(R.id.status);
		    		// For example, 12 collection rows and 3 wish rows give "12 games successfully
		    		// exported" followed by "3 wish list games exported".
		    		if (bExported)
		    		{
		    			txtStatus.setText(intCount + " games successfully exported\n" + intCountWish + " wish list games exported");
		    		}
		    		else
		    		{
		    			txtStatus.setText("Unable to export:\n" + strError);
		    		}
		    		// After one attempt the button is rebound to finish(), so pressing it again
		    		// closes the screen instead of exporting again.
		    		final Button exportButton = (Button)findViewById(R.id.export_send);
		    		exportButton.setText("Back to Tools");
		    		exportButton.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View view) {
		    				finish();
		    			}
		    		});
		          	}
		    	  };
				new Thread() {
		    		public void run() {
			      
					  HttpClient httpclient = new DefaultHttpClient(); 
					  String strURL = "http://gameserver.example/game/a101/";
					  strURL = strURL + "export.php";
					  HttpPost httppost = new HttpPost(strURL); 

					  try { 
						  // The capacity of 2 is only an initial size; the list grows to hold all
						  // eleven form fields added below.
						  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						  db.open();
						  Cursor c = db.getItemsAsc();
						  if (c.moveToFirst())
						  {
							  String loaned;
							  do {
								  try
								  {
									  // Collection rows are read from columns 0 through 12; a null
									  // loaned column (10) becomes a single space and a null
									  // location (12) an empty string.
									  loaned = c.getString(10);
									  String name = c.getString(1);
									  String location = c.getString(12);
									  // Only the name has "~" and "|" replaced by "^", since those
									  // characters separate fields and records; for example id 5
									  // named "A|B" starts the record "5~A^B~".
									  name = name.replace("~", "^");
									  name = name.replace("|", "^");
									  if (loaned == null) {
										  loaned = " ";
									  }
									  if (location == null) {
										  location = "";
									  }
									  strBody = strBody + c.getInt(0) + "~" + name + "~" + c.getString(2) + "~" +
		  							  c.getString(3) + "~" + c.getFloat(4) + "~" +
		  							c.getInt(5) + "~" + c.getInt(6) + "~" + c.getString(7) + "~" +
		  							c.getInt(8) + "~" + c.getString(9) + "~" +
		  							loaned + "~" + c.getString(11) + "~" + location;
									  // Each record ends with "|", so the body ends with a
									  // trailing separator, or is empty when the cursor has no
									  // rows.
									  strBody = strBody + "|";
									  intCount += 1;
		  							}catch(Exception e) {
		  							// A row that throws is reported through ACRA and skipped, so
		  							// the loop continues with the next row.
		  							ACRA.getErrorReporter().handleException(e);
		  						}
							  } while (c.moveToNext());
						  }
						  c.close();
						  db.close();
						  nameValuePairs.add(new BasicNameValuePair("export", strBody));
							try
							{
								Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
							}catch (Exception e){
								// If the secure ID cannot be read, the literal "ID_NOT_FOUND" is
								// sent as the guid.
								Android_ID = "ID_NOT_FOUND";
							}
							
	                		WishDb dbWish = new WishDb(ExportServer.this);
	                		dbWish.open();
	                	  	String strWish = "";
							Cursor cWish;
							cWish = dbWish.getCount();
							cWish.close();
							// Wish rows use the same separators but only columns 0 through 9,
							// without the loaned and location fields.
							cWish = dbWish.getItemsAsc();
							if (cWish.moveToFirst())
							{
								do {
									String name = cWish.getString(1).replace("~", "^").replace("|", "^");
									strWish = strWish + cWish.getInt(0) + "~" + name + "~" + cWish.getString(2) + "~" +
									cWish.getString(3) + "~" + cWish.getFloat(4) + "~" +
									cWish.getInt(5) + "~" + cWish.getInt(6) + "~" + cWish.getString(7) + "~" +
									cWish.getInt(8) + "~" + cWish.getString(9);
									strWish = strWish + "|";
									intCountWish += 1;
								} while (cWish.moveToNext());
							}
							cWish.close();
	                		dbWish.close();

						    nameValuePairs.add(new BasicNameValuePair("guid", Android_ID));
						    nameValuePairs.add(new BasicNameValuePair("version", Main.VERSION));
						    nameValuePairs.add(new BasicNameValuePair("source", "android"));
						    // The count reflects only rows actually appended to the body, not the
						    // number of rows in the cursor.
						    nameValuePairs.add(new BasicNameValuePair("count", Integer.toString(intCount)));
						    nameValuePairs.add(new BasicNameValuePair("nickname", strName));
						    nameValuePairs.add(new BasicNameValuePair("email", strEmail));
						    nameValuePairs.add(new BasicNameValuePair("wishcount", Integer.toString(intCountWish)));
						    nameValuePairs.add(new BasicNameValuePair("wishexport", strWish));
						    
							if (chkConfirm.isChecked())
							{
								strConfirm = "1";
							}
							else
							{
								strConfirm = "0";
							}
							nameValuePairs.add(new BasicNameValuePair("confirm", strConfirm));
							// The pairs are sent URL-encoded as the POST body.
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							
							HttpResponse response = httpclient.execute(httppost);
							// The response body is consumed and discarded; only the status line is
							// used.
							EntityUtils.consume(response.getEntity());
							// Success means exactly status 200; strError receives the status line
							// whatever the code, for display on failure.
							bExported = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
							strError = response.getStatusLine().toString();
            			
					  } catch (ClientProtocolException e) { 
						  bExported = false;
						  strError = "ClientProtocolException - " + e.getMessage();
						  ACRA.getErrorReporter().handleException(e);
					  } catch (IOException e) { 
						  bExported = false;
						  strError = "IOException - " + e.getMessage();
					  }catch (Exception e){
						  bExported = false;
						  strError = "Exception - " + e.getMessage();
						  ACRA.getErrorReporter().handleException(e);
					  }
					  // Runs after success and after every caught failure, releasing the client's
					  // connections before reporting back.
					  httpclient.getConnectionManager().shutdown();
					//run() is passed off to a non-UI thread, so report back on the UI thread
		            uiThreadCallback.post(runInUIThread);
		    		} // run
				}.start(); // new Thread
			} 
		} 
    
	@Override
	protected void onResume() {
		super.onResume();
	}
    	
	private void setListeners() {
        TextView tab1 = (TextView)findViewById(R.id.tab1);
        tab1.setOnClickListener(onClickListener);       

        TextView tab2 = (TextView)findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);       
        
        TextView tab3 = (TextView)findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);       
        
        TextView tab4 = (TextView)findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);       
	}
	
	/**
	 * Only the first tab adds CLEAR_TOP, returning to an existing Main instead of stacking a new
	 * one; the other tabs start a new activity on top.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId())
			{
			case R.id.tab1:
          		Intent playIntent = new Intent(ExportServer.this, Main.class);
          		playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          		playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          		startActivity(playIntent);
          		break;
			case R.id.tab2:
          		Intent myIntent = new Intent(ExportServer.this, Search.class);
          		myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          		startActivity(myIntent);
          		break;
			case R.id.tab3:
          		Intent infoIntent = new Intent(ExportServer.this, Others.class);
          		infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          		startActivity(infoIntent);
          		break;
			case R.id.tab4:
          		Intent toolsIntent = new Intent(ExportServer.this, Dashboard.class);
          		toolsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          		startActivity(toolsIntent);
          		break;
			}
		}
	};
	//Define menu items
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 0, 1 and 2 are the values matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}
	
	//Respond to Menu items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    //Handle item selection
	    switch (item.getItemId()) {
	    case 0:
	        Intent homeIntent = new Intent(ExportServer.this, Main.class);
        	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(homeIntent);
          	return true;
	    case 1:
	    	//Load Preferences Screen
	        Intent settingsIntent = new Intent(ExportServer.this, Settings.class);
        	settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	startActivity(settingsIntent);
	        return true;
	    case 2:
        	Intent exitIntent = new Intent(ExportServer.this, Main.class);
        	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	// Exit goes back to Main with CLEAR_TOP and a "mode" extra of "exit", then finishes
        	// this screen as well.
        	exitIntent.putExtra("mode", "exit");
        	startActivity(exitIntent);
        	finish();
	        return true;
	    default:
	        return false;
	    }
	}
	//Google Analytics
	@Override
	public void onStart() {
	  super.onStart();
	  // Starts analytics tracking for this activity; onStop ends it.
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
		// Open dialogs are dismissed when the screen pauses, and any exception from the dismiss is
		// ignored.
		if (myAlertDialog != null && myAlertDialog.isShowing())
		{
			try
			{
				myAlertDialog.dismiss();
			}catch (Exception e){}
		}
		if (myProgressDialog != null && myProgressDialog.isShowing())
		{
			try
			{
				myProgressDialog.dismiss();
			}catch (Exception e){}
		}
	}
	
	@Override
	public void onDestroy()
	{
	    // The same dismissal runs again before super.onDestroy() in case a dialog is still
	    // showing.
	    if (myAlertDialog != null && myAlertDialog.isShowing())
		{
			try
			{
				myAlertDialog.dismiss();
			}catch (Exception e){}
		}
	    if (myProgressDialog != null && myProgressDialog.isShowing())
		{
			try
			{
				myProgressDialog.dismiss();
			}catch (Exception e){}
		}
	    super.onDestroy();
	}
}
