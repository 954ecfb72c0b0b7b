package com.seldaria.anwriter;

import android.content.DialogInterface;

/**
 * Cancels the new-folder dialog without creating anything.
 */
class CreateDirCancelListener implements DialogInterface.OnClickListener
{
	/**
	 * The activity is not kept: cancelling needs nothing but the dialog.
	 */
	CreateDirCancelListener(FtpSaveFileActivity activity)
	{
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which){
		dialog.cancel();
	}
}
