package com.seldaria.anwriter.regex;

import java.util.regex.Pattern;

/**
 * Tells the language version of a text: the version applies when the regex is found in it.
 */
public class VersionChecker {
	public int version;
	private Pattern pattern;

	public VersionChecker(SyntaxParser parser, String re, int _version) {
		pattern = Pattern.compile(re);
		version = _version;
	}

	public boolean matches(String content) {
		// find succeeds when the regex occurs anywhere in content. A fresh matcher per call lets
		// one checker be used from several threads, since a Pattern can be shared.
		return pattern.matcher(content).find();
	}
}
