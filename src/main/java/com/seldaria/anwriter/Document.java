package com.seldaria.anwriter;

import android.content.Context;

import com.seldaria.anwriter.editview.SyntaxEditText;
import com.seldaria.anwriter.regex.SyntaxParser;

import java.io.File;
import java.util.ArrayList;

/**
 * State for one open file: path, encoding, caret and scroll position, undo and redo stacks, and
 * bookmarks.
 */
public class Document {
	private String path;
	private String title;
	private String encoding;
	private boolean readOnly;
	public int line;
	public int column;
	public int lineCount;
	public int scrollTop;
	public SyntaxParser textBuffer;
	public String lineEnding;
	/**
	 * True while the text is as in its file: opening or saving the file sets it, an edit clears it.
	 */
	private boolean saved;
	private int cursor;
	private int scrollOffset;
	/**
	 * The editor's undo position in this document's edit actions: the last action done, -1 for none.
	 */
	private int undoPos=-1;
	private ArrayList undoStack;
	private ArrayList redoStack;
	private ArrayList bookmarks;
	/**
	 * This flag is set on its own and is independent of saved.
	 */
	private boolean modified=false;
	/**
	 * Text of the document as last synced from the editor or read from its file, with "\n" line
	 * breaks.
	 */
	private String text="";
	/**
	 * True while the document has never been written to its path.
	 */
	public boolean isNew=false;

	@Override
	public String toString() {
		return path+"\n"+line+" "+column+" top scroll:"+scrollTop;
	}
	
	public void setCursor(int c) {
		cursor=c;
	}
	
	/**
	 * Hands the editor's current lines to this document's parser, which was built for its path.
	 */
	public void applyText(SyntaxEditText e) {
		textBuffer.runTask(e.getTextLinesArray(), e);
	}

	public void setPath(String p) {
		path=p;
	}
	
	public void setUndoStack(ArrayList st) {
		undoStack=st;
	}

	/**
	 * The undo list of this document; the editor records its actions in it while it shows the document.
	 */
	public ArrayList getCommands() {
		return undoStack;
	}
	
	public void setModified(boolean m) {
		modified=m;
	}
	
	public boolean isModified(){
		return modified;
	}
	
	/**
	 * A new document starts writable, at line and column 0, with "\n" line endings and empty undo,
	 * redo and bookmark lists.
	 */
	public Document(String path,String title, String encoding,Context c) {
		this.path=path;
		this.title=title;
		this.setEncoding(encoding);
		readOnly=false;
		line=0;
		column=0;
		lineCount=0;
		scrollTop=0;
		lineEnding="\n";
		saved=false;
		textBuffer=new SyntaxParser(c,path);
		undoStack=new ArrayList();
		redoStack=new ArrayList();
		bookmarks=new ArrayList();
	}
	
	public Document(String path,String title, String encoding,boolean readonly,Context c) {
		this(path, title, encoding,c);
		readOnly=readonly;
	}

	public int getCursor() {
		return cursor;
	}
	
	public void setScrollOffset(int o) {
		scrollOffset=o;
	}

	public void setTitle(String _title) {
		title=_title;
	}
	
	public void setRedoStack(ArrayList st) {
		redoStack=st;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public void setUndoPos(int i) {
		undoPos=i;		
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}


	public ArrayList getBookmarks() {
		return bookmarks;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getUndoPos() {
		return undoPos;
	}

	public int getColumn() {
		return column;
	}


	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Returns only the last path element, e.g. "/sdcard/a/notes.txt" gives "notes.txt".
	 */
	public String getFileName() {
		File f=new File(path);
		return f.getName();
	}

	public String getPath() {
		return path;
	}

	/**
	 * The folder of the file, ending with "/", so that relative links resolve beside it.
	 */
	public String getDirectory() {
		return new File(path).getParent() + "/";
	}

	public String getTitle() {
		return title;
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean isSaved() {
		return saved;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	
}
