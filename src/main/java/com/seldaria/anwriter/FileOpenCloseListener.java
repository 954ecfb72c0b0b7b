/*
 * Dismisses the wrong-symbol dialog of FileOpenActivity when its close button is pressed; other
 * buttons do nothing.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

class FileOpenCloseListener implements DialogInterface.OnClickListener
{
	final FileOpenActivity activity;
	FileOpenCloseListener(FileOpenActivity activity)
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
