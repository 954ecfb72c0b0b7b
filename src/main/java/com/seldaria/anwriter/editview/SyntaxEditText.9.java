package com.seldaria.anwriter.editview;
import android.text.TextPaint;
import android.view.View;
import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.HtmlDocument;
import com.seldaria.anwriter.Logger;
import com.seldaria.anwriter.action.EditAction;
import java.util.ArrayList;
import java.util.List;

/**
 * Edit actions here keep lineStarts in step with lines only when wordWrap is on. Then one logical
 * line spans consecutive entries of lines that share a lineStarts value.
 */
public class SyntaxEditText extends View
{
    protected ArrayList<HtmlDocument> documents;
    protected TextPaint paint;
    protected int commandSeq = 0;

    protected boolean modified = false;
    protected int tabWidth = 4;
    protected int textSize = 13;

    protected int currentLine = 0;
    protected StringBuffer currentLine2 = new StringBuffer();
    protected int startSel = -1;
    protected int firstVisibleLine = 0;
    public final int lineSpacing;
    int visibleLineCount;

    protected ArrayList<String> lines;

    // logical line number of each display line
    protected ArrayList<Integer> lineStarts;
    protected ArrayList<TextRange> ranges;
    protected ArrayList<TextRange> cachedRanges;
    protected ArrayList<TextRange> visibleRanges;

    protected List<EditAction> actions;
    protected CompletionPopup completionPopup;

    /**
     * Deletes count characters before (backLine, backPos). At column 0 of a logical line it
     * instead deletes the break that joins it to the previous line. With wordWrap on, backLine and
     * backPos are a display row and column.
     */
    public class DeleteBackward extends EditAction
    {
        protected int backLine;
        protected int backPos;
        protected int count;
        protected String deletedText;

        public DeleteBackward(int line, int pos, int num)
        {
            backPos = pos;
            count = num;
            backLine = line;
        }

        @Override
        public void apply()
        {
            setCurrentLine(backLine);
            boolean format = AppSettings.getInstance().wordWrap;
            if (format)
            {
                // first display row of the logical line and the cursor column within that logical line
                int firstRow = backLine;
                int linePos = backPos;
                int bpos = backPos;
                // Walk back over earlier rows of the same logical line, so linePos becomes the
                // column in the whole logical line. For example, rows "abc" and "de" of one line,
                // with backPos 1 on the second row, give linePos 4.
                while (firstRow > 0 && lineStarts.get(firstRow - 1).intValue() == lineStarts.get(this.backLine).intValue())
                {
                    firstRow--;
                    linePos += lines.get(firstRow).length();
                }
                int ret = backLine;
                int break1 = lineStarts.size() - 1;
                // break0 ends as the last row of this logical line. So firstRow..break0 cover all
                // its rows, and rbuf holds its full text.
                while (ret < break1 && lineStarts.get(ret + 1).intValue() == lineStarts.get(this.backLine).intValue())
                {
                    ret++;
                }
                int break0 = ret;

                String rbuf = lines.get(firstRow);
                ret = firstRow;

                while (ret < break0)
                {
                    rbuf += lines.get(++ret);
                }

                if (linePos == 0 && firstRow > 0)
                {
                    // join with the previous logical line
                    int prevRow = firstRow - 1;
                    // The merged text belongs to the previous logical line, so every rewrapped row
                    // gets that line's number.
                    int lls = lineStarts.get(prevRow).intValue();
                    String sline = lines.get(prevRow);
                    int bpos1 = linePos + sline.length();
                    int l1 = firstRow - 2;
                    int joinRow = prevRow;

                    while (l1 > 0 && lineStarts.get(prevRow).intValue() == lineStarts.get(l1).intValue())
                    {
                        sline = lines.get(l1) + sline;
                        bpos1 += lines.get(l1).length();
                        joinRow--;
                        l1--;
                    }

                    sline += rbuf;

                    // Rows are removed from the highest index down so the lower indices stay
                    // valid.
                    while (break0 >= joinRow)
                    {
                        lines.remove(break0);
                        lineStarts.remove(break0);
                        break0--;
                    }

                    List<String> spl = wrapLine(sline);

                    int nline = joinRow;
                    int broke = -1;
                    for (int i = 0; i < spl.size(); i++)
                    {
                        lines.add(i + joinRow, spl.get(i));
                        lineStarts.add(i + joinRow, new Integer(lls));
                        if (broke == -1)
                        {
                            // Finds the row holding the cursor. Using ">" keeps a cursor that
                            // falls exactly at a row's end on that row, instead of column 0 of the
                            // next row.
                            if (bpos1 > spl.get(i).length())
                            {
                                bpos1 -= spl.get(i).length();
                            } else
                            {
                                broke = 0;
                                nline = i + joinRow;
                            }
                        }
                    }
                    // One logical line was merged away, so the logical number of every later row
                    // drops by one.
                    for (int i = spl.size() + joinRow; i < lineStarts.size(); i++)
                    {
                        lineStarts.set(i, new Integer(lineStarts.get(i).intValue() - 1));
                    }

                    currentLine = nline;
                    setCurrentLineText(lines.get(nline));
                    setCursorPos(bpos1);
                    startLine = currentLine;
                    startPos = bpos1;

                    deletedText = "\n";
                    resetState();
                } else
                {

                    if (linePos <= rbuf.length())
                    {
                        int i = 0;
                        // Clamp so the deletion never crosses the start of the logical line. With
                        // linePos 2 and count 5, only 2 characters go and count is stored as 2,
                        // which redo then reuses.
                        if (linePos - count < 0)
                        {
                            i = 0;
                            count = linePos;
                        } else
                        {
                            i = linePos - count;
                        }

                        int ls = lineStarts.get(backLine).intValue();

                        int bpos1 = i;
                        StringBuilder sbuf = new StringBuilder(rbuf);
                        deletedText = sbuf.substring(i, i + count);
                        sbuf.delete(i, i + count);

                        while (break0 >= firstRow)
                        {
                            lines.remove(break0);
                            lineStarts.remove(break0);
                            break0--;
                        }

                        List<String> spl = wrapLine(sbuf.toString());

                        int nline = firstRow;
                        int broke = -1;
                        for (i = 0; i < spl.size(); i++)
                        {
                            lines.add(i + firstRow, spl.get(i));
                            lineStarts.add(i + firstRow, new Integer(ls));
                            if (broke == -1)
                            {
                                if (bpos1 > spl.get(i).length())
                                {
                                    bpos1 -= spl.get(i).length();
                                } else
                                {
                                    broke = 0;
                                    nline = i + firstRow;
                                }
                            }
                        }
                        currentLine = nline;
                        setCurrentLineText(lines.get(nline));
                        setCursorPos(bpos1);
                        startLine = currentLine;
                        startPos = bpos1;

                    }
                }

            } else
            {
                // This path changes only lines, not lineStarts. It prepends the previous line to
                // currentLine2 and drops that entry, leaving the cursor where the two texts meet.
                if (backPos == 0 && getCurrentLineNum() > 0 && count > 0)
                {
                    currentLine2.insert(0,
                            lines.get(getCurrentLineNum() - 1));
                    int pos = lines.get(getCurrentLineNum() - 1).length();
                    lines.remove(getCurrentLineNum() - 1);
                    currentLine--;
                    setCurrentLineText(currentLine2.toString());
                    setCursorPos(pos);
                    startLine = currentLine;
                    startPos = pos;
                    deletedText = "\n";
                    resetState();
                } else
                {
                    if (this.backPos <= currentLine2.length())
                    {
                        int i = 0;
                        if (this.backPos - count < 0)
                        {
                            i = 0;
                            count = this.backPos;
                        } else
                        {
                            i = this.backPos - count;
                        }
                        deletedText = currentLine2.substring(i, i + count);
                        currentLine2.delete(i, i + count);
                        setCursorPos(i);
                        setCurrentLineText(currentLine2.toString());
                        startLine = getCurrentLineNum();
                        startPos = i;
                        shiftPositions(-count);

                    }
                }

            }
            ((AppSettings) getContext())
                    .refreshActions();
            HtmlDocument doc = AppSettings.getInstance().getCurrentDocument();
            doc.setSaved(false);
            ((AppSettings) getContext()).onTextChanged();
            doc.syncFrom(SyntaxEditText.this);

            // Record the start as logical line and column, which stay meaningful after rewrapping.
            // Undo and redo work from these rather than from display rows.
            absStartLine = startLine;
            absStartPos = startPos;
            if (format)
            {
                int line = startLine;
                int pos = startPos;
                while (line > 0 && lineStarts.get(line - 1).intValue() == lineStarts.get(currentLine).intValue())
                {
                    line--;
                    pos += lines.get(line).length();
                }
                absStartLine = lineStarts.get(startLine).intValue();
                absStartPos = pos;
            }

        }

        @Override
        public void undo()
        {

            // Re-inserts the deleted text, which is a line break after a join, at the recorded
            // logical position.
            new InsertText(absStartLine, absStartPos, deletedText, false, true).apply();
        }

        @Override
        public void redo()
        {
            if (AppSettings.getInstance().wordWrap)
            {
                // Maps the logical position back to display rows under the current wrapping. apply
                // deletes before backPos and the recorded position is after the deletion, so count
                // is added back to reach the original cursor column.
                backLine = passSecond(absStartPos, absStartLine);
                backPos = passColumn(absStartPos, absStartLine) + count;
            }
            apply();
        }

        @Override
        public String toString()
        {
            return "\nback pos:" + backPos + " num:" + count + " line:" + backLine + "text:\"" + deletedText + "\"";
        }

    }

    /**
     * Removes the text between (startLine, startPos) and (endLine, endPos), keeping it in
     * removedText for undo.
     */
    public class RemoveRange extends EditAction
    {
        public RemoveRange(int sline, int spos, int eline, int epos)
        {
            startLine = sline;
            startPos = spos;
            endLine = eline;
            endPos = epos;

            removedText = new StringBuffer();
        }

        protected StringBuffer removedText;

        public RemoveRange(int sline, int spos, int eline, int epos, boolean allowSpecialKeys)
        {
            this(sline, spos, eline, epos);
            if (!allowSpecialKeys)
            {
                return;
            }
            boolean format = AppSettings.getInstance().wordWrap;
            if (format)
            {
                // convert logical lines and columns to display rows and columns
                int startRow = sline;
                // If no row carries logical number sline, startRow keeps sline itself.
                for (int i = 0; i < lineStarts.size(); i++)
                {
                    if (lineStarts.get(i).intValue() == sline)
                    {
                        startRow = i;
                        break;
                    }
                }
                int prevS = startRow;
                // Step into later rows of the same logical line while the column lies past the
                // current row. A column equal to the row length stays on that row. For example,
                // rows "abcd" and "ef" with spos 5 end on the second row at column 1.
                while (startRow < lineStarts.size() - 1 && spos > lines.get(startRow).length()
                        && sline == lineStarts.get(startRow + 1).intValue())
                {
                    spos -= lines.get(startRow).length();
                    prevS = startRow++;

                }
                // If stepping reaches the final row, the row before the last step is used instead.
                if (startRow >= lineStarts.size() - 1)
                {
                    startRow = prevS;
                }

                int endRow = eline;
                for (int i = 0; i < lineStarts.size(); i++)
                {
                    if (lineStarts.get(i).intValue() == eline)
                    {
                        endRow = i;
                        break;
                    }
                }
                while (endRow < lineStarts.size() && epos > lines.get(endRow).length()
                        && eline == lineStarts.get(endRow + 1).intValue())
                {
                    epos -= lines.get(endRow).length();
                    endRow++;
                }

                startLine = startRow;
                startPos = spos;
                endLine = endRow;
                endPos = epos;
            }

        }

        @Override
        public void apply()
        {
            try
            {
                // num is the negative count passed to shiftPositions at the end. For a multi-line
                // range it counts only characters on the first and last lines, not line breaks or
                // middle lines. For example, startPos 2 on a 10-character line with endPos 3 gives
                // 2 - 10 - 3 = -11.
                int num = startPos - endPos;
                if (startLine != endLine)
                {
                    num = startPos - lines.get(startLine).length() - endPos;
                }
                int endCol;
                int currentLine1 = startLine;
                endCol = startPos;
                removedText.setLength(0);
                boolean format = AppSettings.getInstance().wordWrap;
                absStartPos = startPos;
                absStartLine = startLine;
                absEndPos = endPos;
                absEndLine = endLine;
                // The abs fields start as display coordinates and are replaced with logical ones
                // in the wrap branch. Undo and redo rely on them.
                if (format)
                {
                    ArrayList<String> newLines = new ArrayList<String>();
                    int startCol = startPos;
                    int pos = endPos;
                    int bpos0 = lineStarts.get(startLine);
                    int bpos1 = lineStarts.get(endLine);

                    if (startLine > 0)
                    {
                        int pos1 = lineStarts.get(startLine);
                        int pos2 = lineStarts.get(startLine - 1);
                    }
                    int firstRow = startLine;
                    int row = endLine - 1;
                    int lastRow = endLine;
                    // startCol and pos become columns in the full logical lines. firstRow..lastRow
                    // span every row of all the logical lines touched.
                    while (firstRow > 0 && lineStarts.get(firstRow - 1).intValue() == lineStarts.get(startLine).intValue())
                    {
                        firstRow--;
                        startCol += lines.get(firstRow).length();
                    }
                    while (row >= 0 && lineStarts.get(row).intValue() == lineStarts.get(endLine).intValue())
                    {
                        pos += lines.get(row).length();
                        row--;
                    }
                    while (lastRow < lineStarts.size() - 1 && lineStarts.get(lastRow + 1).intValue() == lineStarts.get(endLine).intValue())
                    {
                        lastRow++;
                    }
                    absStartLine = bpos0;
                    absEndLine = bpos1;
                    absStartPos = startCol;
                    absEndPos = pos;
                    String rln = lines.get(firstRow);

                    // join the display rows back into logical lines
                    for (int i = firstRow; i < lastRow; i++)
                    {
                        if (lineStarts.get(i).intValue() == lineStarts.get(i + 1).intValue())
                        {
                            rln += lines.get(i + 1);
                        } else
                        {
                            newLines.add(rln);
                            rln = lines.get(i + 1);
                        }
                    }
                    newLines.add(rln);

                    if (startLine != endLine)
                    {
                        removedText.append(lines.get(startLine).substring(startPos));
                        for (int l = startLine + 1; l < endLine; l++)
                        {
                            // A separator is added only where the logical line changes between
                            // rows. Rows of one wrapped line join without one.
                            if (lineStarts.get(l)
                                    .intValue() != lineStarts.get(l - 1).intValue())
                            {
                                removedText.append(AppSettings.getInstance().getLineSeparator());
                            }
                            removedText.append(lines.get(l));
                        }
                        if (lineStarts.get(endLine)
                                .intValue() != lineStarts.get(endLine - 1).intValue())
                        {
                            removedText.append(AppSettings.getInstance().getLineSeparator());
                        }
                        removedText.append(lines.get(endLine).substring(
                                0, endPos));
                    } else
                    {
                        removedText.append(lines.get(startLine).substring(startPos, endPos));
                    }
                    // The remaining text is the head of the first logical line plus the tail of
                    // the last one. It is rewrapped as a single logical line numbered bpos0.
                    String startS = newLines.get(0).substring(0, startCol);
                    String endS = newLines.get(newLines.size() - 1).substring(pos);
                    String s12 = startS + endS;

                    // Remove from the bottom so lower indices stay valid.
                    for (int i = lastRow; i >= firstRow; i--)
                    {
                        lines.remove(i);
                        lineStarts.remove(i);
                    }

                    List<String> spl = wrapLine(s12);

                    int broke = -1;

                    for (int i = 0; i < spl.size(); i++)
                    {
                        lines.add(i + firstRow, spl.get(i));
                        lineStarts.add(i + firstRow, new Integer(bpos0));
                        if (broke == -1)
                        {
                            if (startCol > spl.get(i).length())
                            {
                                startCol -= spl.get(i).length();
                            } else
                            {
                                broke = 0;
                                currentLine1 = i + firstRow;
                            }
                        }
                    }
                    for (int i = firstRow + spl.size(); i < lineStarts.size(); i++)
                    {
                        // bpos1 - bpos0 logical lines were merged away. Removing from line 3
                        // through line 5, for example, moves every later line's number down by 2.
                        lineStarts.set(i, new Integer(lineStarts.get(i).intValue() - (bpos1 - bpos0)));
                    }
                    endCol = startCol;

                } else if (startLine != endLine)
                {
                    try
                    {
                        int initL = lines.get(startLine).substring(
                                startPos)
                                .length();
                        removedText.append(lines.get(startLine).substring(startPos));
                        // This path joins lines with "\n", whatever getLineSeparator returns.
                        removedText.append("\n");
                        removedText.append(lines.get(endLine).substring(
                                0, endPos));
                        lines.set(startLine, lines.get(startLine).substring(0, startPos) + lines.get(endLine).substring(endPos));
                        // Middle lines are inserted at the same offset while i descends, so each
                        // lands before the one added just before it. removedText thus ends up in
                        // top-to-bottom order. Lines are removed from the bottom so indices hold.
                        for (int i = endLine; i > startLine; i--)
                        {
                            if (i != endLine)
                            {
                                removedText.insert(initL + 1, "\n");
                                removedText.insert(initL + 1, lines.get(i));
                            }
                            lines.remove(i);
                        }
                    } catch (StringIndexOutOfBoundsException ex)
                    {
                        throw new java.lang.IllegalStateException("st:" + startPos + " end:" + endPos
                                +
                                " stLen: stLine:" + startLine + " enLine:" + endLine);
                    }
                } else
                {
                    if (startPos >= 0 && endPos >= 0)
                    {

                        // A reversed range on one line is accepted and swapped.
                        if (startPos > endPos)
                        {
                            int i = startPos;
                            startPos = endPos;
                            endPos = i;
                        }

                        if (endPos > lines.get(startLine).length())
                        {
                            throw new java.lang.UnsupportedOperationException("st:" + startPos + " end:" + endPos
                                    +
                                    " stLen: stLine:" + startLine + " "
                                    +
                                    "linetext:" + lines.get(startLine));
                        }
                        if (startPos > lines.get(startLine).length() || endPos > lines.get(startLine).length())
                        {
                            throw new java.lang.UnsupportedOperationException("st:" + startPos + " end:" + endPos
                                    +
                                    " stLen: stLine:" + startLine + " "
                                    +
                                    "linetext:" + lines.get(startLine));
                        }
                        removedText.append(lines.get(startLine).substring(startPos, endPos));
                        lines.set(startLine, lines.get(startLine).substring(0, startPos) + lines.get(startLine).substring(endPos));

                    } else
                    {
                        throw new java.lang.IllegalStateException("st:" + startPos + " end:" + endPos
                                +
                                " stLen: stLine:" + startLine + " enLine:" + endLine
                                +
                                " linetext:" + lines.get(startLine));
                    }

                }

                HtmlDocument doc = AppSettings.getInstance().getCurrentDocument();

                doc.setSaved(false);

                ((AppSettings) getContext()).onTextChanged();
                doc.syncFrom(SyntaxEditText.this);

                // The cursor ends at the start of the removed range.
                setCurrentLine(currentLine1);
                setCursorPos(endCol);

                ((AppSettings) getContext())
                        .refreshActions();

                shiftPositions(num);
            } catch (NumberFormatException ex)
            {
                // Only NumberFormatException is caught and logged. The exceptions thrown above
                // reach the caller.
                Logger.getInstance().log("Text remove ERROR! " + removedText
                        + " " + startLine + " " + startPos + " " + endLine + " " + endPos);
            }

        }

        @Override
        public void undo()
        {

            new InsertText(absStartLine, absStartPos, removedText.toString(), false, true).apply();
        }

        @Override
        public void redo()
        {
            if (AppSettings.getInstance().wordWrap)
            {
                // Logical coordinates are mapped back to display rows under the current wrapping
                // before the removal is applied again.
                startLine = passSecond(absStartPos, absStartLine);
                startPos = passColumn(absStartPos, absStartLine);
                endLine = passSecond(absEndPos, absEndLine);
                endPos = passColumn(absEndPos, absEndLine);
            }
            apply();
        }

        @Override
        public String toString()
        {
            return "\nremove spos:" + startPos + " sline:" + startLine + " epos:" + endPos + " eline:" + endLine + "text:\"" + removedText + "\""
                    +
                    " absline:" + absStartLine + " abspos:" + absStartPos;
        }

    }

}
