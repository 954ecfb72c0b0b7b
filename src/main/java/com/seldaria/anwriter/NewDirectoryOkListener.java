/*
 * Makes a folder named by the dialog's text field inside FileSaveActivity's currentPath when OK is
 * pressed. mkdir creates only the last level and returns false if the name already exists, the
 * parent is missing or access is denied. On success the file list is updated so the new folder
 * shows.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.seldaria.anwriter.pro.R;

import java.io.File;

class NewDirectoryOkListener implements DialogInterface.OnClickListener
{
	final FileSaveActivity activity;
	final EditText nameField;
	NewDirectoryOkListener(FileSaveActivity activity, EditText nameField)
	{
		this.activity = activity;
		this.nameField = nameField;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String fileName = nameField.getText().toString();
		String filePath = activity.currentPath + "/" + fileName;
		File file = new File(filePath);
		if (!file.mkdir())
		{
			// The folder could not be made: tell the user.
			Toast.makeText(activity, activity.getString(R.string.file_create_dir_cant), Toast.LENGTH_LONG).show();
		}//if
		else
		{
			activity.updateFileList(new File[0], activity.fileList);
		}//if
	}
}
