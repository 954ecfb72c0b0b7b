package com.seldaria.anwriter.regex;

/**
 * One match of a rule's begin or end regex: its bounds in the text, group 1 as label and the rule.
 */
public class PatternMatch {
	/**
	 * end is exclusive, as substring(start, end) uses it, so the length is end - start; an empty
	 * match has start equal to end.
	 */
	public int start, end;
	public String label;
	public PatternRule rule;

	public PatternMatch(int _start, int _end, String _label, PatternRule _rule) {
		start = _start;
		end = _end;
		label = _label;
		rule = _rule;
	}
}
