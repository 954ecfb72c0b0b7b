/*
 * Stand-in for the licence-server client (Google's licence verification library under this app's
 * names); the licence server can't be had here. Its check ALWAYS refuses: the callback is answered
 * with onNotLicensed on the main thread, as the real client answers from its own thread.
 */
package com.seldaria.anwriter.regex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	/** The server's answer "not licensed" (the library's Policy.NOT_LICENSED). */
	private static final int NOT_LICENSED = 0x0231;

	/**
	 * The key is neither decoded nor checked here, unlike the library's checker.
	 */
	public LicenseChecker(Context context, LicensePolicy policy, String encodedPublicKey) {
	}

	public void startCheck(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onNotLicensed(NOT_LICENSED);
			}
		});
	}
}
