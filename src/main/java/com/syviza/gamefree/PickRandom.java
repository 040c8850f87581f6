/*
 * Picks a random game from the local database and shows its title and a downloaded thumbnail, with
 * three scrolling marquees of all titles behind it. onCreate reads every row from
 * DbAdapter.getItems into a title list, an id list and three SparseArrays keyed by row id. The
 * Pick button shuffles the id list and treats its first element as the current pick. showThumbnail
 * downloads that pick's image on a worker thread into bm and posts back to the UI thread, where
 * mBarcodeActive decides whether the image still belongs to the current pick. Tapping the title or
 * thumbnail opens ItemView for that id, and a banner ad lives and dies with the activity.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.acra.ACRA;

public class PickRandom extends Activity{

	private static final String TAG = "PickRandom";
	private AdView myAdView; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pick_random);

        RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
        App.getTheme(this, baselayout);
        
        setListeners();
  
        items = new ArrayList<String>();
        ids = new ArrayList<Integer>();
        ids_items = new SparseArray<String>(); 
        ids_barcodes = new SparseArray<String>();
        ids_puid = new SparseArray<String>();
        DbAdapter db = new DbAdapter(this);

        // The adapter must be open before getItems, and it is closed only after the cursor has
        // been closed.
        db.open();
        
        // grab games list
        Cursor c = db.getItems();
        if (c.moveToFirst())
        {
             do 
             {
                 if(c!=null)
                 {
                	 
                	 // Column 0 is the integer key for every map, column 1 the title, column 2 the
                	 // puid and column 9 the barcode; if two rows share a key, SparseArray.put
                	 // keeps the later row's values.
                	 items.add(c.getString(1));
                	 ids.add(c.getInt(0));
                	 ids_items.put(c.getInt(0), c.getString(1));
                	 ids_puid.put(c.getInt(0), c.getString(2));
                	 ids_barcodes.put(c.getInt(0), c.getString(9));
                	            	 
                 }
             } while (c.moveToNext());
        }
 
        c.close();
        
        db.close();
        
        // Each marquee gets its own shuffle of the same titles, so the three lines differ; with
        // titles A, B, C one line might read "B   |   C   |   A   |   ". An empty table leaves all
        // three marquees empty.
        Collections.shuffle(items);
        
        //collapse list, one shuffled line per marquee
        String marquee = "";
        
        for(int i=0; i<items.size(); i++)
        {
        	marquee += items.get(i) + "   |   ";
        }
 
        Collections.shuffle(items);
        String marquee2 = "";
        for(int i=0; i<items.size(); i++)
        {
        	marquee2 += items.get(i) + "   |   ";
        }

        Collections.shuffle(items);
        String marquee3 = "";
        for(int i=0; i<items.size(); i++)
        {
        	marquee3 += items.get(i) + "   |   ";
        }
        
        TextView textview = (TextView) findViewById(R.id.MarqueeText);
        textview.setText(marquee);
        TextView textview2 = (TextView) findViewById(R.id.MarqueeText2);
        textview2.setText(marquee2);
        TextView textview3 = (TextView) findViewById(R.id.MarqueeText3);
        textview3.setText(marquee3);

        //set focus to scroll 
        textview.setSelected(true);
        // A TextView marquee scrolls only while the view is selected, so all three are selected
        // here.
        textview2.setSelected(true);
        textview3.setSelected(true);
        
        Button pick = (Button) findViewById(R.id.pick);
        pick.setOnClickListener(new View.OnClickListener() 
        {	
		
			public void onClick(View view)
			{
				 //must have at least one item 
				 if(items.size()>0)
				 {
					  
					 // Shuffling the whole id list and reading index 0 gives every row the same
					 // chance. The list keeps that order until the next press, so the listeners
					 // below read the same ids.get(0).
					 Collections.shuffle(ids);
					 
					 Animation myFadeInAnimation = AnimationUtils.loadAnimation(PickRandom.this, R.anim.fadein);
					 
					 TextView title = (TextView) findViewById(R.id.title);
					 ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
					 
					    // The old image is cleared first, so the previous pick's thumbnail is
					    // never shown next to the new title while the download runs.
					    thumbnail.setImageResource(R.drawable.blank);
					    // mBarcodeActive is updated before the download starts, so when an older
					    // download finishes, its callback can tell it no longer matches.
					    mBarcodeActive = ids_barcodes.get(ids.get(0));
				    	showThumbnail(ids_puid.get(ids.get(0)),ids_barcodes.get(ids.get(0)));
					    
						title.setText(ids_items.get(ids.get(0)));
						
						title.startAnimation(myFadeInAnimation); //fade in the title

						thumbnail.startAnimation(myFadeInAnimation); //fade in the thumbnail

						

						
						// New listeners are attached on every pick; they read ids.get(0) when
						// tapped and pass it as a Long "_id", so they always open the latest pick.
						title.setOnClickListener(new View.OnClickListener() 
						{	
						
							public void onClick(View view)
							{
							
								Intent i = new Intent(PickRandom.this, ItemView.class);
								i.putExtra("_id", Long.valueOf(ids.get(0).intValue()));
								startActivity(i);
								
							}
						});
						
						
						thumbnail.setOnClickListener(new View.OnClickListener() 
						{	
						
							public void onClick(View view)
							{
							
								Intent i = new Intent(PickRandom.this, ItemView.class);
								i.putExtra("_id", Long.valueOf(ids.get(0).intValue()));
								startActivity(i);
								
							}
							
						});
						
						
						
				 }
			}
		});  
        
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.banner);
		// Clears the banner container before the new AdView is added.
		ll.removeAllViews();

		try
		{
			 // Create the adView
			 myAdView = new AdView(this, AdSize.BANNER, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

			 ll.addView(myAdView);

			 // Initiate a generic request to load it with an ad
			 AdRequest adRequest = new AdRequest();
			 myAdView.loadAd(adRequest);

		}	 
		catch(Exception e)
		{
				Log.e(TAG, "error loading ad" + e.getMessage());
				// An ad that fails to create or load is logged and reported through ACRA, but the
				// rest of the screen keeps working.
				ACRA.getErrorReporter().handleException(e);
		}
        
        
        
        
        
    } // oncreate
    
    /**
     * items holds titles in shuffled order for the marquees, and ids holds row ids whose first
     * element is the current pick; the three SparseArrays map a row id to its title, barcode and
     * puid.
     */
    private ArrayList<String> items;
    private ArrayList<Integer> ids;
    private SparseArray<String> ids_items;
    private SparseArray<String> ids_barcodes;
    private SparseArray<String> ids_puid;
	/**
	 * The download thread writes bm and the posted UI runnable reads it.
	 */
	private Bitmap bm = null;
	/**
	 * Barcode of the most recent pick, compared against each finished download's barcode.
	 */
	private String mBarcodeActive = "";
	int randomAd = 1;
	/**
	 * A null or empty barcode starts no download, so the thumbnail stays blank.
	 */
	private void showThumbnail(String puid, String barcode)
	{
	
		if((barcode==null) || (barcode.equals("")))
		{
	
		}
		else 
		{

			 // setup a handler for the ui thread callback
		     final Handler uiThreadCallback = new Handler ();
		     
		    //Create runnable to call on UI thread from secondary thread
		     final Runnable runInUIThread = new Runnable()
		     {
		                  public void run ()
		                  {
		                               try
		                               {
		                            	   
		                            	   // only show the thumbnail if this item is still the picked one
		                            	   if(mBarcodeActive.equals(barcode))
		                            	   {
										        ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
										    	thumbnail.setVisibility(View.VISIBLE);
										    	thumbnail.setImageBitmap(bm);

		                            	   }

		                               }
		                               catch(Exception e)
		                               {  
	                            			// Errors while updating the view are reported through
	                            			// ACRA instead of crashing the activity.
	                            			ACRA.getErrorReporter().handleException(e);

		                               } 
		                                                                                   
		                           } //public void run() 
		      };
		     /* this thread will fetch the data calling the web and
		      * then run the screen on the gui thread
		      */
		     
		                            //Create new thread in order to fetch data without locking up the GUI
		                              Thread webServiceCallThread = new Thread() 
		                               {
		                               
		                               public void run()
		                               {
		                                                       // drop any previous item's thumbnail
		                                                       bm = null;
		                                                       try 
		                                                       {
		                            
		                                                    	// The image URL is built from the barcode alone,
		                                                    	// e.g. barcode 123 gives ".../thumbs/123.jpg".
		                                                    	URL url = new URL("http://thumbs.example/game/thumbs/" + barcode + ".jpg" );
			                            
			                            		                URLConnection conn = url.openConnection();
			                            		                conn.connect();
			                            		                InputStream is = conn.getInputStream();
			                            		                BufferedInputStream bis = new BufferedInputStream(is, 8192);
		
			                            		    		    // decodeStream returns null if the response is not a
			                            		    		    // decodable image, which leaves the thumbnail empty.
			                            		    		    bm = BitmapFactory.decodeStream(bis);
			                            		                bis.close();
			                            		                is.close();
				                            	     
			                            		                
		                                                       } catch (MalformedURLException er) 
		                                                       {
		                                                               Log.e(TAG, "malformedexception=" + er.getMessage());
		            	                            			        ACRA.getErrorReporter().handleException(er);

		                                                       } catch (IOException er) 
		                                                       {
		                                                               // ignore, the thumbnail stays empty
		                                                       } catch (Exception e) 
		                                                       {
		            	                            			   ACRA.getErrorReporter().handleException(e);
		                                                       }
		                            
		                            
		                                                 // The callback is posted whether or not the download
		                                                 // worked, so the view is always updated with the
		                                                 // current value of bm.
		                                                 uiThreadCallback.post (runInUIThread);
		                                                       
		                                 } // public void run
		                                };                                        
		                  
		                                 webServiceCallThread.start (); 
		

			
		  }
		}

	
	private void setListeners()
	{
        // Every tab shares onClickListener, which switches on the view id.
        TextView tab1 = (TextView)this.findViewById(R.id.tab1);
        tab1.setOnClickListener(onClickListener);
        
        TextView tab2 = (TextView)this.findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);
     
        TextView tab3 = (TextView)this.findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);

        TextView tab4 = (TextView)this.findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);

        
	} // setlisteners
    
    /**
     * Only the Home tab uses CLEAR_TOP to return to the existing Main; the other tabs stack a new
     * activity on top of this one.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		  public void onClick(View v) {

			    switch (v.getId()) 
		        {

					case R.id.tab1:
						
						Intent playIntent = new Intent(PickRandom.this, Main.class);
						playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
						playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 							
						startActivity(playIntent);
						
						break;
					
					case R.id.tab2:

						Intent searchIntent = new Intent(PickRandom.this, Search.class);
						searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
						startActivity(searchIntent);
						
						break;
						
			    case R.id.tab3:

			        Intent infoIntent = new Intent(PickRandom.this, Others.class);
			        infoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			        startActivity(infoIntent);
			        
			        break;

			    case R.id.tab4:

			        Intent myIntent = new Intent(PickRandom.this, Dashboard.class);
			        myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			        startActivity(myIntent);
			        
			        break;

			    }
		    } // onclick

	}; // onclicklistener

  
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      
	  // Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
	  menu.add(0, 0, 0, "Home");
      menu.add(0, 1, 0, "Settings");
      menu.add(0, 2, 0, "Exit");
      return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {

        switch (item.getItemId()) 
        {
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
        	// Sends mode=exit to Main, raised by CLEAR_TOP, and finish() closes this screen too.
        	exitIntent.putExtra("mode", "exit");
        	startActivity(exitIntent);
        	finish();
   
            return true;
            
            
        }
        
        return false;
    }
    
	
    @Override
    protected void onResume() {
            super.onResume();
            try
            {
            	// Each resume reshuffles only the first marquee; the other two keep the text set
            	// in onCreate. Any failure is logged and otherwise ignored.
            	if(items!=null)
            	{
            		Collections.shuffle(items);
                    String title = "";
                    for(int i=0; i<items.size(); i++)
                    {
                    	title += items.get(i) + "   |   ";
	                    
                    }

                    TextView textview = (TextView) findViewById(R.id.MarqueeText);
                    textview.setText(title);

            	}

            } catch (Exception e)
            {
                   	Log.e(TAG, "error in PickRandom");
            }
    }
	
	@Override
	public void onStart() {
	      super.onStart();
	      EasyTracker.getInstance(this).activityStart(this);
	 }
	 @Override
	public void onStop() {
	       EasyTracker.getInstance(this).activityStop(this);
	       super.onStop();
	 }
	    
	@Override
	public void onDestroy() 
	{   
		// myAdView stays null if creating it threw, so it is destroyed only when it exists.
		if (myAdView != null) {
			 myAdView.removeAllViews();
			 myAdView.destroy();
	   	}
		super.onDestroy();

	}
    
}
