/*
 * Handles taps on the save list. A readable folder becomes currentPath and the list is updated.
 * Any file copies its name into the name field, so the next save targets it. The path spinner is
 * rebuilt in every case.
 */
package com.seldaria.anwriter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seldaria.anwriter.pro.R;

import java.io.File;
import java.io.IOException;

class FileSaveItemClickListener implements AdapterView.OnItemClickListener
{
	final FileSaveActivity activity;
	FileSaveItemClickListener(FileSaveActivity activity)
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
				// On IOException currentPath stays as it was, so the same folder is shown again.
				activity.currentPath = chosenFile.getCanonicalPath();
			}//try
			catch (IOException ex)
			{
			}//catch
			ListView lv = (ListView) parent.findViewById(R.id.directoryListView);
		    activity.updateFileList(new File[0], parent);
		}//if
		else if (chosenFile.isFile())
		{ 
			activity.fileNameField.setText(chosenFile.getName());
		}//if
		activity.refreshPathSpinner();		
	}
	
}
