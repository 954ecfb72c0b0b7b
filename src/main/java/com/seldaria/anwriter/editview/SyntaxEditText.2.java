package com.seldaria.anwriter.editview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.HtmlDocument;
import com.seldaria.anwriter.Logger;
import com.seldaria.anwriter.StartupFlags;
import com.seldaria.anwriter.action.EditAction;
import com.seldaria.anwriter.syntax.CompletionMatch;
import com.seldaria.anwriter.syntax.DocumentModel;
import com.seldaria.anwriter.syntax.EditorViewUtils;
import com.seldaria.anwriter.syntax.TokenMatch;
import java.util.ArrayList;
import java.util.List;

public class SyntaxEditText extends View {

    int gutterWidth;
    public DocumentModel markerModel;
    protected EditInputConnection inputConnection;
    protected ArrayList<HtmlDocument> documents;
    protected TextPaint paint;
    protected float density;
    /**
     * commandSeq numbers the undo groups, and modified is true while a batch is open.
     */
    protected int commandSeq = 0;
    protected boolean modified = false;
    protected int tabWidth = 4;
    protected int textSize = 13;
    protected float scrollOffset = 0.0F;
    protected float lineHeight = 16.0F;
    protected float charWidth = 16.0F;
    protected int contentHeight = 0;
    protected int currentLine = 0;
    protected int cursorPos = 0;
    protected int prevCursorPos = 0;
    protected int backgroundColor = -1;
    protected boolean changed = true;
    protected int leftScroll = 0;
    protected int topScroll = 0;
    protected int scrollMargin = 3;
    protected float lastTouchX = 0.0F;
    protected int batchDepth = 0;
    protected int anchorLine = 0;
    protected int anchorPos = 0;
    protected boolean selecting = false;
    protected int lineBreakWidth;
    int innerPadding;
    int caretWidthDp;
    int caretWidth;
    int handleColor;
    int handleSizeDp;
    int handleSize;
    boolean holdActive;
    protected boolean composing;
    protected final Typeface contentTypeface;
    public boolean focusPending;
    /**
     * These two lists run in parallel, one lineStarts entry per row. With wrapLines on,
     * neighbouring rows with equal entries are parts of one line and have no line break between
     * them.
     */
    protected ArrayList<String> lines;
    protected ArrayList<Integer> lineStarts;
    protected ArrayList<InsertText> undoStack;
    protected ArrayList<InsertText> redoStack;
    protected ArrayList<InsertText> pendingEdits;
    protected List<EditAction> actions;
    protected CompletionPopup completionPopup;

    public void drawCursor(Canvas c, int x, int y) {
        paint.setColor(backgroundColor);
        float oldWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(2);
        float px = x * charWidth - getLeftScroll() + getLeftPadding();
        float py = (lineHeight) * (y + 1) + scrollOffset - getTopScroll();

        if (AppSettings.get().useFallbackWidth) {
            try {
                // expand tabs to spaces so the measured width matches the drawn text
                int sl = 0;
                // substring throws when x exceeds the line length; the catch then keeps the
                // column-based px from above.
                String s = lines.get(y).substring(0, x);
                StringBuilder ss = new StringBuilder(s);
                // Each tab becomes spaces up to the next tab stop, and sl tracks the visual
                // column. Example: with tabWidth 4, "a\tb" becomes "a", three spaces and "b",
                // which puts b in column 4.
                for (int i = 0; i < ss.length(); i++) {
                    if (ss.charAt(i) == '\t') {
                        ss.setCharAt(i, ' ');
                        while ((sl + 1) % tabWidth != 0) {
                            ss.insert(i, ' ');
                            i++;
                            sl++;
                        }
                    }
                    sl++;
                }
                s = ss.toString();
                float tp = paint.measureText(s);
                px = tp - getLeftScroll() + getLeftPadding();
            } catch (Exception e) {
                Log.v("anWriter", "Error!!!!!!!!!! exception::" + e.getMessage());
            }
        }


        // A caret scrolled left into the gutter or padding is not drawn.
        if (px < getLeftPadding()) return;

        c.drawLine(px, py - lineHeight, px, py, paint);
        if (holdActive || isSelecting()) {
            paint.setColor(handleColor);
            // The handle is a circle of diameter handleSize hanging below the caret's row;
            // isHandleHit tests the same circle.
            c.drawCircle(px, py + handleSize / 2, handleSize / 2, paint);
        }
        paint.setStrokeWidth(oldWidth);

    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Outside a batch every action gets a new seq. Inside one, with modified set by beginBatch,
     * all actions reuse the seq that beginBatch opened, and undo groups on that seq.
     */
    public void addCommand(EditAction action) {
        if (!modified)
            commandSeq++;

        action.seq = commandSeq;
        actions.add(action);
    }


    public void insertText(String string, int offset, int line) {
        AddTextAction action = new AddTextAction(line, offset, string, false);
        action.execute();
        addCommand(action);
    }


    protected boolean handleTouch(float x, float y) {

        // The bottom-right 48 dp square opens the menu. The cast requires the context to be an
        // AppSettings.
        if ((x < getWidth()) && (x > getWidth() - 48 * density) && (y < getHeight()) && (y > getHeight() - 48 * density)) {
            ((AppSettings) getContext()).openMenu();

            return true;
        }

        if (AppSettings.get().showToolbar) {

            // The 48 dp square to the left of the menu button opens the preview. In mode 1 the
            // current document is reopened first.
            if ((x > getWidth() - 96 * density) && (x < getWidth() - 48 * density) && (y < getHeight()) && (y > getHeight() - 48 * density)) {

                if (markerModel.mode == 1) {
                    AppSettings.get().openDocument(AppSettings.get().currentDocument());
                }
                openPreview();
                return true;
            }
        }

        if (AppSettings.get().showGutter) {
            AppSettings.get();
            // The 48 dp square just above the menu button cycles the theme, and only when both the
            // gutter and the preview are enabled.
            if (StartupFlags.previewEnabled && (x > getWidth() - 48 * density) && (x < getWidth() - 0 * density) && (y < getHeight() - 48 * density) && (y > getHeight() - 48 * 2 * density)) {
                resetState();
                nextTheme();
                return true;
            }
        }
        return false;

    }

    /**
     * Hit test for the handle circle drawn by drawCursor, with radius handleSize / 2. Squared
     * distances are compared, so no square root is needed, and handleSize * handleSize / 4 uses
     * integer division.
     */
    public boolean isHandleHit(int x, int y, int col, int row) {
        float px = visualWidth(col, row) * charWidth - getLeftScroll() + getLeftPadding();
        float py = (lineHeight) * (row + 1) + scrollOffset - getTopScroll() + handleSize / 2;
        float dx = px - x;
        float dy = py - y;
        return dx * dx + dy * dy <= handleSize * handleSize / 4;
    }

    public int passLine(int l, int charCode) {
        return l;
    }

    public void clearSelection() {
        anchorLine = 0;
        anchorPos = 0;
        selecting = false;
        ((AppSettings) getContext()).onSelectionCleared();
    }

    /**
     * start is the caret offset before the shift. Only tag bounds found there and undoStack blocks
     * at or past start move.
     */
    public void shiftPositions(int shift) {
        int start = offsetOf(getCurrentLineNum(), getCursorPos() - shift);
        EditorViewUtils info = markerModel.lineInfo(start);

        if (info.open != null) {
            info.open.start += shift;
            info.open.end += shift;
        }
        if (info.close != null) {
            info.close.end += shift;
        }
        if (info.area != null) {
            info.area.start += shift;
        }
        for (int i = 0; i < undoStack.size(); i++) {
            if (undoStack.get(i).getStart() >= start) {
                undoStack.get(i).setStart(undoStack.get(i).getStart() + shift);
            }
            if (undoStack.get(i).getEnd() >= start) {
                undoStack.get(i).setEnd(undoStack.get(i).getEnd() + shift);
            }
        }
    }

    public boolean applyCompletion(String text) {
        CompletionMatch m = markerModel.findCompletion(text, getCurrentLine(), getCursorPos());
        if (m != null) {
            EditorViewUtils info = markerModel.lineInfo(offsetOf(getCurrentLineNum(), getCursorPos()));
            TokenMatch tm = markerModel.matchToken(info.language, m.type, m.isEnd, m.prefix, m.suffix);
            // A "top" completion applies only outside any enclosing close tag. Otherwise its scope
            // must equal the scope name of the enclosing tag.
            if (m.scope.equals("top") && info.close == null || info.close != null && m.scope.equals(info.close.scope.name))
            {
                if (tm != null) {
                    // The pattern runs over the text before the caret plus the typed text, which
                    // has not been inserted yet.
                    m.matcher.reset(getCurrentLine().substring(0, getCursorPos()) + text);
                    if (m.matcher.find()) {
                        inputConnection.resetComposition();
                        inputConnection.beginBatchEdit();
                        // The delete and the insert share one seq, so a single undo reverts the
                        // whole completion.
                        beginBatch();
                        DeleteBackward delAction = new DeleteBackward(getCurrentLineNum(), getCursorPos(), m.matcher.group().length());
                        delAction.execute();
                        addCommand(delAction);
                        // Any <[N]> in the replacement is filled with the token's result.
                        String filled = m.replacement.replace("<[N]>", tm.result);
                        AddTextAction insAction = new AddTextAction(getCurrentLineNum(), getCursorPos(), filled);
                        insAction.execute();
                        addCommand(insAction);

                        if (completionPopup.isShown())
                            completionPopup.hide();

                        endBatch();
                        inputConnection.endBatchEdit();

                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Recomputes contentHeight as a side effect. A y below the content maps to the last row, or to
     * 0 when there are no rows.
     */
    public int lineAtY(int top) {
        contentHeight = (int) (lines.size() * lineHeight);

        if (top < contentHeight) {
            int l = (int) ((top - scrollOffset) / (lineHeight));

            return l;
        } else return (lines.size() > 0) ? lines.size() - 1 : 0;
    }

    public int passColumn(int l, int charCode) {
        return l;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * The reverse of offsetOf, counting lineBreakWidth per break. An offset at or past the end
     * returns lines.size(), one past the last row.
     */
    public int lineForOffset(int globalOffset) {
        int l = 0;
        int lc = 0;

        while (lines.size() > l) {
            if (AppSettings.get().wrapLines) {
                if (l < lines.size() - 1 && lineStarts.get(l).intValue() == lineStarts.get(l + 1).intValue())
                    lc += lines.get(l).length();
                else
                    lc += lines.get(l).length() + lineBreakWidth;
            } else
                lc += lines.get(l).length() + lineBreakWidth;
            if (globalOffset < lc) {
                return l;
            } else l++;
        }
        return l;
    }

    public int passSecond(int lin, int lineNum) {
        return lineNum;
    }

    /**
     * Puts anchor and caret in order so that start comes before end, whichever direction the
     * selection was made in.
     */
    public void deleteSelection() {
        int startLine = 0, startPos = 0, endLine = 0, endPos = 0;
        if ((getCurrentLineNum() > getStartSelLine()) || (getCurrentLineNum() == getStartSelLine() && getStartSelPos() < getCursorPos())) {
            startLine = anchorLine;
            startPos = anchorPos;
            endLine = currentLine;
            endPos = cursorPos;
        } else {
            startLine = currentLine;
            startPos = cursorPos;
            endLine = anchorLine;
            endPos = anchorPos;
        }
        EditAction action = new RemoveRange(startLine, startPos, endLine, endPos);
        action.execute();
        addCommand(action);


        clearSelection();
    }


    /**
     * Removes whole rows from the offset while it lies past a row and its break. A column beyond
     * the found row's length comes back as 0.
     */
    public int columnForOffset(int globalOffset) {
        int result = globalOffset;

        for (int l = 0; lines.size() > l && result >= lines.get(l).length() + lineBreakWidth; l++) {
            result -= lines.get(l).length();
            // wrapped parts of one line are not separated by a line break
            if (!AppSettings.get().wrapLines || l >= lines.size() - 1 || lineStarts.get(l).intValue() != lineStarts.get(l + 1).intValue())
                result -= lineBreakWidth;
        }

        if (result > lines.get(lineForOffset(globalOffset)).length()) return 0;
        return result;
    }



    public void undo() {

        if (inputConnection == null)
            return;

        if (isSelecting()) {
            clearSelection();
        }

        // A pending action from the input connection is not in the history yet; it is undone on
        // its own and dropped, and the recorded actions are left alone.
        if (inputConnection.lastAction != null) {
            inputConnection.lastAction.undo();
            inputConnection.lastAction = null;
            inputConnection.resetComposition();
            return;
        }
        inputConnection.resetComposition();

        inputConnection.beginBatchEdit();

        // undo from commands
        if (actions.size() <= 0) return;

        // Actions that share a seq were recorded in one batch and are undone together, newest
        // first, so a whole batch is one undo step.
        int position = actions.size() - 1;
        EditAction action = actions.remove(position);
        action.undo();
        int seq = action.seq;
        position--;

        while (position >= 0) {
            if (position < actions.size() && actions.get(position).seq == seq) {
                action = actions.remove(position);
                action.undo();
            } else break;
            position--;
        }


        // Undo edits the rows directly, so the model is given the whole text again afterwards.
        markerModel.applyLines(getTextLinesArray(), this);


        inputConnection.endBatchEdit();
    }


    /**
     * Keeps scrollMargin columns visible to the right of the caret. If the previous character is
     * left of the view, the caret's column becomes the left edge.
     */
    protected void scrollToCursorX(int cline, int offset) { // scroll *view* to cursor position
        if ((visualWidth(offset, cline) + scrollMargin) * charWidth - getLeftScroll() > getWidth() - getLeftPadding()) {
            setLeftScroll((int) ((visualWidth(offset, cline) + scrollMargin) * charWidth - getWidth() + getLeftPadding()));
        } else if (visualWidth(offset - 1, cline) * charWidth - getLeftScroll() < 0) {
            setLeftScroll((int) (visualWidth(offset, cline) * charWidth));
        }
    }


    /**
     * The reverse of visualWidth. x is a visual column, and a tab moves sl to the last column of
     * its tab stop. When x is past the last character, the line length is returned.
     */
    public int columnAtX(int x, int lineIndex) {
        if (lineIndex < 0) lineIndex = 0;
        if ((lineIndex >= lines.size()) && (lines.size() != 0)) lineIndex = lines.size() - 1;

        String s = lines.get(lineIndex);
        int sl = 0;

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\t') sl = (int) (Math.ceil((double) (sl + 1) / tabWidth) * tabWidth - 1);
            if (x > sl) {
                if ((i >= s.length() - 1) && (x > sl)) {
                    return s.length();
                }
            } else return i;
            sl++;
        }
        return (x);
    }


    /**
     * Only the first call opens a new seq, and nested calls reuse it. Batches are not counted, so
     * a single endBatch closes all of them.
     */
    public void beginBatch() {
        if (!modified) commandSeq++;
        modified = true;

    }

    /**
     * offset is a position in getInsertionsText, where every caption takes its length plus 2 for
     * the spaces around it. Example: captions "b" and "i" give " b  i ". Offsets 0 to 3 pick "b",
     * and offset 3 matches "b" first because the bound is inclusive.
     */
    public void applyInsertionAt(int offset) {

        int pos = 0;
        for (int i = 0; i < markerModel.insertions.size(); i++) {
            if (offset >= pos && offset <= pos + markerModel.insertions.get(i).caption.length() + 2) {
                resetState();
                beginBatch();

                inputConnection.resetComposition();
                if (selecting) {
                    // wrap: closing text after the selection, opening text before it
                    int start, startPos;
                    int end, endPos;
                    if ((anchorLine < getCurrentLineNum()) || (anchorLine == getCurrentLineNum() && anchorPos < getCursorPos())) {
                        start = anchorLine;
                        startPos = anchorPos;
                        end = getCurrentLineNum();
                        endPos = getCursorPos();
                    } else {
                        start = getCurrentLineNum();
                        startPos = getCursorPos();
                        end = anchorLine;
                        endPos = anchorPos;
                    }
                    clearSelection();
                    // The closing text goes in first, so the start position, which lies earlier in
                    // the text, stays valid for the opening text.
                    AddTextAction action = new AddTextAction(end, endPos, markerModel.insertions.get(i).closeText);
                    action.execute();
                    addCommand(action);
                    action = new AddTextAction(start, startPos, markerModel.insertions.get(i).openText);
                    action.execute();
                    addCommand(action);
                } else
                    //insert
                    if (!(markerModel.insertions.get(i).closeText.equals(""))) {
                        AddTextAction action = new AddTextAction(getCurrentLineNum(), getCursorPos(), markerModel.insertions.get(i).openText);
                        action.execute();
                        addCommand(action);
                        // Remembered so the caret ends up between the opening and the closing
                        // text.
                        int pos2 = getCursorPos();
                        action = new AddTextAction(getCurrentLineNum(), getCursorPos(), markerModel.insertions.get(i).closeText);
                        action.execute();
                        addCommand(action);
                        setCursorPos(pos2);
                    } else {
                        AddTextAction action = new AddTextAction(getCurrentLineNum(), getCursorPos(), markerModel.insertions.get(i).openText);
                        action.execute();
                        addCommand(action);

                        // With no closing text, the inserted text may trigger a completion; the
                        // popup opens only if no completion applied.
                        if (!applyCompletion(markerModel.insertions.get(i).openText) && markerModel.insertions.get(i).showPopup) {
                            toggleCursorPopup();
                        }
                    }
                resetState();
                endBatch();
                break;
            } else pos += markerModel.insertions.get(i).caption.length() + 2;
        }
    }


    /**
     * Turns a row and column into an offset in the joined text. Each line break counts as one
     * character, and a break between parts of one wrapped line counts as none. line is clamped to
     * the row count. Example: unwrapped rows "ab" and "cd", line 1, pos 1 gives 2 + 1 + 1 = 4.
     */
    public int offsetOf(int line, int linePos) {
        int result = 0;
        boolean wrap = AppSettings.get().wrapLines;
        int ls = lines.size();
        if (line > ls) line = ls;
        if (wrap) {
            int i = 0;
            while (i < line) {
                if (i < ls - 1 && lineStarts.get(i).intValue() != lineStarts.get(i + 1).intValue())
                    result += lines.get(i).length() + 1;
                else result += lines.get(i).length();
                i++;
            }
        } else {
            int i = 0;
            while (i < line) {
                result += lines.get(i).length() + 1;
                i++;
            }
        }

        result += linePos;
        return result;
    }

    public void endBatch() {
        modified = false;
    }



    public ArrayList<InsertText> getBlocks() {
        return undoStack;
    }

    public boolean getChanged() {
        return changed;
    }

    public List<EditAction> getCommands() {
        return actions;
    }

    /**
     * An out-of-range current line is logged and line 0 is returned; with no rows at all this
     * throws.
     */
    public String getCurrentLine() {
        if (getCurrentLineNum() < lines.size()) {

            return lines.get(getCurrentLineNum());
        } else {
            Logger.getInstance().log("Current line ERROR! " + getCurrentLineNum() + " " + lines.size() + " ");

            return lines.get(0);
        }
    }

    public int getCurrentLineNum() {
        return currentLine;
    }

    /**
     * Clamps cursorPos to the current line's length and stores the result, so this getter can
     * change state.
     */
    public int getCursorPos() {
        if (getCurrentLine().length() < cursorPos) cursorPos = getCurrentLine().length();
        return cursorPos;
    }


    public String getInsertionsText() {
        StringBuilder s = new StringBuilder("");
        for (int i = 0; i < markerModel.insertions.size(); i++) {
            s.append(" ").append(markerModel.insertions.get(i).caption).append(" ");
        }
        return s.toString();
    }

    public int getLeftPadding() {
        return gutterWidth + innerPadding;
    }

    public int getLeftScroll() {
        return leftScroll;
    }

    public int getLinesCount()
    {
        return lines.size();
    }


    public int getMaxDrawLineLength() {
        int ml = 0;

        for (int i = 0; i < lines.size(); i++) {
            int sl = measureTabbedWidth(lines.get(i), 0);
            if (ml < sl) ml = sl;
        }
        return ml;
    }


    public int getMaxLineLength() {
        int ml = 0;

        for (int i = 0; i < lines.size(); i++)
            if (ml < lines.get(i).length()) ml = lines.get(i).length();
        return ml;
    }

    protected int getPrevCursorPos() {
        return prevCursorPos;
    }

    public int getStartSelLine() {
        return anchorLine;
    }

    public int getStartSelPos() {
        return anchorPos;
    }

    /**
     * Joins the rows with the configured separator, leaving it out between parts of one wrapped
     * line. The model is updated with the result as a side effect, and the buffer size is only a
     * capacity hint.
     */
    public String getText() {
        if (lines.size() == 0) {
            return "";
        } else {
            StringBuffer buf = new StringBuffer(AppSettings.get().currentDocument().getContent().length() + 1000);

            buf.append(lines.get(0));
            for (int i = 1; i < lines.size(); i++) {
                if (AppSettings.get().wrapLines) {
                    if (lineStarts.get(i - 1).intValue() != lineStarts.get(i).intValue()) buf.append(AppSettings.get().lineSeparator());
                } else buf.append(AppSettings.get().lineSeparator());
                buf.append(lines.get(i));
            }
            markerModel.updateText(buf.toString());

            return buf.toString();
        }
    }

    public ArrayList<Integer> getTextLineNums() {
        return lineStarts;
    }

    public ArrayList<String> getTextLines() {
        return lines;
    }

    public String[] getTextLinesArray() {
        return lines.toArray(new String[lines.size()]);
    }

    public Integer[] getTextNumbersArray() {
        return lineStarts.toArray(new Integer[lineStarts.size()]);
    }

    public int getTopScroll() {
        return topScroll;
    }

    /**
     * Counts the columns taken by the first endOff characters, with each tab expanded to the next
     * multiple of tabWidth. Example: tabWidth 4, "a\tb", endOff 3: the tab ends at column 3, so
     * the width is 3 + 3 - 1 = 5 and b sits in column 4.
     */
    public int visualWidth(int endOff, int line) {
        if (endOff < 0) endOff = 0;
        if (endOff >= lines.get(line).length()) endOff = lines.get(line).length();

        String s = lines.get(line).substring(0, endOff);

        if (line < 0) line = 0;
        if ((line >= lines.size()) && (lines.size() != 0)) line = lines.size() - 1;

        int sl = 0;
        int si = s.indexOf('\t', 0);
        int sr = 0;

        while (si != -1) {
            sl += si - sr;
            sl = (int) (Math.ceil((double) (sl + 1) / tabWidth) * tabWidth - 1);

            sr = si;
            si = s.indexOf('\t', si + 1);
        }
        return sl + s.length() - sr;
    }

    public void indent() {
        int line = getCurrentLineNum();
        int pos = getCursorPos();

        if (isSelecting()) {
            int startLine = getStartSelLine();
            int endLine = getCurrentLineNum();
            if (startLine > endLine) {
                int aux = endLine;
                endLine = startLine;
                startLine = aux;
            }
            for (int i = startLine; i <= endLine; i++) {
                AddTextAction action = new AddTextAction(i, 0, "\t");
                action.execute();
                addCommand(action);
            }
        } else {
            int cline = getCurrentLineNum();
            AddTextAction action = new AddTextAction(cline, 0, "\t");
            action.execute();
            addCommand(action);
        }

        // The tab goes in at column 0, so the caret moves right by one unless it was at column 0.
        // Each line's insert is its own undo step unless a batch is already open.
        int finalShift = pos > 0 ? 1 : 0;

        setCurrentLine(line);
        setCursorPos(pos + finalShift);
    }


    public void unindent() {
        int line = getCurrentLineNum();
        int pos = getCursorPos();
        int finalShift;

        if (!isSelecting()) {
            int cline = getCurrentLineNum();
            String l = getTextLines().get(cline);

            int shift = 0;
            // Removes up to tabWidth leading spaces, or the spaces before and including the first
            // tab. Example: with tabWidth 4, "  \tx" loses 3 characters and a line starting with
            // six spaces loses 4.
            for (int i = 0; i < l.length() && i < tabWidth; i++) {
                if (l.charAt(i) == ' ' || l.charAt(i) == '\t') {
                    shift++;
                    if (l.charAt(i) == '\t') break;
                } else break;
            }
            // The caret moves left by no more than its own column.
            finalShift = pos > shift ? shift : pos;
            if (shift != 0) {
                RemoveRange action = new RemoveRange(cline, 0, cline, shift);
                action.execute();
                addCommand(action);
            }
        } else {
            int startLine = getStartSelLine();
            int endLine = getCurrentLineNum();
            if (startLine > endLine) {
                int aux = endLine;
                endLine = startLine;
                startLine = aux;
            }
            finalShift = 0;
            for (int i = startLine; i <= endLine; i++) {

                String l = getTextLines().get(i);
                int shift = 0;
                for (int k = 0; k < l.length() && k < tabWidth; k++) {
                    if (l.charAt(k) == ' ' || l.charAt(k) == '\t') {
                        shift++;
                        if (l.charAt(k) == '\t') break;
                    } else break;
                }
                finalShift = (i == line) && (pos > shift) ? shift : pos;
                if (shift != 0) {
                    RemoveRange action = new RemoveRange(i, 0, i, shift);

                    action.execute();
                    addCommand(action);

                }
            }
        }
        setCurrentLine(line);
        setCursorPos(pos - finalShift);
    }


    public void initPaint() {

        density = getContext().getResources().getDisplayMetrics().density;

        textSize = AppSettings.get().textSizeSetting();
        // Converts dp to px, rounded to the nearest pixel.
        int textSizePx = (int) (textSize * density + 0.5f);

        paint = new TextPaint();
        paint.setColor(Color.RED);
        paint.setTypeface(contentTypeface);
        paint.setTextSize(textSizePx);

        charWidth = paint.measureText("a");
        Paint.FontMetrics metrics = paint.getFontMetrics();

        // The row height spans top to bottom plus leading. scrollOffset is the descent below the
        // baseline and is added to every row's vertical position.
        lineHeight = -metrics.top + metrics.bottom + metrics.leading;
        scrollOffset = metrics.bottom;

        innerPadding = (int) (5 * density);
        caretWidth = (int) (caretWidthDp * density);
        handleSize = (int) (handleSizeDp * density);

        // proportional font: measure the expanded text instead of counting columns
        if (!AppSettings.get().useFallbackWidth && !AppSettings.get().fallbackChecked) {
            // Checked only once per settings object. If the widths of a space and "m" differ by
            // more than 5%, counting columns would misplace the caret, so measured widths are used
            // instead.
            AppSettings.get().fallbackChecked = true;
            float pwc = paint.measureText(" ");
            float pwl = paint.measureText("m");
            if (Math.abs(pwl - pwc) > Math.abs(pwc * 0.05)) {
                AppSettings.get().useFallbackWidth = true;
            }
        }
    }

    public void showKeyboard() {
        requestFocus();

        AppSettings.get();
        // Focus is still requested when the keyboard is disabled.
        if (StartupFlags.keyboardDisabled) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        // restartInput makes the input method fetch fresh state from this view.
        imm.restartInput(this);
        if (completionPopup.isShown()) completionPopup.hide();
    }


    public void toggleKeyboard() {
        requestFocus();

        AppSettings.get();
        if (StartupFlags.keyboardDisabled) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.restartInput(this);

        if (completionPopup.isShown()) completionPopup.hide();
    }


    public void resetState() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) composing = false;
        if (completionPopup != null) completionPopup.updating = false;
        if (inputConnection != null) {
            if (inputConnection.committing) {
                inputConnection.committing = false;
            }
            inputConnection.composingStart = -1;
            inputConnection.composingEnd = -1;
            inputConnection.composeLine = -1;
            inputConnection.composeEndLine = -1;
            inputConnection.finishing = false;
            batchDepth = 0;
            // A pending action from the input connection is moved into the history, so it stays
            // undoable after the composing state is cleared.
            if (inputConnection.lastAction != null) {
                addCommand(inputConnection.lastAction);
                inputConnection.lastAction = null;
            }
            if (imm.isActive()) imm.restartInput(this);
            inputConnection.editDepth = -1;
            inputConnection.composingLength = -1;
            inputConnection.counter = -1;
        }
        focusPending = false;
    }

}
