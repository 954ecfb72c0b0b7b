/*
 * Dismisses the cannot-create dialog of FileSaveActivity when its positive button is pressed;
 * other buttons do nothing.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

class FileSaveCantCreateListener implements DialogInterface.OnClickListener
{
	final FileSaveActivity activity;
	FileSaveCantCreateListener(FileSaveActivity activity)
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
