/*
 * Edits one wish-list game: it loads an existing row from WishDb or starts a new entry, and can
 * fill in the name, a thumbnail and a blurb from a scanned or passed barcode. The barcode name
 * lookup, the thumbnail and the blurb each run on their own background thread. Each thread writes
 * a shared field (strReturn, bm, strBlurb) and then posts a Runnable through a Handler made on the
 * UI thread, which reads that field and updates the views. Saving goes through saveState, which
 * inserts the first time and updates afterwards because it stores the new row id in mRowId.
 * Marking a game bought copies the entry into DbAdapter's list and then deletes the wish row.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

import org.acra.ACRA;

public class WishEdit extends Activity {

    private static final String TAG = "WishEdit";
    /**
     * Opened and closed around each use rather than kept open for the activity's lifetime.
     */
    private WishDb mDbHelper;
    private TextView txtStatus, txtBlurb;
    private String strBlurb = "";
    private ProgressDialog myProgressDialog = null;
    private EditText txtName, txtNote;
    private Spinner chcCategory;
    private TextView status;
    private float fltRating;
    private RatingBar ratingbar;
    private String[] arrCategories;
    private int intCategory;
    /**
     * Row id of the wish being edited; null or 0 means the entry has not been saved yet, and every
     * branch between insert, update and delete checks for both.
     */
    private Long mRowId;
    private String strCategory, strName, strNote;
    private String puid;
    private String Android_ID = "";
    /**
     * Barcode of the game; written by the scan result or the extras, read by the background URL
     * builders, and saved with the row.
     */
    private String upc = "";
    /**
     * Lookup response written by the barcode thread and read by its UI Runnable once posted, so it
     * is only read after the thread has finished writing it.
     */
    private String strReturn = "";
    private Bitmap bm = null;
    private AlertDialog myAlertDialog = null;
    /**
     * True when the screen was opened without a row id; it stays true after the first save, which
     * changes how adjustNew and the share button behave.
     */
    private boolean bNew = false;
    private String mode = "";
    /**
     * Value of the "hide" preference; 1 suppresses thumbnail and blurb downloads everywhere they
     * are started.
     */
    private int intHide = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDbHelper = new WishDb(this);

        setContentView(R.layout.wish_edit);
        RelativeLayout baselayout = (RelativeLayout)findViewById(R.id.baselayout);
        App.getTheme(this, baselayout);

        txtStatus = (TextView) findViewById(R.id.status);
        txtName = (EditText) findViewById(R.id.name);
        txtNote = (EditText) findViewById(R.id.note);
        ratingbar = (RatingBar) findViewById(R.id.wine_ratingbar);

        final Button confirmButton = (Button) findViewById(R.id.confirm);
        final Button deleteButton = (Button) findViewById(R.id.delete);
        final ImageButton btnBarcode = (ImageButton) findViewById(R.id.barcode);
        final Button shareButton = (Button) findViewById(R.id.share);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intHide = p.getInt("hide", 0);

        // Bundle.getLong returns 0 when "_id" is absent, so a saved state without an id falls
        // through to the intent extras below.
        mRowId = (savedInstanceState != null) ? savedInstanceState.getLong("_id") : null;

        // The intent extras are only consulted when no row id survived a restart, so a rotation
        // keeps the row being edited.
        if ((mRowId == null) || (mRowId == 0)) {
            Bundle extras = getIntent().getExtras();
            mRowId = (extras != null) ? extras.getLong("_id") : null;
            if ((mRowId == null) || (mRowId == 0)) {
                // they clicked add button from the wish list
                bNew = true;
                // A fresh puid is made only for new entries; existing rows load theirs in
                // populateFields, and confirmBought passes it on to the main list.
                puid = UUID.randomUUID().toString();
                shareButton.setText("Done");
            }
            if (extras != null) {
                if (extras.getString("name") != null) {
                    txtName.setText(extras.getString("name"));
                    mode = "search";
                }
                if ((extras.getString("upc") != null) && !extras.getString("upc").equals("")) {
                    mode = "search";
                    upc = extras.getString("upc");
                    // A barcode of "0" is treated as no barcode, so nothing is fetched for it.
                    if ((upc != null) && !upc.equals("") && !upc.equals("0")
                            && (intHide != 1)) {
                        showThumbnail();
                        showBlurb();
                    }
                }
            }
        }

        arrCategories = getResources().getStringArray(R.array.categories);
        chcCategory = (Spinner) findViewById(R.id.category);
        // The adapter is built from the same array resource as arrCategories, so a spinner
        // position is also a valid index into arrCategories in saveState.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.categories, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcCategory.setAdapter(adapter);

        // Must run after the spinner has its adapter, because it selects the stored category by
        // position.
        populateFields();

        btnBarcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The scan result comes back through onActivityResult with
                    // IntentIntegrator.REQUEST_CODE.
                    IntentIntegrator integrator = new IntentIntegrator(WishEdit.this);
                    integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
                    integrator.initiateScan();
                } catch (Exception e) {
                    status = (TextView) findViewById(R.id.status);
                    status.setText("There was a problem initiating the barcode scan");
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // adjustNew runs only after a successful save, so a failed save leaves the
                    // buttons and status untouched.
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
            public void onClick(View v) {
                confirmDelete();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // For a new entry this button is labelled "Done" and just returns to the wish
                // list; for an existing one it starts the move to the main list.
                if (bNew) {

                    Intent playIntent = new Intent(WishEdit.this, Wishlist.class);
                    playIntent.putExtra("WithinApp", "true");
                    playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(playIntent);

                } else {
                    confirmBought();
                }

            }
        });
    }

    /**
     * After a successful save, a new entry stays on screen with "Done" enabled and the delete
     * button turned into "Add Another", while an edited entry closes and returns to the wish list.
     */
    private void adjustNew() {

        if (bNew) {

            // change done to share button
            Button shareButton = (Button) findViewById(R.id.share);
            // populateFields disabled this button for new entries, so it only becomes usable once
            // the first save has succeeded.
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setEnabled(true);
            shareButton.setText("Done");

            // Flipping the colour between green and blue on each save makes a repeated save
            // visibly change the status, even though the text stays the same.
            if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
                txtStatus.setTextColor(getResources().getColor(R.color.blue));
            } else {
                txtStatus.setTextColor(getResources().getColor(R.color.green));
            }
            txtStatus.setText("Added to Wish List");

            // add another button
            Button deleteButton = (Button) findViewById(R.id.delete);
            // The delete button was disabled for new entries; its delete listener is replaced
            // here, so after the first save it never deletes on this screen.
            deleteButton.setEnabled(true);
            deleteButton.setText("Add Another");

            // reuse the delete button
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    addAnother();

                }
            });

        } else {

    		// An existing entry is done once saved, so the screen closes and the wish list is
    		// brought forward with everything above it cleared.
    		setResult(RESULT_OK);
            finish();
            Intent playIntent = new Intent(WishEdit.this, Wishlist.class);
            playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(playIntent);

        }
    }

    /**
     * Only the barcode scanner's request code is handled; other results are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {

            case IntentIntegrator.REQUEST_CODE:

                // A cancelled scan leaves upc and all fields unchanged.
                if (resultCode == RESULT_CANCELED) {
                    // no result from barcode scan
                    return;
                }

                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,
                        resultCode, intent);
                if (scanResult != null) {

                    // The scanned code replaces any earlier barcode, so the next save stores it
                    // with the row.
                    upc = scanResult.getContents();

                    // The progress dialog stays up until the lookup thread's Runnable dismisses it
                    // or onPause or onDestroy closes it.
                    myProgressDialog = new ProgressDialog(WishEdit.this);
                    myProgressDialog.setIcon(R.drawable.barcode);
                    myProgressDialog.setTitle("Looking up barcode");
                    myProgressDialog.setMessage("Contacting Game Server...");
                    try {
                        myProgressDialog.show();
                    } catch (Exception e) {
                    }

                    try {
                        // Sent as the guid parameter; if reading the device id fails, the fixed
                        // text "ID_NOT_FOUND" is sent instead.
                        Android_ID = android.provider.Settings.Secure.getString(
                                getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    } catch (Exception e) {
                        Android_ID = "ID_NOT_FOUND";
                    }

                    // Made here on the UI thread, so Runnables posted to it from the worker run on
                    // the UI thread and may touch views.
                    final Handler uiThreadCallback = new Handler();
                    final Runnable runInUIThread = new Runnable() {

                        public void run() {

                            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                                myProgressDialog.dismiss();
                            }

                            TextView txtBarcode = (TextView) findViewById(R.id.msg_barcode);
                            // The worker joins the response lines with "\n", so trimming turns a
                            // one-line reply such as "notfound\n" into "notfound" before the
                            // comparisons.
                            strReturn = strReturn.trim();
                            if (strReturn.equals("notfound")) {
                                txtBarcode.setText("Game not found");
                            } else if (strReturn.equals("nonetwork")) {
                                txtBarcode.setText("Unable to connect to server");
                            } else if ((strReturn == null) || strReturn.equals("null")) {
                                txtBarcode.setText("Game not found");
                            } else {
                                try {
                                    // got an item from server; put name in field we already made
                                    txtBarcode.setText("Game found");
                                    txtName = (EditText) findViewById(R.id.name);
                                    // Any other reply is taken as the game name and overwrites
                                    // whatever the user typed.
                                    txtName.setText(strReturn);

                                } catch (Exception e) {
                                    txtBarcode.setText("Game not found");
                                    ACRA.getErrorReporter().handleException(e);
                                }
                            }
                        }
                    };

                    // Network reads run off the UI thread; the view update happens only in
                    // runInUIThread, after the worker has finished writing strReturn.
                    Thread t = new Thread() {
                        public void run() {

                            try {

                                String strNickPref = PreferenceManager.getDefaultSharedPreferences(
                                        getBaseContext()).getString("nickname", "");

                                try {
                                    // The nickname is encoded here separately; if encoding throws,
                                    // the raw nickname is put into the query.
                                    strNickPref = URLEncoder.encode(strNickPref, "UTF-8");
                                } catch (Exception e) {
                                    Log.e("ItemEdit", "decoding error" + strNickPref);
                                }

                                URL url = new URL("http://gameserver.example/game/a101/barcode?guid="
                                        + encodeParam(Android_ID) + "&v=" + Main.VERSION + "&nickname="
                                        + strNickPref + "&code=" + encodeParam(upc) + "&source=android");
                                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                                        url.openStream()), 8192)) {
                                    String str;
                                    // Reset just before reading, so a response only replaces the
                                    // previous one once the connection has opened.
                                    strReturn = "";
                                    while ((str = in.readLine()) != null) {
                                        strReturn += str + "\n";
                                    }
                                }
                            } catch (MalformedURLException e) {
                                Log.i(TAG, "malformedexception=" + e.getMessage());
                            } catch (IOException e) {
                                Log.i(TAG, "ioexception=" + e.getMessage());
                                // "nonetwork" is the marker the UI Runnable turns into the
                                // connection error message.
                                strReturn = "nonetwork";
                            }

                            // Posted in every outcome, so the progress dialog is always dismissed
                            // once the thread ends.
                            uiThreadCallback.post(runInUIThread);
                        }
                    };

                    t.start();

                    // The thumbnail and blurb requests start alongside the name lookup instead of
                    // waiting for it.
                    if (intHide != 1) {
                        showThumbnail();
                        showBlurb();
                    }
                }
                break;
        }
    }

    /**
     * Downloads a cover image for upc on a worker thread into bm, then shows it on the UI thread.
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

                        // couldn't get a thumbnail; ignore
                        return;

                    }
                }
            };

            Thread t = new Thread() {
                public void run() {

                    // bm is cleared first, so a failed download shows no image rather than the
                    // previous game's bitmap.
                    bm = null;
                    try {
                        URL url = new URL("http://thumbs.example/game/thumbs/" + encodeParam(upc) + ".jpg");
                        URLConnection conn = url.openConnection();
                        conn.connect();
                        try (InputStream is = conn.getInputStream();
                                BufferedInputStream bis = new BufferedInputStream(is, 8196)) {
                            // The stream is decoded inside try-with-resources, so both streams are
                            // closed whether decoding succeeds or throws.
                            bm = BitmapFactory.decodeStream(bis);
                        }
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "malformedexception=" + e.getMessage());
                        ACRA.getErrorReporter().handleException(e);
                    } catch (IOException e) {
                        // ignore (404 file not found probably)
                    } catch (Exception e) {
                        Log.e(TAG, "ioexception=" + e.getMessage());
                        ACRA.getErrorReporter().handleException(e);
                    }

                    // Posted even after a failure; setImageBitmap then receives null, while the
                    // view is still made visible.
                    uiThreadCallback.post(runInUIThread);
                }
            };

            t.start();
        }

    }

    /**
     * Fetches a text description for upc on a worker thread into strBlurb and shows it in the
     * blurb view.
     */
    private void showBlurb() {

        // Besides an empty code, the text "null" is rejected here; it is what encodeParam would
        // produce for a null barcode.
        if ((!upc.equals("")) && (!upc.equals("null"))) {

            final Handler uiThreadCallback = new Handler();
            final Runnable runInUIThread = new Runnable() {

                public void run() {
                    txtBlurb = (TextView) findViewById(R.id.blurb);
                    txtBlurb.setVisibility(View.VISIBLE);
                    txtBlurb.setText(strBlurb);
                }
            };

            Thread t = new Thread() {
                public void run() {

                    // Cleared before the request, so a failed request shows an empty blurb instead
                    // of the previous one.
                    strBlurb = "";
                    try {
                        URL url = new URL("http://gameserver.example/game/a101/blurb?v="
                                + Main.VERSION + "&code=" + encodeParam(upc) + "&source=android");
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                                url.openStream()), 256)) {
                            String str;
                            while ((str = in.readLine()) != null) {
                                // Lines are appended without separators, so a multi-line reply is
                                // shown as one run of text.
                                strBlurb += str;
                            }
                        }
                    } catch (MalformedURLException e) {
                    } catch (IOException e) {
                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                    // The blurb view is made visible whether or not the request succeeded.
                    uiThreadCallback.post(runInUIThread);
                }
            };

            t.start();
        }

    }

    /**
     * String.valueOf turns null into the text "null", so a null value is sent as "null" rather
     * than throwing; for example "12 34" becomes "12+34".
     */
    private static String encodeParam(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Asks for confirmation, then copies the current screen values into the main list and removes
     * this wish.
     */
    private void confirmBought() {

        try {
            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Bought");
            myAlertDialog.setMessage("Add this game to your main list"
                    + " and delete from wish list?");
            myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // to get data from screen into strValues; a failed save moves nothing
                            if (!saveState()) {
                                return;
                            }
                            // The copy is written before the wish row is deleted, so both steps
                            // use the values saveState just read from the screen.
                            DbAdapter mDbHelper2 = new DbAdapter(WishEdit.this);
                            mDbHelper2.open();
                            // The extra arguments (-1 and three empty strings) are passed as they
                            // stand; the wish-list fields map onto the leading parameters.
                            mDbHelper2.createNote(strName, puid, strCategory, fltRating, strNote, -1,
                                    upc, "", "", "");
                            mDbHelper2.close();

                            // saveState closed this helper, so it is reopened just for the delete.
                            mDbHelper.open();
                            mDbHelper.deleteNote(mRowId);
                            mDbHelper.close();

                            // Goes to the main screen rather than the wish list, with the
                            // activities above it cleared.
                            Intent playIntent = new Intent(WishEdit.this, Main.class);
                            playIntent.putExtra("WithinApp", "true");
                            playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(playIntent);

                            if (myAlertDialog.isShowing()) {
                                myAlertDialog.dismiss();
                            }
                        }
                    });

            myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // User clicked Cancel
                        }
                    });

            myAlertDialog.show();

        } catch (Exception e) {
            Log.i("WishEdit", e.getMessage());
        }

    }

    /**
     * Asks for confirmation and deletes the row in mRowId; populateFields only enables the delete
     * button for existing rows.
     */
    private void confirmDelete() {

        try {

            myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Delete");
            myAlertDialog.setMessage("Are you sure you want to delete this game"
                    + " from your wish list?");
            myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Called when the dialog's OK button is pressed.
                            mDbHelper.open();
                            mDbHelper.deleteNote(mRowId);
                            mDbHelper.close();

                            Intent playIntent = new Intent(WishEdit.this, Wishlist.class);
                            playIntent.putExtra("WithinApp", "true");
                            playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(playIntent);

                            if (myAlertDialog.isShowing()) {
                                try {
                                    myAlertDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });

            myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // User clicked Cancel
                        }
                    });

            myAlertDialog.show();
        } catch (Exception e) {
            Log.i("WishEdit", e.getMessage());
        }
    }

    /**
     * For an existing row, loads its columns into the fields and views; for a new one, disables
     * delete and share until the first save.
     */
    private void populateFields() {

        try {

            if ((mRowId != null) && (mRowId != 0)) {

                TextView header = (TextView) findViewById(R.id.header);
                header.setText("Edit Wish List Game");

                Button deleteButton = (Button) findViewById(R.id.delete);
                deleteButton.setEnabled(true);

                mDbHelper.open();

                Cursor note = mDbHelper.fetchNote(mRowId);
                // fetchNote is keyed by row id, so normally one row is read; with several, the
                // last one's values would be left in the fields.
                if (note.moveToFirst()) {
                    do {
                        strName = note.getString(note.getColumnIndexOrThrow("name"));
                        puid = note.getString(note.getColumnIndexOrThrow("puid"));
                        strNote = note.getString(note.getColumnIndexOrThrow("note"));
                        strCategory = note.getString(note
                                .getColumnIndexOrThrow("category"));
                        fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
                        upc = note.getString(note.getColumnIndexOrThrow("barcode"));

                        // Stored barcodes trigger the same thumbnail and blurb fetches as a passed
                        // one, with the same "0" and hide rules.
                        if ((upc != null) && !upc.equals("") && !upc.equals("0")
                                && (intHide != 1)) {
                            showThumbnail();
                            showBlurb();
                        }

                        txtName.setText(strName);
                        // The stored category is matched by text; if no entry matches, the spinner
                        // keeps its default first position.
                        for (int i = 0; i < arrCategories.length; i++) {
                            if (arrCategories[i].equals(strCategory)) {
                                // zero relative
                                chcCategory.setSelection(i);
                            }
                        }
                        txtNote.setText(strNote);
                        ratingbar.setRating(fltRating);
                    } while (note.moveToNext());
                }
                note.close();

                mDbHelper.close();

            } else {
                // New entries cannot be deleted or marked bought until saved; adjustNew re-enables
                // these buttons afterwards.
                Button deleteButton = (Button) findViewById(R.id.delete);
                deleteButton.setEnabled(false);

                Button shareButton = (Button) findViewById(R.id.share);
                shareButton.setEnabled(false);

            }

        } catch (Exception e) {
            // Any load failure is only logged, leaving the fields as they were.
            Log.i("WishEdit", "error: " + e.getMessage());
        }

    }

    /**
     * Starts a fresh copy of this screen for a new wish, while the current one stays on the back
     * stack.
     */
    private void addAnother() {

        // reinvoke this screen as new
        Intent i = new Intent(this, WishEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // No "_id" is passed, so the new screen opens as a new entry with its own puid.
        i.putExtra("mode", mode);
        startActivity(i);
    }

    /**
     * Copies the screen values into the fields and writes them, returning true on success and
     * false after showing an error on any exception.
     */
    private boolean saveState() {

        try {
            mDbHelper.open();

            strName = txtName.getText().toString().trim();
            strNote = txtNote.getText().toString().trim();

            // Used as an index into arrCategories, which matches the spinner's items because both
            // come from the same array resource.
            intCategory = chcCategory.getSelectedItemPosition();
            strCategory = arrCategories[intCategory];
            fltRating = ratingbar.getRating();

            // Rows that already exist are updated in place, keeping their puid.
            if ((mRowId != null) && (mRowId != 0)) {
                mDbHelper.updateNote(mRowId, strName, strCategory, fltRating, strNote, upc);
            } else {
                mDbHelper.getCount();
                long id = mDbHelper.createNote(strName, puid, strCategory, fltRating, strNote, upc);
                // Storing the new id means the next confirm updates this row instead of inserting
                // a duplicate.
                if (id > 0) {
                    mRowId = id;
                }
            }
            mDbHelper.close();
            return true;

        } catch (Exception e) {
            status = (TextView) findViewById(R.id.status);
            status.setText("There was a problem saving this game");
            ACRA.getErrorReporter().handleException(e);
            // Returning false keeps adjustNew and confirmBought from acting on an unsaved entry.
            return false;
        }
    }

    /**
     * Only the row id is kept across restarts; onCreate reloads everything else from the database.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        try {
            // An unsaved entry has no id, so after a restart it opens as a new entry again with a
            // new puid.
            if (mRowId != null) {
                outState.putLong("_id", mRowId);
            }
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // These item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 0, 0, "Home");
        menu.add(Menu.NONE, 1, 0, "Settings");
        menu.add(Menu.NONE, 2, 0, "Exit");

        return true;
    }

    /**
     * Returns true only for the three items added in onCreateOptionsMenu; any other id falls
     * through and returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bDone = false;

        switch (item.getItemId()) {
            case 0:
                Intent homeIntent = new Intent(this, Main.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                bDone = true;
                break;

            case 1:
                Intent settingsIntent = new Intent(this, Settings.class);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(settingsIntent);
                bDone = true;
                break;

            case 2:
                Intent exitIntent = new Intent(this, Main.class);
                exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The "exit" mode extra is for Main to act on; this screen also finishes itself.
                exitIntent.putExtra("mode", "exit");
                startActivity(exitIntent);
                finish();
                bDone = true;
                break;
        }

        return bDone;

    }

    /**
     * Open dialogs are closed when the screen loses focus so they do not outlive its window;
     * failures while dismissing are ignored.
     */
    protected void onPause() {

        super.onPause();

        if (myAlertDialog != null && myAlertDialog.isShowing()) {
            try {
                myAlertDialog.dismiss();
            } catch (Exception e) {
            }
        }

        if (myProgressDialog != null && myProgressDialog.isShowing()) {
            try {
                myProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Dismisses any dialog still showing before the activity is torn down.
     */
    @Override
    public void onDestroy() {

        if (myAlertDialog != null && myAlertDialog.isShowing()) {
            myAlertDialog.dismiss();
        }

        if (myProgressDialog != null && myProgressDialog.isShowing()) {
            myProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts analytics tracking for this screen; onStop ends it, so the two calls stay paired.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

}
