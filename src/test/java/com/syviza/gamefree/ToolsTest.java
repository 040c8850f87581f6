/*
 * Exercises the tools side of the app: settings, the stats text, bulk delete, filtering, the
 * random pick and the CSV export screen. Each test seeds the game and wish-list tables through
 * Steps, opens the screen and drives its controls. It then checks texts, toasts, dialogs, saved
 * preferences or the intent a tap started. Helpers read a screen's background drawable, a checkbox
 * by its place in a list, and the header row of a filter result.
 */
package com.syviza.gamefree;

import static com.syviza.gamefree.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, stats, bulk delete, filter, pick random, CSV export. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * Compares constant states, which drawables loaded from the same resource share, so the check
	 * is true only when the base layout shows that resource.
	 */
	static boolean background(android.app.Activity a, int drawable) {
		return a.findViewById(R.id.baselayout).getBackground().getConstantState()
				.equals(a.getResources().getDrawable(drawable).getConstantState());
	}

	@Test
	public void settingsAreSavedAndSortHomeAndSetTheDefaultPlatform() {
		game("Alpha", "", "", 2, "", -1, "", "", "");
		game("Beta", "", "", 5, "", -1, "", "", "");
		Settings settings = open(Settings.class);
		// The first theme toggle starts checked and the theme toggles exclude each other: checking
		// the third clears the first and changes the background at once.
		assertTrue(((ToggleButton) settings.findViewById(R.id.btnTheme0)).isChecked());
		assertTrue(background(settings, R.drawable.back_gradient_blue));
		click(settings, R.id.btnTheme2);
		assertTrue(((ToggleButton) settings.findViewById(R.id.btnTheme2)).isChecked());
		assertFalse(((ToggleButton) settings.findViewById(R.id.btnTheme0)).isChecked());
		assertTrue(background(settings, R.drawable.back_gradient_gray));

		type(settings, R.id.nickname, "Kim");
		((Spinner) settings.findViewById(R.id.chcSort)).setSelection(1);
		((Spinner) settings.findViewById(R.id.format)).setSelection(3);
		click(settings, R.id.chk_hide);
		click(settings, R.id.save_settings);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Preferences are written only on save. They are joined here as nickname, sort, format and
		// hide, giving the spinner indexes 1 and 3 and the hide box as 1.
		assertEquals("Kim 1 3 1", prefs.getString("nickname", "") + " " + prefs.getInt("sort", 0) + " "
				+ prefs.getInt("format", 0) + " " + prefs.getInt("hide", 0));
		Main main = follow(settings, Main.class);
		// With sort 1, the higher-rated second game comes first, although the other game comes
		// first by name.
		assertEquals("Beta", main.matches.get(0));
		// A format preference of 3 sets the platform that a new game's screen preselects.
		assertEquals("PlayStation 2", ((Spinner) open(ItemEdit.class).findViewById(R.id.platform)).getSelectedItem());
		assertTrue(background(open(Dashboard.class), R.drawable.back_gradient_blue));
	}

	@Test
	public void statsListEachSection() {
		game("Halo", "Shooter", "Xbox", 4, "", 3, "", "Ann", "");
		// A loan of one space does not count as loaned. A rating of 0 is left out of averages, and
		// watched -1 is left out of the completed list.
		game("Doom", "Shooter", "PC", 2, "", 1, "", " ", "");
		game("Myst", "", "PC", 0, "", -1, "", "", "");
		wish("Portal", "Puzzle");
		Main main = open(Main.class);
		main.getListView().performItemClick(null, 0, 0);
		// Non-breaking spaces in the stats text become plain spaces, so the expected text can be
		// written with ordinary ones.
		String stats = text(follow(main, Stats.class), R.id.lblStats).replace('\u00a0', ' ');
		// The average rating is (4 + 2) / 2 = 3.00, because the third game's 0 is not counted. The
		// empty category shows as Uncategorized, and that group, rated only 0, gets no row under
		// average by category.
		assertEquals("3 games in your collection\n\n1 game in your wish list\n\nAverage rating: 3.00 stars"
				+ "\n\n1 game loaned out\n    Halo loaned to Ann\n\nMost Completed\n    Halo: completed 3 times\n    Doom: completed 1 time"
				+ "\n\nGames by Category\n    Shooter: 2 games\n    Uncategorized: 1 game"
				+ "\n\nGames by Platform\n    PC: 2 games\n    Xbox: 1 game\n\nAverage Rating by Category\n    Shooter: 3.00 stars",
				stats.trim());
	}

	@Test
	public void statsLeaveOutEmptySections() {
		// A single game with no loan, no wish-list entry and watched 0 drops those sections, and
		// an empty platform shows as Unspecified.
		game("Myst", "Puzzle", "", 5, "", 0, "", "", "");
		String stats = text(open(Stats.class), R.id.lblStats).replace('\u00a0', ' ').trim();
		assertEquals("1 game in your collection\n\nAverage rating: 5.00 stars\n\nGames by Category\n    Puzzle: 1 game"
				+ "\n\nGames by Platform\n    Unspecified: 1 game\n\nAverage Rating by Category\n    Puzzle: 5.00 stars", stats);
	}

	/**
	 * The checkboxes are the direct children of the list layout, in index order.
	 */
	static CheckBox box(Delete delete, int list, int index) {
		return (CheckBox) ((LinearLayout) delete.findViewById(list)).getChildAt(index);
	}

	@Test
	public void bulkDeleteCheckedGamesAndWishListGames() {
		game("Alpha", "", "", 0, "", -1, "", "", "");
		game("Beta", "", "", 0, "", -1, "", "", "");
		wish("Portal", "");
		Delete delete = open(Delete.class);
		assertEquals("2 games in My Games", text(delete, R.id.status));
		// The texts read "1 games" as asserted; this screen does not make counts singular.
		assertEquals("1 games in Wish List", text(delete, R.id.status_wish));

		// Deleting with nothing checked only shows a toast.
		click(delete, R.id.btn_delete);
		assertEquals("Please check a game to delete", ShadowToast.getTextOfLatestToast());
		click(delete, R.id.btn_checkall);
		assertTrue(box(delete, R.id.view_empty, 0).isChecked() && box(delete, R.id.view_empty, 1).isChecked());
		click(delete, R.id.btn_uncheckall);
		assertFalse(box(delete, R.id.view_empty, 1).isChecked());
		box(delete, R.id.view_empty, 0).setChecked(true);
		click(delete, R.id.btn_delete);
		// The confirmation lists the checked count and each checked name before anything is
		// deleted.
		assertEquals("Are you sure you want to delete the following games from My Games?\n(1 checked)\n\nAlpha",
				shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 games deleted from My Games", ShadowToast.getTextOfLatestToast());
		// After the positive press the status and the boxes are rebuilt, so the remaining game now
		// sits at index 0.
		assertEquals("1 games in My Games", text(delete, R.id.status));
		assertEquals("Beta", box(delete, R.id.view_empty, 0).getText().toString());

		// The wish list has its own check-all and delete buttons and the same confirmation step.
		click(delete, R.id.btn_checkall_wish);
		click(delete, R.id.btn_delete_wish);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("0 games in Wish List", text(delete, R.id.status_wish));
	}

	/**
	 * The result list is wrapped in a HeaderViewListAdapter, and position 0 is the header text
	 * with the query and count.
	 */
	static String header(FilterPost post) {
		ListView list = post.getListView();
		return ((android.widget.TextView) ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list)).getText().toString();
	}

	/**
	 * Sets the category and platform spinners by index, searches, and opens the result screen.
	 */
	static FilterPost filter(Filter filter, int category, int platform) {
		((Spinner) filter.findViewById(R.id.category)).setSelection(category);
		((Spinner) filter.findViewById(R.id.format)).setSelection(platform);
		click(filter, R.id.btnSearch);
		return follow(filter, FilterPost.class);
	}

	@Test
	public void filterByCategoryAndPlatformLoanedAndLocation() {
		game("Halo", "Shooter", "Xbox", 4, "", -1, "", "Ann", "Shelf");
		long doom = game("Doom", "Shooter", "PC", 2, "", -1, "", "", "Shelf");
		game("Myst", "Puzzle", "PC", 0, "", -1, "", "", "");
		Dashboard tools = open(Dashboard.class);
		click(tools, R.id.btn_filter);
		Filter filter = follow(tools, Filter.class);

		// Index 9 and index 1 give the category and platform shown in the header, which leaves one
		// of the seeded games.
		FilterPost post = filter(filter, 9, 1);
		assertEquals("Category=Shooter Platform=PC: 1 game", header(post));
		assertEquals("Doom", post.matches.get(0));
		// Position 1 is the first match, one past the header.
		post.getListView().performItemClick(null, 1, 0);
		assertEquals(doom, started(post, ItemView.class).getLongExtra("_id", 0));

		// The loaned and location buttons run their own searches without the category and platform
		// spinners.
		click(filter, R.id.btnLoaned);
		post = follow(filter, FilterPost.class);
		assertEquals("Loaned: 1 game", header(post));
		assertEquals("Halo", post.matches.get(0));

		((Spinner) filter.findViewById(R.id.location)).setSelection(1);
		// Index 1 of the location spinner picks the location two games share, so both match.
		click(filter, R.id.btnLocation);
		post = follow(filter, FilterPost.class);
		assertEquals("Location=Shelf: 2 games", header(post));
	}

	@Test
	public void filterPicksItsQueryAndHeaderFromWhatIsSet() {
		game("Myst", "Puzzle", "PC", 0, "", -1, "", "", "");
		Filter filter = open(Filter.class);
		// The header names only what is set, and with just the platform it starts with a space.
		assertEquals("Category=Puzzle: 1 game", header(filter(filter, 6, 0)));
		assertEquals(" Platform=PC: 1 game", header(filter(filter, 0, 1)));
		// With neither set, no games match and the one row is a message, not a game.
		FilterPost none = filter(filter, 0, 0);
		assertEquals("Unspecified platform and category: 0 games", header(none));
		assertEquals("No games found matching this category/platform", none.matches.get(0));
		click(filter, R.id.btnLoaned);
		assertEquals("No games loaned out", follow(filter, FilterPost.class).matches.get(0));
		click(filter, R.id.btnLocation);
		// With no location chosen, the search looks for an empty location, which the seeded game
		// has.
		assertEquals("Location=unspecified: 1 game", header(follow(filter, FilterPost.class)));
	}

	@Test
	public void pickRandomShowsAGameThatOpensItsScreen() {
		long alpha = game("Alpha", "", "", 0, "", -1, "", "", "");
		long beta = game("Beta", "", "", 0, "", -1, "", "", "");
		Dashboard tools = open(Dashboard.class);
		click(tools, R.id.btn_random);
		PickRandom pick = follow(tools, PickRandom.class);
		// Each of the three marquee texts lists every game name, each followed by a separator.
		for (int marquee : new int[] { R.id.MarqueeText, R.id.MarqueeText2, R.id.MarqueeText3 }) {
			assertTrue(text(pick, marquee).contains("Alpha   |   ") && text(pick, marquee).contains("Beta   |   "));
		}
		// The pick is random, so the expected id is chosen from whichever title came up.
		click(pick, R.id.pick);
		String title = text(pick, R.id.title);
		click(pick, R.id.title);
		assertEquals(title.equals("Alpha") ? alpha : beta, started(pick, ItemView.class).getLongExtra("_id", 0));
	}

	@Test
	public void csvExportShowsColumnsAndDelimiters() {
		CsvExport csv = open(CsvExport.class);
		CheckBox name = (CheckBox) csv.findViewById(R.id.chk_name);
		// The name column is fixed on: its box is checked and cannot be changed.
		assertTrue(name.isChecked() && !name.isEnabled());
		assertEquals(4, ((Spinner) csv.findViewById(R.id.delimiter)).getCount());
	}
}
