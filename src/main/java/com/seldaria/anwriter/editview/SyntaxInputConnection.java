/*
 * Turns input-method calls for committing, composing, deleting and querying text into edit actions
 * on the SyntaxEditText's lines, and pushes finished edits onto the editor's history with
 * pushEdit. Composing offsets are kept in the coordinates shown to the input method: the text
 * before the cursor, preceded by one "\n" on any line after the first. In multi-line block mode
 * they are counted from the first line of the block that holds the current line. Batch nesting is
 * counted in editText.batchDepth, and reaching zero flushes a highlighter refresh that
 * beginBatchEdit deferred. setComposingText executes its insertion at once but keeps it in
 * pendingEdit, which only clearComposing, finishComposingText and setComposingRegion push.
 */
package com.seldaria.anwriter.editview;

import android.text.Editable;
import android.util.Log;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.TraceLog;
import com.seldaria.anwriter.action.EditAction;

// s'occupe de la saisie, et la traduit en évènements pour le formattage.

// Maintient un état, pour gérer les composing.

public class SyntaxInputConnection extends BaseInputConnection {
	/**
	 * True from beginBatchEdit until the depth returns to zero through resetBatchState, or until
	 * clearComposing forces it to zero.
	 */
	protected boolean inBatchEdit = false;
	/**
	 * Set when getExtractedText is asked to monitor with GET_EXTRACTED_TEXT_MONITOR; nothing in
	 * this class resets it.
	 */
	protected boolean monitorRequested = false;

	/**
	 * Characters before the cursor that deletePendingText removes at the start of the next
	 * commitText; values of zero or below delete nothing.
	 */
	protected int pendingDeleteCount = 0;
	protected int composingStart = 0;

	protected int composingEnd = 0;

	/**
	 * Span of the text most recently inserted by commitText or setComposingText, in the same
	 * coordinates as the composing offsets.
	 */
	protected int newCursorStart = -1;

	protected int newCursorEnd = -1;

	protected int lastSelectionStart = 0;

	protected int lastSelectionEnd = 0;

	protected int lastCursorPos = 0;

	/**
	 * True when setComposingRegion marked a non-empty span; only then is the removal of the old
	 * composing text pushed as its own history entry.
	 */
	protected boolean hasComposingRegion = false;

	protected boolean skipUpdate = false;
	/**
	 * Composing insertion that has already been executed but not yet pushed, so undo history only
	 * gets it once composing ends.
	 */
	protected EditAction pendingEdit;

	/**
	 * Token of the latest ExtractedTextRequest.
	 */
	protected int extractToken = 0;
	/**
	 * Editor whose lines, cursor and highlighter every handler reads and changes; it may differ
	 * from the view handed to BaseInputConnection.
	 */
	final SyntaxEditText editText;

	public SyntaxInputConnection(SyntaxEditText e, SyntaxEditText t, boolean _fullEditor) {
		super(t, _fullEditor);
		editText = e;
	}

	/**
	 * Removes the pendingDeleteCount characters ending at the cursor from textBuffer, then adjusts
	 * the cursor through setCursorPos and moveCursor; with cursor 10 and count 3 the span [7,10)
	 * is removed.
	 */
	protected void deletePendingText() {
		if (pendingDeleteCount > 0) {
			editText.textBuffer.delete(editText.getCursorPos() - pendingDeleteCount, editText.getCursorPos());
			editText.setCursorPos(editText.getCursorPos() - pendingDeleteCount);
			editText.moveCursor(-pendingDeleteCount);
		}
		pendingDeleteCount = 0;
	}

	/**
	 * Forces the batch depth to zero and ends the editor's batch update, then runs the highlighter
	 * refresh deferred while the batch was open, but only if the highlighter is enabled.
	 */
	public void resetBatchState() {
		editText.batchDepth = 0;
		inBatchEdit = false;
		editText.endBatchUpdate();
		// flush a pending highlighter update
		if (editText.highlighter.enabled && editText.highlighter.pending) {
			editText.highlighter.pending = false;
			editText.highlighter.refresh();
		}
		editText.highlighter.pending = false;
		skipUpdate = false;
	}

	@Override
	public boolean beginBatchEdit() {
		editText.batchDepth++;
		editText.highlighter.pending = true;
		inBatchEdit = true;
		return inBatchEdit;
	}

	/**
	 * Ends composing outright: the region is dropped, the depth is forced to zero without the
	 * deferred highlighter refresh, and a held composing insertion is pushed to history.
	 */
	public void clearComposing() {
		editText.highlighter.pending = false;
		editText.batchDepth = 0;
		inBatchEdit = false;
		hasComposingRegion = false;
		composingStart = -1;
		composingEnd = -1;
		if (pendingEdit != null) {
			editText.pushEdit(pendingEdit);
			pendingEdit = null;
		}

		editText.endBatchUpdate();

	}

	@Override
	public boolean commitCompletion(CompletionInfo text) {
		return super.commitCompletion(text);
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		beginBatchEdit();

		editText.beginCommit();
		deletePendingText();

		if (editText.selectionActive) {
			clearComposing();
			editText.refreshText();
			editText.deleteSelection();
			editText.stopComposing();
		} else {
			editText.appendToLastElement = false;
			// the composing offsets include the leading newline
			if (editText.getCurrentLineNum() > 0) {
				if (composingStart > 0)
					composingStart--;
				if (composingEnd > 0)
					composingEnd--;
			}
			if (composingEnd - composingStart > 0) {
				// remove the composing part
				EditAction edit;
				// The block's first line is found by walking back while lineBlocks ids match, then
				// line lengths are subtracted to turn flat offsets into line and column. With
				// block lines "abc" and "de", offset 4 exceeds 3 and becomes column 1 of "de"; an
				// offset equal to a line's length stays at that line's end.
				if (EditorActivity.getState().multiLineBlocks) {
					// offsets are counted from the first line of the block
					int startLine = editText.getCurrentLineNum(), startColumn = composingStart,
							endColumn = composingEnd;
					while (startLine > 0 && editText.lineBlocks.get(startLine - 1).intValue() == editText.lineBlocks
							.get(editText.getCurrentLineNum()).intValue()) {
						--startLine;
					}
					int firstLine = startLine;
					int tmpLine = startLine;
					while (tmpLine <= editText.getCurrentLineNum()
							&& startColumn > editText.lines.get(tmpLine).length()) {
						startColumn -= editText.lines.get(tmpLine).length();
						++tmpLine;
						firstLine++;
					}
					int lastLine = startLine;
					tmpLine = startLine;
					while (tmpLine <= editText.getCurrentLineNum()
							&& endColumn > editText.lines.get(tmpLine).length()) {
						endColumn -= editText.lines.get(tmpLine).length();
						++tmpLine;
						lastLine++;
					}
					edit = new RemoveTextAction(editText, firstLine, startColumn, lastLine, endColumn);
				} else {
					edit = new RemoveTextAction(editText, editText.getCurrentLineNum(),
							composingStart, editText.getCurrentLineNum(),
							composingEnd);
				}
				// When the text came from setComposingText, hasComposingRegion is false and its
				// insertion was never pushed, so this removal is not pushed either and history
				// keeps only the committed text.
				edit.execute();
				if (hasComposingRegion) {
					editText.pushEdit(edit);
					hasComposingRegion = false;
				}
			}

			composingStart = 0;
			composingEnd = 0;
			pendingEdit = null;

			// A committed newline with highlighting on goes to highlighter.newLine rather than
			// through an AddTextCommand, and clearComposing closes the batch by zeroing the depth.
			if (editText.highlighter.enabled && text.toString().equals("\n")) {
				clearComposing();
				editText.refreshText();
				editText.highlighter.newLine();
			} else if (text.toString().equals("")) {
				editText.refreshText();
				endBatchEdit();
			} else {
				AddTextCommand edit = new AddTextCommand(editText, editText.getCurrentLineNum(),
						editText.getCursorPos(), text.toString());
				edit.execute();
				editText.pushEdit(edit);

				// Read after the insertion has executed; lines after the first add 1 for the
				// leading "\n".
				newCursorStart = editText.getCursorPos();
				newCursorEnd = editText.getCursorPos() + text.length();

				if (editText.getCurrentLineNum() > 0) {
					newCursorStart++;
					newCursorEnd++;
				}

				// When processInsertedText returns true the batch is left open here, so the
				// highlighter refresh waits for a later endBatchEdit.
				if (editText.processInsertedText(text.toString())) {
					editText.refreshText();
				} else {
					editText.refreshText();
					if (editText.highlighter.enabled) {
						editText.highlighter.refresh();
					}
					endBatchEdit();
				}
			}
		}
		return true;
	}

	// extract the text before the cursor in the chunk
	// need to partially include the end of the previous chunk
	public ExtractedText createExtractedText() {
		// Builds the same text as getExtractedText, with the partial end and the selection start
		// at the cursor. With block lines "ab" and "cd" after a line from another block and the
		// cursor at 1 in "cd", the text is "\nabc" and the offset is 1+2+1=4.
		ExtractedText extractedText = new ExtractedText();
		int startCursor = editText.getCursorPos();

		if (editText.getCurrentLineNum() > 0) {
			extractedText.text = (CharSequence) ("\n" + editText.getCurrentLine()
					.substring(0, startCursor));
			startCursor++;
		} else {
			extractedText.text = (CharSequence) ((editText.getCurrentLine().substring(0,
					startCursor)));
		}

		if (EditorActivity.getState().multiLineBlocks) {

			int startLine = editText.getCurrentLineNum(), firstLine = editText.getCurrentLineNum();
			startCursor = editText.getCursorPos();
			extractedText.text = editText.getCurrentLine().substring(0, editText.getCursorPos());
			int i = firstLine - 1;
			for (; i >= 0 && editText.lineBlocks.get(i).intValue() == editText.lineBlocks.get(startLine).intValue(); --i) {
				extractedText.text = editText.lines.get(i) + extractedText.text;
				startCursor += editText.lines.get(i).length();
			}
			if (i >= 0) {
				extractedText.text = "\n" + extractedText.text;
				startCursor++;
			}

		}
		extractedText.startOffset = 0;
		extractedText.partialEndOffset = startCursor;
		extractedText.partialStartOffset = 0;
		extractedText.selectionStart = startCursor;

		return extractedText;
	}

	@Override
	public boolean deleteSurroundingText(int leftLength, int rightLength) {
		beginBatchEdit();

		if (editText.selectionActive) {
			clearComposing();
			editText.deleteSelection();
			editText.stopComposing();
		} else {
			// Composing that was appending to the last element is finished before deleting.
			if (editText.appendToLastElement) {
				editText.finishComposing();
			}
			if (leftLength > 0) {
				if (editText.hasSelection()) {
					editText.deleteSelection();
				}
				// cross line deletion
				if (EditorActivity.getState().multiLineBlocks && leftLength > editText.getCursorPos()) {
					// Walks back through the block's earlier lines, spending the part of
					// leftLength beyond the cursor. With lines "abc" and "de", cursor 1 and
					// leftLength 3, 2 remain, so the removal runs from column 1 of "abc" to column
					// 1 of "de" and takes "bcd". If the lines run out, endColumn stays 0 and the
					// removal starts at column 0 of the block's first line.
					int startLine = editText.getCurrentLineNum(), endColumn = 0;
					int leftLengthCopy = leftLength - editText.getCursorPos();
					while (startLine > 0
							&& editText.lineBlocks.get(startLine - 1).intValue() == editText.lineBlocks
									.get(editText.getCurrentLineNum()).intValue()) {
						--startLine;
						if (leftLengthCopy <= editText.lines.get(startLine).length()) {
							endColumn = editText.lines.get(startLine).length() - leftLengthCopy;
							break;
						}
						leftLengthCopy -= editText.lines.get(startLine).length();
					}
					// Nothing was found to walk back through and the cursor is at column 0, so the
					// whole count goes to a DeleteTextCommand at the line start.
					if (startLine == editText.getCurrentLineNum() && editText.getCursorPos() == 0) {
						EditAction edit = new DeleteTextCommand(editText,
								editText.getCurrentLineNum(), editText.getCursorPos(), leftLength);
						edit.execute();
						editText.pushEdit(edit);

					} else {
						EditAction edit = new RemoveTextAction(editText, startLine, endColumn,
								editText.getCurrentLineNum(), editText.getCursorPos());
						edit.execute();
						editText.pushEdit(edit);

					}
				} else {
					EditAction edit = new DeleteTextCommand(editText,
							editText.getCurrentLineNum(), editText.getCursorPos(), leftLength);
					edit.execute();
					editText.pushEdit(edit);

				}
			}

			endBatchEdit();
		}
		return true;
	}

	@Override
	public boolean endBatchEdit() {

		if (editText.batchDepth > 0) {
			editText.batchDepth--;
		}
		if (editText.batchDepth > 0) {
			inBatchEdit = true;
		} else {
			resetBatchState();
		}
		return true;
	}

	@Override
	public boolean finishComposingText() {
		beginBatchEdit();
		composingStart = -1;
		composingEnd = -1;
		hasComposingRegion = false;
		if (pendingEdit != null) {
			editText.pushEdit(pendingEdit);
			pendingEdit = null;
		}

		if (editText.appendToLastElement) {
			editText.appendToLastElement = false;
		} else {
			endBatchEdit();
		}

		return true;
	}

	@Override
	public int getCursorCapsMode(int reqModes) {
		// Reports no capitalization mode, whatever is requested.
		return 0;

	}

	@Override
	public Editable getEditable() {

		// Returns a new Editable over the text before the cursor on each call, so changes made to
		// it do not reach editText.
		int startCursor = editText.getCursorPos();
		CharSequence extractedTextString;
		if (editText.getCurrentLineNum() > 0) {
			extractedTextString = "\n"
					+ editText.getCurrentLine().substring(0, startCursor);
			startCursor++;
		} else {
			extractedTextString = editText.getCurrentLine().substring(0, startCursor);
		}

		// for multiline display blocks
		if (EditorActivity.getState().multiLineBlocks) {

			int startLine = editText.getCurrentLineNum(), firstLine = editText
					.getCurrentLineNum();
			startCursor = editText.getCursorPos();
			extractedTextString = editText.getCurrentLine().substring(0,
					editText.getCursorPos());
			int i = firstLine - 1;
			for (; i >= 0 && editText.lineBlocks.get(i).intValue() == editText.lineBlocks.get(startLine).intValue(); --i) {
				extractedTextString = editText.lines.get(i) + extractedTextString;
				startCursor += editText.lines.get(i).length();
			}
			if (i >= 0) {
				extractedTextString = "\n" + extractedTextString;
				startCursor++;
			}

		}

		Editable editableText = Editable.Factory.getInstance().newEditable(extractedTextString);
		return editableText;
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
		// Same text as createExtractedText, but the partial range is the current composing region
		// and the selection is collapsed at the cursor.
		if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0) {
			monitorRequested = true;
		}
		ExtractedText extractedText = new ExtractedText();
		extractToken = request.token;

		int startCursor = editText.getCursorPos();

		if (editText.getCurrentLineNum() > 0) {
			extractedText.text = (CharSequence) ("\n" + editText.getCurrentLine()
					.substring(0, startCursor));
			startCursor++;
		} else {
			extractedText.text = (CharSequence) ((editText.getCurrentLine().substring(0,
					startCursor)));
		}
		// for multiline display blocks
		if (EditorActivity.getState().multiLineBlocks) {

			int startLine = editText.getCurrentLineNum(), firstLine = editText.getCurrentLineNum();

			startCursor = editText.getCursorPos();
			extractedText.text = editText.getCurrentLine().substring(0, editText.getCursorPos());
			int i = firstLine - 1;
			for (; i >= 0 && editText.lineBlocks.get(i).intValue() == editText.lineBlocks.get(startLine).intValue(); --i) {
				extractedText.text = editText.lines.get(i) + extractedText.text;
				startCursor += editText.lines.get(i).length();
			}
			if (i >= 0) {
				extractedText.text = "\n" + extractedText.text;
				startCursor++;
			}

		}

		extractedText.startOffset = 0;
		extractedText.partialEndOffset = composingEnd;
		extractedText.partialStartOffset = composingStart;

		extractedText.selectionStart = startCursor;
		extractedText.selectionEnd = startCursor;

		return extractedText;
	}

	@Override
	public CharSequence getSelectedText(int flags) {
		// The input method is shown no selection and no text after the cursor.
		return null;
	}

	@Override
	public CharSequence getTextAfterCursor(int n, int flags) {
		return "";
	}

	@Override
	public CharSequence getTextBeforeCursor(int n, int flags) {
		// The cursorMoved flag is cleared on every query.
		editText.cursorMoved = false;
		String text;
		try {
			// A cursor past the line end is moved back to it and nothing is returned for this call.
			if (editText.getCursorPos() > editText.lines.get(editText.getCurrentLineNum())
					.length()) {
				editText.setCursorPos(editText.lines.get(editText.getCurrentLineNum()).length());
				text = "";
			} else if (editText.getCursorPos() - n >= 0) {
				// The n characters fit in the current line, so no "\n" is added.
				text = editText.lines.get(editText.getCurrentLineNum()).substring(
						editText.getCursorPos() - n, editText.getCursorPos());
			} else {
				// Prepends earlier block lines until n is covered, then keeps the last n
				// characters, or the whole text if shorter. With lines "abc" and "de", cursor 1
				// and n 3 this builds "\nbcd" and returns "bcd".
				if (EditorActivity.getState().multiLineBlocks) {
					int endColumn = 0, startLine = editText.getCurrentLineNum();
					int nCopy = n - editText.getCursorPos();
					text = editText.lines.get(editText.getCurrentLineNum()).substring(0,
							editText.getCursorPos());

					while (startLine > 0
							&& editText.lineBlocks.get(startLine - 1).intValue() == editText.lineBlocks
									.get(editText.getCurrentLineNum()).intValue()) {
						--startLine;
						if (nCopy <= editText.lines.get(startLine).length()) {
							endColumn = editText.lines.get(startLine).length() - nCopy;
							text = editText.lines.get(startLine).substring(endColumn) + text;
							break;
						}
						nCopy -= editText.lines.get(startLine).length();
						text = editText.lines.get(startLine) + text;
					}
					if (startLine > 0) {
						text = "\n" + text;
					}
					String result;

					if (n > text.length()) {
						result = text.substring(text.length() - text.length(), text.length());
					} else {
						result = text.substring(text.length() - n, text.length());
					}

					text = result;

				} else {
					// Outside block mode the whole line start is returned, which may be shorter
					// than n.
					if (editText.getCurrentLineNum() > 0) {
						text = "\n"
								+ editText.lines.get(editText.getCurrentLineNum()).substring(0,
										editText.getCursorPos());
					} else {
						text = editText.lines.get(editText.getCurrentLineNum()).substring(0,
								editText.getCursorPos());
					}
				}
			}
		} catch (Exception e) {
			// Any exception, such as an out-of-range line or column, yields an empty string and is
			// logged through TraceLog.
			text = "";
			TraceLog.getInstance().log("text before cursor exception");
		}

		return text;
	}

	@Override
	public boolean performEditorAction(int actionCode) {
		// Composing is cleared before the action so a held insertion is pushed first.
		clearComposing();
		beginBatchEdit();

		boolean rVal = super.performEditorAction(actionCode);
		endBatchEdit();

		return rVal;
	}

	@Override
	public boolean requestCursorUpdates(int cursorUpdateMode) {
		return super.requestCursorUpdates(cursorUpdateMode);
	}

	@Override
	public boolean setComposingRegion(int start, int end) {

		beginBatchEdit();

		if (start < 0 || end < 0) {
			clearComposing();

			// end composing mode
			editText.stopComposing();
		} else {
			if (start < 0) {
				start = 0;
			}
			if (end < 0) {
				end = 0;
			}

			if (pendingEdit != null) {
				editText.pushEdit(pendingEdit);
				pendingEdit = null;
			}

			composingStart = start;
			composingEnd = end;
			if (start != end) {
				hasComposingRegion = true;
			} else {
				hasComposingRegion = false;
			}

			// The batch is closed before checking for the leading-newline case.
			endBatchEdit();
			// a region covering only the leading newline of a line that starts a block is deleted
			if (editText.getCurrentLineNum() > 0
					&& composingStart == 0
					&& composingEnd == 1
					&& editText.getCursorPos() == 0
					&& !(EditorActivity.getState().multiLineBlocks && editText.lineBlocks
							.get(editText.getCurrentLineNum() - 1).intValue() == editText.lineBlocks
							.get(editText.getCurrentLineNum()).intValue())) {

				EditAction edit = new DeleteTextCommand(editText, editText.getCurrentLineNum(),
						composingStart, composingEnd);
				edit.execute();
				editText.pushEdit(edit);
				clearComposing();
				editText.stopComposing();
			}
		}

		return true;

	}

	// remove the required chunks in the remove action
	// add the composing chunk

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		beginBatchEdit();
		boolean appendToLastElement = editText.appendToLastElement;
		if (editText.selectionActive) {
			clearComposing();
			editText.deleteSelection();
			editText.stopComposing();
		} else {

			// The "\n" shift is tied here to getLineOffset of the current line being positive.
			if (editText.getLineOffset(editText.getCurrentLineNum()) > 0) {
				if (composingStart > 0)
					composingStart--;
				if (composingEnd > 0)
					composingEnd--;
			}

			if (composingEnd - composingStart > 0) {
				EditAction edit;
				// cross line case
				if (EditorActivity.getState().multiLineBlocks) {
					int startLine = editText.getCurrentLineNum(), endColumn = composingStart,
							endColumnInitial = composingEnd, firstLine, endLineInitial;

					while (startLine > 0 && editText.lineBlocks.get(startLine - 1).intValue() == editText.lineBlocks
							.get(editText.getCurrentLineNum()).intValue()) {
						--startLine;
					}

					// offsets are counted from the first line of the block
					firstLine = startLine;
					endLineInitial = startLine;
					for (int i = startLine; i <= editText.getCurrentLineNum()
							&& endColumn > editText.lines.get(i).length(); ++i) {
						endColumn -= editText.lines.get(i).length();
						firstLine++;
					}
					for (int i = startLine; i <= editText.getCurrentLineNum()
							&& endColumnInitial > editText.lines.get(i).length(); ++i) {
						endColumnInitial -= editText.lines.get(i).length();
						endLineInitial++;
					}

					edit = new RemoveTextAction(editText, firstLine,
							endColumn, endLineInitial,
							endColumnInitial);

					// Empty text with both ends at column 0 becomes a one-character
					// DeleteTextCommand at the start of the first line.
					if (text.length() == 0 && endColumn == 0 && endColumnInitial == 0) {
						edit = new DeleteTextCommand(editText, firstLine,
								endColumn, 1);
					}
					edit.execute();
					if (hasComposingRegion) {
						editText.pushEdit(edit);
						hasComposingRegion = false;
					}

				} else {
					// When the region runs past the end of the current line from column 0, a
					// DeleteTextCommand over composingEnd characters is used.
					if (editText.getCurrentLine().length() < composingEnd && composingStart == 0) {
						edit = new DeleteTextCommand(editText, editText.getCurrentLineNum(),
								composingStart, composingEnd);

						if (composingStart == 0 && composingEnd == 0 && text.length() == 0) {
							edit = new DeleteTextCommand(editText, editText.getCurrentLineNum(),
									composingStart, 1);
						}
						edit.execute();
						if (hasComposingRegion) {
							editText.pushEdit(edit);
							hasComposingRegion = false;
						}
					} else {
						edit = new RemoveTextAction(
								editText,
								editText.getCurrentLineNum(),
								composingStart,
								editText.getCurrentLineNum(), composingEnd);

						edit.execute();
						if (hasComposingRegion) {
							editText.pushEdit(edit);
							hasComposingRegion = false;
						}
					}
				}
			}

			composingStart = editText.getCursorPos();
			composingEnd = editText.getCursorPos() + text.length();

			if (EditorActivity.getState().multiLineBlocks) {

				int startLine = editText.getCurrentLineNum();
				String textString = editText.getCurrentLine().substring(0, editText.getCursorPos());
				// shift the coordinates by the lengths of the previous lines of the block
				while (startLine > 0
						&& editText.lineBlocks.get(startLine - 1).intValue() == editText.lineBlocks
								.get(editText.getCurrentLineNum()).intValue()) {
					--startLine;
					composingStart += editText.lines.get(startLine).length();
					composingEnd += editText.lines.get(startLine).length();
				}
				// A block that does not start the document is preceded by one "\n"; with block
				// lines "ab" and "cd" and the cursor at 1 in "cd", the start is 1+2+1=4.
				if (startLine > 0) {
					composingEnd++;
					composingStart++;
				}
				Log.v("anWriter", "composing coords:" + composingStart + " " + composingEnd);
			} else {
				// account for the leading newline
				if (editText.getCurrentLineNum() > 0) {
					composingStart++;
					composingEnd++;
				}
			}

			newCursorStart = composingStart;
			newCursorEnd = composingEnd;

			if (text.length() != 0) {
				AddTextCommand edit = new AddTextCommand(editText, editText.getCurrentLineNum(),
						editText.getCursorPos(), text.toString());
				edit.execute();
				pendingEdit = edit;
			}

			else {
				// Empty composing text leaves no region and nothing held.
				composingStart = -1;
				composingEnd = -1;
				pendingEdit = null;
			}

			// Unlike commitText, composing refreshes the highlighter at once, even inside a batch.
			if (editText.highlighter.enabled) {
				editText.highlighter.refresh();
			}

			if (editText.getCursorPos() == 0) {
			}
			endBatchEdit();
		}

		return true;
	}

	@Override
	public boolean setSelection(int start, int end) {
		return super.setSelection(start, end);
	}

}
