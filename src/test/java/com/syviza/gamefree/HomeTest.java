/*
 * Drives the home list and the add, view and edit screens through the Steps helpers, seeding games
 * straight into the database first and then reading rows, labels and started intents back. Main is
 * opened again after each seeding, because its header count and rows are built when the screen is
 * set up. Navigation is checked through the intents each tap queues, which started or follow take
 * off the queue in order, so an extra or missing start shifts every later check. The stored helper
 * reopens the database on its own to confirm what an edit actually wrote.
 */
package com.syviza.gamefree;

import static com.syviza.gamefree.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home list, adding, viewing and editing a game. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Builds a new row view from the adapter with no view to recycle, so each call shows the
	 * current data; the index is an adapter row, not a list position.
	 */
	static View row(Main main, int index) {
		ListAdapter rows = main.getListAdapter();
		return rows.getView(index, null, main.getListView());
	}

	static String label(View row) {
		return ((android.widget.TextView) row.findViewById(R.id.label)).getText().toString();
	}

	static String details(View row) {
		return ((android.widget.TextView) row.findViewById(R.id.details)).getText().toString();
	}

	@Test
	public void homeListShowsCountAndEachGameAndOpensItsScreens() {
		// The long note is cut short in the row's details, as asserted below. For the second game,
		// rating -1 leaves its rating bar invisible and watched -1 leaves out the completed count.
		long zelda = game("Zelda", "Adventure", "Wii", 4.5f, "A long note that goes on and on past the end of the row", 2,
				"", "Bob", "Shelf");
		game("Asteroids", "", "", -1, "", -1, "", "", "");
		server("start");
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.syviza.gamefree");
		Main main = open(Main.class, launcher);
		// Prints the header and every row to the test output, with detail lines indented four
		// spaces; no assertion depends on it.
		System.out.println("Home: " + main.statView.getText());
		for (int i = 0; i < main.getListAdapter().getCount(); i++) {
			System.out.println("  " + label(row(main, i)) + "\n    " + details(row(main, i)).replace("\n", "\n    "));
		}

		assertEquals("2 games", main.statView.getText().toString());
		// Rows come out in name order here, so the game added second is row 0.
		View first = row(main, 0);
		assertEquals("Asteroids", label(first));
		assertEquals("", details(first));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.list_ratingbar).getVisibility());
		View second = row(main, 1);
		assertEquals("Zelda", label(second));
		// The details join platform, category, loan, location and completed count with ". ", then
		// a newline and the note, cut short and ended with "..".
		assertEquals("Wii. Adventure. Loaned to Bob. Location: Shelf. Completed 2 times. \nA long note that goes on and on past the end..",
				details(second));
		assertEquals(4.5f, ((RatingBar) second.findViewById(R.id.list_ratingbar)).getRating(), 0);

		// With games present, list positions run one ahead of adapter rows: position 0 opens the
		// stats screen and position 2 opens the game at row 1.
		main.getListView().performItemClick(null, 0, 0);
		started(main, Stats.class);
		main.getListView().performItemClick(null, 2, 0);
		assertEquals(zelda, started(main, ItemView.class).getLongExtra("_id", 0));
		// Tapping the header starts the edit screen without an id, which is how a new game is
		// added.
		click(main, R.id.header);
		started(main, ItemEdit.class);
	}

	@Test
	public void homeHeaderIsSingularForOneGameAndEmptyWithTheIntroRow() {
		// With an empty database the header text is empty and the list holds a single intro row,
		// and that row opens the add screen.
		Main main = open(Main.class);
		assertEquals("", main.statView.getText().toString());
		assertEquals(1, main.getListAdapter().getCount());
		assertTrue(label(row(main, 0)).startsWith("Track your game collection with this app."));
		main.getListView().performItemClick(null, 0, 0);
		started(main, ItemEdit.class);

		game("Pong", "", "", 0, "", 1, "", "", "");
		// Opening Main again rebuilds the header and rows; one game and watched 1 give the
		// singular forms.
		main = open(Main.class);
		assertEquals("1 game", main.statView.getText().toString());
		assertEquals("Completed 1 time.", details(row(main, 0)));
	}

	@Test
	public void addAGameWithTheDefaultPlatform() {
		// Format 2 in the default preferences picks the platform that the add screen preselects,
		// checked just below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("format", 2).commit();
		Main main = open(Main.class);
		click(main, R.id.header);
		Intent request = started(main, ItemEdit.class);
		ItemEdit edit = open(ItemEdit.class, request);
		assertEquals("PlayStation", ((Spinner) edit.findViewById(R.id.platform)).getSelectedItem());

		type(edit, R.id.name, "Halo");
		((Spinner) edit.findViewById(R.id.category)).setSelection(9);
		((RatingBar) edit.findViewById(R.id.ratingbar)).setRating(4);
		type(edit, R.id.note, "Great co-op");
		type(edit, R.id.watched, "3");
		type(edit, R.id.loaned, "Ann");
		type(edit, R.id.location, "Den");
		// Saving a new game keeps the screen open and relabels its buttons instead of finishing,
		// as the next asserts show.
		click(edit, R.id.confirm);

		assertEquals("Your game has been saved", text(edit, R.id.status));
		assertEquals("Add Another", text(edit, R.id.delete));
		assertEquals("Home", text(edit, R.id.share));
		// Delivers RESULT_OK for the add request by hand, and that result is what makes Main
		// refresh its count and rows.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("1 game", main.statView.getText().toString());
		assertEquals("Halo", label(row(main, 0)));
		assertEquals("PlayStation. Shooter. Loaned to Ann. Location: Den. Completed 3 times. \nGreat co-op", details(row(main, 0)));
		// The delete button, now labelled to add another, starts a fresh edit screen.
		click(edit, R.id.delete);
		started(edit, ItemEdit.class);
	}

	/**
	 * Sends a down, a midpoint move and an up 10 ms apart at height 200, which makes a quick
	 * horizontal swipe from fromX to toX.
	 */
	static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	/**
	 * Swipes the detail screen's scroll view and returns the id of the game that the screen then
	 * started.
	 */
	static long flung(ItemView view, float fromX, float toX) {
		fling(view.findViewById(R.id.ScrollView01), fromX, toX);
		return started(view, ItemView.class).getLongExtra("_id", 0);
	}

	@Test
	public void viewAGameAndFlingToTheNextAndPrevious() {
		// Three games in name order with the middle one opened, so one swipe each way reaches both
		// neighbours.
		long alpha = game("Alpha", "", "", 2, "", -1, "", "", "");
		long beta = game("Beta", "RPG", "PC", 3.5f, "Long quest", 1, "", "Cy", "Attic");
		long gamma = game("Gamma", "", "", 2, "", -1, "", "", "");
		Main main = open(Main.class);
		// Position 2 is the second game by name, one ahead of its adapter row.
		main.getListView().performItemClick(null, 2, 0);
		ItemView view = follow(main, ItemView.class);

		assertEquals("Beta", text(view, R.id.view_title));
		assertEquals(3.5f, ((RatingBar) view.findViewById(R.id.view_ratingbar)).getRating(), 0);
		assertEquals("\nPC\nCategory: RPG\nCompleted 1 time\nLoaned to: Cy\nLocation: Attic\n\nLong quest", text(view, R.id.view_main));
		// (?s) lets the pattern span lines; it expects a creation date as a three-letter month, a
		// day and a four-digit year, followed by a last-updated line.
		assertTrue(text(view, R.id.view_footer).matches("(?s).*Created on \\w{3} \\d+, \\d{4}.*\\nLast updated .*"));

		// Right-to-left goes to the next game and left-to-right to the previous one, and the order
		// wraps: next from the last game is the first, and previous from the first is the last.
		assertEquals(gamma, flung(view, 300, 20));
		assertEquals(alpha, flung(view, 20, 300));
		ItemView last = open(ItemView.class, new Intent().putExtra("_id", gamma));
		assertEquals(alpha, flung(last, 300, 20));
		ItemView first = open(ItemView.class, new Intent().putExtra("_id", alpha));
		assertEquals(gamma, flung(first, 20, 300));

		// Both the title and the edit button start the edit screen for the shown game.
		click(view, R.id.view_title);
		assertEquals(beta, started(view, ItemEdit.class).getLongExtra("_id", 0));
		click(view, R.id.edit);
		started(view, ItemEdit.class);
	}

	@Test
	public void editCompleteAndDeleteAGame() {
		// Each step reopens the edit screen with the same intent, because confirming and deleting
		// end the screen.
		long id = game("Tetris", "Puzzle", "Game Boy", 3, "Classic", 1, "", "", "");
		Intent intent = new Intent().putExtra("_id", id);
		ItemEdit edit = open(ItemEdit.class, intent);
		assertEquals("Edit Game", text(edit, R.id.header));
		assertEquals("Tetris", text(edit, R.id.name));
		assertEquals("Puzzle", ((Spinner) edit.findViewById(R.id.category)).getSelectedItem());
		assertEquals("Game Boy", ((Spinner) edit.findViewById(R.id.platform)).getSelectedItem());
		assertEquals("1", text(edit, R.id.watched));
		type(edit, R.id.name, "Tetris DX");
		// Confirming an existing game saves it and finishes the screen, unlike adding one.
		click(edit, R.id.confirm);
		assertTrue(edit.isFinishing());
		assertEquals("Tetris DX", stored(id, "name"));

		edit = open(ItemEdit.class, intent);
		// The completed button raises the stored count by one, from 1 to 2, and saves without a
		// confirm.
		click(edit, R.id.btnWatched);
		assertEquals("2", stored(id, "watched"));

		edit = open(ItemEdit.class, intent);
		click(edit, R.id.delete);
		assertEquals("Confirm Delete", dialogTitle());
		// The row goes away only after the dialog's positive button, so stored then finds no row,
		// and the screen goes back home.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, stored(id, "name"));
		started(edit, Main.class);
	}

	/**
	 * Reads one column of a game through its own DbAdapter and returns null when fetchNote yields
	 * no row; the cursor and the adapter are both closed before returning.
	 */
	static String stored(long id, String column) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.fetchNote(id);
		String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		c.close();
		db.close();
		return value;
	}
}
