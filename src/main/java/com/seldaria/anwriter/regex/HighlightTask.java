package com.seldaria.anwriter.regex;

import android.os.AsyncTask;

import com.seldaria.anwriter.editview.SyntaxEditText;

import java.util.ArrayList;

/**
 * Matches the parser's rules against the text off the UI thread. Params: the editor, the offset to
 * start at, the text (a String, or the lines with their line numbers: a line whose number repeats
 * the previous one continues it without a line break, as offsetOf counts). When done, the tokens
 * go to the parser, which highlights the editor.
 */
public class HighlightTask extends AsyncTask<Object, Object, Object> {
	private SyntaxParser parser;
	private SyntaxEditText editText;
	private int lastStart;

	public HighlightTask(SyntaxParser _parser) {
		parser = _parser;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params holds the editor, then the start offset as an Integer, then a String or a
		// String[] of lines, plus an Integer[] of line numbers when lines are given.
		editText = (SyntaxEditText) params[0];
		int pos = ((Integer) params[1]).intValue();
		String buf;
		if (params[2] instanceof String[]) {
			String[] lines = (String[]) params[2];
			Integer[] numbers = (Integer[]) params[3];
			StringBuilder sb = new StringBuilder();
			// Lines ["ab","cd","ef"] with numbers [1,1,2] give "abcd\nef". With fewer numbers than
			// lines, e.g. none, they give "ab\ncd\nef".
			for (int i = 0; i < lines.length; i++) {
				// Without wrap the editor keeps no line numbers: every line is a line of its own.
				if (i > 0 && (numbers.length < lines.length || numbers[i - 1].intValue() != numbers[i].intValue())) {
					sb.append('\n');
				}
				sb.append(lines[i]);
			}
			buf = sb.toString();
		} else {
			buf = (String) params[2];
		}
		ArrayList found = new ArrayList();
		// reset changes the shared matchers of the rules, so the lock covers the resets and the
		// whole matching loop.
		parser.lock.lock();
		try {
			for (int i = 0; i < parser.syntaxElements.size(); i++) {
				((PatternRule) parser.syntaxElements.get(i)).reset(buf);
				((PatternRule) parser.syntaxElements.get(i)).resetLastMatch();
			}
			// Starting at 0 makes the first token's offset its absolute start.
			lastStart = 0;
			// A cancelled task stops early, and AsyncTask then skips onPostExecute, so partial
			// tokens are never applied.
			while (!isCancelled()) {
				// The earliest root match wins, as in PatternRule.findBestMatch.
				PatternMatch best = null;
				int end = buf.length();
				for (int i = 0; i < parser.rootFinders.length; i++) {
					PatternMatch m = parser.rootFinders[i].matchInRegion(buf, pos, end);
					// end is narrowed to the best match's end, so later finders search only before
					// it; on an equal start, the later finder wins. With finder 0 at 5..9, finder
					// 1 searches up to 9, and a match at 5..7 replaces it.
					if (m != null && (best == null || m.start <= best.start)) {
						best = m;
						end = m.end;
					}
				}
				if (best == null) {
					break;
				}
				// The +1 ensures progress: an empty match at 5 whose token ends at 5 moves pos to
				// 6 rather than looping forever.
				pos = Math.max(addToken(buf, best, found), best.start + 1);
			}
		} finally {
			parser.lock.unlock();
		}
		return found;
	}

	/**
	 * Adds the token begun by match, then the tokens of its children up to its end match, and
	 * returns where the token ends.
	 */
	private int addToken(String buf, PatternMatch match, ArrayList found) {
		LookupResult token = new LookupResult();
		token.rule = match.rule;
		// Tokens are added in start order, depth first. Starts 3 and 10 give offsets 3 and 7.
		token.offset = match.start - lastStart;
		lastStart = match.start;
		token.beginText = buf.substring(match.start, match.end);
		token.beginLength = match.end - match.start;
		token.word = match.label;
		found.add(token);
		int pos = match.end;
		// The end is searched from just after the begin match.
		PatternMatch end = match.rule.findMatch(buf, pos);
		while (!isCancelled()) {
			// A child that starts before the end match is a token inside this one.
			PatternMatch child = match.rule.findBestMatch(buf, pos, buf.length());
			// A child that starts at or after the end match lies outside this token and ends the
			// loop.
			if (child == null || (end != null && child.start >= end.start)) {
				break;
			}
			pos = Math.max(addToken(buf, child, found), child.start + 1);
			// If a child runs past the end found so far, e.g. an end at 20 and a child ending at
			// 25, the end is searched again from 25.
			if (end != null && end.start < pos) {
				end = match.rule.findMatch(buf, pos);
			}
		}
		// With no end match the token runs to the end of the text, with endText null and endLength
		// 0.
		if (end == null) {
			token.length = buf.length() - match.start;
			return buf.length();
		}
		token.endText = buf.substring(end.start, end.end);
		token.endLength = end.end - end.start;
		token.length = end.end - match.start;
		return end.end;
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread, and the whole token list is replaced at once.
		parser.tokens = (ArrayList) result;
		parser.applyHighlight(editText);
		editText.invalidate();
	}
}
