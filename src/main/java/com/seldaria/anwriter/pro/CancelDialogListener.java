package com.seldaria.anwriter.pro;

import android.content.DialogInterface;

/**
 * Class to implement a listener for a dialog that cancels its display
 *
 */

class CancelDialogListener implements DialogInterface.OnClickListener {

	final SyntaxEditTextPro editText;
	
	CancelDialogListener(SyntaxEditTextPro editText) {
		this.editText = editText;
	}
	/**
	 * cancel, unlike dismiss, also fires the dialog's cancel listener; the editText field is not
	 * used here.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
};
