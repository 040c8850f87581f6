/*
 * Reuses the About screen and overrides only text(), returning a version heading followed by
 * newline-separated feature lines.
 */
package com.syviza.gamefree;

/** Plain text screen: what this version offers. */
public class WhatsNew extends About {

	@Override
	protected String text() {
		return "What's New in version " + Main.VERSION
				+ "\n\n- Wish List: keep the games you want, and move them to your collection when bought"
				+ "\n- Bulk Scan: add games one barcode after another"
				+ "\n- Backup and restore your games and wish list"
				+ "\n- Filter by category, platform, loaned games and location"
				+ "\n- Stats, Pick Random and Bulk Delete"
				+ "\n- My Shared Games: the ratings and notes you have shared";
	}
}
