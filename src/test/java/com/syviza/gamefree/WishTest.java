/*
 * Drives the wish list end to end against the local game server. It adds a game through the edit
 * screen and checks the list's count and details. It then edits that game by scanning a barcode
 * the server resolves, marks it bought so it lands in the main collection with its category, and
 * finally deletes a second wish.
 */
package com.syviza.gamefree;

import static com.syviza.gamefree.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wish list, its edit screen, and buying a game into the collection. */
@RunWith(RobolectricTestRunner.class)
public class WishTest {

	@Test
	public void addEditLookUpBuyAndDeleteWishListGames() {
		server("start");
		installScanner();
		Dashboard tools = open(Dashboard.class);
		click(tools, R.id.btn_wish);
		Wishlist list = follow(tools, Wishlist.class);
		assertEquals("", list.statView.getText().toString());
		click(list, R.id.header);
		Intent request = started(list, WishEdit.class);
		WishEdit add = open(WishEdit.class, request);
		type(add, R.id.name, "Portal");
		((Spinner) add.findViewById(R.id.category)).setSelection(6);
		type(add, R.id.note, "Cake");
		click(add, R.id.confirm);
		assertEquals("Added to Wish List", text(add, R.id.status));
		assertEquals("Add Another", text(add, R.id.delete));
		assertEquals("Done", text(add, R.id.share));
		// The list is checked only after it receives the edit screen's OK result, as it would on
		// return.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("1 game", list.statView.getText().toString());
		assertEquals("Portal", list.matches.get(0));
		assertEquals("Puzzle \nCake", list.arrDetails.get(0));

		// Position 1 is the first game, Portal; position 0 is the header row clicked above.
		list.getListView().performItemClick(null, 1, 0);
		WishEdit edit = follow(list, WishEdit.class);
		assertEquals("Edit Wish List Game", text(edit, R.id.header));
		click(edit, R.id.barcode);
		// The name below must come from the server's barcode lookup for this code.
		scanned(edit, "004549659042");
		await(() -> text(edit, R.id.msg_barcode).equals("Game found"));
		assertEquals("Mario Kart 8 (Wii U)", text(edit, R.id.name));
		click(edit, R.id.confirm);
		started(edit, Wishlist.class);

		// Id 1 is the Portal wish, now renamed, as the name check shows.
		WishEdit bought = open(WishEdit.class, new Intent().putExtra("_id", 1L));
		assertEquals("Mario Kart 8 (Wii U)", text(bought, R.id.name));
		click(bought, R.id.share);
		assertEquals("Confirm Bought", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		started(bought, Main.class);
		assertEquals("Mario Kart 8 (Wii U)", open(Main.class).matches.get(0));
		DbAdapter games = new DbAdapter(bought);
		games.open();
		Cursor c = games.getItemsBarcode("004549659042");
		assertTrue(c.moveToFirst());
		// Column 3 holds the category, carried over from the wish.
		assertEquals("Puzzle", c.getString(3));
		c.close();
		games.close();
		// An empty count means the bought game left the wish list.
		assertEquals("", open(Wishlist.class).statView.getText().toString());

		WishEdit delete = open(WishEdit.class, new Intent().putExtra("_id", wish("Braid", "")));
		click(delete, R.id.delete);
		assertEquals("Confirm Delete", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		started(delete, Wishlist.class);
		assertEquals("", open(Wishlist.class).statView.getText().toString());
	}
}
