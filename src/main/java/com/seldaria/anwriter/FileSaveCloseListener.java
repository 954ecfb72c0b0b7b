/*
 * Dismisses the wrong-symbol dialog of FileSaveActivity when its close button is pressed; other
 * buttons do nothing.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

class FileSaveCloseListener implements DialogInterface.OnClickListener
{
	final FileSaveActivity activity;
	FileSaveCloseListener(FileSaveActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			dialog.dismiss();
		}//if		
	}
}
