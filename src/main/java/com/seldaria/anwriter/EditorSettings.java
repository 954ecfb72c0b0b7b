package com.seldaria.anwriter;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;

import com.google.android.gms.ads.AdView;
import com.seldaria.anwriter.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the editor and the open documents. The values the user sets are kept in the
 * SharedPreferences given to the constructor; the open documents (text, cursor and scroll) in
 * SQLite through DocumentDbHelper, so that both come back on the next start.
 */
public class EditorSettings {

	/**
	 * Names of the syntax elements; the index of a name is its element id and its token colour
	 * index in every colour set.
	 */
	public static final String[] elementNames = new String[] {
		"text", "tag", "attribute", "value", "comment", "keyword",
		"string", "number", "symbol", "function", "variable", "special", "endtag"
	};

	/**
	 * String ids naming each token colour index
	 */
	public static int[] colorResIds = new int[] {
		R.string.color_name_text, R.string.color_name_tag, R.string.color_name_attribute,
		R.string.color_name_value, R.string.color_name_comment, R.string.color_name_keyword,
		R.string.color_name_string, R.string.color_name_number, R.string.color_name_symbol,
		R.string.color_name_function, R.string.color_name_variable, R.string.color_name_special,
		R.string.color_name_endtag
	};

	/**
	 * Default token colours, one per element id
	 */
	protected static final int[] defaultTokenColors = new int[] {
		Color.rgb(200, 200, 200), Color.rgb(86, 156, 214), Color.rgb(156, 220, 254),
		Color.rgb(206, 145, 120), Color.rgb(106, 153, 85), Color.rgb(197, 134, 192),
		Color.rgb(214, 157, 133), Color.rgb(181, 206, 168), Color.rgb(212, 212, 212),
		Color.rgb(220, 220, 170), Color.rgb(78, 201, 176), Color.rgb(255, 128, 64),
		Color.rgb(86, 156, 214)
	};

	/**
	 * These statics are shared by every editor and survive recreate for as long as the process
	 * lives.
	 */
	public static boolean viewOnlyMode = false;
	public static boolean rated = false;
	/**
	 * Read and cleared by the editor when the settings screen returns; it then resets the theme
	 * values and recreates.
	 */
	public static boolean themeChanged = false;
	public static boolean swapEnabled = true;
	public static boolean previewWarningPending = false;
	public static boolean showLineNumbers = true;

	public Context context;
	protected SharedPreferences prefs;
	protected boolean isPro = false;

	/**
	 * Salt of the licence policy's obfuscator
	 */
	protected byte[] keyBytes = new byte[20];

	public int defaultIndex, colorBlack, colorGrayDark, colorWhite, colorDark, colorMedium, colorDarker, colorDefault;
	public int iconOverflow, iconPlay, iconSwap;

	/**
	 * Read in the constructor and written back only by saveSettings.
	 */
	public boolean lightTheme, verbose, logErrors, monoSupport, dummyKeyboard, showPreview, showSwitch, lineWrap;
	/**
	 * Set by the editor view when the font's glyph widths differ, so it measures text instead of counting columns
	 */
	public boolean proportionalFont, fallbackChecked;
	/**
	 * Underline words the spell checker finds misspelt in plain text
	 */
	public boolean highlightWords;

	protected List<String> extraDirs = new ArrayList<String>();
	protected int[] titleResIds;
	protected int[] syntaxRawIds;
	protected String[][] fileExtensions;

	/**
	 * Colour table per file type: colorSets[type][element id]
	 */
	protected int[][] colorSets;
	protected Map<Integer, Integer>[] tokenColorMaps;

	/**
	 * saveDocuments and loadDocuments both use these column names, so they must match the table
	 * DocumentDbHelper makes.
	 */
	String dbName = "documents.db";
	int tabWidth = 4;
	String columnPath = "path", columnCodepage = "codepage", columnCurrentLine = "line", columnCursorPos = "cursor",
		columnTopScroll = "topscroll", columnLeftScroll = "leftscroll", columnIsSaved = "saved", columnText = "text",
		columnIsNew = "isnew", columnLineBreak = "linebreak";

	/**
	 * These are written to the preferences by their setters as soon as they change, not by
	 * saveSettings.
	 */
	protected int fontSize;
	protected String charset;
	protected String[] charsets;
	protected String lineSeparator;
	protected String lastDir;

	protected ArrayList<Document> documents = new ArrayList<Document>();
	/**
	 * -1 means no current document; getCurrentDocument gives null for any index outside the list.
	 */
	protected int currentIndex = -1;

	/**
	 * The two arrays are parallel: index i of the escaped form names line break i.
	 */
	protected static final String[] lineBreaks = new String[] {"\n", "\r\n"};
	protected static final String[] escapedLineBreaks = new String[] {"\\n", "\\r\\n"};

	public EditorSettings(SharedPreferences settingsPrefs, Context context) {
		this.prefs = settingsPrefs;
		this.context = context;
		lightTheme = prefs.getBoolean("lightTheme", false);
		verbose = prefs.getBoolean("verbose", false);
		logErrors = prefs.getBoolean("logErrors", false);
		monoSupport = prefs.getBoolean("monoSupport", true);
		dummyKeyboard = prefs.getBoolean("dummyKeyboard", false);
		showPreview = prefs.getBoolean("showPreview", true);
		showSwitch = prefs.getBoolean("showSwitch", true);
		lineWrap = prefs.getBoolean("lineWrap", false);
		fontSize = prefs.getInt("fontSize", 14);
		charset = prefs.getString("charset", "UTF-8");
		String stored = prefs.getString("charsets", "");
		// "".split would give one empty name, so an empty stored value becomes an empty array;
		// setCharsets joins the names with '\n'.
		charsets = stored.length() == 0 ? new String[0] : stored.split("\n");
		lineSeparator = prefs.getString("lineSeparator", "\n");
		lastDir = prefs.getString("lastDir", Environment.getExternalStorageDirectory().getPath());
		rated = prefs.getBoolean("rated", false);

		// These overridable hooks run inside the constructor, before a subclass's own field
		// initializers, so overrides must not rely on those fields.
		onCreate();
		onInit();
		onConfigure();

		// onConfigure must set fileExtensions: there is one colour set per file type, each its own
		// copy so types do not share changes.
		colorSets = new int[fileExtensions.length][];
		for (int i = 0; i < colorSets.length; i++) {
			colorSets[i] = defaultTokenColors.clone();
		}
	}

	/**
	 * Sets the theme colours and icons
	 */
	public void onCreate() {
		colorBlack = Color.BLACK;
		colorWhite = Color.WHITE;
		colorMedium = Color.DKGRAY;
		iconOverflow = R.drawable.ic_action_overflow;
		iconPlay = R.drawable.ic_action_play;
		iconSwap = R.drawable.ic_swap_horiz_circle;
	}

	/**
	 * Called when the editor pauses
	 */
	public void onPause() {
	}

	/**
	 * Adds storage directories to the search directories
	 */
	protected void onInit() {
	}

	/**
	 * Sets the supported file types
	 */
	protected void onConfigure() {
		titleResIds = new int[] {R.string.title_text};
		syntaxRawIds = new int[] {R.raw.syntax_text};
		fileExtensions = new String[][] {{"txt"}};
	}

	/**
	 * Reads the stored colour maps: map i holds every token colour of colorSets[i] with the
	 * colours the user set laid over them.
	 */
	public Map[] loadColorMaps() {
		// Key "color_i_k" holds the user's colour for element k of type i; without it the default
		// from colorSets is used.
		tokenColorMaps = new Map[colorSets.length];
		for (int i = 0; i < colorSets.length; i++) {
			tokenColorMaps[i] = new HashMap<Integer, Integer>();
			for (int k = 0; k < colorSets[i].length; k++) {
				tokenColorMaps[i].put(k, prefs.getInt("color_" + i + "_" + k, colorSets[i][k]));
			}
		}
		return tokenColorMaps;
	}

	public Map<Integer, Integer>[] getTokenColorMaps() {
		// Read at first use; saveSettings also reads through here, so it writes back stored or
		// default colours even when none were touched.
		if (tokenColorMaps == null) {
			loadColorMaps();
		}
		return tokenColorMaps;
	}

	/**
	 * Writes the settings that are changed by assignment to their fields
	 */
	public void saveSettings() {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("lightTheme", lightTheme);
		ed.putBoolean("verbose", verbose);
		ed.putBoolean("logErrors", logErrors);
		ed.putBoolean("monoSupport", monoSupport);
		ed.putBoolean("dummyKeyboard", dummyKeyboard);
		ed.putBoolean("showPreview", showPreview);
		ed.putBoolean("showSwitch", showSwitch);
		ed.putBoolean("lineWrap", lineWrap);
		ed.putBoolean("rated", rated);
		ed.putString("lastDir", lastDir);
		Map<Integer, Integer>[] maps = getTokenColorMaps();
		for (int i = 0; i < maps.length; i++) {
			for (Map.Entry<Integer, Integer> e : maps[i].entrySet()) {
				ed.putInt("color_" + i + "_" + e.getKey(), e.getValue());
			}
		}
		// commit writes synchronously, so the settings are stored before onPause returns.
		ed.commit();
	}

	/**
	 * Ads are not shown in this build: the ad view is left empty.
	 */
	public static void loadAd(AdView adView) {
	}

	public Document getCurrentDocument() {
		if (currentIndex < 0 || currentIndex >= documents.size()) {
			return null;
		}
		return documents.get(currentIndex);
	}

	public void setCurrentDocument(Document doc) {
		// A document not in the list gives -1, which means no current document.
		currentIndex = documents.indexOf(doc);
	}

	public List<Document> getDocuments() {
		// The live list is returned: callers add and remove documents through it.
		return documents;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String c) {
		charset = c;
		prefs.edit().putString("charset", c).commit();
	}

	public String[] getCharsets() {
		return charsets;
	}

	public void setCharsets(String[] c) {
		charsets = c;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < c.length; i++) {
			if (i > 0) b.append('\n');
			b.append(c[i]);
		}
		prefs.edit().putString("charsets", b.toString()).commit();
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int size) {
		fontSize = size;
		prefs.edit().putInt("fontSize", size).commit();
	}

	public String[] getLineBreaks() {
		return lineBreaks;
	}

	public String[] getEscapedLineBreaks() {
		return escapedLineBreaks;
	}

	public String getLineSeparator() {
		return lineSeparator;
	}

	public void setLineSeparator(String s) {
		lineSeparator = s;
		prefs.edit().putString("lineSeparator", s).commit();
	}

	/**
	 * External storage first, then the extra directories found by onInit
	 */
	public List<String> getSearchDirs() {
		List<String> dirs = new ArrayList<String>();
		// External storage always comes first.
		dirs.add(Environment.getExternalStorageDirectory().getPath());
		dirs.addAll(extraDirs);
		return dirs;
	}

	/**
	 * Folder of the current document, or the last folder used
	 */
	public String getCurrentDir() {
		Document doc = getCurrentDocument();
		// A path with no parent folder falls back to the last folder.
		if (doc != null && new File(doc.getPath()).getParent() != null) {
			return new File(doc.getPath()).getParent();
		}
		return lastDir;
	}

	public String getLastDir() {
		return lastDir;
	}

	public void setLastDir(String dir) {
		// Not written to the preferences until saveSettings runs.
		lastDir = dir;
	}

	/**
	 * Every supported extension, in file type order
	 */
	public String[] getAllExtensions() {
		List<String> all = new ArrayList<String>();
		for (String[] exts : fileExtensions) {
			for (String e : exts) {
				all.add(e);
			}
		}
		return all.toArray(new String[all.size()]);
	}

	public int[] getTitleResIds() {
		return titleResIds;
	}

	/**
	 * Writes the open documents, in order, and which one is current
	 */
	public void saveDocuments() {
		SQLiteDatabase db = new DocumentDbHelper(this, context).getWritableDatabase();
		// All rows are deleted and written again inside one transaction; if anything throws,
		// endTransaction without success rolls back and the rows before stay.
		db.beginTransaction();
		try {
			db.delete("documents", null, null);
			for (Document doc : documents) {
				ContentValues v = new ContentValues();
				v.put(columnPath, doc.getPath());
				v.put(columnCodepage, doc.getEncoding());
				v.put(columnCurrentLine, doc.line);
				v.put(columnCursorPos, doc.column);
				v.put(columnTopScroll, doc.scrollTop);
				v.put(columnLeftScroll, doc.getScrollOffset());
				v.put(columnIsSaved, doc.isSaved() ? 1 : 0);
				v.put(columnText, doc.getText());
				v.put(columnIsNew, doc.isNew ? 1 : 0);
				v.put(columnLineBreak, doc.lineEnding);
				// Rows are inserted in list order; loadDocuments reads them back ordered by _id.
				db.insert("documents", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		// Written after the documents and outside the transaction.
		prefs.edit().putInt("currentIndex", currentIndex).commit();
	}

	/**
	 * Reads the documents written by saveDocuments
	 */
	public void loadDocuments() {
		// Cleared first so a repeated load does not double the list.
		documents.clear();
		SQLiteDatabase db = new DocumentDbHelper(this, context).getReadableDatabase();
		Cursor c = db.query("documents", null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				Document doc = new Document(c.getString(c.getColumnIndex(columnPath)),
					new File(c.getString(c.getColumnIndex(columnPath))).getName(),
					c.getString(c.getColumnIndex(columnCodepage)), context);
				doc.line = c.getInt(c.getColumnIndex(columnCurrentLine));
				doc.column = c.getInt(c.getColumnIndex(columnCursorPos));
				doc.scrollTop = c.getInt(c.getColumnIndex(columnTopScroll));
				doc.setScrollOffset(c.getInt(c.getColumnIndex(columnLeftScroll)));
				doc.setSaved(c.getInt(c.getColumnIndex(columnIsSaved)) == 1);
				doc.setText(c.getString(c.getColumnIndex(columnText)));
				doc.isNew = c.getInt(c.getColumnIndex(columnIsNew)) == 1;
				doc.lineEnding = c.getString(c.getColumnIndex(columnLineBreak));
				documents.add(doc);
			}
		} finally {
			c.close();
			db.close();
		}
		// The stored index is clamped to the last document. Example: stored 5 with 3 documents
		// gives 2; with no rows it gives -1, no current document.
		currentIndex = Math.min(prefs.getInt("currentIndex", 0), documents.size() - 1);
	}
}
