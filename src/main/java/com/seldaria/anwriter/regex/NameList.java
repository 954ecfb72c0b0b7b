package com.seldaria.anwriter.regex;

import java.util.TreeSet;

/**
 * A named list of words of the syntax file; values is the set the parser shares for its id.
 */
public class NameList {
	public String level, name, valueSource, prefix;
	/**
	 * All fields start null; the constructor sets none of them.
	 */
	public TreeSet values;

	public NameList(SyntaxParser parser) {
	}
}
