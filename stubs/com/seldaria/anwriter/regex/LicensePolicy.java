/*
 * Stand-in for the licence-server client's policy (Google's licence verification library under
 * this app's names); the licence server can't be had here. It keeps nothing.
 */
package com.seldaria.anwriter.regex;

import android.content.Context;

public class LicensePolicy {

	public LicensePolicy(Context context, LicenseObfuscator obfuscator) {
	}
}
