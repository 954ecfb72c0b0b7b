package com.seldaria.anwriter.editview;

import java.util.ArrayList;

/**
 * What the spell checker said of one word: status 1 is correct (or ignored), 2 looks like a typo,
 * with the checker's suggestions.
 */
public class SpellWord {
	public int status;
	/**
	 * Starts as an empty list rather than null, so it can be read before any suggestion is added.
	 */
	public ArrayList<String> suggestions = new ArrayList<String>();
}
