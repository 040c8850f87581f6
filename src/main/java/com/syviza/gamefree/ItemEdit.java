/*
 * Screen for adding or editing one game record in the local database. onCreate wires the form. It
 * then either loads an existing row through populateFields or marks the screen as new with a fresh
 * random puid. saveState copies the form into the instance fields and inserts or updates the row,
 * and the confirm, watched, share and social buttons all go through it first. Barcodes from the
 * scanner or the keypad field reach lookupBarcode, which, like showThumbnail, showBlurb and
 * shareThis, does its network work on a new thread and posts a runnable back through a Handler.
 * The threads and those runnables share state only through fields such as strReturn, bm, strBlurb
 * and strError.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import org.acra.ACRA;

public class ItemEdit extends Activity {
	private static final String TAG = "ItemEdit";
	private TextView status;
	private EditText txtName;
	private EditText txtNote;
	private EditText txtLoaned;
	private EditText txtLocation;
	private TextView txtBlurb;
	private RatingBar ratingbar;
	private ImageButton btnTwitter;
	private ImageButton btnFacebook;
	private ImageButton btnEmail;
	private Spinner chcCategory;
	private Spinner chcPlatform;
	private EditText txtWatched;
	private LinearLayout layoutBarcode;
	private EditText txtBarcode;
	private TextView txtStatus;
	private TextView txtStatus2;
	private DbAdapter mDbHelper;
	/**
	 * Database row id of the record being edited. Null or 0 means it has not been inserted yet.
	 * saveState replaces it with the id createNote returns, so later saves update that row instead
	 * of inserting another.
	 */
	private Long mRowId;
	/**
	 * Written by the showBlurb worker thread and read by its posted UI runnable; reset to empty at
	 * the start of each fetch.
	 */
	private String strBlurb = "";
	private String strCategory;
	private String strLoaned;
	private String strPlatform;
	private String strLocation;
	/**
	 * Per-record id: a random UUID for a new record, or the stored value read in populateFields.
	 * It is passed to createNote, FbWeb and the share request.
	 */
	private String puid;
	/**
	 * Created by lookupBarcode or shareThis and reused by the add-barcode click; onPause and
	 * onDestroy dismiss it if it is still showing.
	 */
	private ProgressDialog myProgressDialog=null;
	/**
	 * Device id read from Settings.Secure just before each server call, falling back to
	 * ID_NOT_FOUND if the read throws.
	 */
	private String Android_ID="";
	/**
	 * Once true, the share button returns to Main instead of sharing again.
	 */
	private boolean bShared=false;
	private String strName;
	private String strNote;
	private float fltRating;
	/**
	 * Current barcode. Empty means none, and showThumbnail and showBlurb return without doing
	 * anything while it is empty.
	 */
	private String upc="";
	/**
	 * Raw text of the last barcode request with a newline after each line. The worker thread
	 * writes it and the posted runnable trims it before comparing it with the notfound and
	 * nonetwork markers.
	 */
	private String strReturn="";
	/**
	 * Loaded from the same resources that back the two spinners, so a spinner position indexes
	 * straight into these arrays.
	 */
	String[] arrCategories;
	String[] arrPlatforms;
	/**
	 * Bitmap decoded by the showThumbnail thread. It is cleared first, so a failed download shows
	 * an empty thumbnail rather than the previous image.
	 */
	private Bitmap bm=null;
	/**
	 * Holds whichever alert was built last (upgrade, missing name or delete) so its button
	 * handlers and the lifecycle methods can dismiss it.
	 */
	private AlertDialog myAlertDialog = null;
	/**
	 * True when the screen opened without a row id. It decides whether the bulk-scan button shows,
	 * whether a scan checks for duplicates, and whether adjustNew keeps the screen open after
	 * saving.
	 */
	private boolean bNew=false;
	/**
	 * Copied from the hide preference; the value 1 suppresses the thumbnail and blurb fetches
	 * everywhere they are triggered.
	 */
	private int intHide=0;
	/**
	 * Set by the share thread when the request fails; empty means the share went through.
	 */
	private String strError="";
	/**
	 * A value of -1 stands for a blank watched field, both when saving and when loading.
	 */
	private int intWatched;
	private int intCategory;
	/**
	 * Starts as the format preference so a new record defaults to that platform, then holds the
	 * spinner position read at save time.
	 */
	private int intPlatform;

	/**
	 * The steps run in a fixed order: find views and fill spinners, decide the row id, run
	 * populateFields, then attach listeners. The row id comes from the saved state first and from
	 * the intent extras only when that gives null or 0, so a recreated activity keeps editing the
	 * row it has already inserted.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDbHelper = new DbAdapter(this);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.item_edit);
		final RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(ItemEdit.this, baselayout);
		Resources res = getResources();
		arrCategories = res.getStringArray(R.array.categories);
		arrPlatforms = res.getStringArray(R.array.platforms);
		txtStatus = (TextView) findViewById(R.id.status);
		txtStatus2 = (TextView) findViewById(R.id.status2);
		txtName = (EditText) findViewById(R.id.name);
		txtNote = (EditText) findViewById(R.id.note);
		txtWatched = (EditText) findViewById(R.id.watched);
		txtLoaned = (EditText) findViewById(R.id.loaned);
		txtLocation = (EditText) findViewById(R.id.location);
		ratingbar = (RatingBar) findViewById(R.id.ratingbar);
		btnTwitter = (ImageButton) findViewById(R.id.btn_twitter);
		btnFacebook = (ImageButton) findViewById(R.id.btn_facebook);
		btnEmail = (ImageButton) findViewById(R.id.btn_email);
		Button confirmButton = (Button) findViewById(R.id.confirm);
		Button confirmButton2 = (Button) findViewById(R.id.confirm2);
		Button deleteButton = (Button) findViewById(R.id.delete);
		Button shareButton = (Button) findViewById(R.id.share);
		Button watchedButton = (Button) findViewById(R.id.btnWatched);
		ImageButton btnBarcode = (ImageButton) findViewById(R.id.barcode);
		ImageButton btnBarcodeBulk = (ImageButton) findViewById(R.id.barcode_bulk);
		ImageButton photoButton = (ImageButton) findViewById(R.id.camera);
		ImageButton btnKeypad = (ImageButton) findViewById(R.id.keypad);
		ImageButton galleryButton = (ImageButton) findViewById(R.id.gallery);
		ImageButton photo2Button = (ImageButton) findViewById(R.id.camera2);
		layoutBarcode = (LinearLayout) findViewById(R.id.layout_barcode);
		txtBarcode = (EditText) findViewById(R.id.txt_barcode);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		intHide = prefs.getInt("hide", 0);
		intPlatform = prefs.getInt("format", 0);
		chcCategory = (Spinner) findViewById(R.id.category);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.categories, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcCategory.setAdapter(adapter);
		chcPlatform = (Spinner) findViewById(R.id.platform);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.platforms, android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcPlatform.setAdapter(adapter2);
		// Default platform selection; populateFields overrides it when an existing row is loaded.
		chcPlatform.setSelection(intPlatform);
		// Bundle.getLong returns 0 for an absent key, which the checks below treat the same as
		// null.
		mRowId = (savedInstanceState != null) ? savedInstanceState.getLong("_id") : null;
		if ((mRowId == null) || (mRowId == 0)) {
			Bundle extras = getIntent().getExtras();
			mRowId = (extras != null) ? extras.getLong("_id") : null;
			if ((mRowId == null) || (mRowId == 0)) {
				bNew=true;
				// A new record gets its puid here, before any save, share or FbWeb call needs it.
				puid = UUID.randomUUID().toString();
				btnBarcodeBulk.setVisibility(View.VISIBLE);
			} else {
				// editing - dont allow bulk scan mode
				btnBarcodeBulk.setVisibility(View.INVISIBLE);
			}
			if (extras != null) {
				if (!(extras.getString("name") == null)) txtName.setText(extras.getString("name"));
				// An upc extra is treated like a scan result. The barcode field is filled and the
				// thumbnail and blurb are fetched, but nothing is stored until the user confirms.
				if (!((extras.getString("upc") == null) || (extras.getString("upc").equals("")))) {
					// barcode sent in, just show the results and don't save until confirmed
					upc = extras.getString("upc");
					txtBarcode.setText(upc);
					if (!(intHide == 1)) {
						showThumbnail();
						showBlurb();
					}
					mDbHelper.open();
					// Column 0 of the cursor is read as a count of rows with this barcode; any
					// positive count shows the duplicate warning without blocking the save.
					Cursor c = mDbHelper.getCountBarcode(upc);
					if (c.moveToFirst()) {
						do {
							int intCount = c.getInt(0);
							if (intCount > 0) {
								txtStatus.setText("This game is already in your collection\nSaving will add a duplicate");
							}
						} while (c.moveToNext());
					}
					c.close();
					mDbHelper.close();
				}
			}
		}
		// For a new record this only disables delete and hides the watched button; for an existing
		// row it fills the form.
		populateFields();
		checkTwitter();
		btnTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Saving first makes the shared text match what is stored.
				saveState();
				sendTweet();
			}
		});
		btnEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveState();
				sendEmail();
			}
		});
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showUpgrade();
			}
		});
		photo2Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showUpgrade();
			}
		});
		galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showUpgrade();
			}
		});
		btnBarcodeBulk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(ItemEdit.this, Bulk.class);
				startActivity(i);
			}
		});
		watchedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Increments the watched count, saves and closes with RESULT_OK. A blank field
				// counts as zero and becomes 1; for example 3 becomes 4. A non-numeric value makes
				// parseInt throw, which is only logged, and the screen stays open with nothing
				// saved.
				if (txtWatched.getText().toString().equals("")) {
					txtWatched.setText("1");
					saveState();
					setResult(RESULT_OK);
					finish();
				} else {
					try {
						txtWatched = (EditText) findViewById(R.id.watched);
						String strWatched = txtWatched.getText().toString();
						int intWatched = Integer.parseInt(strWatched) + 1;
						txtWatched.setText(Integer.toString(intWatched));
						saveState();
						setResult(RESULT_OK);
						finish();
					} catch (Exception e) {
						Log.i(TAG, e.toString());
					}
				}
			}
		});
		btnBarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					IntentIntegrator integrator = new IntentIntegrator(ItemEdit.this);
					// The scan result comes back through onActivityResult under
					// IntentIntegrator.REQUEST_CODE.
					integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
					integrator.initiateScan();
				} catch (Exception e) {
					status = (TextView) findViewById(R.id.status);
					status.setText("There was a problem initiating the barcode scan");
					ACRA.getErrorReporter().handleException(e);
				}
			}
		});
		btnKeypad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Toggles the manual barcode row. Showing it also focuses the field and raises the
				// soft keyboard so the user can type at once.
				if (layoutBarcode.getVisibility() == View.GONE) {
					layoutBarcode.setVisibility(View.VISIBLE);
					txtBarcode.requestFocus();
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(txtBarcode, InputMethodManager.SHOW_IMPLICIT);
				} else {
					layoutBarcode.setVisibility(View.GONE);
				}
			}
		});
		txtBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				// Leaving the barcode field starts a lookup with the trimmed text; lookupBarcode
				// ignores codes of four characters or fewer.
				if (!hasFocus) {
					upc = txtBarcode.getText().toString().trim();
					lookupBarcode();
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// adjustNew runs only when saveState returned true, so a failed save leaves
					// the buttons and messages as they were.
					if (saveState()) {
						adjustNew();
					}
				} catch (Exception e) {
					status = (TextView) findViewById(R.id.status);
					status.setText("There was a problem saving this game");
					ACRA.getErrorReporter().handleException(e);
				}
			}
		});
		// Second confirm button with the same behaviour as the first.
		confirmButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					if (saveState()) {
						adjustNew();
					}
				} catch (Exception e) {
					status = (TextView) findViewById(R.id.status);
					status.setText("There was a problem saving this game");
					ACRA.getErrorReporter().handleException(e);
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				confirmDelete();
			}
		});
		// Builds the FbWeb message from the name, the rating and the note, joined by carriage
		// returns. For example, name Foo, rating 4.0 and note bar give Foo, 4.0 stars, bar on
		// separate lines. Newlines inside the note become carriage returns too.
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String title = "";
				saveState();
				title += txtName.getText().toString().trim();
				String message = title;
				fltRating = ratingbar.getRating();
				if (fltRating > 0) {
					if (fltRating == 1) {
						message += "\r" + fltRating + " star";
					} else {
						message += "\r" + fltRating + " stars";
					}
				}
				strNote = txtNote.getText().toString().trim();
				if (!strNote.equals("")) {
					strNote = strNote.replace("\n", "\r");
					message += "\r" + strNote;
				}
				Intent playIntent = new Intent(ItemEdit.this, FbWeb.class);
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				playIntent.putExtra("message", message);
				playIntent.putExtra("title", title);
				playIntent.putExtra("puid", puid);
				playIntent.putExtra("upc", upc);
				playIntent.putExtra("rating", Float.toString(fltRating));
				playIntent.putExtra("note", strNote);
				startActivity(playIntent);
			}
		});
		// After a new record has been saved or shared, this button is relabelled Home and returns
		// to Main with CLEAR_TOP instead of sharing.
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (bShared) {
					Intent playIntent = new Intent(ItemEdit.this, Main.class);
					playIntent.putExtra("WithinApp", "true");
					playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(playIntent);
				} else {
					shareThis();
				}
			}
		});
	}

	/**
	 * Shown by all three photo buttons. No Thanks only dismisses the dialog; More Info opens the
	 * store listing of the paid app through ACTION_VIEW.
	 */
	private void showUpgrade() {
		myAlertDialog = new AlertDialog.Builder(this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Not Available in Free Version");
		myAlertDialog.setMessage("Taking photos is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your games. Just backup your games from the free version under Tools and restore them in the paid version.");
		myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (myAlertDialog.isShowing()) {
					try {
						myAlertDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
		myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.syviza.game"));
				startActivity(intent);
			}
		});
		myAlertDialog.show();
	}

	/**
	 * The title starts with a newline so the body opens with a blank line, while the subject uses
	 * the trimmed title. A rating of exactly 1.0 adds "1.0 star", higher ratings add "stars", and
	 * 0 adds no rating line. The chooser lets the user pick any app that handles the plain/text
	 * type set here.
	 */
	private void sendEmail() {
		String title = "\n";
		title += txtName.getText().toString().trim();
		String message = title;
		fltRating = ratingbar.getRating();
		if (fltRating > 0) {
			if (fltRating == 1) {
				message += "\n" + fltRating + " star";
			} else {
				message += "\n" + fltRating + " stars";
			}
		}
		strNote = txtNote.getText().toString().trim();
		if (!strNote.equals("")) {
			message += "\n\n" + strNote + "\n";
		}
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title.trim());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Makes the tweet button visible only when a text/plain ACTION_SEND handler matches one of
	 * three hard-coded activity names; otherwise the button keeps its layout visibility.
	 */
	private void checkTwitter() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, "");
		intent.setType("text/plain");
		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
		for (int i = 0; i < activityList.size(); i++) {
			final ResolveInfo app = activityList.get(i);
			final String appname = app.activityInfo.name;
			if ((appname.equals("com.twitter.android.PostActivity")) || (appname.equals("com.twidroidpro.SendTweet")) || (appname.equals("com.twidroid.SendTweet"))) {
				btnTwitter.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Tries up to three routes in order and stops at the first one that starts. The first is a
	 * matching ACTION_SEND activity addressed explicitly by ComponentName; the other two are
	 * custom SendTweet actions started with request code 1. The message is the name, an optional
	 * rating line and an optional note, joined by newlines.
	 */
	private void sendTweet() {
		boolean success = false;
		String message = txtName.getText().toString().trim();
		fltRating = ratingbar.getRating();
		if (fltRating > 0) {
			if (fltRating == 1) {
				message += "\n" + fltRating + " star";
			} else {
				message += "\n" + fltRating + " stars";
			}
		}
		strNote = txtNote.getText().toString().trim();
		if (!strNote.equals("")) message += "\n" + strNote;
		// check installed twitter apps
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
		for (int i = 0; i < activityList.size(); i++) {
			// success stops the loop from launching a second matching activity.
			if (!success) {
				final ResolveInfo app = activityList.get(i);
				final String appname = app.activityInfo.name;
				if (appname.equals("com.twitter.android.PostActivity")) {
					try {
						ActivityInfo activity = app.activityInfo;
						ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
						Intent intent2 = new Intent(Intent.ACTION_SEND);
						intent2.addCategory(Intent.CATEGORY_LAUNCHER);
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent2.setComponent(name);
						intent2.putExtra(Intent.EXTRA_TEXT, message);
						startActivity(intent2);
						success = true;
					} catch (ActivityNotFoundException e) {
						success = false;
					} catch (Exception e) {
						success = false;
					}
				}
			}
		}
		if (!success) {
			Intent intent2 = new Intent("com.twidroidpro.SendTweet");
			intent2.putExtra("com.twidroidpro.extra.MESSAGE", message);
			intent2.setType("application/twitter");
			success = false;
            try {
                 startActivityForResult(intent2, 1);
                 success = true;
            } catch(ActivityNotFoundException e) {
            	success = false;
            }
		}
		if (!success) {
			Intent intent2 = new Intent("com.twidroid.SendTweet");
			intent2.putExtra("com.twidroid.extra.MESSAGE", message);
			intent2.setType("application/twitter");
            // This last route swallows ActivityNotFoundException, so when no handler exists
            // nothing visible happens.
            try {
                 startActivityForResult(intent2, 1);
            } catch(ActivityNotFoundException e) {
            }
		}
	}

	/**
	 * Only codes longer than four characters are looked up; shorter ones return with no request
	 * and no dialog. The network read runs on a new thread, and runInUIThread, posted through a
	 * Handler created here on the UI thread, applies the result.
	 */
	private void lookupBarcode() {
		if (upc.length() > 4) {
			myProgressDialog=new ProgressDialog(this);
			myProgressDialog.setIcon(R.drawable.barcode);
			myProgressDialog.setTitle("Looking up barcode");
			myProgressDialog.setMessage("Contacting Game Server...");
			txtBarcode.setText(upc);
			try {
				myProgressDialog.show();
			} catch(Exception e) {}
			try {
				// Read on the UI thread before the worker starts, so the worker thread never
				// writes this field.
				Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			} catch(Exception e) {
				Android_ID = "ID_NOT_FOUND";
			}
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
				public void run() {
					if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
						try {
							myProgressDialog.dismiss();
						} catch (Exception e) {
						}
					}
					TextView txtBarcodeMessage = (TextView) findViewById(R.id.msg_barcode);
					LinearLayout layoutBarcodeMessage = (LinearLayout) findViewById(R.id.layout_msg_barcode);
					layoutBarcodeMessage.setVisibility(View.VISIBLE);
					// The trimmed response decides the outcome. notfound offers to add the code,
					// and nonetwork, set by the IOException branch, reports a connection failure.
					// The text null means no game; anything else is taken as the game name.
					strReturn = strReturn.trim();
					if (strReturn.equals("notfound")) {
						txtBarcodeMessage.setText("Barcode not found");
						Button btnAddBarcode = (Button) findViewById(R.id.barcode_add);
						LinearLayout layoutBarcode = (LinearLayout) findViewById(R.id.barcode_layout);
						layoutBarcode.setVisibility(View.VISIBLE);
						btnAddBarcode.setVisibility(View.VISIBLE);
						// The add button requires a non-empty name and shows showAlert otherwise.
						// It then sends the name and code to the addBarcode endpoint and always
						// reports Barcode added, whatever the response text.
						btnAddBarcode.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								txtName = (EditText) findViewById(R.id.name);
								strName = txtName.getText().toString().trim();
								if (strName.equals("")) {
									showAlert();
								} else {
									// Reuses the lookup dialog instance, which exists because it
									// was created before this listener was attached.
									myProgressDialog.setIcon(R.drawable.barcode);
									myProgressDialog.setTitle("Adding barcode");
									myProgressDialog.setMessage("Contacting Game Server...");
									try {
										myProgressDialog.show();
									} catch(Exception e) {}
									final Handler uiThreadCallback = new Handler();
									final Runnable runInUIThreadAdd = new Runnable() {
										public void run() {
											if (myProgressDialog.isShowing()) {
												myProgressDialog.dismiss();
											}
											TextView txtBarcodeMessage = (TextView) findViewById(R.id.msg_barcode);
											Button btnAddBarcode = (Button) findViewById(R.id.barcode_add);
											LinearLayout layoutBarcode = (LinearLayout) findViewById(R.id.barcode_layout);
											txtBarcodeMessage.setText("Barcode added");
											layoutBarcode.setVisibility(View.GONE);
											btnAddBarcode.setVisibility(View.GONE);
										}
									};
									new Thread() {
										public void run() {
											try {
												String strNickPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "");
												try {
													strNickPref = URLEncoder.encode(strNickPref, "UTF-8");
													strName = URLEncoder.encode(strName, "UTF-8");
												} catch (Exception e) {
													Log.e(TAG, "decoding error" + strNickPref + " " + strName);
												}
												URL url = new URL("http://collection.example/game/a101/addBarcode?guid=" + encodeParam(Android_ID) + "&v=" + Main.VERSION + "&nickname=" + strNickPref + "&code=" + encodeParam(upc) + "&item=" + strName + "&source=android");
												try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8*1024)) {
													String str = "";
													strReturn = "";
													while ((str = in.readLine()) != null) {
														strReturn = strReturn + str + "\n";
													}
												}
											} catch (MalformedURLException e) {
												Log.i(TAG, "malformedexception=" + e.getMessage());
											} catch (IOException e) {
												Log.i(TAG, "ioexception=" + e.getMessage());
											}
											uiThreadCallback.post(runInUIThreadAdd);
										}
									}.start();
								}
							}
						});
					}
					else if (strReturn.equals("nonetwork")) {
						txtBarcodeMessage.setText("Unable to connect to server");
					} else {
						if ((strReturn == null) || (strReturn.equals("null"))) {
							txtBarcodeMessage.setText("Game not found");
						} else {
							try {
								txtBarcodeMessage.setText("Game found");
								txtName = (EditText) findViewById(R.id.name);
								txtName.setText(strReturn);
								// The loop starts at index 1, so the first platform is never
								// chosen from the name. Each match overwrites the last, so the
								// highest-indexed platform found in the text wins; with platforms
								// A, B and C, a name containing both B and C selects C.
								for (int i=1;i<arrPlatforms.length;i++) {
									if (strReturn.indexOf(arrPlatforms[i]) != -1) {
										chcPlatform.setSelection(i);
									}
								}
							} catch (Exception e2) {
								txtBarcodeMessage.setText("Game not found");
								ACRA.getErrorReporter().handleException(e2);
							}
						}
					}
				}
			};
			new Thread() {
				public void run() {
					try {
						// The nickname is encoded here by URLEncoder, while the device id and code
						// go through encodeParam.
						String strNickPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "");
						try {
							strNickPref = URLEncoder.encode(strNickPref, "UTF-8");
						} catch (Exception e) {
							Log.e(TAG, "encoding error" + strNickPref);
						}
						URL url = new URL("http://collection.example/game/a101/barcode?guid=" + encodeParam(Android_ID) + "&v=" + Main.VERSION + "&nickname=" + strNickPref + "&code=" + encodeParam(upc) + "&source=android");
						try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8*1024)) {
							String str = "";
							strReturn = "";
							while ((str = in.readLine()) != null) {
								// Every line gets a trailing newline, which the UI runnable trims
								// before comparing.
								strReturn = strReturn + str + "\n";
							}
						}
					} catch (MalformedURLException e) {
						Log.i(TAG, "malformedexception=" + e.getMessage());
					} catch (IOException e) {
						Log.i(TAG, "ioexception=" + e.getMessage());
						// Only an IOException maps to nonetwork; a MalformedURLException leaves
						// strReturn holding whatever it had before.
						strReturn = "nonetwork";
					}
					uiThreadCallback.post(runInUIThread);
				}
			}.start();
			// The thumbnail and blurb fetches start alongside the lookup thread, not after it
			// finishes.
			if (!(intHide == 1)) {
				showThumbnail();
				showBlurb();
			}
		}
	}

	/**
	 * Called after a successful save. A new record stays on screen, shows a saved message and
	 * turns delete into Add Another. An existing record returns RESULT_OK and goes back to Main
	 * with CLEAR_TOP.
	 */
	private void adjustNew() {
		if (bNew) {
			((Button) findViewById(R.id.share)).setText("Home");
			bShared = true;
			// Switches the status colour between green and blue on every call, so two saves in a
			// row still show a visible change.
			if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
				txtStatus.setTextColor(getResources().getColor(R.color.blue));
				txtStatus2.setTextColor(getResources().getColor(R.color.blue));
			} else {
				txtStatus.setTextColor(getResources().getColor(R.color.green));
				txtStatus2.setTextColor(getResources().getColor(R.color.green));
			}
			txtStatus.setText("Your game has been saved");
			txtStatus2.setText("Your game has been saved");
			Button deleteButton = (Button) findViewById(R.id.delete);
			deleteButton.setEnabled(true);
			deleteButton.setText("Add Another");
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					addAnother();
				}
			});
		} else {
			setResult(RESULT_OK);
			finish();
			Intent playIntent = new Intent(ItemEdit.this, Main.class);
			playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(playIntent);
		}
	}

	/**
	 * Only the scanner's request code is handled; results for request code 1 from sendTweet fall
	 * through without action.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case IntentIntegrator.REQUEST_CODE:
				if (resultCode != RESULT_CANCELED) {
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
					if (scanResult != null) {
						upc = scanResult.getContents();
						// The duplicate count is checked only for new records; editing an existing
						// record skips it.
						if (bNew) {
							mDbHelper.open();
							Cursor c = mDbHelper.getCountBarcode(upc);
							if (c.moveToFirst()) {
								do {
									int intCount = c.getInt(0);
									if (intCount > 0) {
										txtStatus.setText("This game is already in your collection\nSaving will add a duplicate");
									}
								} while (c.moveToNext());
							}
							c.close();
							mDbHelper.close();
						}
						// lookupBarcode also refreshes the thumbnail and blurb for the new code.
						lookupBarcode();
					}
				}
				break;
		}
	}

	/**
	 * Downloads a JPEG named after the barcode on a worker thread, decodes it into bm and posts a
	 * runnable that shows it. The code is form-encoded and each plus sign becomes %20 so spaces
	 * fit a path segment; for example "ab c" becomes "ab%20c".
	 */
	private void showThumbnail() {
		if (!upc.equals("")) {
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
				public void run() {
					try {
						ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
						thumbnail.setVisibility(View.VISIBLE);
						thumbnail.setImageBitmap(bm);
					} catch (Exception e) {
						Log.e(TAG, "error=" + e.getMessage());
					}
				}
			};
			new Thread() {
				public void run() {
					bm = null;
					try {
						URL url = new URL("http://thumbs.example/game/thumbs/" + encodeParam(upc).replace("+", "%20") + ".jpg");
						URLConnection conn = url.openConnection();
						conn.connect();
						try (InputStream is = conn.getInputStream(); BufferedInputStream bis = new BufferedInputStream(is, 8196)) {
							bm = BitmapFactory.decodeStream(bis);
						}
					} catch (MalformedURLException e) {
						Log.e(TAG, "malformedexception=" + e.getMessage());
						ACRA.getErrorReporter().handleException(e);
					} catch (IOException e) {

					} catch (Exception e) {
						Log.e(TAG, "exception=" + e.getMessage());
						ACRA.getErrorReporter().handleException(e);
					}
					uiThreadCallback.post(runInUIThread);
				}
			}.start();
		}
	}

	/**
	 * Fetches description text for the barcode and shows it in the blurb view. It is skipped for
	 * an empty code and for the literal text null. Response lines are concatenated without
	 * separators, so a multi-line reply becomes one run of text.
	 */
	private void showBlurb() {
		if ((!upc.equals("")) && (!upc.equals("null"))) {
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
				public void run() {
					txtBlurb = (TextView) findViewById(R.id.blurb);
					txtBlurb.setVisibility(View.VISIBLE);
					txtBlurb.setText(strBlurb);
				}
			};
			new Thread() {
				public void run() {
					strBlurb = "";
					try {
						URL url = new URL("http://collection.example/game/a101/blurb?v=" + Main.VERSION + "&code=" + encodeParam(upc) + "&source=android");
						try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8*32)) {
							String str = "";
							while ((str = in.readLine()) != null) {
								strBlurb = strBlurb + str;
							}
						}
					} catch (MalformedURLException e) {
					} catch (IOException e1) {
					} catch (Exception e) {
						ACRA.getErrorReporter().handleException(e);
					}
					uiThreadCallback.post(runInUIThread);
				}
			}.start();
		}
	}

	/**
	 * Shown when the add-barcode button is pressed with an empty name field.
	 */
	private void showAlert() {
		try {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Game Collection");
			myAlertDialog.setMessage("Please enter a game name");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (myAlertDialog.isShowing()) {
						try {
							myAlertDialog.dismiss();
						} catch (Exception e) {
						}
					}
				}
			});
			myAlertDialog.show();
		} catch (Exception e1) {
			Log.i(TAG, e1.getMessage());
		}
	}

	/**
	 * OK deletes the row by mRowId, closes the database and starts Main with WithinApp; Cancel
	 * only closes the dialog. Delete is enabled only for an existing row, and adjustNew and
	 * shareThis replace its listener with Add Another for new records.
	 */
	private void confirmDelete() {
		try {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Confirm Delete");
			myAlertDialog.setMessage("Are you sure you want to delete this game?");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mDbHelper.open();
					mDbHelper.deleteNote(mRowId);
					mDbHelper.close();
					Intent playIntent = new Intent(ItemEdit.this, Main.class);
					playIntent.putExtra("WithinApp", "true");
					startActivity(playIntent);
					if (myAlertDialog.isShowing()) myAlertDialog.dismiss();
				}
			});
			myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			myAlertDialog.show();
		} catch (Exception e1) {
			Log.i(TAG, e1.getMessage());
		}
	}

	/**
	 * Fills the form from the row for mRowId, or for a new record disables delete and hides the
	 * watched button. Any exception is only logged, leaving whatever fields were already set.
	 */
	private void populateFields() {
		try {
			if ((mRowId != null) && (mRowId != 0)) {
				TextView header = (TextView) findViewById(R.id.header);
				header.setText("Edit Game");
				Button deleteButton = (Button) findViewById(R.id.delete);
				deleteButton.setEnabled(true);
				Button btnWatched = (Button) findViewById(R.id.btnWatched);
				btnWatched.setVisibility(View.VISIBLE);
				mDbHelper.open();
				Cursor note = mDbHelper.fetchNote(mRowId);
				if (note.moveToFirst()) {
					do {
						strName = note.getString(note.getColumnIndexOrThrow("name"));
						puid = note.getString(note.getColumnIndexOrThrow("puid"));
						strNote = note.getString(note.getColumnIndexOrThrow("note"));
						intWatched = note.getInt(note.getColumnIndexOrThrow("watched"));
						strCategory = note.getString(note.getColumnIndexOrThrow("category"));
						fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
						upc = note.getString(note.getColumnIndexOrThrow("barcode"));
						strLoaned = note.getString(note.getColumnIndexOrThrow("loaned"));
						strPlatform = note.getString(note.getColumnIndexOrThrow("platform"));
						strLocation = note.getString(note.getColumnIndexOrThrow("text1"));
						// The thumbnail and blurb are fetched only for a non-empty stored barcode
						// and when the hide preference is not 1.
						if ((upc != null) && (!upc.equals(""))) {
							txtBarcode.setText(upc);
							if (!(intHide == 1)) {
								showThumbnail();
								showBlurb();
							}
						}
						txtName.setText(strName);
						txtNote.setText(strNote);
						txtLoaned.setText(strLoaned);
						// Positions are found by exact string match against the resource arrays. A
						// stored value that is not in the array leaves the spinner where it was;
						// for the platform spinner that is the format preference.
						for (int i=0;i<arrCategories.length;i++) {
							if (strCategory.equals(arrCategories[i])) {
								chcCategory.setSelection(i);
							}
						}
						for (int i=0;i<arrPlatforms.length;i++) {
							if (strPlatform.equals(arrPlatforms[i])) {
								chcPlatform.setSelection(i);
							}
						}
						txtLocation.setText(strLocation);
						// -1 is the stored marker for a blank watched count.
						if (intWatched == -1) {
							txtWatched.setText("");
						} else {
							txtWatched.setText(Integer.toString(intWatched));
						}
						ratingbar.setRating(fltRating);
					} while (note.moveToNext());
				}
				note.close();
				mDbHelper.close();
			} else {
				Button deleteButton = (Button) findViewById(R.id.delete);
				deleteButton.setEnabled(false);
				Button btnWatched = (Button) findViewById(R.id.btnWatched);
				btnWatched.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}

	/**
	 * Works only when the name field is non-empty. It saves first, then sends the record to the
	 * share endpoint on a worker thread and posts the outcome back. The callback shows the success
	 * text or strError and sets bShared so the button becomes Home. For new records it also turns
	 * delete into Add Another.
	 */
	private void shareThis() {
		strName = txtName.getText().toString();
		if (!strName.equals("")) {
			saveState();
			myProgressDialog=new ProgressDialog(this);
			myProgressDialog.setIcon(R.drawable.dialog);
			myProgressDialog.setTitle("Sharing Game");
			myProgressDialog.setMessage("Contacting Game Server...");
			try {
				myProgressDialog.show();
			} catch(Exception e) {}
			try {
				Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			} catch(Exception e) {
				Android_ID = "ID_NOT_FOUND";
			}
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
				public void run() {
					if (myProgressDialog.isShowing()) {
						try {
							myProgressDialog.dismiss();
						} catch (Exception e) {
						}
					}
					if (!strName.equals("")) {
						TextView txtStatus = (TextView) findViewById(R.id.status);
						if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
							txtStatus.setTextColor(getResources().getColor(R.color.blue));
							txtStatus2.setTextColor(getResources().getColor(R.color.blue));
						} else {
							txtStatus.setTextColor(getResources().getColor(R.color.green));
							txtStatus2.setTextColor(getResources().getColor(R.color.green));
						}
						if (strError.equals("")) {
							txtStatus.setText("Your rating & note have been shared");
							txtStatus2.setText("Your rating & note have been shared");
						} else {
							txtStatus.setText(strError);
							txtStatus2.setText(strError);
						}
						bShared=true;
						((Button) findViewById(R.id.share)).setText("Home");
						if (bNew) {
							Button deleteButton = (Button) findViewById(R.id.delete);
							deleteButton.setEnabled(true);
							deleteButton.setText("Add Another");
							deleteButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) {
									addAnother();
								}
							});
						}
					}
				}
			};
			new Thread() {
				public void run() {
					try {
						String strNickPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "");
						try {
							// These fields are replaced in place by their encoded forms, so after
							// this thread runs they hold encoded text until the next saveState
							// rereads the form.
							strNickPref = URLEncoder.encode(strNickPref, "UTF-8");
							strName = URLEncoder.encode(strName, "UTF-8");
							strCategory = URLEncoder.encode(strCategory, "UTF-8");
							strPlatform = URLEncoder.encode(strPlatform, "UTF-8");
							strNote = URLEncoder.encode(strNote, "UTF-8");
						} catch (Exception e) {
							Log.e(TAG, "decoding error" + strNickPref + " " + strName + " " + strNote);
						}
						URL url = new URL("http://collection.example/game/a101/share?guid=" + encodeParam(Android_ID) + "&puid=" + encodeParam(puid) + "&source=android&v=" + Main.VERSION + "&author=" + strNickPref + "&name=" + strName + "&category=" + strCategory + "&platform=" + strPlatform + "&rating=" + fltRating + "&note=" + strNote + "&code=" + encodeParam(upc));
						URLConnection urlConnection = url.openConnection();
						// A User-Agent is set only when the connection has none. It is built from
						// the Build fields that are not null; with brand X, product P, device D
						// and model M it becomes notset (X/P/D/M).
						try {
							String userAgent = urlConnection.getRequestProperty("User-Agent");
							if (userAgent == null) {
								userAgent = "";
								if (Build.BRAND != null) {
									userAgent += Build.BRAND;
								}
								if (Build.PRODUCT != null) {
									userAgent += "/" + Build.PRODUCT;
								}
								if (Build.DEVICE != null) {
									userAgent += "/" + Build.DEVICE;
								}
								if (Build.MODEL != null) {
									userAgent += "/" + Build.MODEL;
								}
								urlConnection.setRequestProperty("User-Agent", "notset (" + userAgent + ")");
							}
						} catch (Exception e) {
						}
						// Opening and closing the input stream sends the request; the response
						// body is never read.
						urlConnection.getInputStream().close();
					} catch (MalformedURLException e) {
						strError = "There was a problem sharing this game";
						ACRA.getErrorReporter().handleException(e);
					} catch (IOException e1) {
						strError = "There was a problem sharing this game";
					} catch (Exception e) {
						strError = "There was a problem sharing this game";
						ACRA.getErrorReporter().handleException(e);
					}
					uiThreadCallback.post(runInUIThread);
				}
			}.start();
		}
	}

	/**
	 * String.valueOf turns null into the text null before encoding, so a null value is sent as
	 * that word instead of throwing. An unsupported charset yields an empty string.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Starts a fresh ItemEdit with no extras, so it opens as a new record; this instance stays
	 * underneath it.
	 */
	private void addAnother() {
		Intent i = new Intent(this, ItemEdit.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	/**
	 * Reads every form field into the instance fields and writes them. It inserts when mRowId is
	 * null or 0 and updates otherwise. If any step throws, it shows an error in the status view,
	 * reports through ACRA and returns false.
	 */
	private boolean saveState() {
		try {
			mDbHelper.open();
			strName = txtName.getText().toString().trim();
			strNote = txtNote.getText().toString().trim();
			strLoaned = txtLoaned.getText().toString().trim();
			strLocation = txtLocation.getText().toString().trim();
			try {
				// A blank or non-numeric watched count is stored as -1.
				intWatched = Integer.parseInt(txtWatched.getText().toString());
			} catch(Exception e) {
				intWatched = -1;
			}
			intCategory = chcCategory.getSelectedItemPosition();
			// Spinner positions index straight into the arrays loaded from the same resources.
			strCategory = arrCategories[intCategory];
			intPlatform = chcPlatform.getSelectedItemPosition();
			strPlatform = arrPlatforms[intPlatform];
			fltRating = ratingbar.getRating();
			if ((mRowId == null) || (mRowId == 0)) {
				long id = mDbHelper.createNote(strName, puid, strCategory, fltRating, strNote, intWatched, upc, strLoaned, strPlatform, strLocation);
				// Only a positive id is kept, so after a failed insert mRowId stays empty and the
				// next save tries to insert again.
				if (id > 0) {
					mRowId = id;
				}
			} else {
				mDbHelper.updateNote(mRowId, strName, strCategory, fltRating, strNote, intWatched, upc, strLoaned, strPlatform, strLocation);
			}
			mDbHelper.close();
			return true;
		} catch (Exception e) {
			status = (TextView) findViewById(R.id.status);
			status.setText("There was a problem saving this game");
			ACRA.getErrorReporter().handleException(e);
			return false;
		}
	}

	/**
	 * Storing the row id lets onCreate reuse it after recreation, so a record already inserted in
	 * this session is updated rather than inserted twice.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			if (mRowId != null) {
				outState.putLong("_id", mRowId);
			}
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Item ids 0, 1 and 2 must match the cases in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// home
			Intent homeIntent = new Intent(this, Main.class);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			return true;
		case 1:
			// settings
			Intent settingsIntent = new Intent(this, Settings.class);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settingsIntent);
			return true;
		// Exit clears back to Main with mode set to exit, and also finishes this screen.
		case 2:
			// exit
			Intent exitIntent = new Intent(this, Main.class);
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			exitIntent.putExtra("mode", "exit");
			startActivity(exitIntent);
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Pairs with onStop so EasyTracker records this activity's start and stop.
	 */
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
	
	/**
	 * Dismisses any alert or progress dialog still showing when the activity pauses; errors from
	 * dismiss are ignored.
	 */
	protected void onPause() { 
		super.onPause();
		if ((myAlertDialog != null) && (myAlertDialog.isShowing())) {
			try {
				myAlertDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
			try {
				myProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Dismisses the same dialogs again before super.onDestroy, in case they were shown after the
	 * last pause.
	 */
	public void onDestroy() {
		if ((myAlertDialog != null) && (myAlertDialog.isShowing())) {
			try {
				myAlertDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
			try {
				myProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}
}
