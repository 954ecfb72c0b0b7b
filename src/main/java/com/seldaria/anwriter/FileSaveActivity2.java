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

import com.seldaria.anwriter.pro.R;

public class FileSaveActivity2 extends FtpBaseActivity
implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * The remote transfer runs on its own thread; document and the remote file name go with the
	 * content.
	 */
	public static void startFtpSave(final Document document, final String ftpPath, 
					 final String remoteFile, final String fileContent) {
		new FtpSaveTask(remoteFile, fileContent, document).start();			
	}

	public static void createDirectory(final String ftpPath, final String dirName) {
		(new FtpCreateDirTask(dirName)).start();
	}

	protected Button saveButton;
	protected EditText fileEdit;
	
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.file_action_save_menu, menu);
		
		return(res);
	}

	/**
	 * Builds a dialog asking for a directory name; the menu event is still passed on to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.newDirectory) {
			android.support.v7.a.ab dialogBuilder =
				new android.support.v7.a.ab(this);
			dialogBuilder.a(R.string.file_create_dir);
			final EditText input = new EditText(this);
			input.setTypeface(Typeface.MONOSPACE);
			dialogBuilder.b(input);
			dialogBuilder.a(R.string.ok_button,
							new CreateDirOkListener(this, input));
			dialogBuilder.b(R.string.cancel_button,
							new CreateDirCancelListener(this));
			dialogBuilder.c();			
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Locks the save button and name field while a remote operation runs.
	 */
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
		layoutResId = R.layout.ftpsavefile;
	}

	/**
	 * Picks the remote path from the spinner, then starts the upload of the file-name text; the
	 * result comes back to SaveHandler.
	 */
	final void save() {
		// The guard allows a position equal to the array length, because it compares against
		// position minus one, so the index on the next line can still fall out of range.
		if((pathList != null) &&
		   (pathList.length > (dirSpinner.getSelectedItemPosition() - 1))) {
			selectedPath = pathList[dirSpinner.getSelectedItemPosition()];
		}
		Document document = EditorActivity.getState().getDocument();
		startFtpSave(document, ftpPath, selectedPath, fileEdit.getText().toString());		
	}
	
	/**
	 * Scans the current remote listing for the typed name and asks before replacing an existing
	 * file; a unique name is saved at once.
	 */
	public void onClick(View v) {
		if (v == findViewById(R.id.saveButton)) {
			String name = fileEdit.getText().toString();
			boolean alreadyFound = false;
			// remoteFiles must already be filled by a listing, otherwise this loop throws on null.
			for(int i=0; i< remoteFiles.length; i++) {
				if(remoteFiles[i].d().equals(name)) {
					alreadyFound = true;
					break;
				}
			}			
			if(alreadyFound) {
				android.support.v7.a.ab dialogBuilder =
					new android.support.v7.a.ab(this);
				dialogBuilder.a(R.string.overwrite_title);
				dialogBuilder.b(R.string.overwrite_message);
				dialogBuilder.c(android.R.drawable.alert_light_frame);
				dialogBuilder.a(R.string.yes_button,
								new OverwriteYesListener(this));
				dialogBuilder.b(R.string.no_button,
								new OverwriteNoListener(this));
				dialogBuilder.c();
			}
			else {
				save();				
			}
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, which reads layoutResId to inflate the view.
		selectLayout();
		super.onCreate(savedInstanceState);
		fileEdit = (EditText) findViewById(R.id.file_edit);
		fileEdit.setTypeface(Typeface.MONOSPACE);
		fileEdit.requestFocus();
		fileEdit.setOnEditorActionListener(new SaveEditorActionListener(this));
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);
		fileEdit.setText(fileContent);
		fileList.setOnItemClickListener(new FileItemClickListener(this));
        handler = new SaveHandler(this);
		// Save controls stay disabled until the first listing arrives (message 10 calls showList).
		showProgress();
		FtpLoginDialog lf = new FtpLoginDialog();
		lf.show(getFragmentManager(), "login");
		connectFtp();		
	}

	public void onNothingSelected(AdapterView parent) {
	}
	
}
