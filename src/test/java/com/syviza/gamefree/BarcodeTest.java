/*
 * Checks barcode lookups against the server. On the edit screen, a scanned or typed code fills
 * name, platform, blurb and thumbnail; an unknown code can be added to the server, and later
 * lookups find it. The tests also cover the offline message and the hide preference. In bulk, each
 * game found is stored until the scanner returns nothing.
 */
package com.syviza.gamefree;

import static com.syviza.gamefree.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Barcodes looked up on the server, one at a time and in bulk. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
	@Before
	public void setUp() {
		// Every test starts with the server running and a scanner installed, since scans go
		// through an external app.
		server("start");
		installScanner();
	}

	static String platform(ItemEdit edit) {
		return (String) ((Spinner) edit.findViewById(R.id.platform)).getSelectedItem();
	}

	@Test
	public void scannedOrTypedCodeIsLookedUpAndAnUnknownOneAddedToTheServer() {
		// Sets format to 1; a found name with its platform in brackets overrides it, and a name
		// without one keeps it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("format", 1).commit();
		ItemEdit edit = open(ItemEdit.class);
		click(edit, R.id.barcode);
		scanned(edit, "001463309802");
		await(() -> text(edit, R.id.msg_barcode).equals("Game found") && shown(edit, R.id.blurb) && shown(edit, R.id.thumbnail));
		assertEquals("Mass Effect 3 (Xbox 360)", text(edit, R.id.name));
		assertEquals("Xbox 360", platform(edit));
		assertEquals("The last chapter of the space trilogy.", text(edit, R.id.blurb));
		// Clearing the blurb and scanning the same code again must refill it, so a repeat lookup
		// is not skipped.
		type(edit, R.id.blurb, "");
		click(edit, R.id.barcode);
		scanned(edit, "001463309802");
		await(() -> !text(edit, R.id.blurb).isEmpty());
		assertEquals("The last chapter of the space trilogy.", text(edit, R.id.blurb));

		click(edit, R.id.keypad);
		assertTrue(shown(edit, R.id.layout_barcode));
		type(edit, R.id.txt_barcode, "123456789012");
		type(edit, R.id.name, "");
		View field = edit.findViewById(R.id.txt_barcode);
		// Losing focus on the typed barcode field is what starts the lookup.
		field.getOnFocusChangeListener().onFocusChange(field, false);
		await(() -> text(edit, R.id.msg_barcode).equals("Barcode not found"));
		click(edit, R.id.barcode_add);
		// Adding a code to the server needs a game name first.
		assertEquals("Please enter a game name", shadowOf(dialog()).getMessage().toString());
		type(edit, R.id.name, "Homebrew Quest");
		click(edit, R.id.barcode_add);
		await(() -> text(edit, R.id.msg_barcode).equals("Barcode added"));
		click(edit, R.id.confirm);

		ItemEdit again = open(ItemEdit.class);
		click(again, R.id.barcode);
		scanned(again, "123456789012");
		await(() -> text(again, R.id.msg_barcode).equals("Game found"));
		assertEquals("Homebrew Quest", text(again, R.id.name));
		// The added name has no platform in it, so the default from format 1 is used.
		assertEquals("PC", platform(again));
		assertEquals("This game is already in your collection\nSaving will add a duplicate", text(again, R.id.status));
	}

	@Test
	public void lookupWithoutTheServerAndWithThumbnailsHidden() {
		// With the server stopped, the lookup shows the connect message; finally restarts the
		// server for the rest of the test.
		server("stop");
		try {
			ItemEdit edit = open(ItemEdit.class);
			click(edit, R.id.barcode);
			scanned(edit, "001463309802");
			await(() -> text(edit, R.id.msg_barcode).equals("Unable to connect to server"));
		} finally {
			server("start");
		}
		// With hide set to 1, the thumbnail and blurb stay hidden even when a game is found.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("hide", 1).commit();
		// The upc extra fills in the code, and blurring the field looks it up.
		ItemEdit edit = open(ItemEdit.class, new Intent().putExtra("upc", "004549659042"));
		click(edit, R.id.keypad);
		View field = edit.findViewById(R.id.txt_barcode);
		field.getOnFocusChangeListener().onFocusChange(field, false);
		await(() -> text(edit, R.id.msg_barcode).equals("Game found"));
		assertEquals("Wii U", platform(edit));
		assertFalse(shown(edit, R.id.thumbnail));
		assertFalse(shown(edit, R.id.blurb));
	}

	@Test
	public void bulkScanAddsEachGameFoundUntilCancelled() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("format", 1).commit();
		// Registers a code first, so the second scan returns a name without a platform.
		fetch("http://collection.example/game/a101/addBarcode?code=555000111222&item=Tetris");
		Dashboard tools = open(Dashboard.class);
		click(tools, R.id.btn_bulkscan);
		Bulk bulk = follow(tools, Bulk.class);
		click(bulk, R.id.btn_scan);
		scanned(bulk, "071171950501");
		// The status counts added games, not scans.
		await(() -> text(bulk, R.id.status).equals("1 game added"));
		scanned(bulk, "555000111222");
		await(() -> text(bulk, R.id.status).equals("2 games added"));
		scanned(bulk, "000000000000");
		// An unknown code is logged as Not found and leaves the count at 2.
		await(() -> text(bulk, R.id.results).contains("000000000000  Not found"));
		// A null result ends the loop without another lookup.
		scanned(bulk, null);
		assertEquals(Bulk.class.getName(), shadowOf(bulk).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The results log holds one line per scan, in order, misses included.
		assertEquals("071171950501  Added: Uncharted 4 (PlayStation 4)\n555000111222  Added: Tetris\n000000000000  Not found\n",
				text(bulk, R.id.results));
		DbAdapter db = new DbAdapter(bulk);
		db.open();
		Cursor c = db.getItemsBarcode("071171950501");
		assertTrue(c.moveToFirst());
		assertEquals("Uncharted 4 (PlayStation 4)", c.getString(1));
		// Column 11 is platform; the platform in brackets in the name overrode the default.
		assertEquals("PlayStation 4", c.getString(11));
		c.close();
		c = db.getItemsBarcode("555000111222");
		c.moveToFirst();
		// No platform in the name, so the default from format 1 was stored.
		assertEquals("PC", c.getString(11));
		c.close();
		db.close();
	}
}
