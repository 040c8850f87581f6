/*
 * Filters an ad keyword string word by word against a fixed list, keeping the order of the words
 * that pass.
 */
package com.syviza.gamefree;

import java.util.Arrays;
import java.util.List;

/** Keeps blocked words out of the keywords that are handed on for ads. */
public class AdMediator {
	private static final List<String> BLOCKED = Arrays.asList("sex", "sexy", "porn", "xxx", "nude", "naked",
			"fuck", "shit", "bitch", "drugs");

	/** The keywords, less the blocked words. */
	public static String doCensor(String keywords) {
		StringBuilder kept = new StringBuilder();
		// Splits on runs of whitespace and compares in lower case, so capitalised forms are
		// dropped too; kept words are rejoined with single spaces and trimmed, e.g. "cheap  SEXY
		// games" becomes "cheap games".
		for (String word : keywords.split("\\s+")) {
			if (!BLOCKED.contains(word.toLowerCase())) {
				kept.append(word).append(' ');
			}
		}
		return kept.toString().trim();
	}
}
