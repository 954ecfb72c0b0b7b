package com.seldaria.anwriter.pro;

import android.view.View;

/**
 * Hides the button when clicked and shows the associated view.
 *
 */

public class HideSelfShowViewListener implements View.OnClickListener {	
	/**
	 * The settings activity owning this listener
	 */
	final SettingsActivityPro activity;

	/**
	 * The view to show
	 */
	private View showView;
	
	/**
	 * @param activity The owning settings activity
	 * @param showView The view to show
	 */
	HideSelfShowViewListener(SettingsActivityPro activity, View showView) {
		// The activity is stored for the owner's use; onClick relies only on showView and the
		// clicked view.
		this.activity = activity;
		this.showView = showView;
	}

	@Override
	public void onClick(View v) {
		// The clicked view v is hidden, not a stored field, so one instance works for whichever
		// button it is attached to.
		this.showView.setVisibility(View.VISIBLE);
		v.setVisibility(View.GONE);
	}
	
};
