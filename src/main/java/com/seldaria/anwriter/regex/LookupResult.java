package com.seldaria.anwriter.regex;

import com.seldaria.anwriter.editview.TextSpan;

/**
 * One token found in the text: offset is its start minus the previous token's start; length runs
 * from its begin to the end of its end text; word is group 1 of the begin match.
 */
public class LookupResult {
	public PatternRule rule;
	public String beginText, endText, word;
	public int offset, length, beginLength, endLength;
	/**
	 * HighlightTask leaves both spans null.
	 */
	public TextSpan beginSpan, endSpan;
}
