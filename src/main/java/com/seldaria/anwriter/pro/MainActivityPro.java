/*
 * Pro editor activity that redirects every screen it launches to the pro variant and keeps short
 * search and replace histories for the two input fields. Successful find and replace calls push
 * their strings onto most-recent-first lists capped at maxHistorySize. Each change is followed by
 * a rebuild of the field's dropdown adapter. onCreate loads the lists from this activity's
 * preferences, and onStop writes them back as sets. initState creates the ThemedEditorSettings
 * state that SettingsActivityPro later casts to. The options menu adds redo and sharing the saved
 * file through a content URI.
 */
package com.seldaria.anwriter.pro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.IntentKeys;
import com.seldaria.anwriter.MyFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MainActivityPro extends EditorActivity {
	
	protected int retryCount=0;
	
	public MainActivityPro() {
	}

	/**
	 * Both histories are trimmed from the tail to this size. The new entry is added at index 0
	 * first, so a sixth string pushes out the oldest one.
	 */
	public final int maxHistorySize=5;
	
	/**
	 * Most recent entries come first while the activity runs. They are stored as sets, so that
	 * order is not restored after a restart.
	 */
	protected List<String> searches = new ArrayList<String>();
	protected List<String> replaces = new ArrayList<String>();
	
	@Override
	protected void initAds() {
	}
	
	@Override
	protected void countAdTick() {
	}

	@Override
	protected void showPhpDialog() {
		
	}
	
	@Override
	public void showUnlicensedDialog()
	{
		UnlicensedDialog dialog = new UnlicensedDialog();
		dialog.show(getSupportFragmentManager(), "LicDialog");
	}
	
	/**
	 * A linear scan finds the string's index. A new string goes to the front, the list is trimmed
	 * and the dropdown is rebuilt. A known string is moved to the front without rebuilding the
	 * adapter. Example: with [a,b,c,d,e], "f" gives [f,a,b,c,d], and "c" gives [c,a,b,d,e]. Unlike
	 * the replace history, an empty string is not filtered out here.
	 */
	private void addSearchToHistory() {
		
		String search = searchEditText.getText().toString();
		
		boolean contains = false;
		int cindex = 0;
		
		// cindex is declared outside the loop so that, after the break, it still holds the
		// position to remove in the else branch.
		for ( cindex=0; cindex<searches.size(); cindex++ ) {
			if ( searches.get(cindex).equals(search) ) {
				contains = true;
				break;
			}
		}
		
		// if new search string
		if (!contains){
			
			searches.add(0,search);
			
			while (searches.size() > maxHistorySize) {
				searches.remove(searches.size()-1);
			}
			
			refreshSearchAdapter();
			
			
		}
		else {
			searches.remove(cindex);
			searches.add(0,search);
		}
	}
	
	@Override
	protected boolean findNext() {
		
		boolean result = super.findNext();
		
		if (result) {
			addSearchToHistory();
		}
		
		return result;
		
	}
	
	@Override
	protected boolean replaceCurrent() {
		
		boolean result = super.replaceCurrent();
		
		if ( result) {
			
			String replace = replaceEditText.getText().toString();
			
			if ( !replace.equals("") && !replaces.contains(replace)) {
				
				replaces.add(0, replace);
				
				while (replaces.size()>maxHistorySize) {
					replaces.remove(replaces.size()-1);
				}
				
				refreshReplaceAdapter();
				
			}
			
		}
		
		return result;
		
	}
	
	@Override
	protected boolean replaceAll() {
		
		boolean result = super.replaceAll();
		
		if ( result) {
			
			String replace = replaceEditText.getText().toString();
			
			if ( !replace.equals("") && !replaces.contains(replace)) {
				
				replaces.add(0, replace);
				
				while (replaces.size()>maxHistorySize) {
					replaces.remove(replaces.size()-1);
				}
				
				refreshReplaceAdapter();
				
			}
			
			addSearchToHistory();
		}
		
		return result;
		
	}
	
	@Override
	public void saveEditorState() {
		
		super.saveEditorState();
		
		SyntaxEditTextPro edit = (SyntaxEditTextPro) findViewById(R.id.editView);
		state.getCurrentDocument().setUndoPos(edit.getUndoPos());
	
	}
	
	/**
	 * These accessors cast the inherited fields, so the mainpro layout must supply a
	 * SyntaxEditTextPro and two AutoCompleteTextViews.
	 */
	public SyntaxEditTextPro getEditorView() {
		return (SyntaxEditTextPro) editor;
	}
	
	public AutoCompleteTextView getSearchField() {
		return (AutoCompleteTextView) searchEditText;
	}
	
	public AutoCompleteTextView getReplaceField() {
		return (AutoCompleteTextView) replaceEditText;
	}
	
	/**
	 * The adapter is built from a fresh array copy of the list. Later changes to searches only
	 * show up in the dropdown after this is called again.
	 */
	public void refreshSearchAdapter() {
		

		ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_dropdown_item_1line, searches.toArray(new String[searches.size()]));
		getSearchField().setAdapter(adapter);
		
	}
	
	public void refreshReplaceAdapter() {
		

		ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_dropdown_item_1line, replaces.toArray(new String[replaces.size()]));
		getReplaceField().setAdapter(adapter);
		
	}
	
	@Override
	public void saveFileAs(Document doc) {
		
		Intent intent = new Intent( this, FilesSaveActivityPro.class);
		intent.putExtra(IntentKeys.FILE_NAME, doc.getFileName());
		intent.putExtra(IntentKeys.FILE_PATH, doc.getPath());
		intent.putExtra(IntentKeys.TITLE, doc.getTitle());
		intent.putExtra(IntentKeys.CHARSET, state.getCharset());
		intent.putExtra(IntentKeys.SEARCH_DIRS, state.getSearchDirs().toArray(new String[state.getSearchDirs().size()]));
		intent.putExtra(IntentKeys.CURRENT_DIR, state.getCurrentDir());
		intent.putExtra(IntentKeys.EXTENSIONS, state.getAllExtensions());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 2);
		
	}
	
	@Override
	protected void setEditorLayout() {
		setContentView(R.layout.mainpro);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// getPreferences gives a file private to this activity, and onStop and initState use the
		// same file. The empty TreeSet default covers the first launch.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		searches.addAll(prefs.getStringSet("searches", new TreeSet<String>() /* default*/));
		replaces.addAll(prefs.getStringSet("replaces", new TreeSet<String>() /* default*/));

		// A threshold of 1 makes the suggestions drop down after a single typed character.
		getSearchField().setThreshold(1);
		getReplaceField().setThreshold(1);
		
		refreshSearchAdapter();
		refreshReplaceAdapter();
		
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.action_bar_menu_pro, menu);
        return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		

		// The base handler runs for every item, and its result is returned unchanged. The redo and
		// send branches below only add behaviour.
		boolean result = super.onOptionsItemSelected(item);
		
		if ( item.getItemId() == R.id.redoItem) {
			SyntaxEditTextPro edit = getEditorView();
			edit.redo();
		}
		else if ( item.getItemId() == R.id.sendToItem) {
			
			Document doc = EditorActivity.getState().getCurrentDocument();
			
			// Sharing needs a saved, writable document on disk. The file is exposed through the
			// provider authority packageName + ".fileprovider", and read permission is granted to
			// the receiver. Any exception, such as a path outside the provider's configured roots,
			// ends in the send_cant toast.
			if( !doc.isReadOnly() && doc.isSaved() ) {
				try {
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("text/plain");
					send.putExtra(Intent.EXTRA_STREAM, MyFileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(doc.getPath())));
					send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(send, ""));
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.send_cant), Toast.LENGTH_SHORT).show();
				}
			}
			else {
				Toast.makeText(this, getString(R.string.send_save), Toast.LENGTH_SHORT).show();
			}
			
		}
		
		return result;
		
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onStop() {

		// The lists are copied into TreeSets, so they are stored in sorted order with no
		// duplicates. commit writes synchronously before onStop returns.
		super.onStop();

	    SharedPreferences.Editor ed = getPreferences(Context.MODE_PRIVATE).edit();
	    
	    Set<String> searchesSet = new TreeSet<String>();
	    Set<String> replacesSet = new TreeSet<String>();
	    
	    searchesSet.addAll(searches);
	    
	    ed.putStringSet("searches", searchesSet);
	    
	    replacesSet.addAll(replaces);
	    
	    ed.putStringSet("replaces", replacesSet);
	    
	    ed.commit();
	    
	}
	
	@Override
	protected void saveFileFtp() {
		Document doc = getState().getCurrentDocument();

		Intent intent = new Intent(this, FTPSaveActivityPro.class);
		intent.putExtra(IntentKeys.FILE_NAME, doc.getFileName());
		intent.putExtra(IntentKeys.FILE_PATH, doc.getPath());
		intent.putExtra(IntentKeys.TITLE, doc.getTitle());
		intent.putExtra(IntentKeys.CHARSET, state.getCharset());
		intent.putExtra(IntentKeys.SEARCH_DIRS, state.getSearchDirs().toArray(
				new String[state.getSearchDirs().size()]));
		intent.putExtra(IntentKeys.CURRENT_DIR, state.getCurrentDir());
		intent.putExtra(IntentKeys.EXTENSIONS, state.getAllExtensions());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 5);
	}
	
	@Override
	protected void openFileFtp() {
		Document doc = getState().getCurrentDocument();
		Intent intent = new Intent(this, FTPOpenActivityPro.class);
		intent.putExtra(IntentKeys.TITLE, doc.getTitle());
		intent.putExtra(IntentKeys.CHARSET, state.getCharset());
		intent.putExtra(IntentKeys.SEARCH_DIRS, state.getSearchDirs().toArray(
				new String[state.getSearchDirs().size()]));
		intent.putExtra(IntentKeys.EXTENSIONS, state.getAllExtensions());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 6);
	}
	
	@Override
	public void openHelp() {
		
		Intent intent = new Intent( this, HelpActivityPro.class );
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 4);
		
	}
	
	@Override
	public void openFileChooser() {
		Intent intent = new Intent(this, FilesOpenActivityPro.class);
		intent.putExtra(IntentKeys.FILE_NAME, state.getLastDir());
		intent.putExtra(IntentKeys.FILE_PATH, state.getLastDir());
		intent.putExtra(IntentKeys.TITLE, state.getCharset());
		intent.putExtra(IntentKeys.CHARSET, state.getCharset());
		intent.putExtra(IntentKeys.SEARCH_DIRS, state.getSearchDirs().toArray(
				new String[state.getSearchDirs().size()]));
		intent.putExtra(IntentKeys.EXTENSIONS, state.getAllExtensions());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void openSettings() {
		Intent intent = new Intent(this, SettingsActivityPro.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 3);	
	}
	
	@Override
	protected void initState()
	{
		
		if (state==null)
			state = new ThemedEditorSettings(getPreferences(Context.MODE_PRIVATE), this);
		
		if (state.lightTheme) {
			Log.v("anWriter theme", "Try to apply white theme");
			setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
		}
		
	}
	
}
