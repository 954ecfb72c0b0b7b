/*
 * Stand-in for the Google Mobile Ads banner view, an ad service that can't be had here.
 * It is an empty view that shows nothing; no ad is requested or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends View here, unlike the real AdView, a ViewGroup.
 */
public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
