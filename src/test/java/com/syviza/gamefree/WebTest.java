/*
 * Drives the search, others and tools tabs, following each tap's started intent into the next
 * screen and checking the URLs the web views load against what the server helper serves. Pages
 * call back through the JavaScript object registered as pBridge; the tests fetch a page's HTML to
 * see the call it would make, then make the same call on the bridge. setUp starts the server and
 * sets the nickname that the catalog and history URLs carry. The tools test also plays web view
 * errors and page loads, and checks the menu shared by the plain text screens.
 */
package com.syviza.gamefree;

import static com.syviza.gamefree.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Search, Others and Tools tabs and what they open. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	@Before
	public void setUp() {
		server("start");
		nickname("Sam");
	}

	/**
	 * Counts adapter rows, so a no-match message row also counts as one.
	 */
	static int rows(MySearch found) {
		return found.getListAdapter().getCount();
	}

	/**
	 * Fills both search fields before tapping, so an empty string clears whatever an earlier
	 * search left there.
	 */
	static MySearch searchMine(Search search, String text, String barcode) {
		type(search, R.id.search, text);
		type(search, R.id.search_barcode, barcode);
		click(search, R.id.btn_search_my);
		return follow(search, MySearch.class);
	}

	@Test
	public void searchMyGamesByTextOrBarcode() {
		long zelda = game("Zelda: Link's Awakening", "", "Game Boy", 5, "", -1, "222333444555", "", "");
		game("Mario", "", "", 4, "", -1, "", "", "");
		Main main = open(Main.class);
		click(main, R.id.tab2);
		Search search = follow(main, Search.class);

		// The match ignores case, and when no category is set the details end with ". " after the
		// platform.
		MySearch found = searchMine(search, "LINK'S", "");
		assertEquals(1, rows(found));
		assertEquals("Zelda: Link's Awakening", found.matches.get(0));
		assertEquals("Game Boy. ", found.arrDetails.get(0));
		found.getListView().performItemClick(null, 0, 0);
		assertEquals(zelda, started(found, ItemView.class).getLongExtra("_id", 0));

		// The barcode button needs a scanner that resolves, so installScanner comes first; the
		// scanned code lands in the barcode field.
		installScanner();
		click(search, R.id.barcode);
		scanned(search, "222333444555");
		assertEquals("222333444555", text(search, R.id.search_barcode));
		assertEquals("Zelda: Link's Awakening", searchMine(search, "", "222333444555").matches.get(0));

		found = searchMine(search, "Sonic", "");
		assertEquals("No matches found.  Please try a different search.", found.matches.get(0));
		// The no-match row opens nothing.
		found.getListView().performItemClick(null, 0, 0);
		assertEquals(null, shadowOf(found).getNextStartedActivity());
	}

	@Test
	public void onlineSearchAddsToMyGamesOrTheWishList() {
		Search search = open(Search.class);
		type(search, R.id.search, "zelda");
		click(search, R.id.btn_search_online);
		OnlineSearch online = follow(search, OnlineSearch.class);
		String url = loadedUrl(online);
		// The online search URL carries the key, the search text and an empty code.
		assertTrue(url, url.startsWith("http://games.example/game/a101/onlineSearch?key=") && url.endsWith("&search=zelda&code="));
		String name = "The+Legend+of+Zelda%3A+Ocarina+of+Time+3D+%28Nintendo+3DS%29";
		// Names reach the bridge URL-encoded, with + for spaces, and the bridge decodes them for
		// the edit screens.
		assertTrue(fetch(url).contains("pBridge.two('" + name + "', '004549673634')"));

		OnlineSearch.ProxyBridge page = (OnlineSearch.ProxyBridge) bridge(online);
		// two opens the add screen with the decoded name and the barcode, and three opens the
		// wish-list screen.
		page.two(name, "004549673634");
		ItemEdit edit = follow(online, ItemEdit.class);
		assertEquals("The Legend of Zelda: Ocarina of Time 3D (Nintendo 3DS)", text(edit, R.id.name));
		assertEquals("004549673634", text(edit, R.id.txt_barcode));
		page.three(name, "004549673634");
		WishEdit wish = follow(online, WishEdit.class);
		assertEquals("The Legend of Zelda: Ocarina of Time 3D (Nintendo 3DS)", text(wish, R.id.name));

		type(search, R.id.search, "");
		// A barcode alone searches by code, so only the matching title comes back.
		type(search, R.id.search_barcode, "088392914329");
		click(search, R.id.btn_search_online);
		String byCode = fetch(loadedUrl(follow(search, OnlineSearch.class)));
		assertTrue(byCode.contains("Batman: Arkham City (PC)") && !byCode.contains("Mario"));
	}

	@Test
	public void othersCatalogAddsToTheWishList() {
		Main main = open(Main.class);
		click(main, R.id.tab3);
		Others others = follow(main, Others.class);
		String url = loadedUrl(others);
		assertTrue(url, url.startsWith("http://catalog.example/game/a101/?key=") && url.endsWith("&nickname=Sam"));
		// On the catalog page, two adds to the wish list, not to My Games as it does in online
		// search.
		assertTrue(fetch(url).contains("pBridge.two('Mario+Kart+8+%28Wii+U%29', '004549659042')\">Add to Wish List"));
		((Others.ProxyBridge) bridge(others)).two("Mario+Kart+8+%28Wii+U%29", "004549659042");
		WishEdit wish = follow(others, WishEdit.class);
		assertEquals("Mario Kart 8 (Wii U)", text(wish, R.id.name));
	}

	@Test
	public void toolsButtonsOpenTheirScreensAndThePanelLinksToTheBrowser() {
		Main main = open(Main.class);
		click(main, R.id.tab4);
		// The controller is kept so the screen can be paused and resumed later in the test.
		ActivityController<Dashboard> screen = Robolectric.buildActivity(Dashboard.class, started(main, Dashboard.class)).setup();
		Dashboard tools = screen.get();
		Object[][] buttons = { { R.id.btn_settings, Settings.class }, { R.id.btn_stats, Stats.class },
				{ R.id.btn_export, ExportServer.class }, { R.id.btn_import, ImportServer.class }, { R.id.btn_bulkscan, Bulk.class },
				{ R.id.btn_csvexport, CsvExport.class }, { R.id.btn_my, History.class }, { R.id.btn_delete, Delete.class },
				{ R.id.btn_filter, Filter.class }, { R.id.btn_wish, Wishlist.class }, { R.id.btn_random, PickRandom.class } };
		// Each tap's intent is taken off the queue before the next tap, so the checks follow the
		// order of the table.
		for (Object[] button : buttons) {
			click(tools, (Integer) button[0]);
			started(tools, (Class<?>) button[1]);
		}

		WebView panel = (WebView) tools.findViewById(R.id.webview);
		assertEquals("http://gamelist.example/game/a101/dash?p=0&t=0", loadedUrl(tools));
		assertTrue(fetch(loadedUrl(tools)).contains("Recently Shared"));
		WebViewClient client = shadowOf(panel).getWebViewClient();
		// Links tapped in the panel are taken over: a toast shows, and the browser is sent the
		// panel's own URL with browser=1 added, not the tapped link.
		assertTrue(client.shouldOverrideUrlLoading(panel, "http://gamelist.example/game/a101/history"));
		assertEquals("Opening browser...", ShadowToast.getTextOfLatestToast());
		assertEquals("http://gamelist.example/game/a101/dash?p=0&browser=1&t=0", shadowOf(tools).getNextStartedActivity().getDataString());
		// An error before the page finishes hides the panel; after a pause and a resume, the next
		// finished load shows it again.
		client.onReceivedError(panel, -2, "offline", loadedUrl(tools));
		client.onPageFinished(panel, loadedUrl(tools));
		assertEquals(View.GONE, panel.getVisibility());
		screen.pause().resume();
		client.onPageFinished(panel, loadedUrl(tools));
		assertEquals(View.VISIBLE, panel.getVisibility());

		click(tools, R.id.btn_appwall);
		assertEquals("Help Support This App", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button only dismisses the dialog.
		assertTrue(!dialog().isShowing());

		click(tools, R.id.btn_rate);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Let me know what to improve"));
		assertEquals("market://details?id=com.syviza.gamefree", shadowOf(tools).getNextStartedActivity().getDataString());
	}

	@Test
	public void plainTextScreensAndTheMenu() {
		Dashboard tools = open(Dashboard.class);
		Object[][] screens = { { R.id.btn_about, About.class, "Version " }, { R.id.btn_why, Why.class, "The paid version has no ads!" },
				{ R.id.btn_new, WhatsNew.class, "Wish List" } };
		About about = null;
		for (Object[] screen : screens) {
			click(tools, (Integer) screen[0]);
			// The cast to About succeeds for all three, so each screen is read through the same
			// text view.
			about = (About) follow(tools, (Class<? extends Activity>) screen[1]);
			assertTrue(text(about, R.id.text).contains((String) screen[2]));
		}
		// The same menu is checked on the dashboard and on the last text screen opened.
		for (Activity screen : new Activity[] { tools, about }) {
			shadowOf(screen).clickMenuItem(1);
			started(screen, Settings.class);
			shadowOf(screen).clickMenuItem(2);
			// The exit item sends Main the mode extra exit and finishes this screen, and Main
			// opened with that intent finishes straight away.
			Intent exit = started(screen, Main.class);
			assertEquals("exit", exit.getStringExtra("mode"));
			assertTrue(screen.isFinishing());
			assertTrue(open(Main.class, exit).isFinishing());
		}
	}
}
