/*
 * Reuses About's layout and setup and overrides text() to explain the ads and how games move to
 * the paid version through backup and restore.
 */
package com.syviza.gamefree;

/** Plain text screen: why this free version shows ads. */
public class Why extends About {

	@Override
	protected String text() {
		return "Why are there ads?\n\nThe ads keep this free version free."
				+ "\n\nThe paid version has no ads!"
				+ "\n\nIf you buy the full version, you don't need to re-enter your games. Just backup your games"
				+ " from the free version under Tools and restore them in the paid version.";
	}
}
