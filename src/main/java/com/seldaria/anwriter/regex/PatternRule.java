/*
 * Rule built from a start pattern and an end pattern, both compiled case-insensitive with DOTALL,
 * plus a list of child rules. reset binds both reusable matchers to a text and must come before
 * the searches. findBestMatch asks each child for its first match in a region and keeps the
 * earliest-starting one. lastMatch and skipCount carry state from one call to the next.
 */
package com.seldaria.anwriter.regex;

import android.util.Log;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.ErrorLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternRule {
	public boolean exclusive = false;
	public String label;
	public String endRegex;
	public boolean greedy;
	public boolean trimLeadingSpace;
	public String name, terminateSymbols;
	/**
	 * skipCount is raised by a parent's findBestMatch when this rule, with trimLeadingSpace,
	 * matches at the region start or one space after it.
	 */
	public int startIndex=0, endIndex=0, skipCount=0;
	private ArrayList children;
	public Pattern matchPattern, endPattern;
	private Matcher matchMatcher, endMatcher;
	private String matchRegex;
	private int elementId;
	private PatternMatch lastMatch;
	
	/**
	 * Both patterns are compiled here, so an invalid regex throws PatternSyntaxException from the
	 * constructor.
	 */
	public PatternRule(String _matchRegex, String _endRegex, String _label,
	        String _name, String _terminateSymbols, int _elementId, boolean _greedy, boolean _trimLeadingSpace, boolean _exclusive) {
		matchRegex = _matchRegex;
		endRegex = _endRegex;
		label = _label;
		greedy = _greedy;
		exclusive = _exclusive;
		trimLeadingSpace = _trimLeadingSpace;
		name = _name;
		terminateSymbols = _terminateSymbols;
		children = new ArrayList();
		elementId = _elementId;
		matchPattern = Pattern.compile(matchRegex, Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL);
		matchMatcher = matchPattern.matcher("");
		endPattern = Pattern.compile(endRegex, Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL);
		endMatcher = endPattern.matcher("");
	}

	/**
	 * Searches the text given to reset, not buf; find(start) resets the matcher first. Group 1
	 * gives the match text when the pattern has a group; otherwise the text is empty.
	 */
	public synchronized PatternMatch findMatch(String buf, int start) {
		synchronized(endMatcher) {
            if(endMatcher.find(start)) {
                if(1 <= endMatcher.groupCount()) {
                    return new PatternMatch(endMatcher.start(), endMatcher.end(), endMatcher.group(1), this);
                }
                else {
                    return new PatternMatch(endMatcher.start(), endMatcher.end(), "", this);
                }
            }
            else return(null);
        }
	}

	public PatternMatch matchInRegion(String buf, int start, int end) {
		// For non-greedy rules, a remembered match starting beyond end returns null without
		// searching; resetLastMatch clears it.
		if(null != lastMatch && !greedy) {
			if(lastMatch.start > end) return(null);
			else if(lastMatch.start >= start) {
			}
		}
		// region throws when start or end lie outside the text or start > end; that case is logged
		// and counts as no match.
		try {
			matchMatcher.region(start, end);
		}
		catch (Exception e) {
			if(EditorActivity.getState().logErrors) {
				ErrorLog.getInstance().log("Error:"+start+" "+end+matchMatcher.toString()+"\n" +e.toString());
			}
			Log.e("anWriter", "Error:"+e+start+" "+end+" "+Arrays.toString(e.getStackTrace()));
			return(null);
		}
		// A group 1 that took no part in the match yields empty text, not null.
		if (matchMatcher.find()) {
			PatternMatch match;
			if(1 <= matchMatcher.groupCount()
					&& null != matchMatcher.group(1)) {
				match =  new PatternMatch(matchMatcher.start(),
						matchMatcher.end(), matchMatcher.group(1), this);
			}
			else {
				match =  new PatternMatch(matchMatcher.start(),
				        matchMatcher.end(), "", this);
			}
			lastMatch = match;
			return(match);
		}
		return(null);
	}

	public ArrayList getChildren() {
		return(children);
	}
	
	/**
	 * Locks this, the same monitor as findBestMatch and findMatch, so no child is added
	 * mid-search.
	 */
	public void addChild(PatternRule rule) {
		synchronized(this) {
			children.add(rule);
		}
	}

	/**
	 * Binds both matchers to buf and drops any earlier region and search position.
	 */
	public void reset(String buf) {
	    synchronized(matchMatcher) {
	        matchMatcher.reset(buf);
	    }
	    synchronized(endMatcher) {
	        endMatcher.reset(buf);
	    }
	}

	/**
	 * Each child after child 0 searches only up to the end of the current best match, and replaces
	 * it when it starts at or before it. Example: region 0..50 and child 0 matches 10..20, so
	 * child 1 searches 0..20, and 10..15 wins.
	 */
	public synchronized PatternMatch findBestMatch(String buf, int start, int end) {
		PatternMatch match0 = null;
		boolean breakLoop = false;
		if(children.size() > 0) {
			match0 = ((PatternRule)children.get(0)).matchInRegion(buf, start, end);
		}

		if(null != match0) {
			end = match0.end;
			// A trimLeadingSpace match at start, or at start+1 when buf has a space at start,
			// stops the search and counts a skip.
			if(match0.rule.trimLeadingSpace && match0.start == start) {
				((PatternRule)children.get(0)).skipCount++;
				breakLoop = true;
			}
			else if(match0.rule.trimLeadingSpace && match0.start - start < 2) { // one single space...
				if(buf.charAt(start) == ' ') {
					((PatternRule)children.get(0)).skipCount++;
					breakLoop = true;
				}
			}
		}
		
		for(int i=1;!breakLoop && i< children.size();i++) {
			PatternMatch tmpMatch = ((PatternRule)children.get(i)).matchInRegion(buf, start, end);
			if((null == match0 && tmpMatch != null)
											||
											(null != tmpMatch
											&& tmpMatch.start <= match0.start)
				) {
				match0 = tmpMatch;
				end = match0.end;
				if(match0.rule.trimLeadingSpace && start == match0.start) {
					((PatternRule)children.get(i)).skipCount++;
					break;
				}
                else if(match0.rule.trimLeadingSpace && match0.start - start < 2) {
                    if(buf.charAt(start) == ' ') {
                        ((PatternRule) children.get(i)).skipCount++;
                        break;
                    }
                }
			}
		}
        // A greedy winner is searched again by its own rule up to buf's length, ignoring the
        // shrunk end; the result may differ or be null.
        if(match0 != null && match0.rule.greedy) {
            int bufLength = buf.length();
            match0 = match0.rule.matchInRegion(buf, start, bufLength);
        }
        return match0;
	}
	public void resetLastMatch() {
		lastMatch = null;
	}
	
	public int colorIndex() {
		return elementId;
	}
	
	public String toString() {
		return "[\"" + matchRegex + "\",\"" + endRegex + "\"," + elementId + "]";
	}
}
