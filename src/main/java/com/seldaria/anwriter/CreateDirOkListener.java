package com.seldaria.anwriter;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Makes a remote folder named from nameField in the listed directory; the handler then relists.
 */
class CreateDirOkListener implements DialogInterface.OnClickListener
{
	final EditText nameField;
	/**
	 * The activity is not kept; the folder goes into whatever directory FtpBaseActivity.ftpPath
	 * holds when OK is pressed.
	 */
	CreateDirOkListener(FtpSaveFileActivity activity, EditText nameField)
	{
		this.nameField = nameField;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		FtpSaveFileActivity.createDirectory(FtpBaseActivity.ftpPath, nameField.getText().toString());
	}
}
