package com.seldaria.anwriter.pro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.n;

/**
 * Dialog fragment offering to continue or exit the app.
 */
public class UnlicensedDialog extends n {
	@Override
	public Dialog c(Bundle savedState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(i());
	    builder
	            .setTitle(R.string.unlicensed_dialog_title)
	            .setMessage(R.string.unlicensed_dialog_retry_body)
	            .setPositiveButton(R.string.unlicensed_dialog_continue_button,
	                    new UnlicensedContinueListener(this))
	            .setNegativeButton(R.string.unlicensed_dialog_exit_button,
	                    new UnlicensedExitListener(this));
	    return builder.create();
	}
	  
}
