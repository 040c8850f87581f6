/*
 * Drives backup and restore end to end against the server. Rows are written straight through the
 * adapters, exported, changed, then restored, and each table is read back by column position. A
 * restore must keep a local row only when its last_update is newer than the backup's, and must
 * bring back wish list rows as well. The other tests cover input messages, an unknown backup,
 * server errors, and a restore called from a non-UI thread with records that have fewer fields.
 */
package com.syviza.gamefree;

import static com.syviza.gamefree.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backup to the server and restore from it, newer last_update winning. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Message text of the latest dialog, used to check the input checks.
	 */
	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/**
	 * Opens and closes its own handle, so it works while the adapter is otherwise closed.
	 */
	static int count(DbAdapter db) {
		db.open();
		Cursor c = db.getCount();
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		db.close();
		return count;
	}

	@Test
	public void backupAndRestoreGamesAndWishList() {
		server("start");
		// The nanoTime suffix makes each run's backup key unique, so backups left by earlier runs
		// are never restored.
		String email = "kim" + System.nanoTime() + "@example.com";
		DbAdapter games = new DbAdapter(RuntimeEnvironment.getApplication());
		WishDb wish = new WishDb(RuntimeEnvironment.getApplication());
		games.open();
		// Dates 100 and 200 let the later edits be set older (150) or newer (300) than the
		// backed-up last_update.
		games.createNote("Pokémon Red", "p-halo", "Shooter", 4, 100, 200, "Très bien", 2, "111", "Ann", "Xbox", "Den");
		games.createNote("Myst", "p-myst", "Puzzle", 3, 100, 200, "", -1, "", "", "PC", "");
		games.close();
		wish.open();
		wish.createNote("Portal", "p-portal", "Puzzle", 5, 100, 200, "Cake", "222");
		wish.close();

		Dashboard tools = open(Dashboard.class);
		click(tools, R.id.btn_export);
		ExportServer export = follow(tools, ExportServer.class);
		click(export, R.id.export_send);
		assertEquals("Please enter a Name", message());
		type(export, R.id.export_name, "Zoë");
		click(export, R.id.export_send);
		assertEquals("Please enter an Email Address or something unique", message());
		type(export, R.id.export_email, email);
		click(export, R.id.export_send);
		// Exports two games and one wish row.
		await(() -> text(export, R.id.status).equals("2 games successfully exported\n1 wish list games exported"));
		assertEquals("Back to Tools", text(export, R.id.export_send));

		games.open();
		// The local last_update of 150 is older than the backup's 200, so the restore must put the
		// backed-up values back.
		games.updateNote("p-halo", 150, "Halo (old)", "", 0, "", -1, "", "", "", "");
		// 300 is newer than the backup's 200, so this edit must survive and must not count as
		// imported.
		games.updateNote("p-myst", 300, "Myst (newer)", "Puzzle", 3, "", -1, "", "", "PC", "");
		games.close();
		wish.open();
		// Deletes the only wish row so that the restore has to recreate it.
		Cursor w = wish.getItemsAsc();
		w.moveToFirst();
		wish.deleteNote(w.getLong(0));
		w.close();
		wish.close();

		click(tools, R.id.btn_import);
		ImportServer restore = follow(tools, ImportServer.class);
		type(restore, R.id.import_email, "");
		click(restore, R.id.import_send);
		assertEquals("Please enter the email address you specified when exporting", message());
		type(restore, R.id.import_email, email);
		click(restore, R.id.import_send);
		ImportWeb web = follow(restore, ImportWeb.class);
		String url = loadedUrl(web);
		// Nickname and email must be URL-encoded, e.g. a non-ASCII letter as its UTF-8 bytes and @
		// as %40.
		assertTrue(url, url.startsWith("http://gametracker.example/game/a101/import?key=") && url.endsWith("&nickname=Zo%C3%AB&email=" + email.replace("@", "%40")));
		String page = fetch(url);
		// Takes the backup id from the page's pBridge.three call, then makes that same call
		// directly.
		String id = page.replaceAll("(?s).*pBridge.three\\('(\\d+)', 'Zoë'\\).*", "$1");
		assertTrue(page.contains("2 games, 1 wish list games"));

		((ImportWeb.ProxyBridge) bridge(web)).three(id, "Zoë");
		// Only the row whose local copy was older counts as an imported game.
		await(() -> "Imported 1 game\n1 wish list game\n".equals(ShadowToast.getTextOfLatestToast()));
		started(web, Main.class);
		games.open();
		// Name order puts the kept local row first and the restored one second.
		Cursor c = games.getItemsAsc();
		c.moveToFirst();
		assertEquals("Myst (newer)", c.getString(1));
		c.moveToNext();
		// Every column from name to location must come back as exported, non-ASCII text included.
		assertEquals("Pokémon Red|p-halo|Shooter|4.0|100|200|Très bien|2|111|Ann|Xbox|Den", row(c, 13));
		c.close();
		games.close();
		wish.open();
		c = wish.getItemsAsc();
		c.moveToFirst();
		// Wish rows have ten columns; watched (8) was never written and reads as null.
		assertEquals("Portal|p-portal|Puzzle|5.0|100|200|Cake|null|222", row(c, 10));
		c.close();
		wish.close();
		// Still two games: the restore replaced the older row instead of adding a second one.
		assertEquals(2, count(games));
	}

	/**
	 * Joins columns 1 to columns-1 with '|'. Column 4 is read as a float, so a rating prints as
	 * "4.0", and a null string appends "null".
	 */
	static String row(Cursor c, int columns) {
		StringBuilder s = new StringBuilder(c.getString(1));
		for (int i = 2; i < columns; i++) {
			s.append('|').append(i == 4 ? Float.toString(c.getFloat(i)) : c.getString(i));
		}
		return s.toString();
	}

	@Test
	public void restoreNeedsANameAndAKnownBackup() {
		server("start");
		ImportServer restore = open(ImportServer.class);
		type(restore, R.id.import_name, "");
		click(restore, R.id.import_send);
		assertEquals("Please enter a Name", message());
		// A nickname and email with no backups gives the "No backups found" page.
		assertTrue(fetch("http://gametracker.example/game/a101/import?nickname=Nobody&email=none").contains("No backups found"));
		ImportWeb web = open(ImportWeb.class, new Intent().putExtra("nickname", "Nobody").putExtra("email", "none"));
		((ImportWeb.ProxyBridge) bridge(web)).three("9999", "Nobody");
		// Restoring an id with nothing behind it imports nothing but still reports both zero
		// counts.
		await(() -> "Imported 0 games\n0 wish list games\n".equals(ShadowToast.getTextOfLatestToast()));

		ExportServer export = open(ExportServer.class);
		type(export, R.id.export_name, "Nobody");
		type(export, R.id.export_email, "none");
		// With the server answering busy, export shows the HTTP status line; finally restarts the
		// server so the next steps run normally.
		server("busy");
		try {
			click(export, R.id.export_send);
			await(() -> text(export, R.id.status).equals("Unable to export:\nHTTP/1.1 503 Service Unavailable"));
		} finally {
			server("start");
		}
		// With the server stopped, the restore toast starts with "Unable to import.".
		server("stop");
		try {
			ImportWeb failed = open(ImportWeb.class, new Intent().putExtra("nickname", "Nobody").putExtra("email", "none"));
			((ImportWeb.ProxyBridge) bridge(failed)).three("1", "Nobody");
			await(() -> ShadowToast.getTextOfLatestToast().startsWith("Unable to import."));
		} finally {
			server("start");
		}
	}

	@Test
	public void restoreTakesOlderShorterRecordsFromThePagesOwnThread() throws InterruptedException {
		server("start");
		String email = "old" + System.nanoTime();
		// Stores records in an older, shorter form: fields separated by '~', each record ended by
		// an encoded '|', with fewer fields than a full row.
		fetch("http://gameserver.example/game/a101/export.php?nickname=Old&email=" + email
				+ "&export=1~Tetris~p-tetris~Puzzle~4.0~100~200~Classic~3%7C&wishexport=1~Lumines~p-lumines~Puzzle%7C");
		String id = fetch("http://gametracker.example/game/a101/import?nickname=Old&email=" + email)
				.replaceAll("(?s).*pBridge.three\\('(\\d+)', 'Old'\\).*", "$1");
		ImportWeb web = open(ImportWeb.class, new Intent().putExtra("nickname", "Old").putExtra("email", email));
		ImportWeb.ProxyBridge bridge = (ImportWeb.ProxyBridge) bridge(web);
		// Calls the bridge from its own thread and joins it before waiting for the toast.
		Thread page = new Thread(() -> bridge.three(id, "Old"));
		page.start();
		page.join();
		await(() -> "Imported 1 game\n1 wish list game\n".equals(ShadowToast.getTextOfLatestToast()));
		DbAdapter games = new DbAdapter(web);
		games.open();
		Cursor c = games.getItemsAsc();
		c.moveToFirst();
		// Fields the old record lacked (barcode, loaned, platform, location) read back as empty
		// strings.
		assertEquals("Tetris|p-tetris|Puzzle|4.0|100|200|Classic|3||||", row(c, 13));
		c.close();
		games.close();
		WishDb wish = new WishDb(web);
		wish.open();
		c = wish.getItemsAsc();
		c.moveToFirst();
		// A wish record with only name, puid and category gets rating -1, both dates -1, an empty
		// note, a null watched and an empty barcode.
		assertEquals("Lumines|p-lumines|Puzzle|-1.0|-1|-1||null|", row(c, 10));
		c.close();
		wish.close();
	}
}
