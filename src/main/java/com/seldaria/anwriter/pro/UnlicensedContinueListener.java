/*
 * Continue handler for the unlicensed dialog; it does nothing itself, so the click just closes the
 * dialog.
 */
package com.seldaria.anwriter.pro;

import android.content.DialogInterface;

class UnlicensedContinueListener implements DialogInterface.OnClickListener {
	final UnlicensedDialog dialog;
    UnlicensedContinueListener(UnlicensedDialog unlicensedDialog) {
		dialog = unlicensedDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
    }
};
