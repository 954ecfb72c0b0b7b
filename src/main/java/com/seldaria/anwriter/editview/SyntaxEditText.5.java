package com.seldaria.anwriter.editview;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;

import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.HtmlDocument;
import com.seldaria.anwriter.syntax.DocumentModel;
import com.seldaria.anwriter.syntax.EditorResources;
import java.util.ArrayList;
import java.util.HashMap;

public class SyntaxEditText extends View {

	public DocumentModel markerModel;

	protected EditInputConnection inputConnection;

	protected ArrayList<HtmlDocument> documents;

	protected int maxLinePos = 0;
	protected boolean modified=false;
	protected int textSize = 13;
	protected float lineHeight = 16;
	protected float charWidth = 16;
	protected int contentWidth = 0;
	protected int currentLine = 0; // working line
	protected int cursorPos = 0;

	// x offset of the cursor, kept while moving between lines
	protected int leftScroll2 = 0;

	protected StringBuffer currentLine2 = new StringBuffer();

	protected int textColor = Color.BLACK;
	protected int backgroundColor = Color.WHITE;

	protected int leftScroll = 0;
	protected int topScroll = 0;

	protected int scrollMargin = 3;

	protected int linesPerPage;

	protected HashMap<String, EditorResources> tokenStyles;

	protected HashMap<Integer, String> lineLabels;

	protected ArrayList<String> lines;
	protected ArrayList<Integer> lineStarts;
	protected ArrayList<InsertText> undoStack;
	protected ArrayList<InsertText> redoStack;
	protected ArrayList<InsertText> pendingEdits;
	protected CompletionPopup completionPopup;

	public void setCurrentLineText(String text) {

		if (text == null)
			return;
		if (currentLine >= lines.size())
			return;

		lines.set(currentLine, text);
		currentLine2.replace(0, currentLine2.length(), text);

		AppSettings.getInstance().getEditManager().notifyTextChanged(this);
		invalidate();
	}

	public void setCursorPos(int cp) {
		// The cursor is kept within 0 and the line length. Larger values go to the end of the
		// line.
		if (cp <= lines.get(getCurrentLineNum()).length()) {

			cursorPos = cp;

			if (cursorPos < 0)
				cursorPos = 0;
		} else {

			Log.v("anWriter cursor",
					"CURSOR!!!!!!!: position out of limits!!!!!!!!!!\n");

			cursorPos = lines.get(getCurrentLineNum()).length();
		}

		// Remembers the cursor's x offset so that moving up, down or by page keeps the same visual
		// column on lines of other lengths.
		leftScroll2 = visualWidth(cursorPos, getCurrentLineNum());
		scrollToCursorX(getCurrentLineNum(), getCursorPos());

		invalidate();
	}

	public void setDataFromDoc(HtmlDocument doc) {
		if (completionPopup.isShown())completionPopup.hide();
		markerModel.parse(doc.getText());

		// The limit of -1 keeps trailing empty strings, so text ending in a newline gets a final
		// empty line the cursor can move to.
		String[] textLines = doc.getText().split("\\n", -1);

		this.lines = new ArrayList<String>();
		this.lineStarts = new ArrayList<Integer>();

		this.wrapLines(textLines);
		// At least one line must exist so that index 0 is valid for the cursor calls below.
		if (lines.size() == 0) {
			lines.add("");
			lineStarts.add(new Integer(0));
		}
		if (lines.size() == 0) {
			lines.add("");
			lineStarts.clear();
			lineStarts.add(new Integer(0));

		}
		
		
		// The lines have to be rebuilt before this, because setCursorPos reads the current line's
		// length.
		this.setCurrentLine(passSecond(doc.cursorStart, doc.cursorEnd));
		this.setCursorPos(passColumn(doc.cursorStart, doc.cursorEnd));
		this.setLeftScroll(doc.leftScroll);
		this.setTopScroll(doc.topScroll);
		
		setCommands(doc.getCommands());
		
		if(doc.hasSelection())
		{
		this.beginSelection();
		updateSelection(doc.getSelectionStart(), doc.getSelectionEnd());
		}
		
		this.updateGutterWidth();
		invalidate();

	}

	public void setLeftScroll(int i) {

		// Only when the value is past both the longest line and the longest drawn line (plus the
		// margin) is it limited to the drawn width.
		if (i > (getMaxLineLength() + scrollMargin) * charWidth - (getWidth() - getLeftPadding())
				&& i > (getMaxDrawLineLength() + scrollMargin) * charWidth - (getWidth() - getLeftPadding())) {
			leftScroll = (int) ((getMaxDrawLineLength() + scrollMargin) * charWidth) - (getWidth() - getLeftPadding());
		} else if (i >= charWidth * 0.5)
			leftScroll = i;

		// Any value under one character width snaps to 0. With charWidth 16, a request of 10 gives
		// 0.
		if (leftScroll < charWidth || i < charWidth) {
			leftScroll = 0;
		}
	}

	public void setParser(DocumentModel markupL) {
		this.markerModel = markupL;
		this.markerModel.attach(this);
	}

	public void setScrollByLine(int tmpLine) {
		int tmpScroll = (int) (tmpLine * this.lineHeight);

		if (tmpScroll < getTopScroll()) {

			setTopScroll(tmpScroll);
		}

		// Uses two extra lines so the target line is fully visible above the bottom edge.
		tmpScroll = (int) ((tmpLine + 2) * this.lineHeight);
		if (tmpScroll > getTopScroll() + this.getHeight()) {

			this.setTopScroll(tmpScroll - this.getHeight());

		}
	}

	public void setText(String text) {

		if (inputConnection != null)
			inputConnection.resetComposing();

		if (completionPopup.isShown())completionPopup.hide();

		markerModel.parse(text);

		String[] textLines = text.split("\\n", -1);

		this.lines = new ArrayList<String>();

		this.wrapLines(textLines);
		if (lines.size() == 0)
			lines.add("");
		AppSettings.getInstance().getEditManager().notifyTextChanged(this);
		this.updateGutterWidth();
		invalidate();
		if (inputConnection != null)
		this.resetState();
	}

	public void setTextLineNums(ArrayList<Integer> ll) {
		this.lineStarts = ll;
	}

	public void setTextLines(ArrayList<String> ll2) {
		this.lines = ll2;
	}

	public void setTopScroll(int i) {

		int linesCount = getLinesCount();
		int t=0;
		if (completionPopup.isShown()){
			t = completionPopup.contentHeight;
		}

		// The limit lets the last line reach the top, plus the popup height while the popup is
		// shown. With lineHeight 16, 100 lines and no popup, the limit is 1584.
		if (i >= lineHeight * (linesCount - 1) + t)
			topScroll = t + (int) (lineHeight * (linesCount - 1));
		else if (i >= 0)
			topScroll = i;

		if (i < 0) {

			topScroll = 0;
		}
		if (topScroll < 0)
			topScroll = 0;
	}

	public void setTopScrollUnlimited(int i) {
		topScroll = i;
		if (i < 0) {
			topScroll = 0;
		}
	}

	/**
	 * The context must be an AppSettings instance.
	 */
	protected void notifyHost(){
		((AppSettings) getContext()).onEditorChanged();
	}

	public void clearUndoStack() {
		// Entries are detached from this view before the stack is cleared.
		for (int i = 0; i < undoStack.size(); i++) {
			undoStack.get(i).setOwner(null);
		}
		undoStack.clear();
	}

	public int moveToPreviousLine() {
		// While the completion popup is shown, the arrow keys move its selection instead of the
		// cursor.
		if(completionPopup.shown){
			completionPopup.updating=false;
			completionPopup.selectPrevious();
		}
		else {
			resetState();
			// The move is grouped as one batch edit so the input method sees a single update.
			inputConnection.beginBatchEdit();

			if (currentLine > 0) {

				hideCursor();


				setCurrentLine(getCurrentLineNum()-1);
				clampCursorToLine();
				// currentLine2 must mirror the current line's text and has to be refreshed after
				// every line change.
				currentLine2.replace(0, currentLine2.length(), lines.get(currentLine));

			}

			inputConnection.endBatchEdit();
		}
		return currentLine;
	}

	public int pageUp() {
		resetState();
		inputConnection.beginBatchEdit();

		if(completionPopup.shown)
			completionPopup.hide();

		// If fewer than a page of lines lie above, the move goes to the first line.
		if (currentLine > linesPerPage) {

			hideCursor();

			setCurrentLine(getCurrentLineNum() - linesPerPage);
		} else {
			hideCursor();
			setCurrentLine(0);
		}

		clampCursorToLine();
		currentLine2.replace(0, currentLine2.length(), lines.get(currentLine));
		inputConnection.endBatchEdit();
		return currentLine;

	}

	protected void clampCursorToLine() {
		if(currentLine<0)return;
		// Maps the remembered x offset to a column on the new line, capped at its length. For
		// example, if the offset matches column 12 and the new line has 5 characters, the cursor
		// goes to 5.
		cursorPos = columnAtX(leftScroll2,getCurrentLineNum()) > lines.get(currentLine).length() ? lines.get(currentLine).length()
				: columnAtX(leftScroll2,getCurrentLineNum());
		scrollToCursorX(getCurrentLineNum(),cursorPos);

	}

	public int pageDown() {
		resetState();
		inputConnection.beginBatchEdit();

		if(completionPopup.shown)
		{
			completionPopup.hide();
		}

		// If fewer than a page of lines lie below, the move goes to the last line.
		if (currentLine < lines.size() - linesPerPage) {

			hideCursor();

			setCurrentLine(getCurrentLineNum() + linesPerPage);
		}
		else {
			hideCursor();
			setCurrentLine(lines.size() - 1);

		}
		clampCursorToLine();
		currentLine2.replace(0, currentLine2.length(), lines.get(currentLine));
		inputConnection.endBatchEdit();
		return currentLine;

	}

	public int moveToNextLine() {
		if(completionPopup.shown){
			completionPopup.updating=false;
			completionPopup.selectNext();
		}
		else {

		resetState();
		inputConnection.beginBatchEdit();

		if (currentLine < lines.size() - 1) {


			hideCursor();
			setCurrentLine(getCurrentLineNum() + 1);

			clampCursorToLine();
			currentLine2.replace(0, currentLine2.length(), lines.get(currentLine));
		}

		inputConnection.endBatchEdit();
		}
		return currentLine;
	}

	/**
	 * used for checking spelling
	 */
	public class SpellCheckerListener implements
	SpellCheckerSession.SpellCheckerSessionListener {

		@Override
		public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] arg0) {

		}

		@Override
		public void onGetSuggestions(SuggestionsInfo[] arg0) {

			String text = "";

			for (int i = 0; i < arg0.length; i++) {

				
				int attr=arg0[i].getSuggestionsAttributes();
				
				Integer cookie=new Integer(arg0[i].getCookie());

					if(lineLabels.containsKey(cookie))
					{
					String tokenName=lineLabels.get(cookie);
					EditorResources st=tokenStyles.get(tokenName);
					// A token already marked 1 is not changed by later typo results. A typo sets 2
					// and adds suggestions to its list.
					if(((attr&SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO)!=0)&&
							(st.typo!=1)){
						
						st.typo=2;
						
					for(int j=0;j<arg0[i].getSuggestionsCount();j++)
					{
						text +="|"+arg0[i].getSuggestionAt(j);
						st.suggestions.add(arg0[i].getSuggestionAt(j));
					}
					}
					else {
						st.typo=1;
					}
					}

				
				text += i + " " + arg0[i].getCookie() + " "
						+ lineLabels.get(new Integer(arg0[i].getCookie()))
						+ " " + arg0[i].getSuggestionsAttributes() + " [";

				for (int j = 0; j < arg0[i].getSuggestionsCount(); j++) {

					text += "|" + arg0[i].getSuggestionAt(j);

				}

			}

			invalidate();

		}

	}

}
