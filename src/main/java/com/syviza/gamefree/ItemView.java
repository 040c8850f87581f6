/*
 * Shows one game record from the local database on a scrolling detail screen, and lets the user
 * edit it, swipe to neighbouring records, or leave through the tab bar and menu. onCreate inflates
 * the layout and reads the record id from saved state or the launching intent. It fills the views
 * through populateFields, then computes wrap-around previous and next ids in getPrevNext, which
 * reuses the DbAdapter that populateFields creates, so that call order matters. When a record has
 * a barcode and the "hide" preference is not 1, two background threads fetch a cover image and a
 * text blurb over HTTP and post them back to the UI thread through a Handler. Edits come back
 * through onActivityResult, which redraws the fields.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.acra.ACRA;

public class ItemView extends Activity {

    private static final String TAG = "ItemView";

    private DbAdapter mDbHelper;

    /**
     * Row id of the shown record. It is null only when neither a saved bundle nor intent extras
     * exist, because a missing key in either yields 0 rather than null.
     */
    private Long mRowId;

    private RatingBar view_ratingbar;
    
    private AdView myAdView;
    /**
     * Written by the thumbnail download thread and read by the runnable it posts to the UI thread;
     * it keeps the last decoded image, or null when decoding yields nothing.
     */
    private Bitmap bm = null;
    /**
     * Barcode of the current record, filled by populateFields and used to build both download
     * URLs.
     */
    private String strBarcode = "";
    /**
     * Blurb text written by the blurb thread; it stays unchanged if the connection fails before
     * reading begins.
     */
    private String strBlurb = "";
    private TextView txtBlurb;
    private ScrollView scroller;
    
    /**
     * Copy of the "hide" preference; a value of 1 suppresses both network downloads.
     */
    private int intHide = 0;
    /**
     * Ids of the neighbouring records for swipe navigation, computed by getPrevNext; 0 means not
     * yet found.
     */
    private long mPrev=0;
    private long mNext=0;
    int randomAd=1;
    
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    
    /**
     * Swipe limits in pixels and pixels per second, checked in MyGestureDetector.onFling.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 200;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Request code for the edit screen, matched in onActivityResult.
     */
    private static final int ACTIVITY_EDIT = 3;

 
    /**
     * Shared handler for the four tab views registered in setListeners; each tab opens its screen
     * without a transition animation.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        switch(v.getId()) {
          case R.id.tab1:
            Intent playIntent = new Intent(ItemView.this,Main.class);
            playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(playIntent);
            break;
              
          case R.id.tab2:
            Intent myIntent = new Intent(ItemView.this,Search.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(myIntent);
            break;
            
          case R.id.tab3:
            Intent infoIntent = new Intent(ItemView.this,Others.class);
            infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(infoIntent);
            break;
           
          case R.id.tab4:
            Intent toolsIntent = new Intent(ItemView.this,Dashboard.class);
            toolsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(toolsIntent);
            break;
        }
      }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Bundle extras;
        super.onCreate(savedInstanceState);
        
        // The title feature has to be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.item_view);
        
        RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
        App.getTheme(this,baselayout);
                  
        // Runs after setContentView because it looks up the tab views in the inflated layout.
        this.setListeners();

        view_ratingbar = (RatingBar) findViewById(R.id.view_ratingbar);
        scroller = (ScrollView) findViewById(R.id.ScrollView01);
        
        gestureDetector = new GestureDetector(getApplicationContext(), new MyGestureDetector());
     
        // Touches on the scroll view are fed to the gesture detector, so horizontal flings can
        // page between records.
        scroller.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		return gestureDetector.onTouchEvent(event);
        	}
        });
        
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intHide = mPrefs.getInt("hide",0);
                
        // A restored instance takes precedence over the intent; the intent is consulted only when
        // there is no saved bundle.
        mRowId = (savedInstanceState == null) ? null : savedInstanceState.getLong("_id");
        
        if (mRowId == null) {
            extras = getIntent().getExtras();
            mRowId = extras != null ? extras.getLong("_id") : null;
        }
        
        // Must run before getPrevNext, which opens the DbAdapter that populateFields creates.
        populateFields();

        ImageView editIcon     = (ImageView) this.findViewById(R.id.edit);
        
        TextView mTitle     = (TextView) this.findViewById(R.id.view_title);
        ImageView thumbnail = (ImageView) this.findViewById(R.id.thumbnail);

        // Tapping the edit icon, the title or the thumbnail all open the editor.
        editIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editNote();
			}
		});
        
        mTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editNote();
			}
		});
        
        thumbnail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editNote();
			}
		});
        
        
        getPrevNext();

        
        LinearLayout banner = (LinearLayout)findViewById(R.id.banner);
        // Empties the banner slot before one new ad view is added to it.
        banner.removeAllViews();
        try{
   		    
	    	myAdView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
     
	    	banner.addView(myAdView);
		    AdRequest adRequest = new AdRequest();
		    myAdView.loadAd(adRequest);
		}
        catch(Exception e){
        	// A failure while creating or loading the ad is logged and sent to ACRA, and the rest
        	// of the screen still works.
        	Log.e(TAG,"error loading ad" + e.getMessage());
        	ACRA.getErrorReporter().handleException(e);
        }
    }
 
    /**
     * Walks every record in sort order once to find the ids just before and after mRowId, wrapping
     * at the ends. Trace with ids 5, 7, 9: for 7, row 7 sets mPrev to 5 and row 9 sets mNext to 9.
     * For 5, row 7 sets mNext through the previous-id test, and mPrev stays 0 and wraps to 9. For
     * 9, mNext stays 0 and wraps to 5.
     */
    private void getPrevNext(){

    	long lngOldId = 0;
        long lngCurrentId = 0;
        long lngFirstId=0;
        long lngLastId=0;
        
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The "sort" preference selects the ordering passed to getItemsSorted.
        int intSort = mPrefs.getInt("sort",0);

    	mDbHelper.open();

    	Cursor c= mDbHelper.getItemsSorted(intSort);
        
        if (c.moveToFirst()){
            do {
                lngCurrentId=c.getLong(0);//id

                if(lngFirstId==0)lngFirstId=lngCurrentId;
          	  	// Once mPrev is known, the first row after the current one becomes next; this can
          	  	// only fire when the current record is not the first row.
          	  	if(mPrev != 0 && mNext==0) mNext=lngCurrentId;
                // Handles a current record at the head of the list, where mPrev is still 0 and the
                // rule above cannot fire.
                if(lngOldId==mRowId && mNext==0) mNext=lngCurrentId; //next=currentid
                if(lngCurrentId==mRowId) mPrev=lngOldId;

                lngOldId=c.getLong(0);		
            } while (c.moveToNext());
        }
        // The final id read is the last one. With no rows both ends stay 0, so mNext and mPrev end
        // up 0.
        lngLastId=lngCurrentId;
        if(mNext==0)mNext=lngFirstId; //first is next if coming from last one
        if(mPrev==0)mPrev=lngLastId;  //last is prev if coming from first one
        
        c.close();
    	mDbHelper.close();
  
    }
    
    private void showThumbnail() {

    	// Created on the calling thread, the UI thread here, so runnables posted to it run there
    	// and may touch views.
    	final Handler uiThreadCallback = new Handler();

    	final Runnable runInUIThread = new Runnable() {
			public void run() {

				ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
				thumbnail.setVisibility(View.VISIBLE);
                thumbnail.setImageBitmap(bm);
                                
			}
    	};
    	
    	Thread bkgThread = new Thread() {
         public void run() {
        	 try {
                 URL url = new URL("http://thumbs.example/game/thumbs/" + strBarcode + ".jpg");
                 URLConnection conn = url.openConnection();
                 conn.connect();
                 
                 // try-with-resources closes the buffered and raw streams after decoding.
                 try (InputStream is = conn.getInputStream(); BufferedInputStream bis = new BufferedInputStream(is, 4096)) {
                     bm = BitmapFactory.decodeStream(bis);
                 }
             } catch (MalformedURLException e) {
             	Log.i("ItemEdit","malformedexception="+e.getMessage());
            	ACRA.getErrorReporter().handleException(e);
             } catch (IOException e) {
             }
        	 catch(Exception e){
             	ACRA.getErrorReporter().handleException(e);
             }

    		 // Posted whether or not the download worked, so the image view becomes visible even
    		 // when bm is null or still holds an earlier image.
    		 uiThreadCallback.post(runInUIThread);
    	     } 
    	};
    	
    	bkgThread.start();
    }
        
    /**
     * Fetches a text blurb for the barcode on a worker thread and shows it on the UI thread; it
     * does nothing for an empty barcode or the literal text "null".
     */
    private void showBlurb() {

    	if(!strBarcode.equals("") && !strBarcode.equals("null")){

	    	final Handler uiThreadCallback = new Handler();
	
	    	final Runnable runInUIThread = new Runnable() {
				public void run() {
	
					txtBlurb = (TextView) findViewById(R.id.blurb);
					txtBlurb.setVisibility(View.VISIBLE);
					txtBlurb.setText(strBlurb);
	                                    
				}
	    	};
	    	
	    	Thread bkgThread = new Thread() {
	    		public void run() {
	       		 
	    			try {
	    				// The barcode is URL-encoded as UTF-8 so spaces and symbols survive in the
	    				// query string.
	    				URL url = new URL("http://blurbs.example/game/a101/blurb?v="+Main.VERSION+"&code="+URLEncoder.encode(strBarcode, "UTF-8")+"&source=android");
	    				try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()),512)) {
	    					String str; 
	    					// Reset only once the stream is open, so a failed connection leaves
	    					// the previous text in place.
	    					strBlurb =""; 
	    				
	    					while ((str = in.readLine()) != null) { 
	    						// Lines are joined without separators, so line breaks in the
	    						// response are lost.
	    						strBlurb += str; 
	    					} 
	    				}
	    			} catch (MalformedURLException e) { 
	    				Log.i("ItemEdit","malformedexception="+e.getMessage());
	    			} catch (IOException e) {
	    			}
	    			catch(Exception e){
	                	ACRA.getErrorReporter().handleException(e);
	                }

	    			// Posted even after a failure, showing whatever strBlurb holds at that point,
	    			// possibly an empty string.
	    			uiThreadCallback.post(runInUIThread);
            
	            } 
	    	};
	    	
	    	bkgThread.start();
    	}

    }

    /**
     * Opens the editor for the current id; its result comes back to onActivityResult under
     * ACTIVITY_EDIT.
     */
    private void editNote() {
    	Intent editIntent = new Intent(this, ItemEdit.class);
    	editIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        editIntent.putExtra("_id", mRowId);
        startActivityForResult(editIntent, ACTIVITY_EDIT);
	  
    }
    
    /**
     * Reads the record for mRowId and builds the title, detail text, rating and footer. It also
     * starts the downloads and leaves mDbHelper set for getPrevNext. With a null id it does
     * nothing.
     */
    private void populateFields() {
                
        try{

	        if (mRowId != null) {
        	
	            mDbHelper = new DbAdapter(this);
	            mDbHelper.open();
            
	            TextView txtTitle = (TextView) this.findViewById(R.id.view_title);
	            TextView txtMain = (TextView) this.findViewById(R.id.view_main);
	            TextView txtFooter = (TextView) this.findViewById(R.id.view_footer);
	            
	            String strName="";       
	            String strNote="";  
	            String strCategory=""; 
	            String strLoaned="";       
	            String strView = "";
	            String strTitle = "";
	            String strPlatform = "";
	            String strLocation = "";
	            
	            Cursor note = mDbHelper.fetchNote(mRowId);
            
	            // Each row overwrites the views. strTitle and strView are declared outside the
	            // loop, so a second row would append to the text built from the first.
	            if (note.moveToFirst()) {
	            	
	            	do{

		                strName = note.getString(note.getColumnIndexOrThrow("name"));
		                
    	                int intWatched = note.getInt(note.getColumnIndexOrThrow("watched"));
	                        
		                float fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
  	                                    
		                strNote = note.getString(note.getColumnIndexOrThrow("note"));
		                                                            
		                strBarcode = note.getString(note.getColumnIndexOrThrow("barcode"));
		                
		                strLoaned = note.getString(note.getColumnIndexOrThrow("loaned"));
		                strCategory = note.getString(note.getColumnIndexOrThrow("category"));
		                strPlatform = note.getString(note.getColumnIndexOrThrow("platform"));
		                strLocation = note.getString(note.getColumnIndexOrThrow("text1"));
		                
		                // With a barcode, the thumbnail thread starts unless hide is 1. Without
		                // one, the background is picked by orientation, and any other orientation
		                // keeps its current background.
		                if(strBarcode!= null && !strBarcode.equals("")){
		                	if(intHide!=1)showThumbnail();
		                }
		                else{
		                	LinearLayout layout = (LinearLayout)findViewById(R.id.item_view_main);
		                	Configuration c = getResources().getConfiguration();
		                	
		                	if(c.orientation==Configuration.ORIENTATION_PORTRAIT){
		                		layout.setBackgroundResource(R.drawable.background);
		                	}
		                	else if (c.orientation==Configuration.ORIENTATION_LANDSCAPE){
		                		layout.setBackgroundResource(R.drawable.blank);
		                	}
		                }
		                
	                    if(strBarcode!= null && !strBarcode.equals("") && intHide!=1){
	                    	showBlurb();
	                    }

		                // Timestamps are stored in seconds. They are read as int, widened to long,
		                // and scaled by 1000 to milliseconds below.
		                long lngLastUpdate = note.getInt(note.getColumnIndexOrThrow("last_update"));
		                long lngDateCreated = note.getInt(note.getColumnIndexOrThrow("date_created"));

		                strTitle = strTitle +strName;
		                
		                // Each present field adds a line that starts with a newline, so the detail
		                // text opens with a line break.
		                if(!strPlatform.equals("")) strView = strView + "\n" + strPlatform;
	                    if(!strCategory.equals(""))strView = strView + "\nCategory: " + strCategory;
		                // A count of -1 hides the line. 1 gives "Completed 1 time", and any other
		                // value n, including 0, gives "Completed n times".
		                if(intWatched !=-1 ){  
		                	if(intWatched==1){
		                		strView = strView +"\nCompleted 1 time";
		                	}
		                	else{
		                		strView = strView +"\nCompleted "+intWatched+" times";
		                	}
		                }
	                    if(strLoaned!=null && !strLoaned.equals("")) strView = strView + "\nLoaned to: " + strLoaned;
	                    if(strLocation!=null && !strLocation.equals("")) strView = strView + "\nLocation: " + strLocation;

	                    // The free-text note is set apart by an empty line.
	                    if(!strNote.equals("")) strView = strView + "\n\n" + strNote;
              
		                // The footer starts with a rule line; the created and updated stamps
		                // follow only when they are positive.
		                String strFooter = "_________________________________________\n";
		                              
		                if(lngDateCreated>0){
		                	SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mma",Locale.US);                
		                	Calendar calendar = Calendar.getInstance();
		                	// 1000L forces long arithmetic, so large second counts do not overflow
		                	// int when they are scaled.
		                	calendar.setTimeInMillis(1000L*lngDateCreated);
		                	strFooter +="Created on "+sdf.format(calendar.getTime());
		                }

		                
		                if(lngLastUpdate>0){
		                	SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mma",Locale.US);
		                	Calendar calendar = Calendar.getInstance();
		                	calendar.setTimeInMillis(1000L*lngLastUpdate);
		                	strFooter +="\nLast updated "+sdf.format(calendar.getTime());
		                }
		                
		                txtTitle.setText(strTitle);
		                view_ratingbar.setRating(fltRating);
		                txtMain.setText(strView);
		                txtFooter.setText(strFooter);
	                    
		               
	            	}while(note.moveToNext());
	            	
	
	            }
	        
		        note.close();
		        mDbHelper.close();
	        }
        }
        catch(Exception e){
        	// On any failure the helper is closed, a toast reports it near the centre of the
        	// screen, and ACRA receives the exception.
        	mDbHelper.close();
        	Toast msg = Toast.makeText(this, "Error loading Game", Toast.LENGTH_LONG);
        	msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
        	msg.show();

        	ACRA.getErrorReporter().handleException(e);
        }

    }
    
    /**
     * Needs the content view in place; all four tabs share onClickListener.
     */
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
       // Menu ids 0, 1 and 2 match the cases in onOptionsItemSelected.
       menu.add(Menu.NONE,0,Menu.NONE,"Home");
       menu.add(Menu.NONE,1,Menu.NONE,"Settings");
       menu.add(Menu.NONE,2,Menu.NONE,"Exit");
       return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean result = true;

       switch (item.getItemId()) {
       	  case 0:
       		 Intent homeIntent = new Intent(this,Main.class);
       		 homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
       		 // CLEAR_TOP returns to an existing Main instance and drops the screens above it.
       		 homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             startActivity(homeIntent);
             break;

          case 1:
        	 Intent settingsIntent = new Intent(this,Settings.class);
        	 settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
             startActivity(settingsIntent);
        	 break;
             
          case 2:
        	 // Exit goes back to Main with the "mode" extra set to "exit", and finishes this
        	 // screen as well.
        	 Intent exitIntent = new Intent(this,Main.class);
        	 exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	 exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	 exitIntent.putExtra("mode", "exit");
             startActivity(exitIntent);
             finish();
        	 break;
             
          default:
             // Unknown ids report the item as unhandled.
             result = false;
       } 
       return result;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case ACTIVITY_EDIT:
                // Fields are reloaded only when the editor reports success. The reload restarts
                // the downloads but does not recompute mPrev and mNext.
                if(resultCode == RESULT_OK){
                	populateFields();
                }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop calls are paired across onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }    
    
    
    @Override
    public void onDestroy(){
    	// The ad view is released before the activity goes away; it can be null if ad setup threw
    	// before it was assigned.
    	if(myAdView!=null){
    		myAdView.removeAllViews();
	        myAdView.destroy();
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); 
        // Saves the id so onCreate can restore the same record after the activity is recreated.
        outState.putLong("_id", mRowId);
    }
	
	/**
	 * Turns horizontal flings into navigation. Right-to-left opens mNext and left-to-right opens
	 * mPrev, each as a new ItemView on top of this one.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 200 pixels vertically is not a swipe. Example: a
                // start x of 400 and an end x of 250 give 150, above 120, so with enough speed the
                // fling opens the next record.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	Intent intent = new Intent();
            		intent.setClass(getBaseContext(), ItemView.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		intent.putExtra("_id", mNext);
            		startActivity(intent);
                    
                }  
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	Intent intent = new Intent();
            		intent.setClass(getBaseContext(), ItemView.class);
            		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            		intent.putExtra("_id", mPrev);
            		startActivity(intent);
                }
            } catch (Exception e) {
            }
            // The fling is always reported as unhandled, and any exception thrown above skips
            // navigation.
            return false;
        }

    }
    
    

}
