/*
 * Lets the user pick a file to open by browsing folders, and returns its path and the chosen type
 * to the caller as the activity result. Item taps in the list (FileOpenItemClickListener) and
 * picks in the path spinner change the shared currentPath, update the list and rebuild the spinner
 * through refreshPathSpinner. A readable file tap, or a result relayed from the file browser or
 * request 5, sets RESULT_OK and finishes.
 */
package com.seldaria.anwriter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.seldaria.anwriter.pro.R;

import java.io.File;
import java.io.IOException;

/**
 * currentPath, parentPaths, spinnerPaths, fileTypes, typeSpinner, fileList and layoutId are
 * inherited from IntentKeys; the listener classes read and write currentPath directly.
 */
public class FileOpenActivity extends IntentKeys implements View.OnClickListener
{
	Spinner pathSpinner;

	/**
	 * fileTypes is indexed by the type spinner's position, so both must list the types in the same
	 * order.
	 */
	void saveResult(Intent data, File saveFile)
	{
		data.putExtra(IntentKeys.PATH_KEY, saveFile.getPath());	
		data.putExtra(IntentKeys.FILE_TYPE_KEY, fileTypes[typeSpinner.getSelectedItemPosition()]);
		setResult(RESULT_OK, data);
		finish();		
	}
	
	/**
	 * Rebuilds spinnerPaths with currentPath at index 0, then selects it. If currentPath is in
	 * parentPaths it moves to the front and the rest keep their order: parents [A,B,C,D] with
	 * current C give [C,A,B,D]. Otherwise at most six parents follow it: ten parents give current
	 * plus the first six, and none gives current alone.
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
	
	/**
	 * Sets the layout that super.onCreate inflates; a subclass can override it to pick another
	 * layout.
	 */
	protected void chooseLayout()
	{
		layoutId = R.layout.fileopenlist;
	}
	
	@Override
	public void onClick(View view) 
	{
	}

	/**
	 * Button handlers bound to this instance; overwriteListener gets both buttons of dialog 3 and
	 * tells them apart by the button code.
	 */
	DialogInterface.OnClickListener closeListener = new FileOpenCloseListener(this);
	DialogInterface.OnClickListener cantCreateListener = new FileOpenCantCreateListener(this);
	DialogInterface.OnClickListener overwriteListener = new FileOpenOverwriteListener(this);	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// layoutId must be set before super.onCreate, which reads it.
		chooseLayout();
		super.onCreate(savedInstanceState);
		// Starts from the inherited startPath; if getCanonicalPath throws, currentPath keeps the
		// value it already had.
		File startFile = new File(startPath);
		try
		{
			currentPath = startFile.getCanonicalPath();
			currentPath = startPath;
		}//try
		catch (IOException ex)
		{
		}//catch
		fileList = (ListView) findViewById(R.id.directoryListView);
		// The rows are File objects, which FileOpenItemClickListener casts back on tap.
		FileListAdapter adapter = new FileListAdapter(this, listFiles(currentPath));
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(new FileOpenItemClickListener(this));
		pathSpinner = (Spinner) findViewById(R.id.pathSpinner);
        refreshPathSpinner();
       	pathSpinner.setOnItemSelectedListener(this);
        
		initViews();
	}
	
	/**
	 * Dialog 1 is the wrong-symbol notice, 2 is cannot-create and 3 asks Yes/No about overwriting;
	 * any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		if (id == 1)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.wrong_symbol_message);
	 		builder.setMessage(R.string.wrong_symbol_message);
	 		builder.setIcon(android.R.drawable.alert_dark_frame);
	 		builder.setPositiveButton(R.string.close_button, closeListener);
	 		dialog = builder.create();
		}//if
		else if (id == 2)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.cant_create_title);
	 		builder.setMessage(R.string.cant_create_message);
	 		builder.setIcon(android.R.drawable.alert_light_frame);
	 		builder.setPositiveButton(R.string.close_button, cantCreateListener);
	 		dialog = builder.create();
		}//if
		else if (id == 3)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
		this.getMenuInflater().inflate(R.menu.file_action_open_menu, menu);
		return(rval);
	}

	/**
	 * Request code 4 marks the browser's answer in onActivityResult, which relays the chosen path
	 * and type.
	 */
	protected void showAllFiles()
	{
		Intent intent = new Intent(this, FileBrowserActivity.class);
		intent.putExtra(ROOT_DIR_KEY, rootPath);
		intent.putExtra(FILE_TYPE_KEY, currentType);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 4);		
	}
	
	/**
	 * Relays a pick from code 4 or 5 to this activity's own caller. If the data is missing, or the
	 * path or type is absent or empty, the method returns early with no result set and skips the
	 * super call; for code 5 it shows a toast first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		if (requestCode == 4)
		{
			if (resultCode == RESULT_OK)
			{
			 	if (data == null) 
			 	{
			 		return;
			 	}//if			
			 	String path = data.getStringExtra(IntentKeys.PATH_KEY);
			 	String type = data.getStringExtra(IntentKeys.FILE_TYPE_KEY);
			 	if (path == null || type == null || path.equals("") || type.equals(""))
			 	{
			 		return;
			 	}//if
			 	Intent result = new Intent();
			 	result.putExtra(IntentKeys.PATH_KEY, path);
			 	result.putExtra(IntentKeys.FILE_TYPE_KEY, type);
				setResult(RESULT_OK, result);
				finish();			 	
			}//if
		}//if
		if (requestCode == 5)
		{
			if (resultCode == RESULT_OK)
			{
			 	if (data == null) 
			 	{
			 		Toast.makeText(this, "Empty Result FTP", Toast.LENGTH_SHORT).show();
			 		return;
			 	}//if			
			 	String path = data.getStringExtra(IntentKeys.FTP_PATH_KEY);
			 	String type = data.getStringExtra(IntentKeys.FILE_TYPE_KEY);
			 	// Only path and type are checked; the byte data is passed on as received.
			 	byte[] fileData = data.getByteArrayExtra(IntentKeys.FTP_DATA_KEY);
			 	if (path == null || type == null || path.equals("") || type.equals(""))
			 	{
			 		Toast.makeText(this, getString(R.string.file_cant), Toast.LENGTH_LONG).show();
			 		return;
			 	}//if
			 	Intent result = new Intent();
			 	result.putExtra(IntentKeys.FTP_PATH_KEY, path);
			 	result.putExtra(IntentKeys.FILE_TYPE_KEY, type);
			 	result.putExtra(IntentKeys.FTP_DATA_KEY, fileData);
				setResult(RESULT_OK, result);
				finish();			 	
			}//if
		}//if
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The superclass sees the item first, and its return value is reported unchanged.
		boolean rval = super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.item_show_all)
		{
			showAllFiles();	
		}//if		
		return(rval);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) 
	{
		super.onItemSelected(parent, view, position, id);
		// Position 0 is the folder already shown, so the refresh's own setSelection(0) changes
		// nothing; any other entry becomes currentPath.
		if (parent == pathSpinner)
		{
			if (position != 0)
			{
				currentPath = spinnerPaths[position];
				updateFileList(new File[0], fileList);
				refreshPathSpinner();
			}//if
		}//if
	}

	@Override
	public void onNothingSelected(AdapterView parent) 
	{
		
	}
}
