package com.seldaria.anwriter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.seldaria.anwriter.pro.R;

import java.io.File;
import java.util.List;

/**
 * Lists every file under external storage whose extension is one of extensions, and returns the
 * picked one with the charset chosen in the spinner.
 */
public class FileBrowserActivity extends IntentKeys
{
	List<File> files;
	FileListAdapter adapter;
	Handler handler = new Handler(Looper.getMainLooper());
	ProgressDialog progressDialog;

	protected void chooseLayout()
	{
		layoutId = R.layout.filelistpro;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must run before super.onCreate, because IntentKeys.onCreate passes layoutId to
		// setContentView.
		chooseLayout();
		super.onCreate(savedInstanceState);
		// The list starts empty and the scan fills it later.
		adapter = new FileListAdapter(this, new File[0]);
		fileList = (ListView) findViewById(R.id.directoryListView);
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(new FilePickerItemClickListener(this));
		initViews();
		progressDialog = ProgressDialog.show(this, null, getString(R.string.file_scan));
		new FileScanThread(this).start();
	}

	/**
	 * Adds the files under dir with a known extension to list, going into subdirectories.
	 */
	void scanFiles(File dir, List<File> list)
	{
		// listFiles gives an empty array for an unreadable path or a plain file, so the loop needs
		// no null check.
		File[] entries = listFiles(dir.getPath());
		for (int i = 0; i < entries.length; i++)
		{
			if (entries[i].isDirectory())
			{
				scanFiles(entries[i], list);
			}//if
			else
			{
				for (int j = 0; j < extensions.length; j++)
				{
					// The match is case-sensitive and needs the dot. With extension "txt", "a.txt"
					// matches but "a.TXT" and "atxt" do not.
					if (entries[i].getName().endsWith("." + extensions[j]))
					{
						list.add(entries[i]);
						// Stops at the first match, so a file is added once even if two extensions
						// fit it, e.g. "gz" and "tar.gz" for "a.tar.gz".
						break;
					}//if
				}//for
			}//if
		}//for
	}

	void updateFileList(File[] files, FileListAdapter adapter)
	{
		adapter.clear();
		adapter.addAll(files);
	}
}
