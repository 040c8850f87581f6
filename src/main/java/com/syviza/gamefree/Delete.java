/*
 * Lets the user pick games from two lists and delete them in bulk: one list is read from DbAdapter
 * ("My Games") and the other from WishDb ("Wish List"). showItems fills two layouts with one
 * CheckBox per database row, storing the row id as the view id and the third column as the tag. A
 * delete button collects the checked boxes into three parallel lists and opens a confirmation
 * dialog. When the user confirms, each row is deleted by id, the counters are reset and showItems
 * rebuilds both lists. The tab bar and the options menu open other activities.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class Delete extends Activity {
	/**
	 * arrNames, arrIds and arrPuids are parallel lists. Index i in each describes the same checked
	 * box. They are filled by clickDelete or clickDeleteWish, read by the confirm dialogs, and
	 * cleared after OK or Cancel.
	 */
	ArrayList<String> arrNames;
	ArrayList<Integer> arrIds;
	ArrayList<String> arrPuids;
	
	/**
	 * The "My Games" container. showItems adds only CheckBoxes to it, so the casts in checkAll,
	 * uncheckAll and clickDelete hold.
	 */
	LinearLayout layout;
	LinearLayout layoutWish;
	private DbAdapter mDbHelper;
	private WishDb mWishDb;
	/**
	 * Running totals that showItems only ever increments. Each caller must zero them first, or a
	 * rebuild adds the new rows on top of the old count.
	 */
	int intCount = 0;
	int intCountWish = 0;
	/**
	 * Kept in a field so the OK handler, onPause and onDestroy can dismiss whichever confirmation
	 * dialog is open.
	 */
	private AlertDialog myAlertDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delete);
		
		// change background
		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, baselayout);
		
		// The tab views come from the layout just inflated, so this call has to follow
		// setContentView.
		this.setListeners();
		
		arrNames = new ArrayList<String>();
		arrIds = new ArrayList<Integer>();
		arrPuids = new ArrayList<String>();
		
		mDbHelper = new DbAdapter(this);
		mWishDb = new WishDb(this);
		
		layout = (LinearLayout) this.findViewById(R.id.view_empty);
		layoutWish = (LinearLayout) this.findViewById(R.id.view_wish);
		
    	Button btnDelete = (Button) this.findViewById(R.id.btn_delete);
    	Button btnCheckAll = (Button) this.findViewById(R.id.btn_checkall);
    	Button btnUncheckAll = (Button) this.findViewById(R.id.btn_uncheckall);
    	Button btnDelete2 = (Button) this.findViewById(R.id.btn_delete2);
    	Button btnCheckAll2 = (Button) this.findViewById(R.id.btn_checkall2);
    	Button btnUncheckAll2 = (Button) this.findViewById(R.id.btn_uncheckall2);
    	Button btnDeleteWish = (Button) this.findViewById(R.id.btn_delete_wish);
    	Button btnCheckAllWish = (Button) this.findViewById(R.id.btn_checkall_wish);
    	Button btnUncheckAllWish = (Button) this.findViewById(R.id.btn_uncheckall_wish);
    	
        // Show items
        this.showItems();
        
        btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickDelete();
			}
	    });
        
        // Both delete buttons and both check/uncheck pairs share one handler each, so each pair
        // acts on the same "My Games" list.
        btnDelete2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickDelete();
			}
	    });
        
        btnCheckAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkAll();
			}
	    });
        
        btnUncheckAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uncheckAll();
			}
	    });
        
        btnCheckAll2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkAll();
			}
	    });
        
        btnUncheckAll2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uncheckAll();
			}
	    });
        
        btnDeleteWish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickDeleteWish();
			}
	    });
        
        btnCheckAllWish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkAllWish();
			}
	    });
        
        btnUncheckAllWish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uncheckAllWish();
			}
	    });
	}
	
	
	/**
	 * Every child of layout is cast to CheckBox. Any other view type added to layout would throw
	 * ClassCastException here.
	 */
	private void checkAll()
	{
		for(int i = 0; i < layout.getChildCount(); i++) {
			((CheckBox)layout.getChildAt(i)).setChecked(true);
		}
	}
	
	private void uncheckAll()
	{
		for(int i = 0; i < layout.getChildCount(); i++) {
			((CheckBox)layout.getChildAt(i)).setChecked(false);
		}
	}
	
	private void checkAllWish()
	{
		for(int i = 0; i < layoutWish.getChildCount(); i++) {
			((CheckBox)layoutWish.getChildAt(i)).setChecked(true);
		}
	}
	
	private void uncheckAllWish()
	{
		for(int i = 0; i < layoutWish.getChildCount(); i++) {
			((CheckBox)layoutWish.getChildAt(i)).setChecked(false);
		}
	}
	
	int intDeleteCount = 0;
	/**
	 * Collects every checked "My Games" box into the parallel lists, using the CheckBox id as the
	 * row id. It shows a toast when nothing is checked and otherwise opens confirmDelete.
	 */
	private void clickDelete()
	{
		StringBuilder strDelete = new StringBuilder();
		strDelete.append("");
		
		// Clears the previous selection so that a cancelled or repeated click never carries stale
		// ids into the new dialog.
		arrNames.clear();
		arrIds.clear();
		arrPuids.clear();
		intDeleteCount = 0;
		
		for(int i = 0; i < layout.getChildCount(); i++) {
			CheckBox checkbox = (CheckBox)layout.getChildAt(i);
			if (checkbox.isChecked()) {
				strDelete.append("name=" + checkbox.getText());
				strDelete.append("tag=" + checkbox.getTag());
				strDelete.append("id=" + checkbox.getId());
				strDelete.append("\n");
				arrNames.add(checkbox.getText().toString());
				arrIds.add(checkbox.getId());
				arrPuids.add(checkbox.getTag().toString());
				intDeleteCount++;
			}
		}
		
		// The name/tag/id text is only appended for checked boxes. When none are checked strDelete
		// is still empty, so the toast shows just the prompt.
		if (intDeleteCount == 0) {
			strDelete.append("Please check a game to delete");
			Toast msg = Toast.makeText(this, strDelete, Toast.LENGTH_LONG);
			// Halving the default x offset moves the centred toast toward the left.
			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
			msg.show();
		} else {
			confirmDelete();
		}
	}
	
	/**
	 * Builds the dialog from arrNames. For example, two checked games give "(2 checked)" followed
	 * by each name on its own line.
	 */
	private void confirmDelete() {
		 try{
			 myAlertDialog = new AlertDialog.Builder(Delete.this).create();
			 myAlertDialog.setIcon(R.drawable.dialog);
			 myAlertDialog.setTitle("Confirm Bulk Delete");
			 String strMessage = "Are you sure you want to delete the following games from My Games?";
			 strMessage = strMessage + "\n(" + intDeleteCount + " checked)\n";
			 for(int i = 0; i < arrIds.size(); i++) {
				 strMessage = strMessage + "\n" + arrNames.get(i);
			 }
			 myAlertDialog.setMessage(strMessage);
			 
			 myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {         
				 public void onClick(DialogInterface dialog, int whichButton) {
					// Opens and closes the adapter once for each id. With 3 ids, deleteNote runs
					// three times on arrIds values taken from CheckBox.getId().
					for(int i = 0; i < arrIds.size(); i++) {
						mDbHelper.open();
						mDbHelper.deleteNote(arrIds.get(i));
						mDbHelper.close();
					}
					
					// Dismissal is guarded by isShowing and wrapped in try, so a dialog that has
					// already closed or detached does not throw.
					if(myAlertDialog.isShowing()){
						try{
							myAlertDialog.dismiss();
						}catch(Exception e){}
					}
							
					Toast msg = Toast.makeText(Delete.this, intDeleteCount + " games deleted from My Games", Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
					msg.show();
					// Both counters are zeroed because showItems rebuilds and recounts both lists.
					intCount = 0;
					intCountWish = 0;
					layout.removeAllViews();
					arrNames.clear();
					arrIds.clear();
					arrPuids.clear();
					intDeleteCount = 0;
					showItems();
				}});
			 
			 	 // Cancel deletes nothing and only discards the collected selection.
			 	 myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {         
			            public void onClick(DialogInterface dialog, int whichButton) {
			       		 	arrNames.clear();
			       		 	arrIds.clear();
			       		 	arrPuids.clear();
			       		 	intDeleteCount = 0;
			            }});
			 	 
			 	 myAlertDialog.show();	
		 }catch(Exception e) {
			 // Any failure while building or showing the dialog is logged, and no delete happens.
			 Log.i("Delete", e.getMessage());
		 }  
	}
	
	/**
	 * Same flow as clickDelete but for layoutWish. Only children whose isClickable() is true are
	 * cast and checked.
	 */
	private void clickDeleteWish()
	{
		StringBuilder strDelete = new StringBuilder();
		strDelete.append("");
		
		arrNames.clear();
		arrIds.clear();
		arrPuids.clear();
		intDeleteCount = 0;
		
		for(int i = 0; i < layoutWish.getChildCount(); i++) {
			if (layoutWish.getChildAt(i).isClickable())
			{
				CheckBox checkbox = (CheckBox)layoutWish.getChildAt(i);
				if (checkbox.isChecked()) {
					strDelete.append("name=" + checkbox.getText());
					strDelete.append("tag=" + checkbox.getTag());
					strDelete.append("id=" + checkbox.getId());
					strDelete.append("\n");
					arrNames.add(checkbox.getText().toString());
					arrIds.add(checkbox.getId());
					arrPuids.add(checkbox.getTag().toString());
					intDeleteCount++;
				}
			}
		}
		
		if (intDeleteCount == 0) {
			strDelete.append("Please check a game to delete");
			Toast msg = Toast.makeText(this, strDelete, Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
			msg.show();
		} else {
			confirmDeleteWish();
		}
	}
	
	/**
	 * Mirrors confirmDelete but deletes through WishDb and uses Wish List wording.
	 */
	private void confirmDeleteWish() {
		 try{
			 myAlertDialog = new AlertDialog.Builder(Delete.this).create();
			 myAlertDialog.setIcon(R.drawable.dialog);
			 myAlertDialog.setTitle("Confirm Bulk Delete");
			 String strMessage = "Are you sure you want to delete the following games from the Wish List?";
			 strMessage = strMessage + "\n(" + intDeleteCount + " checked)\n";
			 for(int i = 0; i < arrIds.size(); i++) {
				 strMessage = strMessage + "\n" + arrNames.get(i);
			 }
			 myAlertDialog.setMessage(strMessage);
			 
			 myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {         
				 public void onClick(DialogInterface dialog, int whichButton) {
					for(int i = 0; i < arrIds.size(); i++) {
						mWishDb.open();
						mWishDb.deleteNote(arrIds.get(i));
						mWishDb.close();
					}
					
					if(myAlertDialog.isShowing()){
						myAlertDialog.dismiss();
					}
							
					Toast msg = Toast.makeText(Delete.this, intDeleteCount + " games deleted from Wish List", Toast.LENGTH_LONG);
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
					msg.show();
					intCount = 0;
					intCountWish = 0;
					// Only layout is cleared here, but showItems clears both layouts before
					// refilling them.
					layout.removeAllViews();
					arrNames.clear();
					arrIds.clear();
					arrPuids.clear();
					intDeleteCount = 0;
					showItems();
				}});
			 
			 	 myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {         
			            public void onClick(DialogInterface dialog, int whichButton) {
			       		 	arrNames.clear();
			       		 	arrIds.clear();
			       		 	arrPuids.clear();
			       		 	intDeleteCount = 0;
			            }});
			 	 
			 	 myAlertDialog.show();	
		 }catch(Exception e) {
			 Log.i("Delete", e.getMessage());
		 } 
	}
			
	
	/**
	 * Clears and refills both layouts from ascending database cursors and updates both status
	 * texts. Any exception is only logged, which can leave a list partly filled.
	 */
	private void showItems() {
		 try{
			// remove all children
			 layout.removeAllViews();
			 layoutWish.removeAllViews();
			 
			 DbAdapter db = new DbAdapter(this);
			 
			 db.open();
			 Cursor c = db.getItemsAsc();
		     
			 // moveToFirst returns false for an empty result, so no boxes are added, the count
			 // stays at whatever the caller reset it to, and the status reads "0 games in My
			 // Games".
			 if (c.moveToFirst())
			 {
			     do {          
			    	 // Column 0 is an integer used as the view id and later as the deleteNote key.
			    	 // Column 1 is the shown name and column 2 the tag string.
			    	 int id = c.getInt(0);
			    	 String strName = c.getString(1);
			    	 String strPuid = c.getString(2);
			    	 
			    	 CheckBox chkItem = new CheckBox(this);
			    	 chkItem.setText(strName);
			    	 chkItem.setTag(strPuid);
			    	 chkItem.setId(id);
			    	 layout.addView(chkItem);
			    	 intCount++;
			     } while (c.moveToNext());
			 }
			 c.close();
			 db.close();
			 TextView txtStatus = (TextView) findViewById(R.id.status);
			 txtStatus.setText(intCount + " games in My Games");
			 // The extra button row appears only for a long list. With 16 games it is VISIBLE, and
			 // with 15 it is GONE.
			 if (intCount > 15)
			 {
				 LinearLayout top = (LinearLayout)findViewById(R.id.top_buttons);
				 top.setVisibility(View.VISIBLE);
			 }	 
			 else
			 {
				 LinearLayout top = (LinearLayout)findViewById(R.id.top_buttons);
				 top.setVisibility(View.GONE);
			 }
			 
			 // show wish list
			 WishDb dbWish = new WishDb(this);
			 
			 dbWish.open();
			 Cursor cWish = dbWish.getItemsAsc();
		     
			 if (cWish.moveToFirst())
			 {
			     do {          
			    	 int id = cWish.getInt(0);
			    	 String strName = cWish.getString(1);
			    	 String strPuid = cWish.getString(2);
			    	 
			    	 CheckBox chkItem = new CheckBox(this);
			    	 chkItem.setText(strName);
			    	 chkItem.setTag(strPuid);
			    	 chkItem.setId(id);
			    	 layoutWish.addView(chkItem);
			    	 intCountWish++;
			     } while (cWish.moveToNext());
			 }
			 cWish.close();
			 dbWish.close();
			 TextView txtStatusWish = (TextView) findViewById(R.id.status_wish);
			 txtStatusWish.setText(intCountWish + " games in Wish List");
		 }catch(Exception e){
			 Log.i("Delete", "error="+e.toString());
		 }
	}
	
	
	/**
	 * One listener is shared by all four tabs and dispatches on the clicked view's id. An id that
	 * matches no case does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
    {
          public void onClick(View v) {
                 Intent myIntent;
           	     switch(v.getId())
           	     {
	                  case R.id.tab1:
	                	  myIntent = new Intent(Delete.this, Main.class);
	                	  myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                	  // CLEAR_TOP is added only for the Main tab, so an existing Main instance
	                	  // is brought forward and the activities above it are finished.
	                	  myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                      startActivity(myIntent);
	                	  break;
	                  case R.id.tab2:
	                	  myIntent = new Intent(Delete.this, Search.class);
	                	  myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                      startActivity(myIntent);
	                	  break;
	                  case R.id.tab3:
	                	  myIntent = new Intent(Delete.this, Others.class);
	                	  myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                      startActivity(myIntent);
	                	  break;
	                  case R.id.tab4:
	                	  myIntent = new Intent(Delete.this, Dashboard.class);
	                	  myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                      startActivity(myIntent);
	                	  break;
           	     }
           	     
          }
    };

	/**
	 * Attaches the shared tab listener. findViewById must return non-null for all four ids, or
	 * setOnClickListener throws.
	 */
	private void setListeners()
	{
	      TextView tab1 = (TextView) findViewById(R.id.tab1);
	      tab1.setOnClickListener(onClickListener);
	      
	      TextView tab2 = (TextView) findViewById(R.id.tab2);
	      tab2.setOnClickListener(onClickListener);
	      
	      TextView tab3 = (TextView) findViewById(R.id.tab3);
	      tab3.setOnClickListener(onClickListener);
	      
	      TextView tab4 = (TextView) findViewById(R.id.tab4);
	      tab4.setOnClickListener(onClickListener);
	      
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The second argument is the item id that onOptionsItemSelected switches on: 0 Home, 1
		// Settings, 2 Exit.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays false for an unknown item id, so the framework goes on to handle the selection.
		boolean ret = false;
		Intent myIntent;

		switch(item.getItemId())
		{
			case 0:
				myIntent = new Intent(Delete.this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				ret = true;
				break;
			case 1:
				myIntent = new Intent(Delete.this, Settings.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				ret = true;
				break;
			case 2:
				myIntent = new Intent(Delete.this, Main.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Exit returns to Main with the "mode" extra set to "exit" and finishes this
				// activity.
				myIntent.putExtra("mode", "exit");
				startActivity(myIntent);
				finish();
				ret = true;
				break;
			
		}

		return ret;
	}
	
	
  	@Override
	  public void onStart() {
	    super.onStart();
	    // Tracking start and stop are paired with onStart and onStop so every visible period is
	    // reported.
	    EasyTracker.getInstance(this).activityStart(this);
	  }
	   
	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	  
	  @Override
	  protected void onPause()
	  {
		  super.onPause();
		  
		  // A dialog still showing when its activity is paused or destroyed can leak its window.
		  // It is dismissed here and errors are ignored.
		  if(myAlertDialog != null)
		  {
			  if(myAlertDialog.isShowing()){
				  try{
					  myAlertDialog.dismiss();
				  }catch(Exception e){}
			  }
		  }
	  }
	  
	  @Override
      public void onDestroy() {
		  
		  // Dismisses before super.onDestroy, while the window the dialog is attached to still
		  // exists.
		  if(myAlertDialog != null)
		  {
			  if(myAlertDialog.isShowing()){
				  try{
					  myAlertDialog.dismiss();
				  }catch(Exception e){}
			  }
		  }
		  
	      super.onDestroy();
	  }
}
