/*
 * Handles taps on rows of the file-open list, whose items are File objects. A readable folder
 * becomes the activity's currentPath, then the list is updated and the path spinner rebuilt. A
 * readable file ends the activity with RESULT_OK, its absolute path and the type picked in the
 * type spinner. Unreadable entries are ignored.
 */
package com.seldaria.anwriter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.IOException;

class FileOpenItemClickListener implements AdapterView.OnItemClickListener
{
	final FileOpenActivity activity;
	FileOpenItemClickListener(FileOpenActivity activity)
	{
		this.activity = activity;
	}
		
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		File chosenFile = (File) parent.getItemAtPosition(position);
		if (chosenFile.isDirectory() && chosenFile.canRead())
		{
			//nextDir
			try 
			{
				// If this throws, currentPath keeps its old folder, which is then shown again; the
				// failure is logged only in verbose mode.
				activity.currentPath = chosenFile.getCanonicalPath();
			}//try
			catch (IOException ex)
			{
				if (EditorActivity.getState().verbose)
				{
					ErrorLog.getInstance().log("Cant get canonical path:" + chosenFile.getPath());
				}//if			
			}//catch
			activity.updateFileList(new File[0], parent);
			activity.refreshPathSpinner();
		}//if
		else if (chosenFile.isFile() && chosenFile.canRead())
		{
			String filePath =  ((File) (parent.getItemAtPosition(position))).getAbsolutePath();
			Intent data = new Intent();
			data.putExtra(IntentKeys.PATH_KEY, filePath);	
			data.putExtra(IntentKeys.FILE_TYPE_KEY, activity.fileTypes[activity.typeSpinner.getSelectedItemPosition()]);
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}//if
	}
}
