/*
 * Exit handler for the unlicensed dialog: any click ends the whole app process at once with status
 * 0.
 */
package com.seldaria.anwriter.pro;

import android.content.DialogInterface;

class UnlicensedExitListener implements DialogInterface.OnClickListener {
	final UnlicensedDialog dialog;
    UnlicensedExitListener(UnlicensedDialog unlicensedDialog) {
		dialog = unlicensedDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
};
