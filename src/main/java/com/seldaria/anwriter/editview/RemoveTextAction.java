/*
 * Deletes a span of text from the editor's rows as an undoable edit and records what was removed
 * so undo can put it back. Positions are row/offset pairs in the editor's lines. With word wrap,
 * one logical line can span several rows that share an entry in lineIds. apply() splices the rows,
 * rebuilds and rewraps the joined logical line when wrapping is on, then pushes the result to the
 * document and moves the cursor. It also stores logical coordinates in absLine/absPos, which
 * redo() uses to find row positions again and undo() uses to reinsert the text.
 */
package com.seldaria.anwriter.editview;

import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.ErrorLog;
import com.seldaria.anwriter.action.EditAction;

import java.util.ArrayList;
import java.util.List;

public class RemoveTextAction extends EditAction {
    final SyntaxEditText editor;
    /**
     * Holds the text removed by the last apply(). It is cleared at the start of each apply and is
     * read by undo() and the error log.
     */
    protected StringBuffer removedText;

    public RemoveTextAction(final SyntaxEditText editorIn, final int startLine, final int startPos, final int endLine, final int endPos) {
        editor = editorIn;
        this.startLine = startLine;
        this.startPos = startPos;
        this.endLine = endLine;
        this.endPos = endPos;
        this.removedText = new StringBuffer();
    }

    /**
     * Takes logical line/offset coordinates. When mapToWrapped is set and word wrap is on, each
     * end is converted to a wrapped row and an offset within that row; otherwise the coordinates
     * are kept as given.
     */
    public RemoveTextAction(final SyntaxEditText editorIn, int basicStartLine, int basicStartPos, int basicEndLine, int basicEndPos, final boolean mapToWrapped) {
        this(editorIn, basicStartLine, basicStartPos, basicEndLine, basicEndPos);

        if (!mapToWrapped || !EditorActivity.getState().wordWrap) return;

        // Find the first row that belongs to the logical start line; if no row carries that id,
        // the logical number is used directly as the row index.
        int sli = 0;
        for (; sli < editorIn.lineIds.size(); sli++) {
            if (editorIn.lineIds.get(sli) == basicStartLine) {
                break;
            }
        }

        if (sli == editorIn.lineIds.size()) {
            sli = basicStartLine;
        }
        while (true) {
            // The last row keeps whatever is left of the offset.
            if (sli >= editorIn.lineIds.size() - 1) {
                break;
            }
            // Move to the next row only while the offset lies past this row's end and the next row
            // continues the same logical line. For rows of lengths 5 and 4 from one logical line,
            // offset 7 becomes the next row at offset 2, while offset 5 stays at the end of the
            // first row.
            if (basicStartPos <= editorIn.lines.get(sli).length() || basicStartLine != editorIn.lineIds.get(sli + 1)) {
                break;
            }
            basicStartPos -= editorIn.lines.get(sli).length();
            sli++;
        }

        this.startLine = sli;
        this.startPos = basicStartPos;


        // Same mapping for the end of the range.
        sli = 0;
        for (; sli < editorIn.lineIds.size(); sli++) {
            if (editorIn.lineIds.get(sli) == basicEndLine) {
                break;
            }
        }

        if (sli == editorIn.lineIds.size()) {
            sli = basicEndLine;
        }
        while (true) {
            if (sli >= editorIn.lineIds.size() - 1) {
                break;
            }
            if (basicEndPos <= editorIn.lines.get(sli).length() || basicEndLine != editorIn.lineIds.get(sli + 1)) {
                break;
            }
            basicEndPos -= editorIn.lines.get(sli).length();
            sli++;
        }

        this.endLine = sli;
        this.endPos = basicEndPos;
    }

    @Override
    public void apply() {
        try {

            int cursorPosition = 0;
            // Negative character count passed to onLengthChanged. On one row, start 2 and end 5
            // give -3; across rows, a start row of length 10 with startPos 4 and endPos 3 gives
            // 4-10-3 = -9.
            int finalDiff = startPos - endPos;

            int finalLine = startLine;
            int finalPos = finalDiff;

            if (startLine != endLine) {
                finalPos = startPos - editor.lines.get(startLine).length() - endPos;
            }

            this.removedText.setLength(0);

            boolean realLine = EditorActivity.getState().wordWrap;

            cursorPosition = startPos;
            finalLine = startLine;

            // Without wrapping, rows are logical lines, so the abs coordinates equal the row
            // coordinates.
            absPos = startPos;
            absLine = startLine;

            absEndPos = endPos;
            absEndLine = endLine;

            if (realLine) {
                List<String> removedLines = new ArrayList<String>();
                int startL = startLine;
                final int startLineInit = startLine;
                int endL = endLine;
                int startP = startPos;
                int endP = endPos;

                // Logical ids of the first and last lines touched; the merged result will carry
                // remId.
                int remId = editor.lineIds.get(startLine);
                int delId = editor.lineIds.get(endLine);

                if (startLine > 0 && editor.lineIds.get(startLine).intValue() == editor.lineIds.get(startLine - 1).intValue()) {
                    // the start segment continues a previous one; handled by the loop below
                }

                // Walk back to the first row of the start's logical line, which turns startP into
                // an offset within the whole logical line.
                while (startL > 0 && editor.lineIds.get(startL - 1).intValue() == editor.lineIds.get(startLineInit).intValue()) {
                    startL--;
                    startP += editor.lines.get(startL).length();
                }
                cursorPosition = startP;

                // In the same way, turn endP into an offset within the end's logical line by
                // adding the lengths of earlier rows with the same id.
                for (int i = endLine - 1; i >= 0; i--) {
                    if (editor.lineIds.get(i).intValue() == editor.lineIds.get(endLine).intValue())
                        endP += editor.lines.get(i).length();
                    else break;
                }

                // Extend endL to the last row of the end's logical line so that the whole line
                // gets replaced.
                while (endL < editor.lineIds.size() - 1) {
                    if (editor.lineIds.get(endL + 1).intValue() == editor.lineIds.get(endLine).intValue()) {
                        endL++;
                    } else break;
                }

                // Logical coordinates kept for undo() and redo(), because row numbers change after
                // rewrapping.
                absLine = remId;
                absEndLine = delId;
                absPos = startP;
                absEndPos = endP;

                String rem = editor.lines.get(startL);

                // Join consecutive rows that share an id into full logical lines; only the first
                // and last entries are used below.
                for (int i = startL; i < endL; i++) {
                    if (editor.lineIds.get(i).intValue() == editor.lineIds.get(i + 1).intValue()) {
                        rem += editor.lines.get(i + 1);
                    } else {
                        removedLines.add(rem);
                        rem = editor.lines.get(i + 1);
                    }
                }
                removedLines.add(rem);


                if (startLine != endLine) {
                    final String ltr = editor.lines.get(startLine);
                    this.removedText.append(ltr.substring(startPos));

                    // A line separator is added only where a row starts a new logical line, so
                    // wrap breaks inside one line add nothing to the removed text.
                    for (int i = startLine + 1; i < endLine; i++) {
                        if (editor.lineIds.get(i).intValue() != editor.lineIds.get(i - 1).intValue()) {
                            this.removedText.append(EditorActivity.getState().getLineSeparator());
                        }
                        this.removedText.append(editor.lines.get(i));
                    }

                    if (editor.lineIds.get(endLine).intValue() != editor.lineIds.get(endLine - 1).intValue()) {
                        this.removedText.append(EditorActivity.getState().getLineSeparator());
                    }

                    final String ltre = editor.lines.get(endLine);
                    this.removedText.append(ltre.substring(0, endPos));
                } else {
                    this.removedText.append(editor.lines.get(startLine).substring(startPos, endPos));
                }


                // The surviving text is the first logical line up to the start offset, joined with
                // the last logical line after the end offset.
                final String remLine = removedLines.get(0).substring(0, cursorPosition) + removedLines.get(removedLines.size() - 1).substring(endP);

                // Remove from the bottom up so the indices of rows still to be removed do not
                // shift.
                while (endL >= startL) {
                    editor.lines.remove(endL);
                    editor.lineIds.remove(endL);
                    endL--;
                }

                int tmp = startL;
                final List<String> newLines = editor.wrapLine(remLine);
                boolean found = false;
                // Insert the rewrapped rows and find the one holding the cursor. With rows "abcd"
                // and "efgh" and cursorPosition 6, the first row is shorter, so the cursor becomes
                // offset 2 on the second row; an offset equal to a row's length stays at that
                // row's end.
                for (int i = 0; i < newLines.size(); i++) {
                    editor.lines.add(i + startL, newLines.get(i));
                    editor.lineIds.add(i + startL, remId);
                    if (!found) if (newLines.get(i).length() < cursorPosition) {
                        cursorPosition -= newLines.get(i).length();
                        tmp++;
                    } else {
                        found = true;
                        finalLine = tmp;
                    }
                }

                for (int i = newLines.size() + startL; i < editor.lineIds.size(); i++) {
                    editor.lineIds.set(i, (int) editor.lineIds.get(i) - (delId - remId));
                }

            } else {
                if (startLine == endLine) {
                    this.removedText.append(editor.lines.get(startLine).substring(startPos, endPos));

                    editor.lines.set(startLine, editor.lines.get(startLine).substring(0, startPos) + editor.lines.get(startLine).substring(endPos));
                } else {

                    // Length of the removed tail of the start line. The first "\n" in removedText
                    // sits right after it, and that is where the middle lines are inserted.
                    int cursorPos = editor.lines.get(startLine).substring(startPos).length();

                    final String ltr = editor.lines.get(startLine);
                    this.removedText.append(ltr.substring(startPos));
                    this.removedText.append("\n");

                    final String ltre = editor.lines.get(endLine);
                    this.removedText.append(ltre.substring(0, endPos));

                    editor.lines.set(startLine, editor.lines.get(startLine).substring(0, startPos) + editor.lines.get(endLine).substring(endPos));

                    // Walking from the bottom, each middle line is inserted just after that first
                    // newline, ahead of the lines already added, so they end up in their original
                    // top-down order; removing from the bottom up keeps indices valid.
                    for (int i = endLine; i > startLine; i--) {
                        if (i != endLine) {
                            this.removedText.insert(cursorPos + 1, "\n");
                            this.removedText.insert(cursorPos + 1, editor.lines.get(i));
                        }
                        editor.lines.remove(i);
                    }
                }
            }

            // Once the rows have changed, the document is marked unsaved and rebuilt from the
            // editor before the cursor is placed and search results are cleared.
            Document doc = EditorActivity.getState().getDocument();
            doc.setSaved(false);

            ((EditorActivity) editor.getContext()).refreshFileAdapter();
            doc.applyText(editor);

            editor.setCurrentLine(finalLine);
            editor.setCursorPos(cursorPosition);

            ((EditorActivity) editor.getContext()).clearSearch();

            editor.onLengthChanged(finalPos);

        } catch (final NumberFormatException err) {
            ErrorLog.getInstance().log("Text remove ERROR! " + this.removedText + " " + startLine + " " + startPos + " " + endLine + " " + endPos);
        }
    }

    @Override
    public void undo() {
        // Reinserts the removed text at the logical start position recorded by the last apply().
        final AddTextCommand textAdd = new AddTextCommand(editor, absLine, absPos, this.removedText.toString(), false, true);
        textAdd.apply();
    }

    @Override
    public void redo() {

        // Rows may have been rewrapped since apply(), so row coordinates are recomputed from the
        // stored logical ones before reapplying.
        if (EditorActivity.getState().wordWrap) {
            startLine = editor.toWrappedLine(absPos, absLine);
            startPos = editor.toWrappedPos(absPos, absLine);

            endLine = editor.toWrappedLine(absEndPos, absEndLine);
            endPos = editor.toWrappedPos(absEndPos, absEndLine);

            apply();
        } else {
            apply();
        }
    }

    @Override
    public String toString() {
        return "\nremove spos:" + startPos + " sline:" + startLine + " epos:" + endPos + " eline:" + endLine + "text:\"" + this.removedText + "\" absline:" + absLine + " abspos:" + absPos;
    }

}
