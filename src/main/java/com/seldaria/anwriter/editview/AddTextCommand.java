/*
 * Inserts a string at a row and column of the syntax editor and records the span it covered so the
 * insert can be undone or redone. The editor holds its text as display rows in `lines`, with a
 * parallel `lineNumbers` list giving each row's logical line, so every change edits both lists at
 * the same indexes. With word wrap on, apply joins the rows of the affected logical line, splices
 * the text in and rewraps the result. Without word wrap, it edits the current row or line buffer
 * directly. The shared document is then updated from the editor and the search is cleared. Undo
 * passes the recorded span to a RemoveTextAction.
 */
package com.seldaria.anwriter.editview;

import android.util.Log;

import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.action.EditAction;

import java.util.List;

/**
 * lineNumber and offset are a display row and a column within it; the cursor and start/end fields
 * are set by apply and are what undo and redo work from.
 */
public class AddTextCommand extends EditAction {

    final SyntaxEditText editText;
    /**
     * Text to insert; apply replaces each zero-width space in it with a plain space, so the stored
     * text itself changes on the first apply.
     */
    protected String text;
    /**
     * When true, a multiline insert re-indents the pasted lines to the indent of the line it goes
     * into.
     */
    protected boolean mergeFirstLine = false;
    /**
     * This form always re-indents multiline text.
     */
    public AddTextCommand(SyntaxEditText editText,int line, int pos,String text) {
        this.editText=editText;
        this.lineNumber = line;
        this.offset=pos;
        this.text=text;
        this.mergeFirstLine = true;
    }
    public AddTextCommand(SyntaxEditText editText,int line, int pos,String text,boolean mergeFirstLine) {
        this.editText=editText;
        this.lineNumber = line;
        this.offset=pos;
        this.text=text;
        this.mergeFirstLine = mergeFirstLine;
    }

    /**
     * Here line is a logical line number and pos a column counted from its start, as
     * DeleteTextCommand.undo passes them; with wraping and word wrap both on they are turned into
     * a display row and a column within it, otherwise they are used as given.
     */
    public AddTextCommand(SyntaxEditText editText,int line, int pos,String text,boolean mergeFirstLine,boolean wraping) {
        this(editText,line,pos, text, mergeFirstLine);
        if(wraping && EditorActivity.getState().wordWrap) {
            // find the first row of the logical line
            int line0=line;
            // If no row carries that logical number, line0 stays equal to line and is used as a
            // row index.
            for(int l=0;l<editText.lineNumbers.size();l++) {
                if(editText.lineNumbers.get(l)==line) {
                    line0=l;
                    break;
                }
            }
            // move on to the row that holds the position
            int l=line0;
            // Example: rows "abcd" and "efg" of one logical line with pos 6 move to the second row
            // at column 2; pos 4 stays at the end of the first row, because the test is strict.
            while(l<editText.lineNumbers.size()-1 && (pos>editText.lines.get(l).length() && line==editText.lineNumbers.get(l+1))) {
                pos-=editText.lines.get(l).length();
                l++;
            }
            this.lineNumber = l;
            this.offset=pos;
        }
    }
    /**
     * If offset lies past the current line buffer, nothing is inserted, but the search is still
     * cleared and the document still marked unsaved.
     */
    @Override
    public void apply() {

        // All five stamps start equal; t2 and t3 are reset later so the final log splits the time
        // into the edit, the document update and the rest.
        long t1=System.currentTimeMillis();
        long t2=System.currentTimeMillis();
        long t3=System.currentTimeMillis();
        long t4=System.currentTimeMillis();
        long t5=System.currentTimeMillis();
        boolean wraping = EditorActivity.getState().wordWrap;
        editText.setCurrentLine(lineNumber);
        editText.setCursorPos(offset);
        // slen is taken before the replacement; one character replaces one, so the length is the
        // same.
        int slen=text.length();
        text = text.replace("\u200b"," ");
        if(offset<=editText.lineBuffer.length() && text!=null) {
            // offset is not past the current line buffer
            int p = text.indexOf("\n");
            if(p!=-1) {
                // multiline text...
                try {
                    // The -1 limit keeps trailing empty strings, so "a\n" gives ["a", ""] and the
                    // final break still makes a new line.
                    String[] lines = text.split("\\n", -1);

                    boolean removeFirstLine = false;
                    boolean removeOtherLines = false;
                    String firstLine="";
                    String otherLines="";
                    if(mergeFirstLine) {
                        // firstLine is the indent of the target line, and a cursor sitting inside
                        // that indent is moved to its end.
                        firstLine = editText.getIndent(editText.getCurrentLine());
                        if(offset < firstLine.length()) {
                            offset=firstLine.length();
                            editText.setCursorPos(offset);
                        }
                        // If the first pasted line lacks that indent, every pasted line loses its
                        // own leading indent below; otherwise the first pasted line's indent is
                        // the prefix stripped from each line that starts with it.
                        removeFirstLine = !lines[0].startsWith(firstLine);
                        // detect white space for other lines
                        otherLines = editText.getIndent(lines[0]);
                        removeOtherLines = otherLines.startsWith(firstLine) && (otherLines.length()>=firstLine.length());
                    }

                    // now process all lines to remove whitespaces...
                    if(removeFirstLine) {
                        for(int i=0;i<lines.length;i++) {
                            String wstring = editText.getIndent(lines[i]);
                            lines[i] = lines[i].substring(wstring.length());
                            // slen drops by each stripped character so the shift passed to
                            // onTextShifted matches what is actually inserted.
                            slen -= wstring.length();
                        }
                    } else if(removeOtherLines) {

                        for(int i=0;i<lines.length;i++) {
                            if(lines[i].startsWith(otherLines)) {
                                lines[i] = lines[i].substring(otherLines.length());
                                slen -= otherLines.length();
                            }
                        }
                    }

                    int shift;
                    if(wraping) {
                        String curText = "";
                        // first and last become the first and last rows of the logical line, and
                        // pos the cursor column counted from the start of that logical line.
                        int first = lineNumber;
                        int last = lineNumber;
                        int pos = offset;
                        int lnum = (int)editText.lineNumbers.get(lineNumber);
                        // collect the rows of the logical line up to the cursor row
                        for(int l=lineNumber; l>=0 && (int)editText.lineNumbers.get(l)==(int)editText.lineNumbers.get(lineNumber); l--) {
                            String st = editText.lines.get(l);
                            curText = st+curText;
                            if(l!=lineNumber) {
                                // adjust offset and first row
                                pos+=editText.lines.get(l).length();
                                first--;
                            }
                        }
                        // and the rows after it
                        for(int l2 = lineNumber+1; l2<editText.lineNumbers.size() && (int)editText.lineNumbers.get(l2)==(int)editText.lineNumbers.get(lineNumber); l2++) {
                            curText+=editText.lines.get(l2);
                            last++;
                        }
                        // Example: logical line "abcd", pos 2, text "x\ny" and no indent give s1
                        // "abx" and s2 "ycd".
                        String s1 = curText.substring(0,pos)+lines[0];
                        String s2 = firstLine + lines[lines.length-1] + curText.substring(pos);
                        shift = slen + firstLine.length();
                        // remove all lines in the block
                        for(int i = last;i>=first;i--) {
                            editText.lines.remove(i);
                            editText.lineNumbers.remove(i);
                        }
                        // The rewrapped first part keeps the original logical number; each later
                        // logical line gets the next number.
                        List<String> lst = editText.wrapText(s1);
                        for(int i=0;i<lst.size();i++) {
                            editText.lines.add(i+first,lst.get(i));
                            editText.lineNumbers.add(i+first,new Integer(lnum));
                        }
                        int l = first + lst.size();
                        lnum++;
                        // Each middle pasted line becomes its own logical line, prefixed with the
                        // indent and wrapped alone; l is the row index for the next insertion.
                        for(int i=1;i<lines.length-1;i++) {
                            // add new lines
                            lst = editText.wrapText(firstLine + lines[i]);
                            for(int j=0;j<lst.size();j++) {
                                editText.lines.add(j+l,lst.get(j));
                                editText.lineNumbers.add(j+l,new Integer(lnum));
                            }
                            lst.get(lst.size()-1).length();
                            lnum++;
                            l += lst.size();
                        }
                        int newOffset=(firstLine + lines[lines.length-1]).length();
                        // add last line
                        lst = editText.wrapText(s2);
                        for(int j=0;j<lst.size();j++) {
                            editText.lines.add(j+l,lst.get(j));
                            editText.lineNumbers.add(j+l,new Integer(lnum));
                        }
                        l = l + lst.size()-1;
                        // shift the numbers of the following lines
                        for(int i=l+1;i<editText.lineNumbers.size();i++) {
                            // Example: two line breaks (lines.length 3) raise every later logical
                            // number by 2.
                            editText.lineNumbers.set(i,editText.lineNumbers.get(i)+lines.length-1);
                        }
                        int l0 = l-lst.size()+1;
                        // newOffset is a column in the whole last line, so the cursor goes to the
                        // row that holds it; a column at a row's end stays there.
                        for(int j=0;j<lst.size()-1 && newOffset>lst.get(j).length();j++) {
                            newOffset-=lst.get(j).length();
                            l0++;
                        }
                        editText.setCurrentLine(l0);
                        editText.setCursorPos(newOffset);

                        cursorLine=editText.getCurrentLineNum();
                        cursorOffset=editText.getCursorPos();
                        // The span is kept in logical terms: the start is the logical number now
                        // found at row lineNumber with the logical column pos, the end the
                        // cursor's logical line and the column of the cursor in that line.
                        startLineNumber=(int)editText.lineNumbers.get(lineNumber);
                        startColumn=pos;
                        endLineNumber=(int)editText.lineNumbers.get(editText.getCurrentLineNum());
                        endOffset=(firstLine + lines[lines.length-1]).length();
                    } else {
                        // Without wrap the current row is split at the cursor into the part before
                        // it and the part after it.
                        String s1 = editText.getCurrentLine().substring(0, editText.getCursorPos()) + lines[0];
                        String s2 = firstLine + lines[lines.length - 1] + editText.getCurrentLine().substring(editText.getCursorPos());
                        shift = slen + firstLine.length();
                        // first add all line breaks...
                        for (int i = lines.length - 1; i > 0; i--) {
                            editText.lines.add(editText.getCurrentLineNum() + 1, firstLine + lines[i]);
                            shift += firstLine.length();
                        }
                        editText.lines.set(editText.getCurrentLineNum(), s1);
                        editText.lines.set(editText.getCurrentLineNum() + lines.length - 1, s2);
                        editText.setCurrentLine(editText.getCurrentLineNum() + lines.length - 1);
                        editText.setCursorPos((firstLine + lines[lines.length - 1]).length());

                        cursorLine=editText.getCurrentLineNum();
                        cursorOffset=editText.getCursorPos();
                        startLineNumber = lineNumber;
                        startColumn = offset;
                        endLineNumber = cursorLine;
                        endOffset = cursorOffset;
                    }
                    t2=System.currentTimeMillis();
                    // The document is rebuilt from the editor before the rows are redrawn and the
                    // text after the insert is shifted.
                    EditorActivity.getState().getDocument().applyText(editText);
                    editText.refreshLines();
                    t3=System.currentTimeMillis();
                    editText.onTextShifted(shift-1);
                } catch(Exception e) {

                }
                // This runs whether or not the block above completed, since its exception is
                // caught and ignored.
                editText.onLineCountChanged();
            } else {
                // single line string
                try {
                    if (wraping) {
                        // merge lines
                        StringBuilder curText = new StringBuilder("");
                        // l0 and l1 become the first and last rows of the logical line; ptmp
                        // counts the characters in rows before the cursor row, so offset + ptmp is
                        // the column in the whole logical line.
                        int l0 = lineNumber;
                        int l1 = lineNumber;
                        int ptmp = 0;
                        int lnum = (int) editText.lineNumbers.get(lineNumber);
                        for (int l = lineNumber; l >= 0 && (int) editText.lineNumbers.get(l) == (int) editText.lineNumbers.get(lineNumber); l--) {
                            curText.insert(0, editText.lines.get(l));
                            if (l != lineNumber) {
                                // adjust offset and first row
                                ptmp = ptmp + editText.lines.get(l).length();
                                l0--;
                            }
                        }
                        for (int l2 = lineNumber + 1; l2 < editText.lineNumbers.size() && (int) editText.lineNumbers.get(l2) == (int) editText.lineNumbers.get(lineNumber); l2++) {
                            curText.append(editText.lines.get(l2));
                            l1++;
                        }
                        // curmax is the logical column just after the inserted text, later reduced
                        // row by row to a column within the row that holds it.
                        int curmax = offset + (text.length() + ptmp);
                        curText.insert(offset + ptmp, text);

                        // remove old lines from document
                        for (int l3 = l1; l3 >= l0; l3--) {
                            editText.lines.remove(l3);
                            editText.lineNumbers.remove(l3);
                        }

                        List<String> lst = editText.wrapText(curText.toString());
                        // add lines and find the row of the cursor
                        int newLnPos = lineNumber;
                        boolean done = false;
                        for (int i = 0; i < lst.size(); i++) {
                            editText.lines.add(i + l0, lst.get(i));
                            editText.lineNumbers.add(i + l0, new Integer(lnum));
                            if (!done) {
                                // Example: rewrapped rows of lengths 5 and 4 with curmax 7 put the
                                // cursor on the second row at column 2; curmax 5 stays at the end
                                // of the first row.
                                if (curmax > lst.get(i).length()) {
                                    curmax -= lst.get(i).length();
                                } else {
                                    done = true;
                                    newLnPos = l0 + i;
                                }
                            }
                        }
                        editText.setCurrentLine(newLnPos);
                        editText.setCursorPos(curmax);
                        t2=System.currentTimeMillis();
                        editText.onTextShifted(text.length());
                        cursorLine = editText.getCurrentLineNum();
                        cursorOffset = editText.getCursorPos();
                        // Start is a logical line and column; the span ends on the same logical
                        // line, text.length() columns further on.
                        startLineNumber = (int) editText.lineNumbers.get(lineNumber);
                        startColumn = offset + ptmp;
                        endLineNumber = startLineNumber;
                        endOffset = startColumn + text.length();
                    } else {
                        // Without wrap the line buffer is edited in place and written back to the
                        // current row.
                        editText.lineBuffer.insert(offset, text);
                        editText.setCurrentLineText(editText.lineBuffer.toString());
                        Log.v("anWriter","start shift time:"+(System.currentTimeMillis()-t5));
                        Log.v("anWriter","start highlight:"+(System.currentTimeMillis()-t5));
                        editText.setCursorPos(editText.getCursorPos() + text.length());
                        t2=System.currentTimeMillis();
                        editText.onTextShifted(text.length());
                        cursorLine = editText.getCurrentLineNum();
                        cursorOffset = editText.getCursorPos();
                        startLineNumber = lineNumber;
                        startColumn = offset;
                        endLineNumber = cursorLine;
                        endOffset = cursorOffset;
                    }
                    Document doc = EditorActivity.getState().getDocument();
                    t3=System.currentTimeMillis();
                    doc.applyText(editText);
                    ((EditorActivity) editText.getContext()).refreshFileAdapter();
                } catch(NumberFormatException e) {

                }

            }
        }
        ((EditorActivity)editText.getContext()).clearSearch();
        // The document is marked not saved after every insert.
        EditorActivity.getState().getDocument().setSaved(false);
        ((EditorActivity) editText.getContext()).refreshFileAdapter();
        Log.v("anWriter","AddText perf:"+(t2-t1)+" "+(t3-t2)+" "+(System.currentTimeMillis()-t3));
    }

    /**
     * Relies on apply having run, since the span fields are only set there.
     */
    @Override
    public void undo() {
        new RemoveTextAction(editText, startLineNumber, startColumn, endLineNumber,endOffset,true).apply();
    }

    @Override
    public void redo() {
        // Under word wrap the stored logical start is mapped back to a row and column, as the rows
        // may have been rewrapped since; without wrap the lineNumber and offset left by the
        // constructor and by apply are reused.
        if(EditorActivity.getState().wordWrap) {
            this.lineNumber = editText.getWrappedLine(startColumn, startLineNumber);
            this.offset = editText.getWrappedColumn(startColumn,startLineNumber);
            apply();
        } else {
            apply();
        }
    }

    @Override
    public String toString() {
        // Debug text showing the row position and the recorded logical start.
        return "\naddtext spos:"+offset+ " sline:"+lineNumber+ "text:\""+text+"\" real pos:"+startColumn+" line:"+startLineNumber;
    }
}
