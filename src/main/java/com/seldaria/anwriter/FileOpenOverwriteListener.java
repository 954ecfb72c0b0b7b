/*
 * Answers the overwrite dialog of FileOpenActivity. No just dismisses it. Yes hands a File built
 * from currentPath plus a separator to saveResult, which sets RESULT_OK and finishes.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

class FileOpenOverwriteListener implements DialogInterface.OnClickListener
{
	final FileOpenActivity activity;
	FileOpenOverwriteListener(FileOpenActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			dialog.dismiss();
		}//if
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			Intent data = new Intent();
			String filePath = activity.currentPath;
			File saveFile = new File(filePath + File.separator);
		 	activity.saveResult(data, saveFile);			
		}//if		
	}
}
