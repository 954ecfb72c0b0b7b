/*
 * Answers the overwrite dialog raised by saveFile when the name already exists. No dismisses it.
 * Yes rebuilds the target from currentPath and the name field, then passes it to saveResult, which
 * finishes with RESULT_OK.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

class FileSaveOverwriteListener implements DialogInterface.OnClickListener
{
	final FileSaveActivity activity;
	FileSaveOverwriteListener(FileSaveActivity activity)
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
			String fileName = activity.fileNameField.getText().toString();
			String filePath = activity.currentPath;
			File saveFile = new File(filePath + File.separator + fileName);
		 	activity.saveResult(data, saveFile);			
		}//if		
	}
}
