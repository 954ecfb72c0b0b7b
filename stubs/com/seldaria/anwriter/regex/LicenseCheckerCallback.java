/*
 * Stand-in for the licence-server client's callback (Google's licence verification library under
 * this app's names); the licence server can't be had here.
 */
package com.seldaria.anwriter.regex;

public interface LicenseCheckerCallback {

	void onLicensed(int reason);

	void onNotLicensed(int reason);

	void onCheckError(int errorCode);
}
