/*
 * Deletes the characters before a column in the syntax editor, backspace style, or joins a line to
 * the one before it when the column is at the line start, and keeps the removed text for undo.
 * With word wrap on, every display row of the logical line is joined, edited and rewrapped,
 * keeping the row list and its parallel logical-number list in step; without wrap the current line
 * buffer is edited. apply stores the resulting cursor as a logical position. Undo passes that
 * position and the removed text to AddTextCommand, and redo maps it back to rows.
 */
package com.seldaria.anwriter.editview;

import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.action.EditAction;

import java.util.List;

public class DeleteTextCommand extends EditAction {

    final SyntaxEditText editText;
    protected int column;
    protected int line;
    /**
     * apply lowers this when fewer characters precede the column, so a redo uses the clamped
     * count.
     */
    protected int length;
    /**
     * Text removed by the last apply, or "\n" when two lines were joined.
     */
    protected String removed;
    /**
     * line is a display row, pos a column in it and n the number of characters to delete before
     * pos.
     */
    public DeleteTextCommand(SyntaxEditText editText, int line,int pos,int n) {
        this.editText=editText;
        column=pos;
        length =n;
        this.line=line;
    }
    @Override
    public void apply() {
        editText.setCurrentLine(line);
        boolean wraping = EditorActivity.getState().wordWrap;
        if(wraping) {
            int l0 = line;
            int l1 = line;
            int col = column;
            // find the first row of the logical line and the offset within it
            while(l0>0 && (int)editText.lineNumbers.get(l0-1)==(int)editText.lineNumbers.get(line)) {
                l0--;
                col+=editText.lines.get(l0).length();
            }
            while(l1<editText.lineNumbers.size()-1 && (int)editText.lineNumbers.get(l1+1)==(int)editText.lineNumbers.get(line)) {
                l1++;
            }
            String tmpString = editText.lines.get(l0);
            for(int l2 = l0;l2<l1;l2++) {
                int k = l2+1;
                tmpString += editText.lines.get(k);
            }

            // At the start of a logical line that has another before it, the two are joined and
            // length is not used.
            if(col==0 && l0>0) {
                // join with the previous logical line
                int start = l0-1;
                int lnum = (int)editText.lineNumbers.get(start);
                String s = editText.lines.get(l0-1);
                int newCol = col + s.length();
                // start walks back to the first row of the previous logical line, and newCol grows
                // to that line's full length, where the cursor lands after the join.
                for(int i = l0-2; i>=0 && (int)editText.lineNumbers.get(l0-1)==(int)editText.lineNumbers.get(i); i--) {
                    s = editText.lines.get(i)+s;
                    newCol += editText.lines.get(i).length();
                    start--;
                }
                String ins = s +tmpString;
                // remove all lines in the block
                for(int i = l1;i>=start;i--) {
                    editText.lines.remove(i);
                    editText.lineNumbers.remove(i);
                }
                List<String> lst = editText.wrapText(ins);
                // add lines and find the row of the cursor
                int newLine = start;
                boolean done = false;
                for(int i=0;i<lst.size();i++) {
                    editText.lines.add(i+start,lst.get(i));
                    editText.lineNumbers.add(i+start,new Integer(lnum));
                    if(!done) {
                        if(newCol>lst.get(i).length()) {
                            newCol-=lst.get(i).length();
                        } else {
                            newLine = start+i;
                            done = true;
                        }
                    }
                }
                // correct other lines number
                for(int i=lst.size()+start;i<editText.lineNumbers.size();i++) {
                    // Each later logical line moves up by one after the join.
                    editText.lineNumbers.set(i,new Integer((int)editText.lineNumbers.get(i)-1));
                }
                editText.currentLineIndex = newLine;
                editText.setCurrentLineText((String) editText.lines.get(newLine));
                editText.setCursorPos(newCol);
                lineNumber = editText.currentLineIndex;
                offset = newCol;

                removed="\n";
                editText.onLineCountChanged();
            } else if (col <= tmpString.length()) {
                int pos;
                // Example: col 5 with length 2 removes columns 3 and 4 and leaves pos 3; col 2
                // with length 5 clamps length to 2 and pos to 0.
                if (col - length < 0) {
                    length = col;
                    pos = 0;
                } else pos = col - length;
                int newLn = (int) editText.lineNumbers.get(line);
                StringBuilder tmp = new StringBuilder(tmpString);
                removed = tmp.substring(pos, pos + length);
                tmp.delete(pos, pos + length);
                String newText = tmp.toString();
                // remove all lines in the block
                for (int i = l1; i >= l0; i--) {
                    editText.lines.remove(i);
                    editText.lineNumbers.remove(i);
                }
                List<String> lst = editText.wrapText(newText);
                // add lines and find the row of the cursor
                int newLine = l0;
                boolean done = false;
                for (int i = 0; i < lst.size(); i++) {
                    editText.lines.add(i + l0, lst.get(i));
                    editText.lineNumbers.add(i + l0, new Integer(newLn));
                    if (!done) {
                        // The cursor row is the first whose length is at least pos, so a column at
                        // a row's end stays on that row.
                        if (pos > lst.get(i).length()) {
                            pos -= lst.get(i).length();
                        } else {
                            newLine = l0 + i;
                            done = true;
                        }
                    }
                }
                editText.currentLineIndex = newLine;
                editText.setCurrentLineText((String) editText.lines.get(newLine));
                editText.setCursorPos(pos);
                lineNumber = editText.currentLineIndex;
                offset = pos;
            }
        } else {
            // Unlike the wrapped case, this join needs a positive length.
            if (column == 0 && editText.getCurrentLineNum() > 0 && length > 0) {
                // remove line break
                int oldpos = 0;
                oldpos = ((String) editText.lines.get(editText.getCurrentLineNum() - 1)).length();
                removed="\n";
                editText.lineBuffer.insert(0, editText.lines.get(editText.getCurrentLineNum() - 1));

                // The previous row is removed and the index moved back, so the current index
                // points at the joined row.
                editText.lines.remove(editText.getCurrentLineNum() - 1);

                editText.currentLineIndex--;
                editText.setCurrentLineText(editText.lineBuffer.toString());
                editText.setCursorPos(oldpos);

                lineNumber = editText.currentLineIndex;
                offset = oldpos;
                editText.onLineCountChanged();

            } else {

                // A column past the end of the buffer deletes nothing and leaves removed as it
                // was.
                if(column<=editText.lineBuffer.length()) {
                    int rel;
                    if (column - length < 0) {
                        length = column;
                        rel = 0;
                    } else {
                        rel = column - length;
                    }
                    removed = editText.lineBuffer.substring(rel,rel+length);
                    editText.lineBuffer.delete(rel, rel + length);
                    editText.setCursorPos(rel);
                    editText.setCurrentLineText(editText.lineBuffer.toString());
                    lineNumber = editText.getCurrentLineNum();
                    offset = rel;
                    editText.onTextShifted(-length);
                }
            }
        }
        ((EditorActivity)editText.getContext()).clearSearch();

        Document doc = EditorActivity.getState().getDocument();
        doc.setSaved(false);
        ((EditorActivity) editText.getContext()).refreshFileAdapter();
        doc.applyText(editText);
        // The start is where the cursor ends up, which is also where undo re-inserts the removed
        // text.
        startLineNumber=lineNumber;
        startColumn = offset;
        if(wraping) {
            // store the position relative to the start of the logical line
            int l = lineNumber;
            int col = offset;
            while (l>0 && (int)editText.lineNumbers.get(l-1)==(int)editText.lineNumbers.get(editText.currentLineIndex)) {
                l--;
                col+=editText.lines.get(l).length();
            }
            // Stored as the logical line number and the column from its start, the form
            // AddTextCommand's wrapping constructor maps back to a row.
            startLineNumber=(int)editText.lineNumbers.get(lineNumber);
            startColumn = col;
        }
    }

    @Override
    public void undo() {
        // mergeFirstLine false keeps the restored text from being re-indented; wraping true lets
        // the constructor map the logical position to a row under word wrap.
        new AddTextCommand(editText, startLineNumber,startColumn,removed,false,true).apply();
    }

    @Override
    public void redo() {
        if(EditorActivity.getState().wordWrap) {
            this.line = editText.getWrappedLine(startColumn, startLineNumber);
            // The column is moved past the deleted span, because apply deletes backward from the
            // column. A join is redone from the start of the line that was joined.
            this.column = editText.getWrappedColumn(startColumn,startLineNumber)+this.length;
            if("\n".equals(removed)) {
                this.line = editText.getWrappedLine(0, startLineNumber+1);
                this.column = 0;
            }
            apply();
        } else {
            // Without wrap the line and column given to the constructor are reused.
            apply();
        }
    }

    @Override
    public String toString() {
        // Debug text with the row position, the count and the removed text.
        return "\nback pos:"+column+" num:"+length+" line:"+line+"text:\""+removed+"\"";
    }
}
