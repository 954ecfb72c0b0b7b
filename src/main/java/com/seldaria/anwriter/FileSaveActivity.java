/*
 * Lets the user choose a folder and type a name to save to, then returns the path and the selected
 * type to the caller. List taps and path-spinner picks change currentPath and rebuild the spinner.
 * saveFile runs from the Save button or the Enter key in the name field. It checks the name, then
 * either asks about overwriting, reports a failure, or creates the empty file and finishes with
 * RESULT_OK. The options menu can also make a subfolder in currentPath.
 */
package com.seldaria.anwriter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.seldaria.anwriter.pro.R;

import java.io.File;
import java.io.IOException;

public class FileSaveActivity extends IntentKeys implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Starts with defaultFileName, and a tap on a file in the list replaces it with that file's
	 * name.
	 */
	EditText fileNameField;
	Button saveButton;
	Spinner pathSpinner;
	
	void saveResult(Intent data, File saveFile)
	{
		data.putExtra(IntentKeys.PATH_KEY, saveFile.getPath());	
		data.putExtra(IntentKeys.FILE_TYPE_KEY, fileTypes[typeSpinner.getSelectedItemPosition()]);
		setResult(RESULT_OK, data);
		finish();		
	}
	
	/**
	 * Works as in FileOpenActivity: currentPath goes to index 0. If it is found among parentPaths
	 * it is moved out of its slot; otherwise at most six parents follow it.
	 */
	final void refreshPathSpinner()
	{
		int parentIndex = 0;
		boolean found = false;
		for (int i = 0; i < parentPaths.length; i++)
		{
			if (parentPaths[i].equals(currentPath))
			{
				found = true;
				parentIndex = i;
				break;	
			}
		}
		if (found)
		{
			spinnerPaths = new String[parentPaths.length];
			for (int i = 1; i <= parentIndex; i++)
			{
				spinnerPaths[i] = parentPaths[i - 1];	
			}//for
			for (int i = parentIndex + 1; i < parentPaths.length; i++)
			{
				spinnerPaths[i] = parentPaths[i];	
			}//for			
		}//if
		else
		{
			int  len = parentPaths.length + 1;
			if (len > 7)
			{
				len = 7;	
			}//if
			spinnerPaths = new String[len];
			for (int i = 1; i < spinnerPaths.length; i++)
			{
				spinnerPaths[i] = parentPaths[i - 1];	
			}//for			
		}//if
		spinnerPaths[0] = currentPath;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerPaths);
        pathSpinner.setAdapter(adapter);
        pathSpinner.setSelection(0);
	}
	
	protected void chooseLayout()
	{
		layoutId = R.layout.filesavelist;
	}
	
	@Override
	public void onClick(View view) 
	{
		// findViewById is compared by identity, so only the Save button starts a save.
		if (view == findViewById(R.id.saveButton))
		{
			saveFile();	
		}//if
	}
	
	/**
	 * Checks run in order. An empty or illegal name shows dialog 1, and an existing file shows
	 * dialog 3. Otherwise the file is created now, empty. A false createNewFile, an IOException or
	 * a file that is not writable shows dialog 2. Only a successful create reaches saveResult.
	 */
	final void saveFile()
	{
		Intent data = new Intent();
		String fileName = fileNameField.getText().toString();
		String filePath = currentPath;
		boolean failed = false;
		// The class holds * | \ : " < > ? and /: "notes.txt" passes, while "a:b" and "dir/x" show
		// dialog 1.
		if (fileName.equals("") || fileName.matches(".*[\\*|\\\\:\\\"<>?/].*"))
		{
			showDialog(1);
		}//if
		else
		{
			File saveFile = new File(filePath + File.separator + fileName);
			if (saveFile.exists())
			{
				showDialog(3);
			}//if
			else
			{
				try
				{
					failed = !saveFile.createNewFile();
				}//try
				catch (IOException ex)
				{
					failed = true;
				}
				// This is checked even after a successful create, so a file that was made but
				// cannot be written still counts as a failure.
				if (!saveFile.canWrite())
				{
					failed = true;	
				}//if
				if (failed)
				{
					showDialog(2);	
				}//if
				else
				{
					saveResult(data, saveFile);			
				}//if					
			}//if
		}//if
	}

	
	/**
	 * Button handlers bound to this instance; overwriteListener gets both Yes and No of dialog 3.
	 */
	DialogInterface.OnClickListener closeListener = new FileSaveCloseListener(this);
	DialogInterface.OnClickListener cantCreateListener = new FileSaveCantCreateListener(this);
	DialogInterface.OnClickListener overwriteListener = new FileSaveOverwriteListener(this);	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		chooseLayout();
		super.onCreate(savedInstanceState);
		fileNameField = (EditText) findViewById(R.id.file_edit);
		fileNameField.setTypeface(Typeface.MONOSPACE);
		fileNameField.requestFocus();
		// A key press in the name field saves on its down event, the same as the Save button.
		fileNameField.setOnEditorActionListener(new FileNameEditorActionListener(this));
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);
		fileNameField.setText(defaultFileName);
		String rPath = Environment.getExternalStorageDirectory().getPath();	
		// The folder sent as CURRENT_DIR overrides the external storage root, but only when present.
		if (rootPath != null)
		{
			rPath = rootPath;
		}//if
		File startFile = new File(rPath);
		try
		{
			// If this throws, currentPath keeps its prior value.
			currentPath = startFile.getCanonicalPath();
		}//try
		catch (IOException ex)
		{	
		}//catch
		fileList = (ListView) findViewById(R.id.directoryListView);
		// The rows are File objects; FileSaveItemClickListener either moves into a folder or
		// copies a file's name.
		FileListAdapter adapter = new FileListAdapter(this, listFiles(currentPath));
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(new FileSaveItemClickListener(this));
		pathSpinner = (Spinner) findViewById(R.id.pathSpinnerSave);
        refreshPathSpinner();
       	pathSpinner.setOnItemSelectedListener(this);
		initViews();
	}
	
	/**
	 * The ids match those in saveFile: 1 is a bad name, 2 is cannot create and 3 is overwrite;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		if (id == 1)
		{
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.wrong_symbol_message);
	 		builder.setMessage(R.string.wrong_symbol_message);
	 		builder.setIcon(android.R.drawable.alert_dark_frame);
	 		builder.setPositiveButton(R.string.close_button, closeListener);
	 		dialog = builder.create();
		}//if
		else if (id == 2)
		{
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.cant_create_title);
	 		builder.setMessage(R.string.cant_create_message);
	 		builder.setIcon(android.R.drawable.alert_light_frame);
	 		builder.setPositiveButton(R.string.close_button, cantCreateListener);
	 		dialog = builder.create();
		}//if
		else if (id == 3)
		{
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.overwrite_title);
	 		builder.setMessage(R.string.overwrite_message);
	 		builder.setIcon(android.R.drawable.alert_light_frame);
	 		builder.setPositiveButton(R.string.yes_button, overwriteListener);
	 		builder.setNegativeButton(R.string.no_button, overwriteListener);
	 		dialog = builder.create();
		}//if		
		else
		{
			dialog = super.onCreateDialog(id);	
		}//if
		return(dialog);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean rval = super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.file_action_save_menu, menu);
		return(rval);
	}
	
	/**
	 * The new-folder item opens an input dialog whose OK button makes a folder inside currentPath.
	 * Every item, this one included, still goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == R.id.newDirectory)
		{
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.file_create_dir);
			EditText newDirName = new EditText(this);
			newDirName.setTypeface(Typeface.MONOSPACE);
			builder.setView(newDirName);
			builder.setPositiveButton(R.string.ok_button, new NewDirectoryOkListener(this, newDirName));
			builder.setNegativeButton(R.string.cancel_button, new NewDirectoryCancelListener(this));
			builder.show();
		}//if
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) 
	{
		super.onItemSelected(parent, view, position, id);
		if (parent == pathSpinner)
		{
			// Position 0 is the folder already shown. Any other entry becomes currentPath, the
			// spinner is rebuilt around it and the list is updated.
			if (position != 0)
			{
				currentPath = spinnerPaths[position];
				refreshPathSpinner();
				updateFileList(new File[0], fileList);
			}//if
		}//if
	}


	@Override
	public void onNothingSelected(AdapterView parent) 
	{
		
	}
	
}
