package com.seldaria.anwriter.editview;

import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.seldaria.anwriter.AppPrefs;
import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.EditorItem;
import com.seldaria.anwriter.action.EditAction;
import java.util.ArrayList;
import java.util.List;

public class SyntaxEditText extends View
{
	protected ArrayList<EditorItem> editorItems;
	protected boolean optionFlag = false;
	protected int tabWidth = 4;
	protected int textSize = 13;
	protected int defaultTextSize = 13;
	protected float offsetX = 0.0F;
	protected int startLine = 0;
	protected int batchDepth = 0;
	protected boolean batchEditing = false;
	int markedLine;
	protected boolean composing;
	public boolean isReadOnly;
	protected ArrayList<String> lines;
	protected ArrayList<Integer> lineStarts;
	protected ArrayList<TextSpan> spans;
	protected ArrayList<TextSpan> pendingSpans;
	protected ArrayList<TextSpan> extraSpans;
	protected List<EditAction> editActions;
	protected CompletionPopup completionPopup;

	// Bridges the input method to the editor's line model, turning IME edits into edit actions.
	protected class EditInputConnection extends BaseInputConnection
	{
		protected int anchor = 0;
		protected int composingStart = 0;
		protected int composingEnd = 0;
		protected int composeLine = -1;
		protected int composeEndLine = -1;
		protected EditAction lastAction;
		protected int counter = 0;
		protected boolean committing = false;
		protected boolean finishing = false;

		protected boolean batchEdit = false;
		protected boolean batching = false;

		protected int composeCount = 0;

		protected boolean pendingCursorMove = false;

		public void resetComposition()
		{
			// Drops all nesting so the next edit starts a fresh batch, and moves any open
			// composing action onto the undo list.
			completionPopup.updating = false;
			batchDepth = 0;
			batchEdit = false;
			committing = false;
			composingStart = -1;
			composingEnd = -1;
			if (lastAction != null)
			{
				addCommand(lastAction);
				lastAction = null;
			}
			updateImeSelection();
		}

		@Override
		public boolean commitCompletion(CompletionInfo text)
		{
			return super.commitCompletion(text);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			beginBatchEdit();
			beginBatch();
			deleteBeforeCursor();

			// While batchEditing, a commit ends the composition and removes the selection without
			// inserting the text.
			if (batchEditing)
			{
				resetComposition();

				endBatch();
				deleteSelection();
				resetState();

				return true;
			}

			composing = false;

			// The IME sees the current line with a leading "\n" when it is not the first line, so
			// composing offsets arrive one higher than the line's columns.
			if (getCurrentLineNum() > 0)
			{
				if (composingStart > 0) composingStart--;
				if (composingEnd > 0) composingEnd--;
			}

			if (composingEnd - composingStart > 0)
			{
				EditAction action;
				if (AppSettings.getInstance().lineWrap)
				{
					int startNum = getCurrentLineNum();
					int startPos = composingStart;
					int endNum = getCurrentLineNum();
					int endPos = composingEnd;
					int compLine = getCurrentLineNum();

					// With line wrap, consecutive rows sharing a lineStarts value are one logical
					// line; walk back to its first row so offsets count from there.
					while ((startNum > 0) &&
							(lineStarts.get(startNum - 1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()))
					{
						startNum--;
					}

					int wrapStart = startNum;
					// Turns a flat offset into a row and column. For rows of lengths 5 and 5,
					// offset 7 becomes the second row, column 2; offset 5 stays on the first row
					// at column 5 because the test is strict.
					while ((startNum <= getCurrentLineNum()) &&
							(startPos > lines.get(startNum).length()))
					{
						startPos -= lines.get(startNum).length();
						startNum++;
					}

					// The end offset is measured from the same first row as the start, not from
					// where the start search stopped.
					endNum = wrapStart;
					while ((endNum <= getCurrentLineNum()) &&
							(endPos > lines.get(endNum).length()))
					{
							endPos -= lines.get(endNum).length();
							endNum++;
					}

					action = new RangeEdit(startNum, startPos, endNum, endPos);
				}
				else
				{
					action = new RangeEdit(getCurrentLineNum(), composingStart, getCurrentLineNum(), composingEnd);
				}
				action.apply();
				// committing is set only when setComposingRegion got a non-empty region, so only
				// that replacement is recorded for undo.
				if (committing)
				{
					addCommand(action);
					committing = false;
				}
			}
			composingStart = 0;
			composingEnd = 0;
			lastAction = null;

			// Enter while the completion popup is shown picks the selected item instead of
			// inserting a newline.
			if (completionPopup.shown
					&& text.toString().equals("\n"))
			{
				resetComposition();

				endBatch();

				completionPopup.applySelection();

				return true;
			}
			else if (text.toString().equals(""))
			{
				endBatch();
				endBatchEdit();
				return true;
			}

			InsertText textAction = new InsertText(getCurrentLineNum(), getCursorPos(), text.toString());
			textAction.apply();

			addCommand(textAction);

			// Records the inserted range in the IME's offsets, shifted by one for the leading "\n"
			// on lines after the first.
			composeLine = getCursorPos();
			composeEndLine = getCursorPos() + text.length();
			if (getCurrentLineNum() > 0)
			{
				composeLine++;
				composeEndLine++;
			}

			if (applyCompletion(text.toString()))
			{
				endBatch();
				return true;
			}

			endBatch();

			if (completionPopup.shown)
				completionPopup.updateItems();

			endBatchEdit();
			return true;
		}

		public ExtractedText buildExtractedText()
		{
			ExtractedText extractedText = new ExtractedText();
			String text;

			int cursorPos = getCursorPos();
			if (getCurrentLineNum() > 0)
			{
				text = "\n" + getCurrentLine().substring(0, cursorPos);
				cursorPos++;
			}
			else
				text = getCurrentLine().substring(0, cursorPos);

			if (AppSettings.getInstance().lineWrap)
			{
				int firstLine = getCurrentLineNum();
				int curLine = getCurrentLineNum();

				// Rebuilds the text from every wrapped row before the cursor. Rows "abc" and "de"
				// with the cursor at 1 give "abcd" and cursor 4, then "\n" and cursor 5 if an
				// earlier logical line exists.
				text = getCurrentLine().substring(0, getCursorPos());
				cursorPos = getCursorPos();
				while ((--curLine >= 0) && (lineStarts.get(curLine).intValue() == lineStarts.get(firstLine).intValue()))
				{
					text = lines.get(curLine) + text;
					cursorPos += lines.get(curLine).length();
				}

				if (curLine >= 0)
				{
					text = "\n" + text;
					cursorPos ++;
				}
			}

			extractedText.startOffset = 0;
			extractedText.text = text;
			extractedText.partialEndOffset = cursorPos;
			extractedText.partialStartOffset = 0;
			extractedText.selectionStart = cursorPos;

			return extractedText;
		}

		@Override
		public boolean deleteSurroundingText(int leftLength, int rightLength)
		{

			beginBatchEdit();
			if (batchEditing)
			{
				resetComposition();

				deleteSelection();
				resetState();

				return true;
			}

			// An active composition is undone before the deletion is applied.
			if (composing)
				undo();

			if (leftLength > 0)
			{
				if (isSelecting())
					deleteSelection();

				EditAction action;
				if (AppSettings.getInstance().lineWrap)
				{
					// The deletion reaches into earlier wrapped rows. With the cursor at 2 and a
					// previous row of length 5, leftLength 4 leaves 2 to take from that row, so
					// the range starts at column 3.
					if (leftLength > getCursorPos())
					{
						int leftLine = getCurrentLineNum();
						int startPos = 0;
						int curLength = leftLength - getCursorPos();

						while ((leftLine > 0) && (lineStarts.get(leftLine - 1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()))
						{
							leftLine--;
							if (curLength > lines.get(leftLine).length())
							{
								curLength -= lines.get(leftLine).length();
							}
							else
							{

								startPos = lines.get(leftLine).length() - curLength;
								break;
							}
						}

						// No earlier wrapped row and cursor at column 0, so DeleteAction handles
						// the deletion from the line start.
						if (leftLine == getCurrentLineNum() &&
								getCursorPos() == 0)
						{
							DeleteAction delAction = new DeleteAction(getCurrentLineNum(), getCursorPos(), leftLength);
							action = delAction;
							delAction.apply();
							addCommand(delAction);
						}
						else
						{
							action = new RangeEdit(leftLine, startPos, getCurrentLineNum(), getCursorPos());
							action.apply();
							addCommand(action);
						}
					}
					else
					{
						DeleteAction delAction = new DeleteAction(getCurrentLineNum(), getCursorPos(), leftLength);
						action = delAction;
						delAction.apply();
						addCommand(delAction);
					}
				}
				else
				{
					DeleteAction delAction = new DeleteAction(getCurrentLineNum(), getCursorPos(), leftLength);
					action = delAction;
					delAction.apply();
					addCommand(delAction);
				}
			}

			if (rightLength > 0)
			{
				int curRightLength = rightLength;
				// Forward deletion is clamped to the end of the current line and never crosses
				// into the next one.
				if (getCursorPos() + rightLength > lines.get(getCurrentLineNum()).length())
					curRightLength = lines.get(getCurrentLineNum()).length() - getCursorPos();

				EditAction action = new RangeEdit(getCurrentLineNum(), getCursorPos(), getCurrentLineNum(), getCursorPos() + curRightLength);
				action.apply();
				addCommand(action);
			}

			endBatchEdit();

			return true;
		}

		@Override
		public boolean endBatchEdit()
		{
			// The depth never goes below zero; pending work is flushed only when the outermost
			// batch closes.
			if (batchDepth > 0) batchDepth --;

			if (batchDepth > 0)
				batchEdit = true;
			else
				flushBatch();

			return true;
		}

		@Override
		public boolean finishComposingText()
		{
			beginBatchEdit();
			composingStart = -1;
			composingEnd = -1;
			committing = false;
			pendingCursorMove = false;
			if (lastAction != null)
			{
				addCommand(lastAction);
				lastAction = null;
			}

			if (composing)
			{
				composing = false;
				return true;
			}

			endBatchEdit();
			return true;
		}

		@Override
		public int getCursorCapsMode(int reqModes)
		{
			// No caps mode is reported, so the IME gets no auto-capitalisation hint from here.
			return 0;
		}

		@Override
		public Editable getEditable()
		{
			int cursorPos = getCursorPos();
			String text;

			if (getCurrentLineNum() > 0)
				text = "\n" + getCurrentLine().substring(0, cursorPos);
			else
				text = getCurrentLine().substring(0, cursorPos);

			if (AppSettings.getInstance().lineWrap)
			{
				int firstLine = getCurrentLineNum();
				int curLine = getCurrentLineNum();

				cursorPos = getCursorPos();
				text = getCurrentLine().substring(0, getCursorPos());
				while ((--curLine >= 0) && (lineStarts.get(curLine).intValue() == lineStarts.get(firstLine).intValue()))
				{
					text = lines.get(curLine) + text;
					cursorPos += lines.get(curLine).length();
				}

				if (curLine >= 0)
				{
					text = "\n" + text;
				}
			}

			return Editable.Factory.getInstance().newEditable(text);
		}

		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request,
				int flags)
		{
			// A monitoring request marks batching so later changes are reported to the IME.
			if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0)
			{
				batching = true;
			}

			ExtractedText extractedText = new ExtractedText();


			composeCount = request.token;

			int cursorPos = getCursorPos();
			if (getCurrentLineNum() > 0)
			{
				extractedText.text = "\n" + getCurrentLine();
				cursorPos ++;
			}
			else
			{
				extractedText.text = getCurrentLine();
			}

			if (AppSettings.getInstance().lineWrap)
			{
				int firstLine = getCurrentLineNum();
				int curLine = getCurrentLineNum();

				cursorPos = getCursorPos();
				extractedText.text = getCurrentLine();
				while ((--curLine >= 0) && (lineStarts.get(curLine).intValue() == lineStarts.get(firstLine).intValue()))
				{
					extractedText.text = lines.get(curLine) + extractedText.text;
					cursorPos += lines.get(curLine).length();
				}

				if (curLine >= 0)
				{
					extractedText.text = "\n" + extractedText.text;
					cursorPos ++;
				}
			}

			extractedText.startOffset = 0;
			extractedText.partialEndOffset = composingEnd;
			extractedText.partialStartOffset = composingStart;
			extractedText.selectionStart = cursorPos;
			extractedText.selectionEnd = cursorPos;

			return extractedText;
		}

		@Override
		public CharSequence getSelectedText(int flags)
		{
			return null;
		}

		@Override
		public CharSequence getTextAfterCursor(int n, int flags)
		{

			if (AppSettings.getInstance().lineWrap)
			{
				Log.v("anWriter", "Text after cursor: returning emty string bc isLineWrap activated");
				return "";

			}

			isReadOnly = false;

			String result = "";

			try
			{
				String after = lines.get(getCurrentLineNum()).substring(getCursorPos());
				if (after.length() > n)
				{
					after.substring(0, n);
				}
			}
			catch (Exception exception)
			{
				AppPrefs.getInstance().report("text before cursor exception");
			}

			return result;
		}

		@Override
		public CharSequence getTextBeforeCursor(int n, int flags)
		{
			isReadOnly = false;

			String result = "";

			try
			{

				if (getCursorPos() > lines.get(getCurrentLineNum()).length())
				{
					setCursorPos(lines.get(getCurrentLineNum()).length() - 1);
					return "";
				}
				else if (getCursorPos() - n >= 0)
				{
					result = lines.get(getCurrentLineNum()).substring(getCursorPos() - n, getCursorPos());
				}
				else if (AppSettings.getInstance().lineWrap)
				{
					int firstLine = getCurrentLineNum();
					int curLine = getCurrentLineNum();
					int curN = n - getCursorPos();

					result = lines.get(getCurrentLineNum()).substring(0, getCursorPos());

					while ((curLine > 0) && (lineStarts.get(curLine - 1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()))
					{
						curLine--;
						if (curN > lines.get(curLine).length())
						{
							result = lines.get(curLine) + result;
							curN -= lines.get(curLine).length();
						}
						else
						{
							result = lines.get(curLine).substring(lines.get(curLine).length() - curN) + result;
							break;
						}
					}

					if (curLine > 0)
						result = "\n" + result;
					if (n > result.length())
						n = result.length();
					result = result.substring(result.length() - n, result.length());
				}
				else if (getCurrentLineNum() > 0)
					result = "\n" + lines.get(getCurrentLineNum()).substring(0, getCursorPos());
				else
					result = lines.get(getCurrentLineNum()).substring(0, getCursorPos());

			}
			catch (Exception exception)
			{
				result = "";
				AppPrefs.getInstance().report("text before cursor exception");
			}

			return result;
		}

		@Override
		public boolean performEditorAction(int actionCode)
		{
			resetComposition();

			beginBatchEdit();
			boolean result = super.performEditorAction(actionCode);
			endBatchEdit();

			return result;
		}


		@Override
		public boolean requestCursorUpdates(int cursorUpdateMode)
		{
			return super.requestCursorUpdates(cursorUpdateMode);
		}

		@Override
		public boolean setComposingRegion(int start, int end)
		{
			beginBatchEdit();

			if ((start < 0) || (end < 0))
			{
				resetComposition();
				resetState();
				return true;
			}

			// curPos adds up the earlier wrapped rows of this logical line, so the cursor can be
			// compared with the IME's flat offsets.
			int pos = getCurrentLineNum();
			int curPos = 0;
			if (AppSettings.getInstance().lineWrap)
			{
				while ((pos > 0) && (lineStarts.get(pos - 1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()))
				{
					curPos += lines.get(pos - 1).length();
					pos--;
				}
			}

			// Start or end past the cursor means the region lies ahead of it; the minus one skips
			// the leading "\n" on lines after the first.
			if ((getCurrentLineNum() > 0) &&
					(((start - 1) > (getCursorPos() + curPos)) ||
					((end - 1) > (getCursorPos() + curPos))))
			{
				pendingCursorMove = true;
			}
			else if ((getCurrentLineNum() == 0) &&

					((start > getCursorPos()) ||
					(end > getCursorPos())))
			{
				pendingCursorMove = true;
			}
			else
			{
				pendingCursorMove = false;
			}

			if (start < 0)
				start = 0;
			if (end < 0)
				end = 0;
			if (lastAction != null)
			{
				addCommand(lastAction);
				lastAction = null;
			}

			composingStart = start;
			composingEnd = end;

			// The IME may pass the bounds in either order; store them with start not after end.
			if (end < start)
			{
				composingStart = end;
				composingEnd = start;
			}

			// Without wrap the region is capped at the line length plus one, the extra one being
			// the leading "\n".
			if (AppSettings.getInstance().lineWrap == false &&
					(composingEnd > lines.get(getCurrentLineNum()).length() + 1))
			{
				composingEnd = lines.get(getCurrentLineNum()).length() + 1;
			}

			if (start != end)
			{
				committing = true;
			}
			else
			{
				committing = false;
			}

			endBatchEdit();

			// A region of just [0,1) with the cursor at column 0 covers only the leading "\n";
			// deleting it joins this line to the previous one.
			if (getCurrentLineNum() > 0 &&
					composingStart == 0 && composingEnd == 1 &&
					getCursorPos() == 0)
			{
				// A previous row with the same lineStarts value is a wrap of this line, so there
				// is no line break to remove.
				if (AppSettings.getInstance().lineWrap &&
						(lineStarts.get(getCurrentLineNum() - 1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()))
				{
				}
				else
				{
					EditAction action = new DeleteAction(getCurrentLineNum(), composingStart, composingEnd);
					action.apply();
					addCommand(action);
					resetComposition();
					resetState();
				}
			}

			return true;
		}
	}
}
