/*
 * Runs a scan loop. The scan button starts the external barcode scanner, each returned code is
 * sent to the server on a background thread, and the scanner is reopened at once, so a lookup can
 * still be running during the next scan. Replies come back to the UI thread through a Handler,
 * where showResult either reports a miss or a connect failure, or inserts a games row; either way
 * it appends a line to the results log. intAdded counts only inserted rows for the life of this
 * screen.
 */
package com.syviza.gamefree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.acra.ACRA;

/**
 * Bulk scan: scans code after code until the scanner is cancelled, looks each up on the game
 * server as ItemEdit does, and adds each game found to the collection.
 */
public class Bulk extends TabScreen {
	private TextView txtStatus;
	private TextView txtResults;
	private String[] arrPlatforms;
	/**
	 * Counts rows inserted by this screen instance and drives the singular or plural status text.
	 */
	private int intAdded = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.bulk);
		arrPlatforms = getResources().getStringArray(R.array.platforms);
		txtStatus = (TextView) findViewById(R.id.status);
		txtResults = (TextView) findViewById(R.id.results);
		findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				scan();
			}
		});
	}

	private void scan() {
		try {
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
			integrator.initiateScan();
		} catch (Exception e) {
			// A failure to start the scan is shown and reported, not rethrown, so the screen stays
			// usable.
			txtStatus.setText("There was a problem initiating the barcode scan");
			ACRA.getErrorReporter().handleException(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// A cancelled scan or an empty result ends the loop, because scan() is only called again
		// here; the lookup starts before the rescan, so the code is already on its way when the
		// scanner reopens.
		if (resultCode != RESULT_CANCELED && scanResult != null && scanResult.getContents() != null) {
			lookupBarcode(scanResult.getContents());
			scan();
		}
	}

	private void lookupBarcode(final String upc) {
		// Read on the UI thread and captured as finals for the worker thread.
		final String strNickPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("nickname", "");
		final String androidId = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// Created on the UI thread so that its posts run there; showResult touches views and must
		// not run on the worker.
		final Handler uiThreadCallback = new Handler();
		new Thread() {
			public void run() {
				String strReturn = "";
				try {
					// Every query value goes through encodeParam, so spaces or symbols in the
					// nickname or the code cannot break the query string.
					URL url = new URL("http://collection.example/game/a101/barcode?guid=" + encodeParam(androidId) + "&v="
							+ Main.VERSION + "&nickname=" + encodeParam(strNickPref) + "&code=" + encodeParam(upc)
							+ "&source=android");
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8 * 1024);
					String str;
					while ((str = in.readLine()) != null) {
						// Lines are joined with "\n" and the whole reply is trimmed afterwards, so
						// a reply of "notfound\n" compares equal to "notfound".
						strReturn = strReturn + str + "\n";
					}
					in.close();
				} catch (IOException e) {
					// Any I/O failure becomes the sentinel "nonetwork", which showResult turns
					// into the connect message.
					strReturn = "nonetwork";
				}
				final String answer = strReturn.trim();
				uiThreadCallback.post(new Runnable() {
					public void run() {
						showResult(upc, answer);
					}
				});
			}
		}.start();
	}

	private void showResult(String upc, String answer) {
		String result;
		// Anything other than the three sentinels is taken as the found game's name and stored as
		// is.
		if (answer.equals("notfound") || answer.equals("null")) {
			result = "Not found";
		} else if (answer.equals("nonetwork")) {
			result = "Unable to connect to server";
		} else {
			// The default platform is the "format" preference used as an index into the platforms
			// array. A platform name found anywhere in the answer overrides it, and when several
			// match, the last one in array order wins. Empty entries are skipped because indexOf
			// of an empty string is 0 and would match every answer.
			String strPlatform = arrPlatforms[PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("format", 0)];
			for (String platform : arrPlatforms) {
				if (platform.length() > 0 && answer.indexOf(platform) != -1) {
					strPlatform = platform;
				}
			}
			DbAdapter db = new DbAdapter(this);
			db.open();
			// Inserts with a fresh random puid, an empty category, note and loaned, rating 0,
			// watched -1 (none), the scanned code as barcode and an empty location; createNote
			// stamps both dates with now().
			db.createNote(answer, UUID.randomUUID().toString(), "", 0, "", -1, upc, "", strPlatform, "");
			db.close();
			intAdded++;
			result = "Added: " + answer;
		}
		// Each log line is the code, two spaces and the result, e.g. "000000000000  Not found".
		txtResults.append(upc + "  " + result + "\n");
		txtStatus.setText(intAdded + (intAdded == 1 ? " game added" : " games added"));
	}

	/**
	 * String.valueOf turns null into the text "null" rather than throwing. UTF-8 is always
	 * supported, so the catch only satisfies the checked exception.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
