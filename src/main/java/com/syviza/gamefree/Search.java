/*
 * Collects a name and a barcode, typed or filled in from the external scanner, and passes both,
 * trimmed, to the chosen results screen as the extras "search" and "barcode". A scan only writes
 * the barcode field; nothing is searched until a search button is pressed.
 */
package com.syviza.gamefree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.acra.ACRA;

/** Search tab: a name and/or a barcode, searched in my games or online. */
public class Search extends TabScreen {
	private EditText txtSearch;
	private EditText txtBarcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.search);
		txtSearch = (EditText) findViewById(R.id.search);
		txtBarcode = (EditText) findViewById(R.id.search_barcode);
		findViewById(R.id.barcode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					IntentIntegrator integrator = new IntentIntegrator(Search.this);
					integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
					integrator.initiateScan();
				} catch (Exception e) {
					// A failure to start the scanner is reported and the screen is left as it was.
					ACRA.getErrorReporter().handleException(e);
				}
			}
		});
		findViewById(R.id.btn_search_my).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				search(MySearch.class);
			}
		});
		findViewById(R.id.btn_search_online).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				search(OnlineSearch.class);
			}
		});
	}

	/**
	 * Both extras are always sent, so an empty field arrives as "" rather than being left out.
	 */
	private void search(Class<?> screen) {
		Intent i = new Intent(this, screen);
		i.putExtra("search", txtSearch.getText().toString().trim());
		i.putExtra("barcode", txtBarcode.getText().toString().trim());
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult gives null for requests the integrator did not start, and a
		// cancelled scan has null contents; in both cases the field keeps its text.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null && scanResult.getContents() != null) {
			txtBarcode.setText(scanResult.getContents());
		}
	}
}
