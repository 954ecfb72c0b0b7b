package com.seldaria.anwriter.regex;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A group of completions: offered where the cursor is inside a token labelled level ("top": none)
 * and pattern finds the typed prefix (its last group) before the caret.
 */
public class CompletionGroup {
	public String id, level;
	public Pattern pattern;
	public boolean showAll;
	public ArrayList items = new ArrayList();

	public CompletionGroup(String _id, String _level, String checkRE, boolean _showAll) {
		id = _id;
		level = _level;
		// A bad checkRE throws PatternSyntaxException here, when the group is built.
		pattern = Pattern.compile(checkRE);
		showAll = _showAll;
	}
}
