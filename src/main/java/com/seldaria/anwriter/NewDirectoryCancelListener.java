/*
 * Cancels the new-folder dialog of FileSaveActivity whichever button calls it, so no folder is
 * made.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

class NewDirectoryCancelListener implements DialogInterface.OnClickListener
{
	final FileSaveActivity activity;
	NewDirectoryCancelListener(FileSaveActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which){
		dialog.cancel();
	}
}
