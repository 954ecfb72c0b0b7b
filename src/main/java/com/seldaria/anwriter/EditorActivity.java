package com.seldaria.anwriter;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;

import com.seldaria.anwriter.editview.SyntaxEditText;
import com.seldaria.anwriter.pro.PreviewHTMLActivityPro;
import com.seldaria.anwriter.pro.R;
import com.seldaria.anwriter.regex.SyntaxParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The editor: one editor view showing the current one of the open documents, a drawer listing
 * them, search and replace fields, and the view-only button. The edition (MainActivityPro) chooses
 * the layout, the settings object and the screens the menu opens.
 */
public abstract class EditorActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Settings and open documents, kept for the life of the process
	 */
	protected static EditorSettings state;

	/**
	 * The running editor
	 */
	private static EditorActivity instance;

	public SyntaxEditText editor;
	public EditText searchEditText;
	public EditText replaceEditText;
	public ImageView editViewButton;
	public TextView completionsView;
	public DocumentAdapter filesAdapter;
	protected ListView filesList;
	protected DrawerLayout drawerLayout;
	protected EditorDrawerToggle drawerToggle;
	public Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * True while the search field is being used
	 */
	public boolean searchMode = false;

	public boolean debugMode = false;

	/**
	 * Set when the licence check refused while the editor was not running in front
	 */
	private boolean licenceRefused = false;

	/**
	 * Element name to element id, made once
	 */
	private static Map<String, Integer> elementIds;

	public static EditorActivity getInstance() {
		return instance;
	}

	public static EditorSettings getState() {
		return state;
	}

	public static EditorSettings getDocumentManager() {
		return state;
	}

	protected abstract void initState();

	protected abstract void setEditorLayout();

	protected abstract void initAds();

	protected abstract void countAdTick();

	protected abstract void showPhpDialog();

	public abstract void showUnlicensedDialog();

	public abstract void openFileChooser();

	public abstract void saveFileAs(Document doc);

	public abstract void openSettings();

	public abstract void openHelp();

	protected abstract void openFileFtp();

	protected abstract void saveFileFtp();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;
		// initState must leave state set: the next lines dereference it, and all of this runs
		// before super.onCreate.
		initState();
		state.context = this;
		debugMode = state.logErrors;
		super.onCreate(savedInstanceState);

		// A recreated editor chains to the handler before the first editor's, not to that one.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		defaultExceptionHandler = handler instanceof EditorCrashHandler ? ((EditorCrashHandler) handler).editor.defaultExceptionHandler : handler;
		Thread.setDefaultUncaughtExceptionHandler(new EditorCrashHandler(this));

		setEditorLayout();
		editor = (SyntaxEditText) findViewById(R.id.editView);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		replaceEditText = (EditText) findViewById(R.id.replaceEditText);
		searchEditText.setOnEditorActionListener(new SearchActionListener(this));
		completionsView = (TextView) findViewById(R.id.completionsView);
		completionsView.setOnTouchListener(new CursorPlacementTouchListener(this));
		editViewButton = (ImageView) findViewById(R.id.editViewButton);
		// The icon shows the mode a tap leads to: the plain edit icon while view-only, the crossed
		// one while editing.
		editViewButton.setImageResource(EditorSettings.viewOnlyMode ? R.drawable.ic_mode_edit : R.drawable.ic_mode_edit_cross2);
		editViewButton.setOnClickListener(this);
		findViewById(R.id.findButton).setOnClickListener(this);
		findViewById(R.id.replaceButton).setOnClickListener(this);
		findViewById(R.id.replaceAllButton).setOnClickListener(this);

		filesList = (ListView) findViewById(R.id.filesListView);
		filesList.setOnItemClickListener(new ItemSelectListener(this));
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerToggle = new EditorDrawerToggle(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		initAds();

		// Documents are read from storage only when the process holds none, so a recreated editor
		// keeps the in-memory list.
		if (state.getDocuments().isEmpty()) {
			state.loadDocuments();
		}
		// Storage may hold no documents either; an empty editor always gets a fresh one.
		if (state.getDocuments().isEmpty()) {
			newDocument();
		} else {
			// Edit actions belong to the editor view that made them: a new view starts every history empty.
			for (Document doc : state.getDocuments()) {
				doc.getCommands().clear();
				doc.setUndoPos(-1);
			}
			editor.setDataFromDoc(state.getCurrentDocument());
			refreshFileAdapter();
			refreshUi();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run after the activity has restored its state, so the drawer indicator matches the
		// drawer's restored open or closed state.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Cleared before the call: if the editor is still not resumed, refuseLicence sets it again
		// for the next resume.
		if (licenceRefused) {
			licenceRefused = false;
			refuseLicence();
		}
	}

	/**
	 * The open documents and the settings are written on every pause, then the licence check is
	 * started again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The shown text goes into its document first, since saveDocuments writes only what the
		// documents hold.
		saveEditorState();
		state.saveDocuments();
		state.saveSettings();
		state.onPause();
	}

	/**
	 * Called when the licence check refused: the dialog is shown at once on the running editor,
	 * else when it comes back to the front.
	 */
	public void refuseLicence() {
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			// One dialog at a time: the check runs again on every pause.
			if (getSupportFragmentManager().findFragmentByTag("LicDialog") == null) {
				showUnlicensedDialog();
			}
		} else {
			licenceRefused = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle goes first so the home button opens the drawer instead of acting as up.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		int id = item.getItemId();
		if (id == R.id.openItem) {
			openFileChooser();
		} else if (id == R.id.saveItem) {
			onCtrlS();
		} else if (id == R.id.saveAsItem) {
			onCtrlShiftS(state.getCurrentDocument());
		} else if (id == R.id.ftpOpenItem) {
			openFileFtp();
		} else if (id == R.id.ftpSaveItem) {
			// Puts the editor's text into the current document before the FTP save starts.
			saveEditorState();
			saveFileFtp();
		} else if (id == R.id.settingsItem) {
			openSettings();
		} else if (id == R.id.helpItem) {
			openHelp();
		} else if (id == R.id.undoItem) {
			editor.undo();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.findButton) {
			findNext();
		} else if (id == R.id.replaceButton) {
			replaceCurrent();
		} else if (id == R.id.replaceAllButton) {
			replaceAll();
		} else if (id == R.id.editViewButton) {
			// Leaving view-only mode asks first; entering it needs no confirmation.
			if (EditorSettings.viewOnlyMode) {
				showViewModeDialog();
			} else {
				EditorSettings.viewOnlyMode = true;
				editViewButton.setImageResource(R.drawable.ic_mode_edit);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings and preview returns are handled whatever the result code, and even with no
		// data.
		if (requestCode == 3) {
			applySettings();
			if (EditorSettings.themeChanged) {
				EditorSettings.themeChanged = false;
				// The settings outlive the recreate: the changed theme's colours and icons are set again.
				state.onCreate();
				recreate();
			}
			return;
		}
		if (requestCode == editor.previewRequestCode) {
			// The preview chooser may have made another document the current one.
			editor.setDataFromDoc(state.getCurrentDocument());
			refreshFileAdapter();
			refreshUi();
			return;
		}
		// Every other request needs RESULT_OK and data.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 1) {
			openFile(data.getStringExtra(IntentKeys.PATH_KEY), pickCharset(data.getStringExtra(IntentKeys.FILE_TYPE_KEY)));
		} else if (requestCode == 2) {
			// Save-as always applies to the current document: its path, title and encoding change,
			// and a new parser is made for the new path.
			Document doc = state.getCurrentDocument();
			String path = data.getStringExtra(IntentKeys.PATH_KEY);
			doc.setPath(path);
			doc.setTitle(new File(path).getName());
			doc.setEncoding(pickCharset(data.getStringExtra(IntentKeys.FILE_TYPE_KEY)));
			doc.textBuffer = new SyntaxParser(this, path);
			state.setLastDir(new File(path).getParent());
			writeFile(doc);
			editor.setDataFromDoc(doc);
			refreshUi();
		} else if (requestCode == 6) {
			String charset = pickCharset(data.getStringExtra(IntentKeys.ENCODING_KEY));
			String name = data.getStringExtra(IntentKeys.FILE_NAME_KEY);
			// The name serves as both path and title; the bytes are decoded with the chosen
			// charset.
			Document doc = new Document(name, new File(name).getName(), charset, this);
			doc.isNew = true;
			addDocument(doc, new String(data.getByteArrayExtra(IntentKeys.FILE_DATA_KEY), Charset.forName(charset)));
		}
	}

	/**
	 * A missing or unsupported charset name falls back to the default charset.
	 */
	private String pickCharset(String charset) {
		if (charset != null && Charset.isSupported(charset)) {
			return charset;
		}
		return state.getCharset();
	}

	/**
	 * Opens a file in a new document, or shows its document when it is open already.
	 */
	public void openFile(String path, String charset) {
		// Paths are compared as exact strings; a match only switches to the document already open.
		for (int i = 0; i < state.getDocuments().size(); i++) {
			if (state.getDocuments().get(i).getPath().equals(path)) {
				switchToFile(i);
				return;
			}
		}
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		try {
			InputStream in = new FileInputStream(file);
			int read = 0;
			// read may return fewer bytes than asked, so the loop goes on until the array is full
			// or the stream ends.
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) break;
				read += n;
			}
			in.close();
		} catch (IOException e) {
			// On failure nothing is added and the last folder stays as it was.
			Toast.makeText(this, getString(R.string.file_cant_read) + path, Toast.LENGTH_SHORT).show();
			return;
		}
		state.setLastDir(file.getParent());
		Document doc = new Document(path, file.getName(), charset, this);
		// A document read straight from its file starts out saved.
		doc.setSaved(true);
		addDocument(doc, new String(bytes, Charset.forName(charset)));
	}

	/**
	 * Adds a document holding the given text (its line breaks made "\n", the first kind found kept
	 * as the document's line ending) and shows it.
	 */
	protected void addDocument(Document doc, String text) {
		// "\r\n" is tested before "\r", since every CRLF text also contains "\r"; text with
		// neither takes the line separator setting. Example: "a\r\nb\rc" gets "\r\n" and is held
		// as "a\nb\nc"; mixed endings are all written back as the one kept.
		doc.lineEnding = text.contains("\r\n") ? "\r\n" : text.contains("\r") ? "\r" : state.getLineSeparator();
		// "\r\n" must be replaced before lone '\r', else each CRLF would become two line breaks.
		doc.setText(text.replace("\r\n", "\n").replace('\r', '\n'));
		state.getDocuments().add(doc);
		switchToFile(state.getDocuments().size() - 1);
	}

	/**
	 * Opens an empty document named after the first free "newN.txt" in the current folder.
	 */
	public void newDocument() {
		// Names taken by open documents and by files on disk are both skipped. Example: new1.txt
		// open and new2.txt on disk gives new3.txt.
		String dir = state.getCurrentDir();
		int n = 1;
		while (isOpenOrExists(dir + "/new" + n + ".txt")) {
			n++;
		}
		Document doc = new Document(dir + "/new" + n + ".txt", "new" + n + ".txt", state.getCharset(), this);
		doc.isNew = true;
		addDocument(doc, "");
	}

	private boolean isOpenOrExists(String path) {
		for (Document d : state.getDocuments()) {
			if (d.getPath().equals(path)) return true;
		}
		return new File(path).exists();
	}

	/**
	 * Shows document i in the editor, after keeping the state of the one shown.
	 */
	public void switchToFile(int i) {
		// Nothing is kept when no document is current, as for the first document added.
		if (state.getCurrentDocument() != null) {
			saveEditorState();
		}
		state.setCurrentIndex(i);
		editor.setDataFromDoc(state.getCurrentDocument());
		refreshFileAdapter();
		refreshUi();
	}

	/**
	 * Closes the documents from index from to index to; an empty list gets a new document.
	 */
	public void closeFiles(int from, int to) {
		// The shown text is kept first, while the current index still points at its document.
		saveEditorState();
		// Both bounds are inclusive; removing from the top down keeps the lower indices valid.
		// Example: from 1 to 2 removes index 2, then 1.
		for (int i = to; i >= from; i--) {
			state.getDocuments().remove(i);
		}
		if (state.getDocuments().isEmpty()) {
			// With index -1 there is no current document, so newDocument's switchToFile keeps no
			// editor state and getCurrentDir falls back to the last folder.
			state.setCurrentIndex(-1);
			newDocument();
			return;
		}
		// The document after the closed range takes its place, or the last one. Example: closing 3
		// to 4 of 5 leaves 3 and selects index 2.
		state.setCurrentIndex(Math.min(from, state.getDocuments().size() - 1));
		editor.setDataFromDoc(state.getCurrentDocument());
		refreshFileAdapter();
		refreshUi();
	}

	/**
	 * Keeps the text, cursor and scroll of the document shown in the editor in that document.
	 */
	public void saveEditorState() {
		Document doc = state.getCurrentDocument();
		if (doc == null) {
			return;
		}
		// Documents hold "\n" line breaks only; the line ending is put back on write.
		doc.setText(editor.getText().replace("\r\n", "\n").replace('\r', '\n'));
		// Line and column go through the same mapping cursorOffset uses, so offsetOf can turn them
		// back into a text offset.
		doc.line = editor.mapOffset(editor.getCurrentLineNum());
		doc.column = editor.toCharOffset(editor.getCursorPos(), editor.getCurrentLineNum());
		doc.scrollTop = editor.getTopScroll();
		doc.setScrollOffset(editor.getLeftScroll());
	}

	/**
	 * Writes the document's text to its path in its charset and line ending.
	 */
	public boolean writeFile(Document doc) {
		// Only the current document is shown in the editor, so only it needs the editor's text
		// taken first.
		if (doc == state.getCurrentDocument()) {
			saveEditorState();
		}
		try {
			// An unsupported encoding name throws an IOException here and ends in the same toast.
			Writer out = new OutputStreamWriter(new FileOutputStream(doc.getPath()), doc.getEncoding());
			out.write(doc.getText().replace("\n", doc.lineEnding));
			out.close();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.file_cant_write) + doc.getPath(), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Marked saved and no longer new only after the write has succeeded.
		doc.setSaved(true);
		doc.isNew = false;
		refreshFileAdapter();
		Toast.makeText(this, getString(R.string.file_saved) + doc.getPath(), Toast.LENGTH_SHORT).show();
		return true;
	}

	public void prepareForPreview() {
		saveEditorState();
	}

	public void showPreview() {
		prepareForPreview();
		Intent i = new Intent(this, PreviewHTMLActivityPro.class);
		// The preview is given only the path; the key "filepath" must match the one the preview
		// reads.
		i.putExtra("filepath", state.getCurrentDocument().getPath());
		startActivity(i);
	}

	/**
	 * Takes the changed settings into the editor.
	 */
	protected void applySettings() {
		debugMode = state.logErrors;
		editor.initPaint();
		editor.setDataFromDoc(state.getCurrentDocument());
		editor.invalidate();
	}

	/**
	 * Shows the title of the current document and refreshes the action bar.
	 */
	public void refreshUi() {
		Document doc = state.getCurrentDocument();
		if (doc != null) {
			setTitle(doc.getFileName());
		}
		completionsView.setText(editor.getInsertionsText());
		completionsView.setVisibility(View.VISIBLE);
		supportInvalidateOptionsMenu();
	}

	public void refreshFileAdapter() {
		List<Document> docs = state.getDocuments();
		// The adapter gets the documents as an array copy, so every change to the list must be
		// followed by a call here.
		filesAdapter = new DocumentAdapter(this, docs.toArray(new Document[docs.size()]));
		filesList.setAdapter(filesAdapter);
	}

	public ListView getMenuList() {
		return filesList;
	}

	public void clearSearch() {
		searchMode = false;
	}

	public View getContextMenuButton() {
		return completionsView;
	}

	public void resetContextMenu() {
		completionsView.setText("");
	}

	public void openMenu() {
		((androidx.appcompat.widget.Toolbar) findViewById(R.id.action_bar)).showOverflowMenu();
	}

	public void onSelectionCleared() {
		supportInvalidateOptionsMenu();
	}

	public void updateSelectionMenu() {
		supportInvalidateOptionsMenu();
	}

	/**
	 * In view-only mode the editor takes no touch.
	 */
	public boolean isTouchBlocked() {
		return EditorSettings.viewOnlyMode;
	}

	public void showViewModeDialog() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.view_mode_message)
			.setPositiveButton(R.string.view_mode_leave, new ClearFlagOnClickListener(this))
			.setNegativeButton(R.string.view_mode_stay, new ClearFlagOnClickListener(this))
			.show();
	}

	public void loadAdRequest() {
	}

	public View getTextEditor() {
		return editor;
	}

	public List<Document> getDocuments() {
		return state.getDocuments();
	}

	public Document getCurrentDocument() {
		return state.getCurrentDocument();
	}

	/**
	 * Only HTML documents can be previewed.
	 */
	public boolean isPreviewable(Document doc) {
		// The test is case-sensitive: "PAGE.HTML" is not previewable.
		return doc.getFileName().endsWith(".html") || doc.getFileName().endsWith(".htm");
	}

	public String[][] getSyntaxExtensions() {
		return state.fileExtensions;
	}

	public int[] getSyntaxResources() {
		return state.syntaxRawIds;
	}

	public Map<String, Integer> getElementIds() {
		// Made once for the process: the id of a name is its index in EditorSettings.elementNames.
		if (elementIds == null) {
			elementIds = new HashMap<String, Integer>();
			for (int i = 0; i < EditorSettings.elementNames.length; i++) {
				elementIds.put(EditorSettings.elementNames[i], i);
			}
		}
		return elementIds;
	}

	public int[] getColors(int syntaxIndex) {
		// syntaxIndex must be below the number of file types, one colour set each.
		return state.colorSets[syntaxIndex];
	}

	public void onCtrlS() {
		Document doc = state.getCurrentDocument();
		// A new document has no file chosen yet, so saving goes through save-as.
		if (doc.isNew) {
			onCtrlShiftS(doc);
		} else {
			writeFile(doc);
		}
	}

	public void onCtrlShiftS(Document doc) {
		saveEditorState();
		saveFileAs(doc);
	}

	public void onCtrlO() {
		openFileChooser();
	}

	public void onCtrlN() {
		newDocument();
	}

	/**
	 * Both indices are inclusive, as in closeFiles.
	 */
	public void onCtrlW(int from, int to) {
		closeFiles(from, to);
	}

	public void onCtrlD() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}

	public void onCtrlF() {
		searchMode = true;
		searchEditText.requestFocus();
	}

	public void onCtrlP() {
		editor.openPreview();
	}

	/**
	 * Text offset of the cursor in the document's text.
	 */
	private int cursorOffset(String text) {
		return offsetOf(text, editor.mapOffset(editor.getCurrentLineNum()),
			editor.toCharOffset(editor.getCursorPos(), editor.getCurrentLineNum()));
	}

	private static int offsetOf(String text, int line, int column) {
		int offset = 0;
		for (int l = 0; l < line; l++) {
			offset = text.indexOf('\n', offset) + 1;
		}
		return offset + column;
	}

	/**
	 * Places the cursor at a text offset of the document's text.
	 */
	private void moveCursor(String text, int offset) {
		int line = 0;
		int lineStart = 0;
		for (int i = text.indexOf('\n'); i >= 0 && i < offset; i = text.indexOf('\n', i + 1)) {
			line++;
			lineStart = i + 1;
		}
		editor.setCurrentLine(editor.passSecond(offset - lineStart, line));
		editor.setCursorPos(editor.passColumn(offset - lineStart, line));
	}

	/**
	 * The search text, or null (with a toast) when it is empty.
	 */
	private String searchText() {
		String search = searchEditText.getText().toString();
		if (search.length() == 0) {
			Toast.makeText(this, R.string.search_empty, Toast.LENGTH_SHORT).show();
			return null;
		}
		return search;
	}

	/**
	 * Offset of the first match of search at or after from, going round to the start; -1 (with a
	 * toast) when there is none.
	 */
	private int indexOfMatch(String text, String search, int from) {
		int found = text.indexOf(search, from);
		if (found < 0) {
			// No match after the offset: search again from the start of the text.
			found = text.indexOf(search);
		}
		if (found < 0) {
			Toast.makeText(this, getString(R.string.search_not_found) + search, Toast.LENGTH_SHORT).show();
		}
		return found;
	}

	/**
	 * Selects the next match of the search text after the cursor, going round to the start.
	 */
	protected boolean findNext() {
		String search = searchText();
		if (search == null) {
			return false;
		}
		saveEditorState();
		String text = state.getCurrentDocument().getText();
		int found = indexOfMatch(text, search, cursorOffset(text));
		if (found < 0) {
			return false;
		}
		// An old selection is cleared so the new one is anchored at the match start.
		if (editor.isSelecting()) {
			editor.clearSelection();
		}
		moveCursor(text, found);
		editor.beginSelection();
		// The cursor ends after the match, so the next findNext starts past it instead of finding
		// the same match again.
		moveCursor(text, found + search.length());
		editor.invalidate();
		return true;
	}

	/**
	 * Replaces the match of the search text at or after the start of the selection (or the
	 * cursor), going round to the start, and places the cursor after the replacement.
	 */
	protected boolean replaceCurrent() {
		String search = searchText();
		if (search == null) {
			return false;
		}
		saveEditorState();
		String text = state.getCurrentDocument().getText();
		int from = cursorOffset(text);
		if (editor.isSelecting()) {
			// The lower of cursor and selection start is used, so a match just selected by
			// findNext, with the cursor at its end, is the one replaced.
			from = Math.min(from, offsetOf(text, editor.mapOffset(editor.getStartSelLine()),
				editor.toCharOffset(editor.getStartSelPos(), editor.getStartSelLine())));
		}
		int found = indexOfMatch(text, search, from);
		if (found < 0) {
			return false;
		}
		// The delete and the insert are batched into one edit.
		editor.beginBatch();
		replaceRange(text, found, found + search.length(), replaceEditText.getText().toString());
		editor.endBatch();
		editor.invalidate();
		return true;
	}

	/**
	 * Replaces every match of the search text.
	 */
	protected boolean replaceAll() {
		String search = searchText();
		if (search == null) {
			return false;
		}
		saveEditorState();
		String text = state.getCurrentDocument().getText();
		// Called only for its toast when the text holds no match.
		if (indexOfMatch(text, search, 0) < 0) {
			return false;
		}
		List<Integer> found = new ArrayList<Integer>();
		// Matches do not overlap: each search resumes after the previous match. Example: "aa" in
		// "aaa" is found only at 0. searchText never returns an empty string, so the loop always
		// advances.
		for (int i = text.indexOf(search); i >= 0; i = text.indexOf(search, i + search.length())) {
			found.add(i);
		}
		// From the last match back, so that the offsets of the earlier ones stay right; one undo step.
		editor.beginBatch();
		for (int k = found.size() - 1; k >= 0; k--) {
			replaceRange(text, found.get(k), found.get(k) + search.length(), replaceEditText.getText().toString());
		}
		editor.endBatch();
		editor.invalidate();
		return true;
	}

	/**
	 * Replaces the text from offset start to end of the given text, as the editor shows it, through
	 * the editor's own undoable actions, and leaves the cursor after the replacement.
	 */
	private void replaceRange(String text, int start, int end, String replace) {
		// Any selection is cleared so beginSelection anchors at start, not at an older anchor.
		if (editor.isSelecting()) {
			editor.clearSelection();
		}
		moveCursor(text, start);
		editor.beginSelection();
		moveCursor(text, end);
		editor.deleteSelection();
		editor.insertText(replace, editor.getCursorPos(), editor.getCurrentLineNum());
	}
}
