/*
 * Fills the shared plain-text layout with the string from text(). onCreate calls setScreen first
 * so that the tab bar and background exist, and subclasses change the content only by overriding
 * text().
 */
package com.syviza.gamefree;

import android.os.Bundle;
import android.widget.TextView;

/** Plain text screen: the app's name and version. */
public class About extends TabScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setScreen(R.layout.plain_text);
		((TextView) findViewById(R.id.text)).setText(text());
	}

	protected String text() {
		return "Game Collection Free\nVersion " + Main.VERSION
				+ "\n\nKeeps track of your game collection, your wish list and the games you loan out.";
	}
}
