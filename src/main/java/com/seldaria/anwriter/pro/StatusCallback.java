package com.seldaria.anwriter.pro;

import com.seldaria.anwriter.regex.LicenseCheckerCallback;

/**
 * Simply callback used in the checking of the license
 *
 */

class StatusCallback implements LicenseCheckerCallback {

	/**
	 * Owner of the object
	 */
	final ThemedEditorSettings owner;
	
	/**
	 * Constructor
	 * @param owner Object to set to owner
	 */
	StatusCallback(ThemedEditorSettings owner) {
		this.owner = owner;
	}
	
	/**
	 * All three outcomes record the progress and trigger a redraw; a refusal also has the editor
	 * tell the user (message 2).
	 */
	@Override
	public void onLicensed(int progress) {
		this.owner.progress = progress;
		
		// Posting through the handler moves the invalidate onto its looper, since the callback may
		// arrive on another thread.
		this.owner.invalidateHandler.sendEmptyMessage(1);
	}

	@Override
	public void onNotLicensed(int progress) {
		this.owner.progress = progress;
		
		this.owner.invalidateHandler.sendEmptyMessage(2);
	}

	@Override
	public void onCheckError(int progress) {
		this.owner.progress = progress;
		
		this.owner.invalidateHandler.sendEmptyMessage(1);
	}
};
