/*
 * Covers sharing a game to the server, handing it to mail and social posting, and the dialogs that
 * block paid features. setUp starts the shared server, sets the nickname that shared entries and
 * links carry, and seeds one game with a barcode, whose id every test opens. Results are read back
 * from the server's shares field or from the pages it serves through fetch.
 */
package com.syviza.gamefree;

import static com.syviza.gamefree.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing a game, sending it, the free-version limits and my shared games. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Edit-screen intent that carries the seeded game's id; it is rebuilt before every test.
	 */
	private Intent game;

	@Before
	public void setUp() {
		server("start");
		nickname("Sam");
		game = new Intent().putExtra("_id", game("Tetris", "Puzzle", "Game Boy", 3, "Classic", 1, "004549659042", "", ""));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void shareSendsTheGameAndMySharedGamesShowsIt() {
		ItemEdit edit = open(ItemEdit.class, game);
		click(edit, R.id.share);
		// Sharing runs in the background, so await idles the main looper until the status text
		// appears.
		await(() -> text(edit, R.id.status).equals("Your rating & note have been shared"));
		assertEquals("Home", text(edit, R.id.share));
		Map<String, String> shared = null;
		// Finds the shared entry by name in a copy of the server's shares; every value comes back
		// as a string, and the rating as 3.0.
		for (Map<String, String> s : new java.util.ArrayList<>(((Map<String, Map<String, String>>) server("field:shares")).values())) {
			if ("Tetris".equals(s.get("name"))) {
				shared = s;
			}
		}
		assertEquals("Puzzle|Game Boy|3.0|Classic|004549659042|Sam", shared.get("category") + "|" + shared.get("platform") + "|"
				+ shared.get("rating") + "|" + shared.get("note") + "|" + shared.get("code") + "|" + shared.get("author"));
		// After a share, the same button, now labelled Home, goes back to Main.
		click(edit, R.id.share);
		started(edit, Main.class);

		Dashboard tools = open(Dashboard.class);
		click(tools, R.id.btn_my);
		History history = follow(tools, History.class);
		String url = loadedUrl(history);
		// The history link carries a key and ends with the nickname set in setUp.
		assertTrue(url, url.startsWith("http://games.example/game/a101/history?key=") && url.endsWith("&nickname=Sam"));
		assertTrue(fetch(url).contains("<p>Tetris Game Boy, 3.0 stars by Sam"));

		// Stopping the server makes sharing fail; the finally block starts it again, because every
		// test uses that same server.
		server("stop");
		try {
			ItemEdit offline = open(ItemEdit.class, game);
			click(offline, R.id.share);
			await(() -> text(offline, R.id.status).equals("There was a problem sharing this game"));
		} finally {
			server("start");
		}
	}

	@Test
	public void sendByEmailTwitterAndFacebook() {
		// Registers an activity that answers plain-text ACTION_SEND under the package the twitter
		// button looks for, so that button shows and targets it.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		twitter.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
		twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		ItemEdit edit = open(ItemEdit.class, game);

		click(edit, R.id.btn_email);
		// Email goes through a chooser, and the mail intent itself is the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Tetris", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("\nTetris\n3.0 stars\n\nClassic\n", email.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_twitter).getVisibility());
		click(edit, R.id.btn_twitter);
		Intent tweet = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
		assertEquals("Tetris\n3.0 stars\nClassic", tweet.getStringExtra(Intent.EXTRA_TEXT));

		click(edit, R.id.btn_facebook);
		// The facebook post screen is built from the intent the button started and goes through a
		// pause and a resume before its web view is checked.
		FbWeb post = Robolectric.buildActivity(FbWeb.class, started(edit, FbWeb.class)).setup().pause().resume().get();
		assertTrue(((android.webkit.WebView) post.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
		String url = loadedUrl(post);
		assertTrue(url, url.startsWith("http://gameserver.example/game/a101/fbPost?note=Classic&barcode=004549659042&title=Tetris&rating=3.0"));
		assertTrue(fetch(url).contains("<b>Tetris</b>"));
		((FbWeb.ProxyBridge) bridge(post)).back();
		assertTrue(post.isFinishing());
	}

	@Test
	public void freeVersionLimitsStay() {
		ItemEdit edit = open(ItemEdit.class, game);
		CsvExport csv = open(CsvExport.class);
		Dashboard tools = open(Dashboard.class);
		// Each pair is a screen and a control that the free version blocks with the same dialog.
		Object[][] paid = { { edit, R.id.camera }, { edit, R.id.camera2 }, { edit, R.id.gallery }, { csv, R.id.btn_email },
				{ csv, R.id.btn_save }, { csv, R.id.btn_attach }, { tools, R.id.btn_categories } };
		for (Object[] feature : paid) {
			click((android.app.Activity) feature[0], (Integer) feature[1]);
			assertEquals("Not Available in Free Version", dialogTitle());
			// The dialog's negative button is the one that opens the store page of the paid app.
			press(DialogInterface.BUTTON_NEGATIVE);
			Intent market = shadowOf((android.app.Activity) feature[0]).getNextStartedActivity();
			assertEquals("market://details?id=com.syviza.game", market.getDataString());
		}
	}
}
