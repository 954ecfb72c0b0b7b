package com.seldaria.anwriter.pro;

import android.view.View;
import android.widget.Button;

/**
 * Hides the associated view when clicked
 * and shows an associated button to show the view
 *
 */

public class HideViewShowButtonListener implements View.OnClickListener {

	/**
	 * The settings activity owning this listener
	 */
	final SettingsActivityPro activity;

	/**
	 * The view to hide
	 */
	private View hiddenView;
	
	/**
	 * The button to show
	 */
	private Button showButton;
	
	/**
	 * Constructor
	 * @param activity The owning settings activity
	 * @param hiddenView The View to hide
	 * @param showButton The button to show
	 */
	HideViewShowButtonListener(SettingsActivityPro activity, View hiddenView, Button showButton) {
		// The activity is kept but never read by this listener; only the two views drive the
		// click.
		this.activity = activity;
		this.hiddenView = hiddenView;
		this.showButton = showButton;
	}

	@Override
	public void onClick(View v) {
		// GONE also frees the view's layout space, so the revealed button can take its place;
		// VISIBLE undoes an earlier hide.
		this.hiddenView.setVisibility(View.GONE);
		this.showButton.setVisibility(View.VISIBLE);
	}
	
};
