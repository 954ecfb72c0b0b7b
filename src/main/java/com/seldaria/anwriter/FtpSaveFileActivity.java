/*
 * Screen for saving the editor's current document to a remote FTP folder. onCreate wires the name
 * field, the save button and list taps, creates a SaveHandler, disables input, shows the login
 * dialog and connects. SaveHandler then reacts to results by calling showList or showProgress,
 * which turn the name field and save button on and off. A tap on save checks the typed name
 * against the last listing, then either asks before overwriting or calls save() to start the
 * upload.
 */
package com.seldaria.anwriter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.seldaria.anwriter.pro.R;

public class FtpSaveFileActivity extends FtpBaseActivity
implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * The remote transfer runs on its own thread; the document's text is stored as fileName in
	 * the folder remoteDir.
	 */
	public static void startFtpSave(final Document document, final String ftpPath, 
					 final String remoteDir, final String fileName) {
		new FtpSaveTask(remoteDir, fileName, document).start();			
	}

	/**
	 * Starts an FtpCreateDirTask for dirName, the same way startFtpSave starts its upload task.
	 */
	public static void createDirectory(final String ftpPath, final String dirName) {
		(new FtpCreateDirTask(dirName)).start();
	}

	/**
	 * Both are switched off by showProgress and back on by showList, so neither can be used while
	 * a remote request is pending.
	 */
	protected Button saveButton;
	protected EditText fileEdit;
	/** Folders offered by dirSpinner; save() takes the selected one. */
	String[] pathList;
	Spinner dirSpinner;
	String browsePath;
	
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adds the save menu, which holds the new-folder item, to the menu the base class built, and
	 * keeps the base class's return value.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.file_action_save_menu, menu);
		
		return(res);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// New-folder dialog: both listeners get the activity, and OK also gets the text field so
		// it can read the typed name.
		if (item.getItemId() == R.id.newDirectory) {
			AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.file_create_dir);
			final EditText input = new EditText(this);
			input.setTypeface(Typeface.MONOSPACE);
			dialogBuilder.setView(input);
			dialogBuilder.setPositiveButton(R.string.ok_button,
							new CreateDirOkListener(this, input));
			dialogBuilder.setNegativeButton(R.string.cancel_button,
							new CreateDirCancelListener(this));
			dialogBuilder.show();			
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void showProgress() {
		super.showProgress();
		saveButton.setEnabled(false);
		fileEdit.setEnabled(false);
	}
	
	@Override
	public void showList() {
		super.showList();
		saveButton.setEnabled(true);
		fileEdit.setEnabled(true);		
	}

	protected void selectLayout() {
		layoutId = R.layout.ftpsavefile;
	}

	/**
	 * Picks the remote path from the spinner, then starts the upload of the active document under
	 * the typed name; the result comes back to SaveHandler.
	 */
	final void save() {
		// With no path list, or a spinner position past its end, selectedPath keeps the value
		// SaveHandler set from the listed folder; for example, two paths and position 2 skip the
		// assignment.
		if((pathList != null) &&
		   (pathList.length > dirSpinner.getSelectedItemPosition())) {
			selectedPath = pathList[dirSpinner.getSelectedItemPosition()];
		}
		Document document = EditorActivity.getState().getCurrentDocument();
		startFtpSave(document, ftpPath, selectedPath, fileEdit.getText().toString());		
	}
	
	public void onClick(View v) {
		// The typed name is compared exactly, case included, with every entry of the last listing.
		// On a match only Yes in the dialog saves; otherwise save() runs at once.
		if (v == findViewById(R.id.saveButton)) {
			String name = fileEdit.getText().toString();
			boolean alreadyFound = false;
			for(int i=0; i< remoteFiles.length; i++) {
				if(remoteFiles[i].getName().equals(name)) {
					alreadyFound = true;
					break;
				}
			}			
			if(alreadyFound) {
				AlertDialog.Builder dialogBuilder =
					new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.overwrite_title);
				dialogBuilder.setMessage(R.string.overwrite_message);
				dialogBuilder.setIcon(android.R.drawable.alert_light_frame);
				dialogBuilder.setPositiveButton(R.string.yes_button,
								new OverwriteYesListener(this));
				dialogBuilder.setNegativeButton(R.string.no_button,
								new OverwriteNoListener(this));
				dialogBuilder.show();
			}
			else {
				save();				
			}
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, which reads layoutId to inflate the view.
		selectLayout();
		super.onCreate(savedInstanceState);
		fileEdit = (EditText) findViewById(R.id.file_edit);
		fileEdit.setTypeface(Typeface.MONOSPACE);
		fileEdit.requestFocus();
		fileEdit.setOnEditorActionListener(new SaveEditorActionListener(this));
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);
		fileEdit.setText(defaultFileName);
		fileListView.setOnItemClickListener(new FileItemClickListener(this));
        // Set before connectFtp and the first listing, whose results SaveHandler handles.
        handler = new SaveHandler(this);
		// Input stays off until SaveHandler calls showList for the first finished listing.
		showProgress();
		FtpLoginDialog lf = new FtpLoginDialog();
		lf.show(getFragmentManager(), "login");
		connectFtp();		
	}

	public void onNothingSelected(AdapterView parent) {
	}
	
}
