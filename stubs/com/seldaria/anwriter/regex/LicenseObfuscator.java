/*
 * Stand-in for the licence-server client's obfuscator of stored licence data (Google's licence
 * verification library under this app's names); the licence server can't be had here. It keeps
 * nothing.
 */
package com.seldaria.anwriter.regex;

public class LicenseObfuscator {

	public LicenseObfuscator(byte[] salt, String packageName, String deviceId) {
	}
}
