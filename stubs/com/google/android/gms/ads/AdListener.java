/*
 * Stand-in for the Google Mobile Ads listener, an ad service that can't be had here.
 * No ad is ever shown, so nothing calls it back.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
