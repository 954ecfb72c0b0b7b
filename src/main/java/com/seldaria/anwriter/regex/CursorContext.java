package com.seldaria.anwriter.regex;

/**
 * The tokens around a text position, as SyntaxParser.locate finds them, with their indexes in the
 * token list (-1 = none).
 */
public class CursorContext {
	public LookupResult previous, inBegin, inside, next;
	/**
	 * While an index is -1, the matching LookupResult field stays null.
	 */
	public int previousIndex = -1, inBeginIndex = -1, insideIndex = -1, nextIndex = -1;
}
