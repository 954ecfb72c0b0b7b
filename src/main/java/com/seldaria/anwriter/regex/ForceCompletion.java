package com.seldaria.anwriter.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A completion done at once when triggerSymbol is typed and triggerRE matches the text before it,
 * e.g. closing the open tag: text is inserted with "<[N]>" replaced by the open token's word.
 */
public class ForceCompletion {
	public String triggerSymbol, source, pair, text, level, exceptionBegin, exceptionEnd;
	public Matcher triggerMatcher;

	public ForceCompletion(String _triggerSymbol, String triggerRE, String _source, String _pair, String _text,
			String _level, String _exceptionBegin, String _exceptionEnd) {
		triggerSymbol = _triggerSymbol;
		// One matcher is built on an empty string and reset for each use. A Matcher keeps state,
		// so this object must not be used by two threads at once.
		triggerMatcher = Pattern.compile(triggerRE).matcher("");
		source = _source;
		pair = _pair;
		text = _text;
		level = _level;
		exceptionBegin = _exceptionBegin;
		exceptionEnd = _exceptionEnd;
	}
}
