package com.seldaria.anwriter.editview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.VelocityTracker;
import android.view.View;
import android.view.textservice.SpellCheckerSession;
import android.widget.EditText;
import android.widget.Toast;

import com.seldaria.anwriter.syntax.EditorResources;
import com.seldaria.anwriter.syntax.DocumentModel;
import com.seldaria.anwriter.syntax.KeyHandler;
import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.HtmlDocument;
import com.seldaria.anwriter.MenuAdapter;
import com.seldaria.anwriter.StartupFlags;
import com.seldaria.anwriter.actions.EditAction;
import com.seldaria.anwriter.pro.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A custom-view text editor.
 */
public class SyntaxEditText extends View {
    static int holdCount;
    int gutterWidth;
    public DocumentModel markerModel;
    protected EditInputConnection inputConnection;
    protected ArrayList<HtmlDocument> documents;
    protected TextPaint paint;
    protected float density;
    protected int commandSeq = 0;
    protected boolean modified = false;
    protected int tabWidth = 4;
    protected int textSize = 13;
    protected int textSize2 = 13;
    protected float scrollOffset = 0.0f;
    protected float lineHeight = 16.0f;
    protected float charWidth = 16.0f;
    protected int contentHeight = 0;
    protected int contentWidth = 0;
    protected int currentLine = 0;
    protected int cursorPos = 0;
    protected int leftScroll2 = 0;
    protected StringBuffer currentLine2 = new StringBuffer();
    protected int textColor = Color.BLACK;
    protected int backgroundColor = -1;
    protected int lineNumberColor = Color.DKGRAY;
    protected int gutterLineColor = Color.GRAY;
    protected boolean changed = true;
    protected int topScroll = 0;
    protected int leftScroll = 0;
    protected int scrollMargin = 3;
    protected float dragStartX = 0.0f;
    protected float dragStartY = 0.0f;
    protected float dragLastX = 0.0f;
    protected float dragLastY = 0.0f;
    protected float dragOffsetX = 0.0f;
    protected float dragOffsetY = 0.0f;
    protected int batchDepth = 0;
    protected float lastTouchX = 0.0f;
    protected float lastTouchY = 0.0f;
    protected long lastTouchTime = System.currentTimeMillis();
    protected int anchorLine = 0;
    protected int anchorColumn = 0;
    protected boolean batchEditing = false;
    public final int keyCodeA;
    public final int keyCodeC;
    public final int keyCodeD;
    public final int keyCodeF;
    public final int keyCodeH;
    public final int keyCodeN;
    public final int keyCodeO;
    public final int keyCodeP;
    public final int keyCodeS;
    public final int keyCodeT;
    public final int keyCodeV;
    public final int keyCodeW;
    public final int keyCodeX;
    public final int keyCodeY;
    public final int keyCodeZ;
    public final int keyCodeSpace;
    public final int keyCodeTab;
    public final int keyCodeDel;
    public final int keyCodeForwardDel;
    public final int keyCodeMoveHome;
    public final int keyCodeMoveEnd;
    public final int keyCodePageUp;
    public final int keyCodePageDown;
    public final int keyCodeDpadUp;
    public final int keyCodeDpadDown;
    public final int keyCodeDpadLeft;
    public final int keyCodeDpadRight;
    public final int keyCodeEnter;
    protected int linesPerPage;
    protected int lineBreakWidth;
    int lineStep;
    int paddingDp;
    boolean autoScroll;
    int caretWidthDp;
    int caretPaddingDp;
    int scrollbarColor;
    int currentLineColor;
    int highlightColor;
    int cursorColor;
    int gutterPadding;
    int gutterColor;
    int dragThreshold;
    int flingThreshold;
    boolean isReplacing;
    boolean dragConsumed;
    boolean longPressed;
    int autoSaveIntervalMs;
    int blinkIntervalMs;
    boolean blinkOn;
    boolean layoutPending;
    protected boolean composing;
    protected long lastAnimTime;
    protected double scrollOffsetX;
    protected double prevVelocityX;
    protected double flingVelocityX;
    protected double scrollVelY;
    protected double prevVelocityY;
    protected double flingVelocityY;
    protected final double flingFriction;
    protected final double flingScale;
    protected final double flingStopFactor;
    protected final int flingIntervalMs;
    protected int flingSteps;
    protected final Typeface commentTypeface;
    protected final Typeface boldMonospaceTypeface;
    protected int indentSize;
    public boolean isReadOnly;
    public boolean focusPending;
    public boolean popupPending;
    VelocityTracker velocityTracker;
    protected SpellCheckerListener spellListener;
    protected HashMap<String, EditorResources> tokenStyles;
    protected HashMap<Integer, String> lineLabels;
    protected int spanCount;
    protected Pattern wordPattern;
    protected KeyHandler keyHandler;
    protected SpellCheckerSession spellSession;
    protected HashSet<String> ignoredWords;
    protected boolean deadKeyPending;
    protected int deadKeyCode;
    protected String lastQuery;
    protected ArrayList<String> lines;
    protected ArrayList<Integer> lineStarts;
    protected ArrayList<InsertText> undoStack;
    protected ArrayList<InsertText> redoStack;
    protected ArrayList<InsertText> pendingEdits;
    protected List<EditAction> actions;
    protected CompletionPopup completionPopup;

    public SyntaxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These values match the android.view.KeyEvent codes, for example KEYCODE_A is 29 and
        // KEYCODE_ENTER is 66.
        this.keyCodeA = 29;
        this.keyCodeC = 31;
        this.keyCodeD = 32;
        this.keyCodeF = 34;
        this.keyCodeH = 36;
        this.keyCodeN = 42;
        this.keyCodeO = 43;
        this.keyCodeP = 44;
        this.keyCodeS = 47;
        this.keyCodeT = 48;
        this.keyCodeV = 50;
        this.keyCodeW = 51;
        this.keyCodeX = 52;
        this.keyCodeY = 53;
        this.keyCodeZ = 54;
        this.keyCodeSpace = 62;
        this.keyCodeTab = 61;
        this.keyCodeDel = 67;
        this.keyCodeForwardDel = 112;
        this.keyCodeMoveHome = 122;
        this.keyCodeMoveEnd = 123;
        this.keyCodePageUp = 92;
        this.keyCodePageDown = 93;
        this.keyCodeDpadUp = 19;
        this.keyCodeDpadDown = 20;
        this.keyCodeDpadLeft = 21;
        this.keyCodeDpadRight = 22;
        this.keyCodeEnter = 66;
        this.linesPerPage = 10;
        this.lineBreakWidth = 1;
        this.lineStep = 1;
        this.paddingDp = 16;
        this.autoScroll = true;
        this.caretWidthDp = 5;
        this.caretPaddingDp = 5;
        this.scrollbarColor = Color.argb(127, 127, 127, 127);
        this.currentLineColor = Color.rgb(50, 50, 50);
        this.highlightColor = -1;
        this.cursorColor = Color.rgb(30, 30, 30);
        this.gutterPadding = Color.argb(130, 190, 190, 190);
        this.gutterColor = Color.rgb(70, 70, 70);
        this.dragThreshold = 30;
        this.flingThreshold = 20;
        this.isReplacing = false;
        this.dragConsumed = false;
        this.longPressed = false;
        this.autoSaveIntervalMs = 5000;
        this.blinkIntervalMs = 1000;
        this.blinkOn = false;
        this.layoutPending = false;
        this.composing = false;
        this.lastAnimTime = 0L;
        this.scrollOffsetX = 0.0d;
        this.prevVelocityX = 0.0d;
        this.flingVelocityX = 0.0d;
        this.scrollVelY = 0.0d;
        this.prevVelocityY = 0.0d;
        this.flingVelocityY = 0.0d;
        this.flingFriction = 0.91d;
        this.flingScale = 1.0d;
        this.flingStopFactor = 0.5d;
        this.flingIntervalMs = 50;
        this.flingSteps = 0;
        this.commentTypeface = Typeface.MONOSPACE;
        // Style 1 is Typeface.BOLD.
        this.boldMonospaceTypeface = Typeface.create(Typeface.MONOSPACE, 1);
        this.indentSize = 4;
        this.isReadOnly = false;
        this.focusPending = false;
        this.popupPending = false;
        this.velocityTracker = null;
        this.spellListener = new SpellCheckerListener();
        this.tokenStyles = new HashMap<>();
        this.lineLabels = new HashMap<>();
        this.spanCount = 0;
        // This matches a run of word characters with an optional apostrophe suffix, so "don't" is
        // one word.
        this.wordPattern = Pattern.compile("[\\w]+('\\w+)?");
        this.keyHandler = null;
        this.spellSession = null;
        this.ignoredWords = new HashSet<>();
        this.deadKeyPending = false;
        this.deadKeyCode = 0;
        this.lastQuery = "";
        this.lines = new ArrayList<>();
        this.lineStarts = new ArrayList<>();
        this.undoStack = new ArrayList<>();
        this.redoStack = new ArrayList<>();
        this.pendingEdits = new ArrayList<>();
        this.actions = new ArrayList<>();
        this.completionPopup = new CompletionPopup();
        // Colours from the settings overwrite the defaults assigned above, so these assignments
        // must stay after them.
        this.backgroundColor = AppSettings.getInstance().getBackgroundColor();
        this.textColor = AppSettings.getInstance().textColor;
        this.currentLineColor = AppSettings.getInstance().currentLineColor;
        this.cursorColor = AppSettings.getInstance().cursorColor;
        this.lineNumberColor = AppSettings.getInstance().lineNumberColor;
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == SyntaxEditText.this) {
                    SyntaxEditText.this.focusPending = true;
                } else {
                    SyntaxEditText.this.focusPending = false;
                }
                // The context is cast to AppSettings, so this view only works inside that host.
                EditText et = ((AppSettings) SyntaxEditText.this.getContext()).searchField;
                // If a popup was pending while search mode is on, focus is handed back to the
                // search field.
                if (hasFocus && SyntaxEditText.this.popupPending && ((AppSettings) SyntaxEditText.this.getContext()).searchMode) {
                    Log.v("anWriter search", "Again try to get focus!");
                    SyntaxEditText.this.focusPending = false;
                    et.requestFocus();
                }
                EditInputConnection connection = SyntaxEditText.this.inputConnection;
                SyntaxEditText.this.popupPending = false;
                if (StartupFlags.hideKeyboardOnFocus) {
                    hideKeyboard(SyntaxEditText.this);
                    Log.v("anWriter search", "Try to hide keyboard");
                }
            }
        });
    }

    private void wrapLines(String[] lines1) {
        TextPaint textPaint = this.paint;
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        this.density = getContext().getResources().getDisplayMetrics().density;
        this.textSize = AppSettings.getInstance().getFontSize();
        // The size is rounded to whole pixels: 13 sp at density 2.0 gives 26 px.
        textPaint.setTextSize((int) ((this.textSize * this.density) + 0.5f));
        this.lines.clear();
        this.lines.clear();
        this.lineStarts.clear();
        float fontSize = textPaint.measureText("a");
        // Width is in character columns, less 4 for margin. A 400px view with a 40px gutter and
        // 8px glyphs gives 360 / 8 - 4 = 41 columns.
        int width = (int) (((float) getWidth() - this.gutterWidth) / fontSize) - 4;
        // A computed width under 15 is raised to 16. A width of exactly 15 is kept as it is.
        if (width < 15) {
            width = 16;
        }
        boolean wordWrap = AppSettings.getInstance().wordWrap;
        int lineNo = 0;
        if (wordWrap) {
            for (int i = 0; i < lines1.length; i++) {
                // every wrapped piece remembers the index of the line it comes from
                Integer logicalLine = new Integer(i);
                String line = lines1[i];
                // An empty logical line still produces one visual line, so lines and lineStarts
                // stay the same length.
                if (line.length() == 0) {
                    this.lines.add(line);
                    this.lineStarts.add(logicalLine);
                } else {
                    int col = 0;
                    int prevPosition = 0;
                    for (int position = 0; position < line.length(); position++) {
                        col += line.charAt(position) == '\t' ? this.tabWidth : 1;
                        // A piece is cut when the column count passes width, or at the last
                        // character, so the tail of the line is always flushed. A tab counts as
                        // tabWidth columns.
                        if (col > width || position >= line.length() - 1) {
                            if (position < line.length() - 1) {
                                // prefer breaking after a non-letter within the last 15 characters
                                for (int p = position; p > 15 && p > position - 15; p--) {
                                    if (!Character.isLetter(line.charAt(p))) {
                                        position = p;
                                        break;
                                    }
                                }
                            }
                            int next = position + 1;
                            this.lines.add(line.substring(prevPosition, next));
                            this.lineStarts.add(logicalLine);
                            prevPosition = next;
                            col = 0;
                        }
                    }
                }
            }
        } else {
            // Without wrap, lineStarts stays empty. copy() reads it only when word wrap is on.
            for (; lineNo < lines1.length; lineNo++) {
                this.lines.add(lines1[lineNo]);
            }
        }
    }

    private List<String> wrapLine(String line) {
        ArrayList<String> wrappedLines = new ArrayList<>();
        TextPaint textPaint = this.paint;
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        this.density = getContext().getResources().getDisplayMetrics().density;
        this.textSize = AppSettings.getInstance().getFontSize();
        textPaint.setTextSize((int) ((this.textSize * this.density) + 0.5f));
        float fontSize = textPaint.measureText("a");
        int width = (int) (((float) getWidth() - this.gutterWidth) / fontSize) - 4;
        int len = line.length();
        int prevPosition = 0;
        int position = 0;
        int col = 0;
        while (position < len) {
            int charLen = line.charAt(position) == '\t' ? this.tabWidth : 1;
            col += charLen;
            int p = position;
            if (col > width || p >= len - 1) {
                if (p < len - 1) {
                    // prefer breaking after a non-letter within the last 15 characters
                    int i = p;
                    // This uses the same look-back rule as wrapLines: up to 14 characters back,
                    // never below index 16.
                    while (i > 15 && i > p - 15) {
                        if (!Character.isLetter(line.charAt(i))) {
                            p = i;
                            break;
                        }
                        i--;
                    }
                }
                int p2 = p + 1;
                wrappedLines.add(line.substring(prevPosition, p2));
                prevPosition = p2;
                position = p2;
                col = 0;
            } else {
                position++;
            }
        }
        // The result always has at least one element, so an empty line yields [""].
        if (wrappedLines.size() == 0) {
            wrappedLines.add("");
        }
        return wrappedLines;
    }

    private int countDigits(int line) {
        int vLine = line;
        int result = 1;
        // This returns 1 for 0 and for negative values; 123 gives 3.
        while (true) {
            vLine /= 10;
            if (vLine <= 0) {
                return result;
            }
            result++;
        }
    }

    public int moveUp() {
        resetState();
        // Wrapping the move in a batch edit lets the input method see it as one update.
        this.inputConnection.beginBatchEdit();
        if (this.completionPopup.isShown()) {
            this.completionPopup.hide();
        }
        // This steps back one character. At column 0 it moves to the end of the previous line, and
        // at the very start of the document nothing moves.
        if (this.cursorPos > 0) {
            setCursorPos(this.cursorPos - 1);
        } else if (this.currentLine > 0) {
            hideCursor();
            setCurrentLine(getCurrentLineNum() - 1);
            setCursorPos(this.lines.get(this.currentLine).length());
            StringBuffer stringBuffer = this.currentLine2;
            // currentLine2 mirrors the text of the current line and has to be refreshed whenever
            // the line changes.
            stringBuffer.replace(0, stringBuffer.length(), this.lines.get(this.currentLine));
        }
        this.inputConnection.endBatchEdit();
        return this.currentLine;
    }

    public int moveDown() {
        // While the completion popup is shown, this key applies the selected item instead of
        // moving the cursor.
        if (this.completionPopup.shown) {
            this.completionPopup.updating = false;
            this.completionPopup.applySelection();
        } else {
            resetState();
            this.inputConnection.beginBatchEdit();
            if (this.completionPopup.isShown()) {
                this.completionPopup.hide();
            }
            // This steps forward one character. At the end of a line it moves to column 0 of the
            // next line, and on the last line it stays put.
            if (this.cursorPos < this.lines.get(this.currentLine).length()) {
                setCursorPos(this.cursorPos + 1);
            } else if (this.currentLine < this.lines.size() - 1) {
                hideCursor();
                setCurrentLine(getCurrentLineNum() + 1);
                setCursorPos(0);
                StringBuffer stringBuffer = this.currentLine2;
                stringBuffer.replace(0, stringBuffer.length(), this.lines.get(this.currentLine));
            }
            this.inputConnection.endBatchEdit();
        }
        return this.currentLine;
    }

    /**
     * The anchor is forced to line 0, column 0 with the cursor at the very end, which leaves the
     * whole document selected.
     */
    public void moveToEnd() {
        setCurrentLine(this.lines.size() - 1);
        setCursorPos(getCurrentLine().length());
        beginSelection();
        updateSelection(0, 0);
    }

    protected void nextTheme() {
        int idx = AppSettings.getInstance().getThemeIndex();
        // Theme selection advances by one and wraps back to index 0 after the last theme.
        if (idx < AppSettings.getInstance().getThemes().size() - 1) {
            idx++;
        } else {
            idx = 0;
        }
        ((AppSettings) getContext()).setTheme(idx);
        ((MenuAdapter) ((AppSettings) getContext()).getMenuList().getAdapter()).notifyDataSetChanged();
    }

    public void paste() {
        // The composing text is reset first, so pasted text is not merged into an in-progress
        // composition.
        this.inputConnection.resetComposition();
        this.inputConnection.beginBatchEdit();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService("clipboard");
        if (clipboard.hasPrimaryClip()) {
            ClipData.Item selectedText = clipboard.getPrimaryClip().getItemAt(0);
            if (selectedText.getText() != null) {
                String selectedText2 = selectedText.getText().toString();
                if (selectedText2 != null) {
                    // CRLF pairs are converted to the configured separator before insertion.
                    String selectedText3 = selectedText2.replace("\r\n", AppSettings.getInstance().getLineSeparator());
                    beginBatch();
                    // An active selection is replaced by the pasted text. Deleting it and adding
                    // the text sit inside one beginBatch/endBatch pair.
                    if (this.batchEditing) {
                        deleteSelection();
                    }
                    AddTextAction addText = new AddTextAction(getCurrentLineNum(), getCursorPos(), selectedText3);
                    addText.execute();
                    addCommand(addText);
                    endBatch();
                }
            } else {
                // This toast appears only when the clip item has no text. An empty clipboard does
                // nothing.
                Toast.makeText(getContext(), R.string.paste_err, 0).show();
            }
        }
        this.inputConnection.endBatchEdit();
    }

    public void copy() {
        StringBuffer selectedText = new StringBuffer();
        int startLine;
        int startCol;
        int endLine;
        int endCol;
        // The two endpoints are ordered so that start precedes end, whichever way the selection
        // was made.
        if (getCurrentLineNum() <= getStartSelLine()
                && (getCurrentLineNum() != getStartSelLine() || getStartSelPos() >= getCursorPos())) {
            startLine = this.currentLine;
            startCol = this.cursorPos;
            endLine = this.anchorLine;
            endCol = this.anchorColumn;
        } else {
            startLine = this.anchorLine;
            startCol = this.anchorColumn;
            endLine = this.currentLine;
            endCol = this.cursorPos;
        }
        if (startLine != endLine) {
            selectedText.append(this.lines.get(startLine).substring(startCol));
            for (int lineno = startLine + 1; lineno < endLine; lineno++) {
                // Under word wrap, a newline is added only where the logical line changes. Pieces
                // of one wrapped line are joined back without breaks.
                if (!AppSettings.getInstance().wordWrap || this.lineStarts.get(lineno).intValue() != this.lineStarts.get(lineno - 1).intValue()) {
                    selectedText.append("\n");
                }
                selectedText.append(this.lines.get(lineno));
            }
            if (!AppSettings.getInstance().wordWrap || this.lineStarts.get(endLine).intValue() != this.lineStarts.get(endLine - 1).intValue()) {
                selectedText.append("\n");
            }
            selectedText.append(this.lines.get(endLine).substring(0, endCol));
        } else {
            selectedText.append(this.lines.get(startLine).substring(startCol, endCol));
        }
        try {
            ((ClipboardManager) getContext().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("copiedtext", selectedText));
        } catch (Exception e) {
            Toast toast2 = Toast.makeText(getContext(), R.string.clip_error, 1);
            toast2.show();
            return;
        }
        Toast toast = Toast.makeText(getContext(), R.string.copied, 0);
        toast.show();
    }

    public void toggleCursorPopup() {
        if (this.completionPopup.isShown()) {
            this.completionPopup.hide();
            invalidate();
        } else {
            this.completionPopup.shown = true;
            this.completionPopup.updateItems();
            // updateItems may clear shown, for example when there is nothing to list. In that case
            // no scrolling or layout happens.
            if (this.completionPopup.shown) {
                int top = (int) (this.lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
                // The popup is laid out twice. The first pass learns how much room it needs so the
                // view can scroll; the second lays it out for the line's new position.
                int space = this.completionPopup.layoutForSpace(getHeight() - top, (int) (this.charWidth * 20.0f), getHeight());
                if (space < top) {
                    setTopScroll(getTopScroll() + space);
                } else {
                    setTopScroll((int) (this.lineHeight * getCurrentLineNum()));
                }
                int top2 = (int) (this.lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
                this.completionPopup.layoutForSpace(getHeight() - top2, (int) (this.charWidth * 20.0f), getHeight());
                invalidate();
                updateCursorPopup();
            }
        }
    }

    public void updateCursorPopup() {
        String line = getCurrentLine().substring(0, this.cursorPos);
        // x is the expanded column of the cursor times charWidth, shifted by the horizontal scroll
        // and left padding. y is the bottom of the current line.
        this.completionPopup.show2((measureTabbedWidth(line, 0) * ((int) this.charWidth)) - getLeftScroll()
                + getLeftPadding(), (int) (this.lineHeight * (getCurrentLineNum() + 1)) + ((int) this.scrollOffset) - getTopScroll());
    }

    public int toColumn(final int col) {
        return col;
    }

    public int columnToCharIndex(int col, int line, boolean expandTabs) {
        int expandedPos = 0;
        if (this.lines.size() == 0) {
            return 0;
        }
        int linen = line < 0 ? 0 : line;
        String lineStr = this.lines.get(linen);
        // col is a pixel offset within the view. Adding the horizontal scroll turns it into a
        // pixel offset within the line, which is then clamped to the line's expanded width.
        float textViewWidth = col + getLeftScroll();
        int col4;
        if (textViewWidth <= measureTabbedWidth(lineStr, 0) * this.charWidth) {
            col4 = (int) (textViewWidth / this.charWidth);
        } else {
            col4 = measureTabbedWidth(lineStr, 0);
        }
        if (col4 < 0) {
            col4 = 0;
        }
        // In proportional mode, each tab becomes a space preceded by '\0' fillers up to the next
        // tab stop. Each filler is measured as charWidth. It also decrements pos3, so the returned
        // value counts only real characters of the line.
        if (AppSettings.getInstance().proportionalFont) {
            // each tab becomes a space preceded by '\0' fillers up to the next tab stop
            StringBuilder strbuf = new StringBuilder(lineStr);
            int pos = 0;
            for (int i = 0; i < strbuf.length(); i++) {
                if (strbuf.charAt(i) == '\t') {
                    strbuf.setCharAt(i, ' ');
                    while (true) {
                        int pos2 = pos + 1;
                        if (pos2 % this.tabWidth == 0) {
                            break;
                        }
                        strbuf.insert(i, (char) 0);
                        i++;
                        pos = pos2;
                    }
                }
                pos++;
            }
            String expanded = strbuf.toString();
            char[] black_magic = new char[1];
            this.paint.setTypeface(this.commentTypeface);
            this.paint.setTextSize(this.textSize2);
            int readPos = 0;
            int pos3 = 0;
            float segWidth = 0.0f;
            while (readPos < expanded.length()) {
                black_magic[0] = expanded.charAt(readPos);
                if (black_magic[0] == 0) {
                    pos3--;
                }
                float segFullWidth = this.paint.measureText(black_magic, 0, 1);
                if (black_magic[0] == 0) {
                    segFullWidth = this.charWidth;
                }
                // A hit inside a glyph rounds to the nearer edge. Past the glyph's midpoint the
                // index after it is returned; otherwise the index of the glyph itself is returned.
                if (textViewWidth > segWidth && textViewWidth <= segWidth + segFullWidth) {
                    if (!(textViewWidth - segWidth < segFullWidth / 2.0f)) {
                        readPos++;
                    }
                } else {
                    segWidth += segFullWidth;
                    if (textViewWidth > segWidth) {
                        readPos++;
                        continue;
                    }
                }
                return readPos + pos3;
            }
            return col4;
        } else if (!expandTabs) {
            return col4;
        } else {
            // This walks the line while tracking the expanded column, so that a column inside a
            // tab's run maps back to the tab character.
            int prevExpandedPos = col4;
            int col5 = 0;
            while (col5 < lineStr.length()) {
                if (lineStr.charAt(col5) == '\t') {
                    expandedPos = (((int) Math.ceil(((double) (expandedPos + 1)) / ((double) this.tabWidth))) * this.tabWidth) - 1;
                }
                if (prevExpandedPos <= expandedPos) {
                    return col5;
                }
                if (col5 >= lineStr.length() - 1 && prevExpandedPos > expandedPos) {
                    prevExpandedPos = lineStr.length();
                }
                expandedPos++;
                col5++;
            }
            return prevExpandedPos;
        }
    }

    protected int measureTabbedWidth(String lineText, int colStart) {
        int pos = colStart;
        int index = 0;
        int pTabIndex = lineText.indexOf("\t", 0);
        while (pTabIndex != -1) {
            // pos ends on the last cell filled by the current tab, and the text after it is
            // counted from that tab's index. With tabWidth 4, "a\tb" gives pos 3, index 1 and a
            // width of 3 + 3 - 1 = 5 columns.
            pos = ((int) Math.ceil(((double) (pos + (pTabIndex - index)) + 1.0d) / ((double) this.tabWidth))) * this.tabWidth - 1;
            index = pTabIndex;
            pTabIndex = lineText.indexOf("\t", pTabIndex + 1);
        }
        return (pos + lineText.length()) - index;
    }

    protected int measureTextWidth(String string, int widthFrom, TextPaint paint2) {
        StringBuilder strbuf = new StringBuilder(string);
        int pos = widthFrom;
        // Each tab becomes spaces up to the next multiple of tabWidth, counted from widthFrom.
        // With tabWidth 4, "ab\tc" from column 0 becomes "ab  c", so c lands on column 4.
        for (int i = 0; i < strbuf.length(); i++) {
            if (strbuf.charAt(i) == '\t') {
                strbuf.setCharAt(i, ' ');
                while (true) {
                    int pos2 = pos + 1;
                    if (pos2 % this.tabWidth == 0) {
                        break;
                    }
                    strbuf.insert(i, ' ');
                    i++;
                    pos = pos2;
                }
            }
            pos++;
        }
        return (int) paint2.measureText(strbuf.toString());
    }

    public InsertText insertEdit(int offset, int length, int pos, InsertText part, int insertIndex) {
        boolean inserted = false;
        // The undo stack is kept ordered by offset. The new entry goes after the last entry with a
        // smaller offset, which places it before any entries with an equal offset. With an empty
        // stack or no smaller offset, it goes to the front.
        int index = this.undoStack.size() - 1;
        while (true) {
            if (index < 0) {
                break;
            } else if (this.undoStack.get(index).getOffset() < offset) {
                inserted = true;
                break;
            } else {
                index--;
            }
        }
        InsertText insertText = new InsertText(offset, length, pos, part, insertIndex);
        if (inserted) {
            this.undoStack.add(index + 1, insertText);
        } else {
            this.undoStack.add(0, insertText);
        }
        return insertText;
    }

    public String getIndentOf(String line) {
        StringBuilder indent = new StringBuilder("");
        int pos = 0;
        // This collects the leading spaces and tabs only, and returns an empty string when the
        // line has no indent.
        while (pos < line.length() && (line.charAt(pos) == ' ' || line.charAt(pos) == '\t')) {
            indent.append(line.charAt(pos));
            pos++;
        }
        return indent.toString();
    }

    public void beginSelection() {
        // The anchor is captured only when no selection is active. Repeated calls keep the
        // original anchor.
        if (!this.batchEditing) {
            this.anchorLine = this.currentLine;
            this.anchorColumn = this.cursorPos;
            this.batchEditing = true;
        }
        ((AppSettings) getContext()).updateSelectionMenu();
    }

    public void updateSelection(int anchorLine2, int anchorColumn2) {
        this.anchorLine = anchorLine2;
        this.anchorColumn = anchorColumn2;
        // If the selection is wider than the visible text area, the view scrolls so its left end
        // is shown. Otherwise it scrolls just enough to bring whichever end is off-screen into
        // view.
        if (Math.abs(this.anchorColumn - getCursorPos()) * this.charWidth >= getWidth() - getLeftPadding()) {
            if (this.anchorColumn > getCursorPos()) {
                setLeftScroll((int) (visualWidth(getCursorPos(), getCurrentLineNum()) * this.charWidth));
            } else {
                setLeftScroll((int) (visualWidth(this.anchorColumn, this.anchorLine) * this.charWidth));
            }
        } else if (this.anchorColumn >= getCursorPos()) {
            if (visualWidth(getCursorPos(), getCurrentLineNum()) * this.charWidth < getLeftScroll()) {
                scrollToCursorX(getCurrentLineNum(), getCursorPos());
            }
            if (visualWidth(this.anchorColumn, this.anchorLine) * this.charWidth > ((getLeftScroll() + getWidth()) - getLeftPadding())) {
                scrollToCursorX(this.anchorLine, this.anchorColumn);
            }
        } else {
            if (visualWidth(this.anchorColumn, this.anchorLine) * this.charWidth < getLeftScroll()) {
                scrollToCursorX(this.anchorLine, this.anchorColumn);
            }
            if (visualWidth(getCursorPos(), getCurrentLineNum()) * this.charWidth > ((getLeftScroll() + getWidth()) - getLeftPadding())) {
                scrollToCursorX(getCurrentLineNum(), getCursorPos());
            }
        }
    }

    public void drawHandles(Canvas canvas) {
        if (this.markerModel.markers.size() > 0) {
            canvas.save();
            // Drawing is clipped to a 96dp square in the bottom-right corner, and the two 48dp
            // icons sit side by side along its bottom edge. This relies on markerModel being set.
            canvas.clipRect(getWidth() - (this.density * 96.0f), getHeight() - (this.density * 96.0f), getWidth(), getHeight());
            Bitmap handle = BitmapFactory.decodeResource(getContext().getResources(), AppSettings.getInstance().cornerIconRight);
            Bitmap handle2 = BitmapFactory.decodeResource(getContext().getResources(), AppSettings.getInstance().cornerIconLeft);
            canvas.drawBitmap(handle, getWidth() - (this.density * 48.0f), getHeight() - (this.density * 48.0f), this.paint);
            canvas.drawBitmap(handle2, getWidth() - (this.density * 96.0f), getHeight() - (this.density * 48.0f), this.paint);
            canvas.restore();
        }
    }
}
