package com.seldaria.anwriter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.seldaria.anwriter.pro.R;

import java.io.File;
import java.util.Arrays;

/**
 * Extra keys of the file screens, and their common base: reads the extras the editor sends, keeps
 * the current directory and the charset spinner.
 */
public class IntentKeys extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
	/**
	 * These values must match the keys the sending screens use; renaming a value loses that extra.
	 */
	public static final String FILE_NAME = "fileName";
	public static final String FILE_PATH = "filePath";
	public static final String TITLE = "title";
	public static final String CHARSET = "charset";
	public static final String SEARCH_DIRS = "searchDirs";
	public static final String CURRENT_DIR = "currentDir";
	public static final String EXTENSIONS = "extensions";
	public static final String ENCODING_KEY = "encoding";
	public static final String PATH_KEY = "path";
	public static final String FILE_TYPE_KEY = "fileType";
	public static final String FTP_PATH_KEY = "ftpPath";
	public static final String FTP_DATA_KEY = "ftpData";
	public static final String START_PATH_KEY = "startPath";
	public static final String ROOT_DIR_KEY = "rootDir";
	public static final String FILE_NAME_KEY = "ftpFileName";
	public static final String FILE_DATA_KEY = "ftpFileData";

	/**
	 * Order of remote lists: 0 by name, 1 by date.
	 */
	public static int sortMode = 0;

	/**
	 * Layout of the screen; subclasses set it before super.onCreate.
	 */
	protected int layoutId;

	String[] fileTypes;
	Spinner typeSpinner;
	String[] encodings;
	Spinner encodingSpinner;
	String[] parentPaths;
	String[] spinnerPaths;
	String currentPath;
	String startPath;
	String defaultFileName;
	String rootPath;
	String currentType;
	protected String[] extensions;
	protected String title;
	ListView fileList;
	ListView fileListView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// layoutId must be set by the subclass before this point; left at 0 it names no layout and
		// inflation fails.
		setContentView(layoutId);
		Intent intent = getIntent();
		// Any missing extra leaves its field null, and screens must allow for that.
		defaultFileName = intent.getStringExtra(FILE_NAME);
		startPath = intent.getStringExtra(FILE_PATH);
		title = intent.getStringExtra(TITLE);
		currentType = intent.getStringExtra(CHARSET);
		parentPaths = intent.getStringArrayExtra(SEARCH_DIRS);
		rootPath = intent.getStringExtra(CURRENT_DIR);
		extensions = intent.getStringArrayExtra(EXTENSIONS);
		// Runs after the shared extras are read, so an override can use them.
		initExtras();
	}

	/**
	 * Reads further extras a screen needs.
	 */
	protected void initExtras()
	{
	}

	protected void openCodepageChooser()
	{
		// Request code 1 is the one onActivityResult checks.
		startActivityForResult(new Intent(this, CodePageListActivity.class), 1);
	}

	/**
	 * Fills the charset spinner with the current charset and, last, the entry that opens the code
	 * page chooser.
	 */
	protected void initViews()
	{
		// Index 0 holds the current charset and the last index holds the entry that opens the
		// chooser. fileTypes and typeSpinner refer to the same array and spinner.
		encodings = new String[] {EditorActivity.getState().getCharset(), getString(R.string.add_codepage)};
		fileTypes = encodings;
		encodingSpinner = (Spinner) findViewById(R.id.encodingSpinner);
		typeSpinner = encodingSpinner;
		encodingSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, encodings));
		encodingSpinner.setOnItemSelectedListener(this);
	}

	protected void finishCreate()
	{
		initViews();
	}

	/**
	 * Entries of the directory path, directories and files sorted by name.
	 */
	File[] listFiles(String path)
	{
		File[] files = new File(path).listFiles();
		if (files == null)
		{
			files = new File[0];
		}//if
		// File.compareTo orders by path name, case-sensitively on Unix, so "B.txt" sorts before
		// "a.txt", with directories mixed among files.
		Arrays.sort(files);
		return(files);
	}

	/**
	 * Shows the entries of currentPath in list.
	 */
	void updateFileList(File[] files, AdapterView list)
	{
		list.setAdapter(new FileListAdapter(this, listFiles(currentPath)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1 is the code page chooser: a picked code page goes first in the charset spinner.
		if (requestCode == 1 && encodingSpinner != null)
		{
			if (resultCode == RESULT_OK && data != null && data.getStringExtra(ENCODING_KEY) != null)
			{
				// The chooser entry stays last and only two charsets are kept. From ["UTF-8",
				// chooser], picking "ISO-8859-1" gives ["ISO-8859-1", "UTF-8", chooser]; picking
				// "KOI8-R" next gives ["KOI8-R", "ISO-8859-1", chooser].
				encodings = new String[] {data.getStringExtra(ENCODING_KEY), encodings[0], encodings[encodings.length - 1]};
				fileTypes = encodings;
				encodingSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, encodings));
			}//if
			// Runs on cancel too, so the spinner leaves the chooser entry. A Spinner fires no
			// event when the same item is selected again, so staying on it would block the chooser
			// from being reopened.
			encodingSpinner.setSelection(0);
		}//if
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Only the last entry opens the chooser; position 0, set after a result, does not.
		if (parent == encodingSpinner && position == encodings.length - 1)
		{
			openCodepageChooser();
		}//if
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
