package com.seldaria.anwriter.regex;

/**
 * One completion: the label shown, the text inserted and the caret position in it, the version it
 * belongs to (0 = all), and the names offered inside it.
 */
public class CompletionItem {
	public String label, insertText;
	/**
	 * insertPosition is an index into insertText; for "()" with 1, the caret lands between the
	 * brackets.
	 */
	public int insertPosition, version;
	public CompletionGroup group;
	public boolean single;
	/** Set on items made from words (shown dimmed) */
	public boolean exact, muted;
	public String[] children, inners;
}
