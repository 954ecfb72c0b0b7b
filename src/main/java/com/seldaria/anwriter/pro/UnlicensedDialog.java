/*
 * Builds the unlicensed-app notice with a title, a retry message and two buttons: Continue only
 * closes the notice, and Exit ends the process through UnlicensedExitListener.
 */
package com.seldaria.anwriter.pro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class UnlicensedDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedState) {
	    // Uses the platform AlertDialog builder, not the androidx one.
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
