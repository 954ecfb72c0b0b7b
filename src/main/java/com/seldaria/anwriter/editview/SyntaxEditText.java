/*
 * Implements an editor view that stores its text as display rows in lines, with lineStarts naming
 * each row's logical line when line wrap is on, and paints those rows in onDraw using spans and
 * tokens from the SyntaxParser in markerModel. Every change goes through AddTextAction,
 * DeleteBackward or RemoveRange. Each one edits the rows, moves the cursor, pushes the text to the
 * current Document and is stored by addCommand under a sequence number that undo removes as a
 * group. Keys, touches and the soft keyboard, through EditInputConnection, all share the cursor,
 * its row mirror currentLine2 and the selection anchor.
 */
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
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;
import android.widget.EditText;
import android.widget.Toast;

import com.seldaria.anwriter.regex.SyntaxParser;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.DocumentAdapter;
import com.seldaria.anwriter.EditorSettings;
import com.seldaria.anwriter.pro.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import android.graphics.Paint;
import android.view.inputmethod.InputMethodManager;
import com.seldaria.anwriter.ErrorLog;
import com.seldaria.anwriter.action.EditAction;
import com.seldaria.anwriter.regex.ForceCompletion;
import com.seldaria.anwriter.regex.CursorContext;
import com.seldaria.anwriter.regex.LookupResult;
import android.graphics.Rect;
import java.util.regex.Matcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import androidx.core.view.VelocityTrackerCompat;
import java.io.File;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SuggestionsInfo;
import android.view.inputmethod.BaseInputConnection;
import com.seldaria.anwriter.regex.CompletionItem;
import com.seldaria.anwriter.regex.CompletionGroup;
import com.seldaria.anwriter.regex.PatternRule;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import android.text.Editable;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.EditorInfo;
import android.text.InputType;
import com.seldaria.anwriter.TraceLog;

/**
 * A custom-view text editor.
 */
public class SyntaxEditText extends View {
    /**
     * Counts the hold timers posted by beginSelectionHold that have not yet run. Each timer
     * decrements it, and holdActive is cleared only when it reaches zero. It is static, so every
     * instance of the view shares one count.
     */
    static int holdCount;
    /**
     * Pixel width of the line-number gutter, set by updateGutterWidth and zero when line numbers
     * are hidden. It is part of getLeftPadding, and touch handlers add it to the touch x before
     * testing it against the popup bounds.
     */
    int gutterWidth;
    /**
     * Supplies spans, tokens, insertions and completion groups. It is assigned by setParser from
     * the document's textBuffer and must be set before onDraw, drawButtons, undo or setText run,
     * because they dereference it without a check.
     */
    public SyntaxParser markerModel;
    protected EditInputConnection inputConnection;
    public ArrayList<Document> previewDocs;
    public int previewRequestCode = 7;
    protected TextPaint paint;
    protected float density;
    /**
     * Sequence number stamped on each recorded action. addCommand advances it for a lone action,
     * and beginBatch advances it once for a whole group, so undo can pop every action of one user
     * step together.
     */
    protected int commandSeq = 0;
    protected boolean batchOpen = false;
    /**
     * Columns per tab stop. All the tab expansion helpers (visualWidth, measureTabbedWidth,
     * columnAtX, measureTextWidth and the drawing loop) round up to a multiple of this value.
     */
    protected int tabWidth = 4;
    protected int textSize = 13;
    /**
     * Text size in pixels, recomputed in each onDraw as textSize times density rounded to nearest.
     * columnToCharIndex sets it on the paint before measuring characters in proportional mode.
     */
    protected int pixelTextSize = 13;
    /**
     * Set by initPaint to the font's bottom metric. Row background bands are shifted down by it so
     * that each band covers the glyph box of its row, whose baseline sits at lineHeight times row
     * number plus one.
     */
    protected float scrollOffset = 0.0f;
    protected float lineHeight = 16.0f;
    /**
     * Width of the letter "a" at the current size. The layout treats it as one column: horizontal
     * positions, scroll limits and gutter width are column counts multiplied by it.
     */
    protected float charWidth = 16.0f;
    protected int contentHeight = 0;
    protected int contentWidth = 0;
    /**
     * Index of the cursor's display row in lines, not the logical line. setCurrentLine clamps it
     * to the row range.
     */
    protected int currentLine = 0;
    /**
     * Character index of the cursor inside its row. getCursorPos clamps it to the row length each
     * time it is read.
     */
    protected int cursorPos = 0;
    /**
     * Visual column, with tabs expanded, recorded by every setCursorPos. clampCursorToLine uses it
     * when moving between rows, so the column is kept across short rows: from visual column 10
     * through a 3 character row and on to a long row, the cursor returns to column 10.
     */
    protected int preferredX = 0;
    /**
     * Mutable copy of the text of the current row. setCurrentLine, setCurrentLineText and the
     * movement methods keep it equal to lines.get(currentLine). DeleteBackward, the long-press
     * word search and the completion popup read or edit it directly.
     */
    protected StringBuffer currentLine2 = new StringBuffer();
    /**
     * Despite its name, it is used as the fill colour of the completion popup box and as the text
     * colour of its selected row.
     */
    protected int textColor = Color.BLACK;
    /**
     * Despite its name, it is used as the colour of plain text pieces, of the cursor line, of the
     * popup border and of unselected popup labels. The constructor replaces the initial -1 with a
     * colour from the editor state.
     */
    protected int backgroundColor = -1;
    /**
     * Used as the fill colour of the selection rectangles. Line numbers themselves are drawn in
     * white.
     */
    protected int lineNumberColor = Color.DKGRAY;
    protected int gutterLineColor = Color.GRAY;
    /**
     * Cleared by hideCursor on vertical and page moves and read through getChanged. Nothing shown
     * here sets it back to true.
     */
    protected boolean changed = true;
    /**
     * Vertical scroll in pixels, kept by setTopScroll between zero and the last row plus any popup
     * height.
     */
    protected int topScroll = 0;
    /**
     * Horizontal scroll in pixels, kept by setLeftScroll at zero or at least one character width.
     */
    protected int leftScroll = 0;
    /**
     * Extra columns kept to the right of the cursor by scrollToCursorX and setLeftScroll, and
     * extra rows kept below the cursor by onSizeChanged.
     */
    protected int scrollMargin = 3;
    /**
     * Nesting depth of batch edits. EditInputConnection.beginBatchEdit raises it, endBatchEdit
     * lowers it, and the popup refresh in finishBatch runs when it returns to zero. resetState and
     * resetComposition force it to zero.
     */
    protected int batchDepth = 0;
    /**
     * Last finger position during a gesture, relative to the left edge of the text area (the
     * gutter and inner padding are subtracted). A drag measures its movement from here.
     */
    protected float lastTouchX = 0.0f;
    protected float lastTouchY = 0.0f;
    protected long lastTouchTime = System.currentTimeMillis();
    /**
     * Row and column of the fixed end of the selection. The cursor is the moving end, and either
     * end may come first in the text.
     */
    protected int anchorLine = 0;
    protected int anchorColumn = 0;
    /**
     * True while a selection exists. Typing, Enter, Delete, paste and IME commits first remove the
     * selected text.
     */
    protected boolean selecting = false;
    /**
     * Copies of the KeyEvent key codes, kept as public constants of the view.
     */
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
    /**
     * Rows moved by pageUp and pageDown. onSizeChanged sets it to the view height divided by
     * lineHeight, for example 1000 / 40 = 25.
     */
    protected int linesPerPage;
    /**
     * Characters counted for each line break when global offsets are converted to rows and columns
     * in lineForOffset and columnForOffset.
     */
    protected int lineBreakWidth;
    int lineStep;
    /**
     * Diameter of the selection handle in dp. initPaint converts it to pixels as handleSize.
     */
    int handleSizeDp;
    /**
     * Must be true, together with the showLineNumbers setting, for the gutter background, the line
     * numbers and the gutter width to appear.
     */
    boolean autoScroll;
    int caretWidthDp;
    int caretPaddingDp;
    int scrollbarColor;
    int currentLineColor;
    int highlightColor;
    int cursorColor;
    int handleColor;
    int gutterColor;
    /**
     * Movement limits in pixels, kept as fields of the view.
     */
    int dragThreshold;
    int flingThreshold;
    /**
     * True while a selection handle is being dragged. ACTION_MOVE then moves the cursor under the
     * finger, the next ACTION_UP is consumed, and hold timers leave the handle shown.
     */
    boolean isReplacing;
    boolean dragConsumed;
    boolean longPressed;
    /**
     * Delay in milliseconds of each hold timer posted by beginSelectionHold, so the handle stays
     * visible 5000 ms after the last tap.
     */
    int autoSaveIntervalMs;
    /**
     * Delay in milliseconds before a LongPressAction checks whether the finger is still down and
     * selects the word under it.
     */
    int blinkIntervalMs;
    boolean blinkOn;
    boolean layoutPending;
    /**
     * Marks IME composition. resetState and commitText clear it, and deleteSurroundingText calls
     * undo first while it is set.
     */
    protected boolean composing;
    protected long lastAnimTime;
    /**
     * Despite the X in its name, it holds the vertical touch velocity in pixels per millisecond,
     * negated, from the last move. On finger up it is averaged with prevVelocityX and applied to
     * the top scroll.
     */
    protected double scrollOffsetX;
    protected double prevVelocityX;
    protected double flingVelocityX;
    /**
     * Holds the horizontal touch velocity in pixels per millisecond, negated, from the last move.
     * On finger up it is averaged with prevVelocityY and applied to the left scroll.
     */
    protected double scrollVelY;
    protected double prevVelocityY;
    protected double flingVelocityY;
    /**
     * Final fling values: 0.91 decay per step, 0.5 stop speed and 50 ms between steps. The
     * runnable in onTouchEvent uses the same values as literals.
     */
    protected final double flingFriction;
    protected final double flingScale;
    protected final double flingStopFactor;
    protected final int flingIntervalMs;
    protected int flingSteps;
    /**
     * Regular face chosen by initPaint (monospace or default). The bold variant is used for
     * unmuted popup labels.
     */
    protected Typeface textTypeface;
    protected Typeface boldMonospaceTypeface;
    protected int indentSize;
    public boolean isReadOnly;
    /**
     * Set by the focus listener on each focus change. The next touch only requests focus and is
     * consumed, so the first tap after a focus change does not move the cursor.
     */
    public boolean focusPending;
    public boolean popupPending;
    /**
     * Obtained or cleared on ACTION_DOWN, fed on ACTION_MOVE, and recycled and nulled on
     * ACTION_UP.
     */
    VelocityTracker velocityTracker;
    protected SpellCheckerListener spellListener;
    /**
     * Spell state of each word seen while drawing, keyed by the exact word. Status 2 is underlined
     * in red, and status 1 means accepted or ignored. Results from the spell checker update these
     * entries in place.
     */
    protected HashMap<String, SpellWord> spellWords;
    /**
     * Maps each cookie sent with a spell request back to its word, so SpellCheckerListener can
     * find the spellWords entry to update.
     */
    protected HashMap<Integer, String> cookieWords;
    protected int lastCookie;
    /**
     * A word is a run of word characters, optionally followed by an apostrophe and more word
     * characters, so "don't" counts as one word.
     */
    protected Pattern wordPattern;
    /**
     * Word span under the cursor in the last frame drawn, or null. applySelection only inserts
     * through the token path when it is set.
     */
    protected WordSpan wordAtCursor;
    protected SpellCheckerSession spellSession;
    /**
     * Lowercase words that receive status 1 and no underline the first time they are seen.
     */
    protected HashSet<String> ignoredWords;
    /**
     * A dead key seen by onKeyDown waits here until the next key, so the two can be combined into
     * one character.
     */
    protected boolean deadKeyPending;
    protected int deadKeyCode;
    protected String lastQuery;
    /**
     * Display rows. With line wrap each logical line may span several rows, and without wrap there
     * is exactly one row per line. Editing actions replace rows in place.
     */
    protected ArrayList<String> lines;
    /**
     * Logical line index of each row, parallel to lines when wrap is on. Consecutive rows with
     * equal values are pieces of one line, and no line break is counted between them. wrapLines
     * leaves it empty when wrap is off, and every reader checks lineWrap first.
     */
    protected ArrayList<Integer> lineStarts;
    /**
     * Syntax spans for the whole text, kept in offset order by addSpan. The binary search in
     * onDraw relies on this order, and shiftPositions moves the spans after each edit.
     */
    protected ArrayList<TextSpan> spans;
    protected ArrayList<TextSpan> rowPieces;
    protected ArrayList<TextSpan> pendingEdits;
    /**
     * Undo history. setCommands replaces it with the document's own list, so the history follows
     * the document that is shown.
     */
    protected List<EditAction> actions;
    /**
     * Built before inputConnection because beginBatchEdit and resetComposition change its updating
     * flag.
     */
    protected CompletionPopup completionPopup;

    /**
     * Sets the defaults, opens a spell checker session, creates the popup and the single input
     * connection, and takes colours from the editor state. The context must be an EditorActivity,
     * since the focus listener and many handlers cast it.
     */
    public SyntaxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.keyCodeA = KeyEvent.KEYCODE_A;
        this.keyCodeC = KeyEvent.KEYCODE_C;
        this.keyCodeD = KeyEvent.KEYCODE_D;
        this.keyCodeF = KeyEvent.KEYCODE_F;
        this.keyCodeH = KeyEvent.KEYCODE_H;
        this.keyCodeN = KeyEvent.KEYCODE_N;
        this.keyCodeO = KeyEvent.KEYCODE_O;
        this.keyCodeP = KeyEvent.KEYCODE_P;
        this.keyCodeS = KeyEvent.KEYCODE_S;
        this.keyCodeT = KeyEvent.KEYCODE_T;
        this.keyCodeV = KeyEvent.KEYCODE_V;
        this.keyCodeW = KeyEvent.KEYCODE_W;
        this.keyCodeX = KeyEvent.KEYCODE_X;
        this.keyCodeY = KeyEvent.KEYCODE_Y;
        this.keyCodeZ = KeyEvent.KEYCODE_Z;
        this.keyCodeSpace = KeyEvent.KEYCODE_SPACE;
        this.keyCodeTab = KeyEvent.KEYCODE_TAB;
        this.keyCodeDel = KeyEvent.KEYCODE_DEL;
        this.keyCodeForwardDel = KeyEvent.KEYCODE_FORWARD_DEL;
        this.keyCodeMoveHome = KeyEvent.KEYCODE_MOVE_HOME;
        this.keyCodeMoveEnd = KeyEvent.KEYCODE_MOVE_END;
        this.keyCodePageUp = KeyEvent.KEYCODE_PAGE_UP;
        this.keyCodePageDown = KeyEvent.KEYCODE_PAGE_DOWN;
        this.keyCodeDpadUp = KeyEvent.KEYCODE_DPAD_UP;
        this.keyCodeDpadDown = KeyEvent.KEYCODE_DPAD_DOWN;
        this.keyCodeDpadLeft = KeyEvent.KEYCODE_DPAD_LEFT;
        this.keyCodeDpadRight = KeyEvent.KEYCODE_DPAD_RIGHT;
        this.keyCodeEnter = KeyEvent.KEYCODE_ENTER;
        this.linesPerPage = 10;
        this.lineBreakWidth = 1;
        this.lineStep = 1;
        this.handleSizeDp = 16;
        this.autoScroll = true;
        this.caretWidthDp = 5;
        this.caretPaddingDp = 5;
        this.scrollbarColor = Color.argb(127, 127, 127, 127);
        this.currentLineColor = Color.rgb(50, 50, 50);
        this.highlightColor = -1;
        this.cursorColor = Color.rgb(30, 30, 30);
        this.handleColor = Color.argb(130, 190, 190, 190);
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
        this.indentSize = 4;
        this.isReadOnly = false;
        this.focusPending = false;
        this.popupPending = false;
        this.velocityTracker = null;
        this.spellListener = new SpellCheckerListener();
        this.spellWords = new HashMap<>();
        this.cookieWords = new HashMap<>();
        this.lastCookie = 0;
        this.wordPattern = Pattern.compile("[\\w]+('\\w+)?");
        this.wordAtCursor = null;
        // With a null locale and no preference for the system language setting, the session uses
        // the checker's default. Its results arrive at spellListener, keyed by the cookies that
        // onDraw hands out.
        this.spellSession = ((TextServicesManager) context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE)).newSpellCheckerSession(null, null, this.spellListener, true);
        this.ignoredWords = new HashSet<>();
        this.deadKeyPending = false;
        this.deadKeyCode = 0;
        this.lastQuery = "";
        this.lines = new ArrayList<>();
        this.lineStarts = new ArrayList<>();
        this.spans = new ArrayList<>();
        this.rowPieces = new ArrayList<>();
        this.pendingEdits = new ArrayList<>();
        this.actions = new ArrayList<>();
        // The popup constructor reads density, which is still zero here. updateLayout recomputes
        // its paddings and text size after initPaint has set density.
        this.completionPopup = new CompletionPopup();
        // This one connection is returned by every onCreateInputConnection call, so its composing
        // state lasts across IME restarts.
        this.inputConnection = new EditInputConnection(this, true);
        this.backgroundColor = EditorActivity.getState().defaultIndex;
        this.textColor = EditorActivity.getState().colorBlack;
        this.currentLineColor = EditorActivity.getState().colorDark;
        this.cursorColor = EditorActivity.getState().colorDarker;
        this.lineNumberColor = EditorActivity.getState().colorDefault;
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The listener is registered on this view, so v is this view and the flag is set
                // on every focus change, gained or lost.
                if (v == SyntaxEditText.this) {
                    SyntaxEditText.this.focusPending = true;
                } else {
                    SyntaxEditText.this.focusPending = false;
                }
                // The context is cast to EditorActivity, so this view only works inside that host.
                EditText et = ((EditorActivity) SyntaxEditText.this.getContext()).searchEditText;
                // When this view gains focus while a popup is pending in search mode, focus goes
                // back to the search field.
                if (hasFocus && SyntaxEditText.this.popupPending && ((EditorActivity) SyntaxEditText.this.getContext()).searchMode) {
                    Log.v("anWriter search", "Again try to get focus!");
                    SyntaxEditText.this.focusPending = false;
                    et.requestFocus();
                }
                EditInputConnection connection = SyntaxEditText.this.inputConnection;
                SyntaxEditText.this.popupPending = false;
                // With the dummy keyboard option the soft keyboard is hidden on every focus
                // change.
                if (EditorActivity.getState().dummyKeyboard) {
                    hideKeyboard(SyntaxEditText.this);
                    Log.v("anWriter search", "Try to hide keyboard");
                }
            }
        });
    }

    /**
     * Rebuilds lines and lineStarts from logical lines. The row width in columns is the text area
     * width divided by the width of "a", minus 4; widths under 15 become 16. With wrap, tabs count
     * tabWidth columns and a long row breaks after a non-letter found within the last 15
     * characters. Breaks never fall at index 15 or lower. Example: width 20 and a 30 letter word
     * give rows of 21 and 9 characters, because a row ends at the character that pushes the count
     * past the width.
     */
    private void wrapLines(String[] lines1) {
        TextPaint textPaint = this.paint;
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        // Sizes the paint here because rows can be rebuilt before initPaint has created the shared
        // paint.
        this.density = getContext().getResources().getDisplayMetrics().density;
        this.textSize = EditorActivity.getState().getFontSize();
        textPaint.setTextSize((int) ((this.textSize * this.density) + 0.5f));
        this.lines.clear();
        this.lines.clear();
        this.lineStarts.clear();
        float fontSize = textPaint.measureText("a");
        int width = (int) (((float) getWidth() - this.gutterWidth) / fontSize) - 4;
        if (width < 15) {
            width = 16;
        }
        boolean wordWrap = EditorActivity.getState().lineWrap;
        int lineNo = 0;
        if (wordWrap) {
            for (int i = 0; i < lines1.length; i++) {
                // every wrapped piece remembers the index of the line it comes from
                Integer logicalLine = new Integer(i);
                String line = lines1[i];
                // An empty logical line still gets one empty row, so every logical line has at
                // least one row.
                if (line.length() == 0) {
                    this.lines.add(line);
                    this.lineStarts.add(logicalLine);
                } else {
                    int col = 0;
                    int prevPosition = 0;
                    for (int position = 0; position < line.length(); position++) {
                        col += line.charAt(position) == '\t' ? this.tabWidth : 1;
                        // A row also ends at the last character of the line, so the remainder is
                        // always emitted.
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
                            // The break character stays at the end of the row, and the next row
                            // starts right after it.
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
            // Without wrap only lines is filled, one row per logical line.
            for (; lineNo < lines1.length; lineNo++) {
                this.lines.add(lines1[lineNo]);
            }
        }
    }

    /**
     * Splits one logical line into rows with the same width and break rules as wrapLines, for
     * actions that rewrap a single line. Unlike wrapLines it applies no minimum width. Empty input
     * yields one empty row, so callers always get at least one row to insert.
     */
    private List<String> wrapLine(String line) {
        ArrayList<String> wrappedLines = new ArrayList<>();
        TextPaint textPaint = this.paint;
        if (textPaint == null) {
            textPaint = new TextPaint();
        }
        this.density = getContext().getResources().getDisplayMetrics().density;
        this.textSize = EditorActivity.getState().getFontSize();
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
                    while (i > 15 && i > p - 15) {
                        if (!Character.isLetter(line.charAt(i))) {
                            p = i;
                            break;
                        }
                        i--;
                    }
                }
                // The row includes the break character, and scanning resumes after it, so no
                // character is lost or repeated.
                int p2 = p + 1;
                wrappedLines.add(line.substring(prevPosition, p2));
                prevPosition = p2;
                position = p2;
                col = 0;
            } else {
                position++;
            }
        }
        if (wrappedLines.size() == 0) {
            wrappedLines.add("");
        }
        return wrappedLines;
    }

    /**
     * Number of decimal digits, with at least 1: 0 and 9 give 1, 10 gives 2, 1234 gives 4.
     * updateGutterWidth uses it to size the gutter.
     */
    private int countDigits(int line) {
        int vLine = line;
        int result = 1;
        while (true) {
            vLine /= 10;
            if (vLine <= 0) {
                return result;
            }
            result++;
        }
    }

    /**
     * Moves one character left. At column 0 the cursor moves to the end of the previous row.
     * resetState first records any pending IME insertion. Returns the new row.
     */
    public int moveLeft() {
        resetState();
        this.inputConnection.beginBatchEdit();
        // Any horizontal move closes the completion popup.
        if (this.completionPopup.isShown()) {
            this.completionPopup.hide();
        }
        if (this.cursorPos > 0) {
            setCursorPos(this.cursorPos - 1);
        } else if (this.currentLine > 0) {
            hideCursor();
            setCurrentLine(getCurrentLineNum() - 1);
            setCursorPos(this.lines.get(this.currentLine).length());
            StringBuffer stringBuffer = this.currentLine2;
            stringBuffer.replace(0, stringBuffer.length(), this.lines.get(this.currentLine));
        }
        this.inputConnection.endBatchEdit();
        return this.currentLine;
    }

    /**
     * Moves one character right, or to column 0 of the next row at a row end. While the popup is
     * shown, Right accepts the selected suggestion instead of moving. Returns the row.
     */
    public int moveRight() {
        if (this.completionPopup.shown) {
            this.completionPopup.updating = false;
            this.completionPopup.applySelection();
        } else {
            resetState();
            this.inputConnection.beginBatchEdit();
            if (this.completionPopup.isShown()) {
                this.completionPopup.hide();
            }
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
     * Places the cursor at the end of the last row, anchors the selection there, then moves the
     * anchor to row 0 column 0. The anchor ends at the start and the cursor at the end.
     */
    public void selectAll() {
        setCurrentLine(this.lines.size() - 1);
        setCursorPos(getCurrentLine().length());
        beginSelection();
        updateSelection(0, 0);
    }

    protected void showNextDocument() {
        int idx = EditorActivity.getState().getCurrentIndex();
        // The swap button shows the next open document, wrapping back to index 0 after the last.
        if (idx < EditorActivity.getState().getDocuments().size() - 1) {
            idx++;
        } else {
            idx = 0;
        }
        ((EditorActivity) getContext()).switchToFile(idx);
        ((DocumentAdapter) ((EditorActivity) getContext()).getMenuList().getAdapter()).notifyDataSetChanged();
    }

    /**
     * Inserts the clipboard text at the cursor, replacing any selection within one undo group.
     * CRLF pairs become the state's line separator, and AddTextAction splits on "\n". Nothing
     * happens without a primary clip, and a clip without text shows a toast.
     */
    public void paste() {
        this.inputConnection.resetComposition();
        this.inputConnection.beginBatchEdit();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData.Item selectedText = clipboard.getPrimaryClip().getItemAt(0);
            if (selectedText.getText() != null) {
                String selectedText2 = selectedText.getText().toString();
                if (selectedText2 != null) {
                    String selectedText3 = selectedText2.replace("\r\n", EditorActivity.getState().getLineSeparator());
                    // beginBatch gives the selection removal and the insertion one sequence
                    // number, so one undo restores both. If a caller has already opened a batch,
                    // the sequence is not advanced again.
                    beginBatch();
                    if (this.selecting) {
                        deleteSelection();
                    }
                    AddTextAction addText = new AddTextAction(getCurrentLineNum(), getCursorPos(), selectedText3);
                    addText.execute();
                    addCommand(addText);
                    endBatch();
                }
            } else {
                Toast.makeText(getContext(), R.string.paste_err, Toast.LENGTH_SHORT).show();
            }
        }
        this.inputConnection.endBatchEdit();
    }

    /**
     * Copies the selected text to the clipboard. Rows that belong to one wrapped logical line are
     * joined without a line break, and other rows are joined with "\n". Example: wrapped rows
     * "abc" and "def", from row 0 column 1 to row 1 column 2, copy "bcde".
     */
    public void copy() {
        StringBuffer selectedText = new StringBuffer();
        int startLine;
        int startCol;
        int endLine;
        int endCol;
        // The cursor is the start when it is on an earlier row, or on the same row at a column not
        // after the anchor. Otherwise the anchor is the start.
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
                if (!EditorActivity.getState().lineWrap || this.lineStarts.get(lineno).intValue() != this.lineStarts.get(lineno - 1).intValue()) {
                    selectedText.append("\n");
                }
                selectedText.append(this.lines.get(lineno));
            }
            if (!EditorActivity.getState().lineWrap || this.lineStarts.get(endLine).intValue() != this.lineStarts.get(endLine - 1).intValue()) {
                selectedText.append("\n");
            }
            selectedText.append(this.lines.get(endLine).substring(0, endCol));
        } else {
            selectedText.append(this.lines.get(startLine).substring(startCol, endCol));
        }
        // When the clipboard refuses the clip, only the error toast is shown.
        try {
            ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("copiedtext", selectedText));
        } catch (Exception e) {
            Toast toast2 = Toast.makeText(getContext(), R.string.clip_error, Toast.LENGTH_LONG);
            toast2.show();
            return;
        }
        Toast toast = Toast.makeText(getContext(), R.string.copied, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Hides the popup if it is shown. Otherwise it builds the items and scrolls so that the popup
     * fits below the cursor row. updateItems may hide the popup again when no item or exactly one
     * item is found, so the layout runs only if it is still shown.
     */
    public void toggleCursorPopup() {
        if (this.completionPopup.isShown()) {
            this.completionPopup.hide();
            invalidate();
        } else {
            this.completionPopup.shown = true;
            this.completionPopup.updateItems();
            if (this.completionPopup.shown) {
                // Bottom of the cursor row in view pixels. The space below it is what the popup
                // may use.
                int top = (int) (this.lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
                int space = this.completionPopup.layoutForSpace(getHeight() - top, (int) (this.charWidth * 20.0f), getHeight());
                // layoutForSpace returns the missing pixels. A shortfall smaller than the cursor's
                // distance from the top is covered by scrolling down that much; otherwise the
                // cursor row is scrolled to the top. Example: cursor bottom 900 in a 1000 px view
                // with 200 px missing scrolls down 200.
                if (space < top) {
                    setTopScroll(getTopScroll() + space);
                } else {
                    setTopScroll((int) (this.lineHeight * getCurrentLineNum()));
                }
                // The cursor moved on screen after scrolling, so the popup is laid out again for
                // its new free space.
                int top2 = (int) (this.lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
                this.completionPopup.layoutForSpace(getHeight() - top2, (int) (this.charWidth * 20.0f), getHeight());
                invalidate();
                updateCursorPopup();
            }
        }
    }

    /**
     * Places the popup just below the cursor row. x is the tab-expanded column of the cursor times
     * charWidth, shifted by horizontal scroll and left padding.
     */
    public void updateCursorPopup() {
        String line = getCurrentLine().substring(0, this.cursorPos);
        this.completionPopup.show2((measureTabbedWidth(line, 0) * ((int) this.charWidth)) - getLeftScroll()
                + getLeftPadding(), (int) (this.lineHeight * (getCurrentLineNum() + 1)) + ((int) this.scrollOffset) - getTopScroll());
    }

    /**
     * Identity mapping. setComposingText passes the current row through it to test for the first
     * row.
     */
    public int mapOffset(final int col) {
        return col;
    }

    /**
     * Converts an x position, relative to the start of the text area, into a character index in
     * the given row. The position is first clamped to the row's visual width. With expandTabs, the
     * visual column is mapped back past tabs. Example with tab width 4 and the row "\tab": a tap
     * at column 5 returns 2, just before "b". An empty document returns 0.
     */
    public int columnToCharIndex(int col, int line, boolean expandTabs) {
        int expandedPos = 0;
        if (this.lines.size() == 0) {
            return 0;
        }
        int linen = line < 0 ? 0 : line;
        String lineStr = this.lines.get(linen);
        float textViewWidth = col + getLeftScroll();
        int col4;
        // Monospace column from pixels. Taps past the row end give the row's full visual width.
        if (textViewWidth <= measureTabbedWidth(lineStr, 0) * this.charWidth) {
            col4 = (int) (textViewWidth / this.charWidth);
        } else {
            col4 = measureTabbedWidth(lineStr, 0);
        }
        if (col4 < 0) {
            col4 = 0;
        }
        // In proportional mode, each tab becomes a space preceded by '\0' fillers up to the next
        // tab stop. Each filler is measured as a space, as the tab is drawn. It also decrements
        // pos3, so the returned value counts only real characters of the line.
        if (EditorActivity.getState().proportionalFont) {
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
            this.paint.setTypeface(this.textTypeface);
            this.paint.setTextSize(this.pixelTextSize);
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
                    segFullWidth = this.paint.measureText(" ");
                }
                // The tap falls inside this character: on its right half it moves past it, on its
                // left half it stays before it.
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
            int prevExpandedPos = col4;
            int col5 = 0;
            while (col5 < lineStr.length()) {
                if (lineStr.charAt(col5) == '\t') {
                    // A tab advances the visual position to the last column of its tab stop. For
                    // tab width 4 and position 0, that is column 3.
                    expandedPos = (((int) Math.ceil(((double) (expandedPos + 1)) / ((double) this.tabWidth))) * this.tabWidth) - 1;
                }
                // Returns the first character whose visual column reaches the wanted column.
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

    /**
     * Visual width in columns of a string whose first character sits at column colStart, with each
     * tab filling to the next multiple of tabWidth. Example with tab width 4: "ab\tc" from column
     * 0 gives 5, since the tab covers columns 2 and 3 and "c" sits at column 4.
     */
    protected int measureTabbedWidth(String lineText, int colStart) {
        int pos = colStart;
        int index = 0;
        int pTabIndex = lineText.indexOf("\t", 0);
        while (pTabIndex != -1) {
            pos = ((int) Math.ceil(((double) (pos + (pTabIndex - index)) + 1.0d) / ((double) this.tabWidth))) * this.tabWidth - 1;
            index = pTabIndex;
            pTabIndex = lineText.indexOf("\t", pTabIndex + 1);
        }
        return (pos + lineText.length()) - index;
    }

    /**
     * Pixel width of a string with its tabs expanded to spaces, counted from visual column
     * widthFrom, measured with the given paint. Proportional drawing uses it to advance past
     * skipped pieces.
     */
    protected int measureTextWidth(String string, int widthFrom, TextPaint paint2) {
        StringBuilder strbuf = new StringBuilder(string);
        int pos = widthFrom;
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

    public TextSpan addSpan(int offset, int length, int pos, TextSpan part, int insertIndex) {
        boolean inserted = false;
        // The span list is kept ordered by offset. The new entry goes after the last entry with a
        // smaller offset, which places it before any entries with an equal offset. With an empty
        // list or no smaller offset, it goes to the front.
        int index = this.spans.size() - 1;
        while (true) {
            if (index < 0) {
                break;
            } else if (this.spans.get(index).getOffset() < offset) {
                inserted = true;
                break;
            } else {
                index--;
            }
        }
        // The created span is the object stored in the list, so callers may keep and change it.
        TextSpan insertText = new TextSpan(offset, length, pos, part, insertIndex);
        if (inserted) {
            this.spans.add(index + 1, insertText);
        } else {
            this.spans.add(0, insertText);
        }
        return insertText;
    }

    /**
     * Returns the leading run of spaces and tabs, or an empty string. AddTextAction uses it to
     * carry indentation into new lines.
     */
    public String getIndentOf(String line) {
        StringBuilder indent = new StringBuilder("");
        int pos = 0;
        while (pos < line.length() && (line.charAt(pos) == ' ' || line.charAt(pos) == '\t')) {
            indent.append(line.charAt(pos));
            pos++;
        }
        return indent.toString();
    }

    /**
     * The anchor is set only when no selection exists yet, so repeated Shift moves extend the same
     * selection. The host's selection menu is refreshed on every call.
     */
    public void beginSelection() {
        if (!this.selecting) {
            this.anchorLine = this.currentLine;
            this.anchorColumn = this.cursorPos;
            this.selecting = true;
        }
        ((EditorActivity) getContext()).updateSelectionMenu();
    }

    /**
     * Sets the anchor and scrolls horizontally so that both ends of the selection are visible.
     * When the two columns are further apart than the text area is wide, it scrolls to the left
     * end, the smaller of the two columns.
     */
    public void updateSelection(int anchorLine2, int anchorColumn2) {
        this.anchorLine = anchorLine2;
        this.anchorColumn = anchorColumn2;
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

    /**
     * Paints the overflow and play icons in the 96 by 48 dp strip at the bottom right, only when
     * the parser offers insertions. handleTouch hit-tests the same squares: the menu is the
     * rightmost and the preview is left of it. Both bitmaps are decoded on every call.
     */
    public void drawButtons(Canvas canvas) {
        if (this.markerModel.insertions.size() > 0) {
            canvas.save();
            canvas.clipRect(getWidth() - (this.density * 96.0f), getHeight() - (this.density * 96.0f), getWidth(), getHeight());
            Bitmap handle = BitmapFactory.decodeResource(getContext().getResources(), EditorActivity.getState().iconOverflow);
            Bitmap handle2 = BitmapFactory.decodeResource(getContext().getResources(), EditorActivity.getState().iconPlay);
            canvas.drawBitmap(handle, getWidth() - (this.density * 48.0f), getHeight() - (this.density * 48.0f), this.paint);
            canvas.drawBitmap(handle2, getWidth() - (this.density * 96.0f), getHeight() - (this.density * 48.0f), this.paint);
            canvas.restore();
        }
    }
    protected int prevCursorPos = 0;
    int innerPadding;
    int caretWidth;
    int handleSize;
    boolean holdActive;

    /**
     * Draws a vertical caret line and, while the hold timer runs or text is selected, a round
     * handle centred half a handle below the row. x is a visual column in monospace mode and a
     * character index in proportional mode. A caret scrolled left of the text area is not drawn.
     */
    public void drawCursor(Canvas c, int x, int y) {
        paint.setColor(backgroundColor);
        float oldWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(2);
        float px = x * charWidth - getLeftScroll() + getLeftPadding();
        float py = (lineHeight) * (y + 1) + scrollOffset - getTopScroll();

        if (EditorActivity.getState().proportionalFont) {
            try {
                // expand tabs to spaces so the measured width matches the drawn text
                int sl = 0;
                // In proportional mode the caret x is the measured pixel width of the row prefix,
                // with tabs expanded to spaces, not a column times charWidth.
                String s = lines.get(y).substring(0, x);
                StringBuilder ss = new StringBuilder(s);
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


        if (px < getLeftPadding()) {
            paint.setStrokeWidth(oldWidth);
            return;
        }

        c.drawLine(px, py - lineHeight, px, py, paint);
        if (holdActive || isSelecting()) {
            paint.setColor(handleColor);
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
     * Outside a batch every action gets a new seq. Inside one, with batchOpen set by beginBatch,
     * all actions reuse the seq that beginBatch opened, and undo groups on that seq.
     */
    public void addCommand(EditAction action) {
        if (!batchOpen)
            commandSeq++;

        action.seq = commandSeq;
        actions.add(action);
    }


    /**
     * Inserts text without auto-indent and records it as one undo entry.
     */
    public void insertText(String string, int offset, int line) {
        AddTextAction action = new AddTextAction(line, offset, string, false);
        action.execute();
        addCommand(action);
    }


    /**
     * Hit-tests the bottom-right buttons. It returns true when a button consumed the tap, so
     * onTouchEvent skips moving the cursor.
     */
    protected boolean handleTouch(float x, float y) {

        // The bottom-right 48 dp square opens the menu. The cast requires the context to be an
        // EditorActivity.
        if ((x < getWidth()) && (x > getWidth() - 48 * density) && (y < getHeight()) && (y > getHeight() - 48 * density)) {
            ((EditorActivity) getContext()).openMenu();

            return true;
        }

        if (EditorActivity.getState().showPreview) {

            if ((x > getWidth() - 96 * density) && (x < getWidth() - 48 * density) && (y < getHeight()) && (y > getHeight() - 48 * density)) {

                // For syntax index 1, the current document is set again before the preview opens.
                if (markerModel.syntaxIndex == 1) {
                    EditorActivity.getState().setCurrentDocument(EditorActivity.getState().getCurrentDocument());
                }
                openPreview();
                return true;
            }
        }

        if (EditorActivity.getState().showSwitch) {
            EditorActivity.getState();
            // The 48 dp square just above the menu button shows the next open document, and only
            // when both the gutter and the preview are enabled.
            if (EditorSettings.swapEnabled && (x > getWidth() - 48 * density) && (x < getWidth() - 0 * density) && (y < getHeight() - 48 * density) && (y > getHeight() - 48 * 2 * density)) {
                resetState();
                showNextDocument();
                return true;
            }
        }
        return false;

    }

    /**
     * True when (x, y) lies inside the handle circle drawn by drawCursor for the given row and
     * column. It compares the squared distance with the squared radius, for example 576 for a 48
     * px handle.
     */
    public boolean isHandleHit(int x, int y, int col, int row) {
        float px = visualWidth(col, row) * charWidth - getLeftScroll() + getLeftPadding();
        float py = (lineHeight) * (row + 1) + scrollOffset - getTopScroll() + handleSize / 2;
        float dx = px - x;
        float dy = py - y;
        return dx * dx + dy * dy <= handleSize * handleSize / 4;
    }

    /**
     * Identity mapping that returns l unchanged.
     */
    public int toCharOffset(int l, int charCode) {
        return l;
    }

    /**
     * Ends the selection, puts the anchor at 0, 0 and lets the host update its selection menu.
     */
    public void clearSelection() {
        anchorLine = 0;
        anchorColumn = 0;
        selecting = false;
        ((EditorActivity) getContext()).onSelectionCleared();
    }

    /**
     * start is the caret offset before the shift. Only tag bounds found there and spans
     * at or past start move.
     */
    public void shiftPositions(int shift) {
        // Callers invoke this after the cursor has already moved by shift, so subtracting shift
        // gives the pre-edit offset. Example: typing "ab" at column 3 leaves the cursor at 5;
        // start is the offset of column 3, and the spans from there move by 2. Deletions pass a
        // negative shift.
        int start = offsetOf(getCurrentLineNum(), getCursorPos() - shift);
        CursorContext info = markerModel.locate(start);

        if (info.next != null) {
            info.next.offset += shift;
        }
        if (info.inside != null) {
            info.inside.length += shift;
        }
        if (info.inBegin != null) {
            info.inBegin.length += shift;
            info.inBegin.beginLength += shift;
        }
        for (int i = 0; i < spans.size(); i++) {
            if (spans.get(i).getStart() >= start) {
                spans.get(i).setStart(spans.get(i).getStart() + shift);
            }
            if (spans.get(i).getEnd() >= start) {
                spans.get(i).setEnd(spans.get(i).getEnd() + shift);
            }
        }
    }

    /**
     * Runs a force completion triggered by the typed text. The rule must apply at the cursor scope
     * ("top" outside any token, or the label of the enclosing token), and an open token must be
     * found for it. The matched trigger text is then deleted, and the rule's template is inserted
     * with "<[N]>" replaced by the open token's word. Returns true when text was replaced.
     */
    public boolean applyCompletion(String text) {
        ForceCompletion m = markerModel.findForceCompletion(text, getCurrentLine(), getCursorPos());
        if (m != null) {
            CursorContext info = markerModel.locate(offsetOf(getCurrentLineNum(), getCursorPos()));
            LookupResult tm = markerModel.findOpenSyntax(info.previousIndex, m.source, m.pair, m.exceptionBegin, m.exceptionEnd);
            if (m.level.equals("top") && info.inside == null || info.inside != null && m.level.equals(info.inside.rule.label))
            {
                if (tm != null) {
                    m.triggerMatcher.reset(getCurrentLine().substring(0, getCursorPos()) + text);
                    if (m.triggerMatcher.find()) {
                        inputConnection.resetComposition();
                        inputConnection.beginBatchEdit();
                        // Deleting the trigger and inserting the template share one sequence
                        // number, so a single undo reverts the completion.
                        beginBatch();
                        DeleteBackward delAction = new DeleteBackward(getCurrentLineNum(), getCursorPos(), m.triggerMatcher.group().length());
                        delAction.execute();
                        addCommand(delAction);
                        String filled = m.text.replace("<[N]>", tm.word);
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
     * Maps a content y (view y plus top scroll) to a row. Example: lineHeight 40, scrollOffset 8
     * and y 130 give row (130 - 8) / 40 = 3. A y at or past the end of the content gives the last
     * row. It also refreshes contentHeight.
     */
    public int lineAtY(int top) {
        contentHeight = (int) (lines.size() * lineHeight);

        if (top < contentHeight) {
            int l = (int) ((top - scrollOffset) / (lineHeight));

            return l;
        } else return (lines.size() > 0) ? lines.size() - 1 : 0;
    }

    /**
     * Identity mapping that returns its first argument. Undo and redo pass stored positions
     * through it as the column.
     */
    public int passColumn(int l, int charCode) {
        return l;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Finds the row containing a global character offset by summing row lengths, plus one break
     * except between pieces of a wrapped line. Example without wrap: rows "ab" and "cd", offset 3
     * gives row 1. Offsets past the end return lines.size().
     */
    public int lineForOffset(int globalOffset) {
        int l = 0;
        int lc = 0;

        while (lines.size() > l) {
            if (EditorActivity.getState().lineWrap) {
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

    /**
     * Identity mapping that returns its second argument. Callers pass stored positions through it
     * as the row.
     */
    public int passSecond(int lin, int lineNum) {
        return lineNum;
    }

    /**
     * Removes the selected text as one RemoveRange from the earlier end to the later end, records
     * it, and ends the selection. The cursor then sits at the start of the removed text.
     */
    public void deleteSelection() {
        int startLine = 0, startPos = 0, endLine = 0, endPos = 0;
        if ((getCurrentLineNum() > getStartSelLine()) || (getCurrentLineNum() == getStartSelLine() && getStartSelPos() < getCursorPos())) {
            startLine = anchorLine;
            startPos = anchorColumn;
            endLine = currentLine;
            endPos = cursorPos;
        } else {
            startLine = currentLine;
            startPos = cursorPos;
            endLine = anchorLine;
            endPos = anchorColumn;
        }
        EditAction action = new RemoveRange(startLine, startPos, endLine, endPos);
        action.execute();
        addCommand(action);


        clearSelection();
    }


    /**
     * Converts a global offset to a column in its row by subtracting each earlier row and its
     * break, no break being subtracted between pieces of a wrapped line. Example without wrap:
     * rows "abc" and "def", offset 5 gives column 1. A result longer than its row gives 0.
     */
    public int columnForOffset(int globalOffset) {
        int result = globalOffset;

        for (int l = 0; lines.size() > l && result >= lines.get(l).length() + lineBreakWidth; l++) {
            result -= lines.get(l).length();
            // wrapped parts of one line are not separated by a line break
            if (!EditorActivity.getState().lineWrap || l >= lines.size() - 1 || lineStarts.get(l).intValue() != lineStarts.get(l + 1).intValue())
                result -= lineBreakWidth;
        }

        if (result > lines.get(lineForOffset(globalOffset)).length()) return 0;
        return result;
    }



    /**
     * Redraws the text after the documents drawer that covered it closes.
     */
    public void refreshDisplay() {
        updateGutterWidth();
        invalidate();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * The IME edits through the merged input connection, made once with the view.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // The IME is told that the cursor is at the end of the text that buildExtractedText
        // exposes: the current logical line up to the cursor, plus a leading newline on rows after
        // the first.
        outAttrs.initialSelStart = inputConnection.buildExtractedText().selectionStart;
        outAttrs.initialSelEnd = outAttrs.initialSelStart;
        return inputConnection;
    }

    /**
     * Undoes the last user step. An IME insertion that is still composing, held in lastAction, is
     * undone alone and dropped. Otherwise every trailing history entry sharing the last sequence
     * number is undone in reverse order, for example both seq 4 entries of [3, 4, 4], and the
     * parser reruns on the rows.
     */
    public void undo() {

        if (inputConnection == null)
            return;

        if (isSelecting()) {
            clearSelection();
        }

        if (inputConnection.lastAction != null) {
            inputConnection.lastAction.undo();
            inputConnection.lastAction = null;
            inputConnection.resetComposition();
            return;
        }
        inputConnection.resetComposition();

        inputConnection.beginBatchEdit();

        // undo from commands
        if (actions.size() <= 0) {
            inputConnection.endBatchEdit();
            return;
        }

        int position = actions.size() - 1;
        EditAction action = actions.remove(position);
        action.undo();
        int seq = action.seq;
        position--;

        while (position >= 0) {
            // The size check protects the loop when an undo changes the history list.
            if (position < actions.size() && actions.get(position).seq == seq) {
                action = actions.remove(position);
                action.undo();
            } else break;
            position--;
        }


        markerModel.runTask(getTextLinesArray(), this);


        inputConnection.endBatchEdit();
    }


    /**
     * Keeps the cursor column visible: it scrolls right so scrollMargin columns stay beyond the
     * cursor, and scrolls left when the column before the cursor is off screen. Example: charWidth
     * 10, text area 400 px, cursor at column 45 and margin 3 give 480 px; with leftScroll under 80
     * it becomes 80.
     */
    protected void scrollToCursorX(int cline, int offset) { // scroll *view* to cursor position
        if ((visualWidth(offset, cline) + scrollMargin) * charWidth - getLeftScroll() > getWidth() - getLeftPadding()) {
            setLeftScroll((int) ((visualWidth(offset, cline) + scrollMargin) * charWidth - getWidth() + getLeftPadding()));
        } else if (visualWidth(offset - 1, cline) * charWidth - getLeftScroll() < 0) {
            setLeftScroll((int) (visualWidth(offset, cline) * charWidth));
        }
    }


    /**
     * Converts a visual column (not pixels) to a character index in the row, as clampCursorToLine
     * needs for preferredX. Example with tab width 4, row "\tx": column 3 gives 0, before the tab,
     * and column 4 gives 1, before "x". Columns past the end give the row length.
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
        return s.length();
    }


    /**
     * Opens an undo group: the sequence number is advanced only when no group is open. Groups do
     * not nest; the first endBatch closes the group for every caller.
     */
    public void beginBatch() {
        if (!batchOpen) commandSeq++;
        batchOpen = true;

    }

    /**
     * The argument is a character position in the bar text built by getInsertionsText, where each
     * label takes its length plus two spaces. Example: labels "b" and "i" give " b  i "; position
     * 4 falls in the range 3 to 6 of the second label. The insertion found wraps the selection, or
     * else is inserted at the cursor.
     */
    public void moveCursorToColumn(int offset) {

        int pos = 0;
        for (int i = 0; i < markerModel.insertions.size(); i++) {
            if (offset >= pos && offset <= pos + markerModel.insertions.get(i).label.length() + 2) {
                resetState();
                beginBatch();

                inputConnection.resetComposition();
                if (selecting) {
                    // wrap: closing text after the selection, opening text before it
                    int start, startPos;
                    int end, endPos;
                    if ((anchorLine < getCurrentLineNum()) || (anchorLine == getCurrentLineNum() && anchorColumn < getCursorPos())) {
                        start = anchorLine;
                        startPos = anchorColumn;
                        end = getCurrentLineNum();
                        endPos = getCursorPos();
                    } else {
                        start = getCurrentLineNum();
                        startPos = getCursorPos();
                        end = anchorLine;
                        endPos = anchorColumn;
                    }
                    clearSelection();
                    // The closing text goes in first, at the later end, so the start coordinates
                    // of the earlier end are still valid for the opening text.
                    AddTextAction action = new AddTextAction(end, endPos, markerModel.insertions.get(i).end);
                    action.execute();
                    addCommand(action);
                    action = new AddTextAction(start, startPos, markerModel.insertions.get(i).begin);
                    action.execute();
                    addCommand(action);
                } else
                    //insert
                    if (!(markerModel.insertions.get(i).end.equals(""))) {
                        // An insertion with closing text puts both parts in and leaves the cursor
                        // between them, after the opening text.
                        AddTextAction action = new AddTextAction(getCurrentLineNum(), getCursorPos(), markerModel.insertions.get(i).begin);
                        action.execute();
                        addCommand(action);
                        int pos2 = getCursorPos();
                        action = new AddTextAction(getCurrentLineNum(), getCursorPos(), markerModel.insertions.get(i).end);
                        action.execute();
                        addCommand(action);
                        setCursorPos(pos2);
                    } else {
                        AddTextAction action = new AddTextAction(getCurrentLineNum(), getCursorPos(), markerModel.insertions.get(i).begin);
                        action.execute();
                        addCommand(action);

                        // An opening-only insertion may trigger a force completion. Otherwise,
                        // when the insertion is marked auto, the suggestion popup opens.
                        if (!applyCompletion(markerModel.insertions.get(i).begin) && markerModel.insertions.get(i).auto) {
                            toggleCursorPopup();
                        }
                    }
                resetState();
                endBatch();
                break;
            } else pos += markerModel.insertions.get(i).label.length() + 2;
        }
    }


    /**
     * Converts row and column to a global character offset. Each earlier row counts its length
     * plus one break, except pieces of a wrapped line, which count no break. Example without wrap:
     * rows "ab" and "cde", row 1 column 2 gives 3 + 2 = 5.
     */
    public int offsetOf(int line, int linePos) {
        int result = 0;
        boolean wrap = EditorActivity.getState().lineWrap;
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
        batchOpen = false;
    }



    public ArrayList<TextSpan> getBlocks() {
        return spans;
    }

    public boolean getChanged() {
        return changed;
    }

    public List<EditAction> getCommands() {
        return actions;
    }

    /**
     * Text of the cursor row. When the row index is out of range it logs the error and returns row
     * 0 instead of throwing.
     */
    public String getCurrentLine() {
        if (getCurrentLineNum() < lines.size()) {

            return lines.get(getCurrentLineNum());
        } else {
            ErrorLog.getInstance().log("Current line ERROR! " + getCurrentLineNum() + " " + lines.size() + " ");

            return lines.get(0);
        }
    }

    public int getCurrentLineNum() {
        return currentLine;
    }

    /**
     * Clamps the stored cursor to the row length as a side effect, so reading it repairs a stale
     * column left by an edit.
     */
    public int getCursorPos() {
        if (getCurrentLine().length() < cursorPos) cursorPos = getCurrentLine().length();
        return cursorPos;
    }


    /**
     * Builds the insertion bar text with one space on each side of every label. moveCursorToColumn
     * relies on this exact layout of label length plus two.
     */
    public String getInsertionsText() {
        StringBuilder s = new StringBuilder("");
        for (int i = 0; i < markerModel.insertions.size(); i++) {
            s.append(" ").append(markerModel.insertions.get(i).label).append(" ");
        }
        return s.toString();
    }

    /**
     * Left edge of the text in view pixels: gutter width plus inner padding.
     */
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


    /**
     * Widest row in visual columns, with tabs expanded. setLeftScroll uses it as the scroll limit.
     */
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
        return anchorColumn;
    }

    /**
     * Rejoins the rows into the document text: the line separator goes between logical lines and
     * nothing between pieces of a wrapped line. The buffer is pre-sized from the document text
     * plus 1000 characters. The result is also passed to markerModel.checkVersion.
     */
    public String getText() {
        if (lines.size() == 0) {
            return "";
        } else {
            StringBuffer buf = new StringBuffer(EditorActivity.getState().getCurrentDocument().getText().length() + 1000);

            buf.append(lines.get(0));
            for (int i = 1; i < lines.size(); i++) {
                if (EditorActivity.getState().lineWrap) {
                    if (lineStarts.get(i - 1).intValue() != lineStarts.get(i).intValue()) buf.append(EditorActivity.getState().getLineSeparator());
                } else buf.append(EditorActivity.getState().getLineSeparator());
                buf.append(lines.get(i));
            }
            markerModel.checkVersion(buf.toString());

            return buf.toString();
        }
    }

    public ArrayList<Integer> getTextLineNums() {
        return lineStarts;
    }

    public ArrayList<String> getTextLines() {
        return lines;
    }

    /**
     * Snapshot array of the rows. Undo passes it to the parser so the parser does not hold the
     * live list.
     */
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
     * Visual column at which character index endOff of a row starts, with tabs expanded. The row
     * and column are clamped into range first. Example with tab width 4: "a\tb" at index 3 gives
     * 5, since the tab covers columns 1 to 3 and "b" sits at column 4.
     */
    public int visualWidth(int endOff, int line) {
        if (line < 0) line = 0;
        if ((line >= lines.size()) && (lines.size() != 0)) line = lines.size() - 1;

        if (endOff < 0) endOff = 0;
        if (endOff >= lines.get(line).length()) endOff = lines.get(line).length();

        String s = lines.get(line).substring(0, endOff);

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

    /**
     * Inserts a tab at column 0 of every row from the anchor row to the cursor row, or of the
     * cursor row alone, one history entry per row. The cursor then moves one column right unless
     * it was at column 0, so it stays on the same character.
     */
    public void indentLines() {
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

        // A cursor at column 0 stays before the new tab; any other column follows its character.
        int finalShift = pos > 0 ? 1 : 0;

        setCurrentLine(line);
        setCursorPos(pos + finalShift);
    }


    /**
     * Removes leading indentation from the cursor row or each selected row: up to tabWidth spaces,
     * stopping after the first tab. Example with tab width 4: "  \tx" loses 3 characters and "
     * x" loses 4. The cursor moves left by what its own row lost, but never past column 0.
     */
    public void outdentLines() {
        int line = getCurrentLineNum();
        int pos = getCursorPos();
        int finalShift;

        if (!isSelecting()) {
            int cline = getCurrentLineNum();
            String l = getTextLines().get(cline);

            int shift = 0;
            for (int i = 0; i < l.length() && i < tabWidth; i++) {
                if (l.charAt(i) == ' ' || l.charAt(i) == '\t') {
                    shift++;
                    if (l.charAt(i) == '\t') break;
                } else break;
            }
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
                if (i == line) finalShift = pos > shift ? shift : pos;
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


    /**
     * Builds the paint from the font settings and derives the metrics. charWidth is the width of
     * "a"; lineHeight is ascent to descent plus leading; scrollOffset is the descent. Handle and
     * caret sizes are converted from dp. It runs on each measure pass, so setting changes take
     * effect on the next layout.
     */
    public void initPaint() {

        density = getContext().getResources().getDisplayMetrics().density;

        textSize = EditorActivity.getState().getFontSize();
        int textSizePx = (int) (textSize * density + 0.5f);

        // The "Monospace font" setting chooses the font; the check below finds a proportional one.
        textTypeface = EditorActivity.getState().monoSupport ? Typeface.MONOSPACE : Typeface.DEFAULT;
        boldMonospaceTypeface = Typeface.create(textTypeface, Typeface.BOLD);
        paint = new TextPaint();
        paint.setColor(Color.RED);
        paint.setTypeface(textTypeface);
        paint.setTextSize(textSizePx);

        charWidth = paint.measureText("a");
        Paint.FontMetrics metrics = paint.getFontMetrics();

        lineHeight = -metrics.top + metrics.bottom + metrics.leading;
        scrollOffset = metrics.bottom;

        innerPadding = (int) (5 * density);
        caretWidth = (int) (caretWidthDp * density);
        handleSize = (int) (handleSizeDp * density);

        // proportional font: measure the expanded text instead of counting columns
        if (!EditorActivity.getState().proportionalFont && !EditorActivity.getState().fallbackChecked) {
            EditorActivity.getState().fallbackChecked = true;
            float pwc = paint.measureText(" ");
            float pwl = paint.measureText("m");
            if (Math.abs(pwl - pwc) > Math.abs(pwc * 0.05)) {
                EditorActivity.getState().proportionalFont = true;
            }
        }
    }

    /**
     * Takes focus and shows the soft keyboard, then restarts input so the IME reads the current
     * line again. With the dummy keyboard option it stops after taking focus.
     */
    public void showKeyboard() {
        requestFocus();

        EditorActivity.getState();
        if (EditorActivity.getState().dummyKeyboard) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        imm.restartInput(this);
        if (completionPopup.isShown()) completionPopup.hide();
    }


    /**
     * Like showKeyboard, but toggles the soft keyboard instead of forcing it visible.
     */
    public void toggleKeyboard() {
        requestFocus();

        EditorActivity.getState();
        if (EditorActivity.getState().dummyKeyboard) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.restartInput(this);

        if (completionPopup.isShown()) completionPopup.hide();
    }


    /**
     * Ends the IME's view of the current edit. Composing flags and offsets are cleared, a pending
     * composed insertion is written to history, and input is restarted so the IME drops its own
     * composing state. Cursor moves call it first, so composition never continues at a new
     * position.
     */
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
            inputConnection.composeColumn = -1;
            inputConnection.composeEndColumn = -1;
            inputConnection.finishing = false;
            batchDepth = 0;
            // Until now the composed text was only on screen. Recording it here makes one undo
            // entry for the whole composed word.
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

	@Override
	protected void onDraw(Canvas canvas) {
		System.currentTimeMillis();

		// wordAtCursor is rebuilt on every draw. It is set below only when the cursor sits inside a word
		// scanned in this frame.
		wordAtCursor = null;
		super.onDraw(canvas);
		// The font size is read again each frame, so a changed size is drawn at once without a new
		// measure pass.
		this.textSize = EditorActivity.getState().getFontSize();
		this.pixelTextSize = (int) (((float) this.textSize) * this.density + 0.5f);
		this.paint.setTypeface(this.textTypeface);
		this.paint.setTextSize((float) this.pixelTextSize);
		this.paint.setAntiAlias(true);
		this.charWidth = paint.measureText("a");

		canvas.save();

		ArrayList<TextSpan> sameGroupSpans = new ArrayList<TextSpan>();

		Rect clipBounds = canvas.getClipBounds();
		// Only rows touching the clip area are drawn, with one extra row on each side, limited to
		// the existing rows.
		int firstLine = (int) ((((float) (clipBounds.top + getTopScroll()))) / lineHeight - 1);
		int lastLine = (int) ((((float) (clipBounds.bottom + getTopScroll())) / lineHeight) + 1);
		lastLine = lastLine > lines.size() ? lines.size() : lastLine;
		firstLine = firstLine < 0 ? 0 : firstLine;

		// ----- gutter
		EditorActivity.getState();
		// The gutter background uses currentLineColor.
		if (EditorSettings.showLineNumbers && autoScroll) {
			paint.setColor(currentLineColor);
			canvas.drawRect(0, 0, gutterWidth, getHeight(), paint);
		}
		// ---------------------------------------------------------------
		// -------------------------------------partie texte
		// ---------------------------------------------------------------

		canvas.save();

		canvas.clipRect(getLeftPadding(), 0, getWidth(), getHeight());

		// The cursor row gets a band in cursorColor across the text area, offset by scrollOffset
		// like every row band.
		paint.setColor(cursorColor);
		float lTop = (lineHeight * (currentLine)) + scrollOffset
				- getTopScroll(), lRight = getWidth(), lBottom = (lineHeight * (1 + currentLine))
				+ scrollOffset - getTopScroll();

		canvas.drawRect(getLeftPadding(), lTop, lRight, lBottom, paint);

		// ---------- dessiner la sélection

		int debSelect, debSelectCol, finSelect, finSelectCol;
		// The selection is painted in three parts: from the start column to the end of its row,
		// full middle rows, and from column 0 to the end column on the last row. Columns are
		// converted to visual columns so tabs line up.
		if (selecting) {
			paint.setColor(lineNumberColor);
			if ((currentLine > anchorLine)
					|| (currentLine == anchorLine && anchorColumn < cursorPos)) {
				debSelect = anchorLine;
				debSelectCol = anchorColumn;
				finSelect = currentLine;
				finSelectCol = cursorPos;
			} else {
				finSelect = anchorLine;
				finSelectCol = anchorColumn;
				debSelect = currentLine;
				debSelectCol = cursorPos;
			}

			finSelectCol = lines.get(finSelect).length() < finSelectCol ? lines
					.get(finSelect).length() : finSelectCol;
			int realDebSelectCol = visualWidth(debSelectCol, debSelect);
			int realFinSelectCol = visualWidth(finSelectCol, finSelect);

			// debut de selection
			if (debSelect >= firstLine && debSelect <= lastLine) {
				if (debSelect != finSelect) {
					canvas.drawRect(
							realDebSelectCol
									* charWidth
									- getLeftScroll() + getLeftPadding(),
							lineHeight * debSelect + scrollOffset
									- getTopScroll(),
							measureTabbedWidth(lines.get(debSelect), 0) * charWidth
									- getLeftScroll() + getLeftPadding(),
							(lineHeight * (1 + debSelect)) + scrollOffset
									- getTopScroll(), paint);
				} else {
					canvas.drawRect(
							realDebSelectCol * charWidth - getLeftScroll() + getLeftPadding(),
									lineHeight * debSelect + scrollOffset
									- getTopScroll(), realFinSelectCol
									* charWidth
									- getLeftScroll() + getLeftPadding(),
							(lineHeight * (1 + debSelect)) + scrollOffset
									- getTopScroll(), paint);

				}
			}
			// ---------------------------------------------------------------
			// ------milieu de selection
			for (int oo = debSelect + 1; oo < finSelect; oo++) {
				canvas.drawRect(
						0 - getLeftScroll() + getLeftPadding(),
						lineHeight * oo + scrollOffset
								- getTopScroll(),
						measureTabbedWidth(lines.get(oo), 0) * charWidth
						- getLeftScroll() + getLeftPadding(), lineHeight * (oo + 1)
								+ scrollOffset - getTopScroll(), paint);
			}
			// ---------------------------------------------------------------
			// -----fin de selection
			if (finSelect >= firstLine && finSelect <= lastLine
					&& debSelect != finSelect) {
				canvas.drawRect(0 - getLeftScroll() + getLeftPadding(), lineHeight
						* finSelect + scrollOffset - getTopScroll(), measureTabbedWidth(lines
						.get(finSelect).substring(0, finSelectCol), 0)
						* charWidth - getLeftScroll() + getLeftPadding(), lineHeight
						* (1 + finSelect) + scrollOffset - getTopScroll(),
						paint);
			}
		}
		// ---------------------------------------------------------------
		// fin selection
		// ---------------------------------------------------------------
		int widestLine = 0, nLeft = lines.size();
		String tLine;

		int posInit = 0;
		// Walks every row to find posInit, the global offset of the first visible row, and the
		// longest row for the scrollbar. Example without wrap: rows "ab" and "cde" before
		// firstLine give posInit 3 + 4 = 7.
		for (int i = 0; nLeft > i; i++) {
			tLine = lines.get(i);

			if (i < firstLine) {
				if (EditorActivity.getState().lineWrap && (i >= nLeft - 1 || lineStarts.get(i).intValue() == lineStarts.get(i + 1).intValue())) {
					posInit += tLine.length();
				} else {
					posInit += tLine.length() + 1;
				}
			}
			if (tLine.length() > widestLine) {
				widestLine = tLine.length();
			}
		}

		String prefix = "e=!" + posInit + "!";
		int offset = offsetOf(getCurrentLineNum(), getCursorPos());

		TextSpan currentSpan = null;
		// The last span in spans that contains the cursor offset wins. Both ends are
		// inclusive.
		for (int i = 0; i < spans.size(); i++) {
			TextSpan syntheticSpan = spans.get(i);
			if (offset >= syntheticSpan.start() && offset <= syntheticSpan.end()) {
				currentSpan = syntheticSpan;
			}
		}

		TextSpan cs = null, cse = null;

		// With the cursor inside a span, the token at the cursor is found so its matching partner
		// can be boxed. proto is the opening token when the cursor is in one, else the enclosing
		// token.
		if (currentSpan != null) {
			CursorContext mt = markerModel
					.locate(offset);
			LookupResult proto;
			if (mt.inBegin != null) {
				proto = mt.inBegin;
			} else {
				proto = mt.inside;
			}
			if (proto != null) {
				String tk;
				if (proto.word != null) {
					tk = proto.word;
				}
				int tokenColor = EditorActivity.getInstance().getElementIds().get(
						proto.rule.label);
			}

			List<LookupResult> matches = markerModel.getTokens();
			// From the opening token, later tokens are scanned with a nesting count: another
			// opening token with the same label and word adds one, and a token whose label equals
			// the rule's name with the same word either matches, at count 0, or subtracts one.
			if (mt.inBegin != null && !mt.inBegin.rule.name.equals("")) {
				// look forward for the closing token of the same group
				int sub = 0;
				for (int k = mt.inBeginIndex; k < matches.size(); k++) {
					LookupResult end = matches.get(k);
					if (end.rule.label.equals(proto.rule.label)
							&& proto.word.equals(end.word)) {
						sub += 1;
					} else if (proto.rule.name.equals(end.rule.label)
							&& proto.word.equals(end.word)) {
						if (sub == 0) {
							cs = proto.beginSpan;
							cse = end.beginSpan;
							break;
						}
						sub -= 1;
					}
				}

			} else if (proto != null) {
				// look backward for the opening token of the same group
				for (int y = 0; y < markerModel.syntaxElements.size(); y++) {
					if (((PatternRule) markerModel.syntaxElements.get(y)).name.equals(proto.rule.label)) {
						int sub = 0;
						// The same nesting count runs backward. It runs only when the opening
						// token names a rule in markerModel.syntaxElements, and the outer loop stops
						// after the first such scope.
						for (int k = mt.previousIndex; k >= 0; k--) {

							LookupResult start = matches.get(k);
							if (start.rule.label
									.equals(proto.rule.label)
									&& proto.word.equals(start.word)) {
								sub += 1;
							} else if (proto.rule.label
									.equals(start.rule.name)
									&& proto.word.equals(start.word)) {
								if (sub == 0) {
									cs = start.beginSpan;
									cse = proto.beginSpan;
									break;
								}
								sub -= 1;
							}
						}
						break;
					}
				}
			}

			// For an exclusive rule, every other token with the same label and word is collected,
			// and its span is boxed too.
			if (proto != null && proto.rule.exclusive && proto.word != null
					&& !proto.word.equals("")) {
				for (int y = 0; y < matches.size(); y++) {
					LookupResult o = matches.get(y);
					if (o != proto && o.rule.label.equals(proto.rule.label)
							&& o.word.equals(proto.word)) {
						sameGroupSpans.add(o.beginSpan);
					}
				}
			}
		}

		boolean draw;

		// e = first line, s = last line of the bracket drawn in the gutter
		int s = 0, e = 0;
		// The gutter bracket runs between the cursor row and the row where the parent span starts,
		// ordered so that e is the upper row.
		if (currentSpan != null && currentSpan.parent() != null) {
			e = getCurrentLineNum();
			s = lineForOffset(currentSpan.parent().start());
			if (s < e) {
				int sw = e;
				e = s;
				s = sw;
			}
		}

		// A matched token pair replaces that range with the rows of its two tokens.
		if (cs != null && cse.parent() != null) {

			e = lineForOffset(cs.start());
			s = lineForOffset(cse.start());

			if (s < e) {
				int sw = e;
				e = s;
				s = sw;
			}
		}

		int cp;

		// Each visible row is split into pieces of uniform colour and drawn. posInit is the global
		// offset of the row start, and p its end, with one extra for the line break.
		for (int k = firstLine; k < lastLine; k = k + 1) {
			cp = 0;
			int coordX = 0;

			tLine = lines.get(k);
			int p = tLine.length() + posInit;

			// rowPieces holds this row's pieces to draw and is emptied for every row.
			rowPieces.clear();
			int w = 50;
			// Narrow the scan with a binary search on start(). It stops once the window is at most
			// 50 entries wide, and av only moves to an entry starting before posInit, so spans
			// that begin on earlier lines and run into this one are still scanned. This relies on
			// spans being ordered by start().
			int av = 0, rv = spans.size() - 1, tv;
			while (rv - av > w) {
				tv = (rv + av) / 2;
				TextSpan pr = spans.get(tv);
				if (pr.start() >= posInit) {
					rv = tv;
				} else {
					av = tv;
				}
			}

			// split the spans of this line into pieces to draw
			int yDeb = posInit;
			boolean lineClosed = false;
			// Piece bounds are inclusive columns within the row, while span ends are exclusive
			// global offsets, hence the subtractions of posInit and 1. Text not covered by a span
			// gets a plain piece. Example: row "ab cd" at offset 10 with a span 13 to 15 gives a
			// plain piece for columns 0 to 2 and a coloured piece for columns 3 to 4.
			for (int m = av; m < spans.size(); m++) {
				TextSpan msp = spans.get(m);

				draw = currentSpan != null
						&& currentSpan.parent() != null
						&& (msp == currentSpan || msp == currentSpan
								.parent());

				draw = draw
						|| (null != cs && null != cse && (msp == cs || msp == cse));

				if (sameGroupSpans.contains(msp)) {
					draw = true;
				}

				// A span that ends before the scan position is skipped.
				if (msp.start() < yDeb && yDeb >= msp.end()) {
					continue;
				}

				// A span starting after the row ends, and all later ones, belong to later rows.
				if (msp.start() > p && p >= msp.end()) {
					break;
				}

				if (msp.start() > yDeb && p >= msp.start()) {
					TextSpan msp1 = null, msp2 = null;
					if (p >= msp.end()) {
						msp1 = new TextSpan(yDeb - posInit,
								msp.start() - posInit - 1,
								this.backgroundColor, null, -1);
						msp2 = new TextSpan(msp.start() - posInit,
								msp.end() - posInit - 1, msp.color(),
								msp.parent(), msp.level());
						yDeb = msp.end();
						msp2.setHighlighted(draw);
					} else {
						msp1 = new TextSpan(yDeb - posInit,
								msp.start() - posInit - 1,
								this.backgroundColor, null, -1);
						msp2 = new TextSpan(msp.start() - posInit,
								p - posInit - 1, msp.color(),
								msp.parent(), msp.level());
						msp2.setHighlighted(draw);
						yDeb = p;
					}
					rowPieces.add(msp1);
					rowPieces.add(msp2);
				} else if (msp.end() > yDeb && p >= msp.end()) {
					TextSpan msp1 = new TextSpan(yDeb - posInit,
							msp.end() - posInit - 1, msp.color(),
							msp.parent(), msp.level());
					rowPieces.add(msp1);
					yDeb = msp.end();
					msp1.setHighlighted(draw);
				} else if (msp.start() <= yDeb && p <= msp.end()) {

					msp = new TextSpan(yDeb - posInit, p - posInit
							- 1, msp.color(), msp.parent(), msp.level());
					rowPieces.add(msp);
					msp.setHighlighted(draw);
					p++;
					// a wrapped line continues without a line break
					if (EditorActivity.getState().lineWrap && k < lineStarts.size() - 1
							&& lineStarts.get(k).intValue() == lineStarts.get(k + 1).intValue()) {
						p--;
					}
					lineClosed = true;
					break;
				} else if (msp.start() > yDeb || p < msp.end()) {
					if ((yDeb - posInit) <= (p - posInit - 1)) {
						msp = new TextSpan(yDeb - posInit, p
								- posInit - 1, backgroundColor, null,
								-1);
						rowPieces.add(msp);
					}
					p++;
					if (EditorActivity.getState().lineWrap && k < lineStarts.size() - 1
							&& lineStarts.get(k).intValue() == lineStarts.get(k + 1).intValue()) {
						p--;
					}
					lineClosed = true;
					break;
				}
			}
			if (!lineClosed) {
				p = yDeb;
			}
			// Any text left after the last coloured piece is drawn plain.
			if (p < tLine.length() + posInit) {
				TextSpan msp = new TextSpan(p - posInit, tLine.length() - 1,
						backgroundColor, null, -1);
				rowPieces.add(msp);
			}

			// cp = the column at which the next piece is drawn
			for (int i = 0; i < rowPieces.size(); i++) {

				TextSpan piece = rowPieces.get(i);
				try {
					if (EditorActivity.getState().proportionalFont) {
						// Drawing stops once the next piece would start past the right edge of the
						// text area.
						if (coordX > this.getWidth()
								- this.getLeftPadding() + getLeftScroll()) {
							break;
						}
					} else {
						if (cp * this.charWidth > this.getWidth()
								- this.getLeftPadding() + getLeftScroll()) {
							break;
						}
					}
					int de = piece.end() - piece.start() + cp + 1;
					float pieceEndX = visualWidth(de, k) * this.charWidth;
					// Pieces that end left of the horizontal scroll are not drawn, but their width
					// is added to cp and coordX so the following pieces stay aligned.
					if (pieceEndX < getLeftScroll()) {
						String skipped = tLine.substring(piece.start(),
								piece.end() + 1);
						if (EditorActivity.getState().proportionalFont) {
							coordX += measureTextWidth(skipped, cp, paint);
						}
						cp = measureTabbedWidth(skipped, cp);
						continue;
					}

					String pieceText = tLine.substring(piece.start(), piece.end() + 1);

					// expand tabs to the next tab stop
					StringBuilder builder = new StringBuilder(pieceText);
					// Tabs are expanded relative to cp, the piece's start column, so tab stops
					// line up across pieces.
					int col = cp;
					for (int c = 0; c < builder.length(); c++) {
						if (builder.charAt(c) == '\t') {
							builder.setCharAt(c, ' ');
							while ((col + 1) % tabWidth != 0) {
								builder.insert(c, ' ');
								c++;
								col++;
							}
						}
						col++;
					}

					String expandedText = builder.toString();

					// Spell underlines apply only to plain text, and only with word highlighting
					// on.
					if (EditorActivity.getState().highlightWords
							&& (piece.color() == EditorActivity.getState().defaultIndex || piece.color() == EditorActivity.getState().colorDefault)) {

						List<WordSpan> words = new ArrayList<WordSpan>();

						// Two matchers run in step. matcher on the expanded text gives columns for
						// drawing, and rawMatcher on the raw text gives row offsets for the cursor test.
						// This pairs the nth word of each, which holds only while tab expansion
						// does not change what wordPattern matches.
						Matcher matcher = wordPattern.matcher(expandedText);
						Matcher rawMatcher = wordPattern.matcher(pieceText);

						while (matcher.find()) {

							String tt = matcher.group();
							int startCol = matcher.start();
							int endCol = matcher.end();
							WordSpan span = new WordSpan(tt, startCol, endCol);
							words.add(span);
							if (rawMatcher.find()) {
								span.endOffset = rawMatcher.end() + piece.start();
								span.startOffset = rawMatcher.start() + piece.start();

								if (getCurrentLineNum() == k && (getCursorPos() >= span.startOffset && getCursorPos() <= span.endOffset)) {
									wordAtCursor = span;
								}
							}

							// Word kinds are cached in spellWords. A new word is stored as kind
							// 2, or as kind 1 when its lowercase form is in ignoredWords, and only
							// a new word gets a cookie in cookieWords.
							if (spellWords.containsKey(tt)) {
								span.kind = spellWords.get(tt).status;
							} else {
								lastCookie++;
								cookieWords.put(new Integer(lastCookie), tt);
								SpellWord ts = new SpellWord();
								ts.status = 2;
								spellWords.put(tt, ts);
								// The checker answers through spellListener with this cookie.
								if (spellSession != null) spellSession.getSuggestions(new TextInfo(tt, lastCookie, lastCookie), 5);
								long tht = System.currentTimeMillis();
								int kl = ignoredWords.contains(tt
										.toLowerCase()) ? 1 : 2;
								if (kl == 1) {
									span.kind = kl;
									ts.status = kl;
								}
							}

						}

						// underline the words of kind 2
						paint.setColor(Color.RED);
						float strokeWidth = paint.getStrokeWidth();
						paint.setStrokeWidth(density * 3.0f);
						for (int y = 0; y < words.size(); y++) {
							WordSpan word = words.get(y);
							if (word.kind == 2) {
								float lineY = lineHeight * (k + 1) + scrollOffset - getTopScroll();
								if (EditorActivity.getState().proportionalFont) {
									canvas.drawLine(coordX - getLeftScroll() + getLeftPadding()
											+ word.startColumn * charWidth, lineY,
											coordX + word.endColumn * charWidth - getLeftScroll()
													+ getLeftPadding(), lineY, paint);
								} else {
									canvas.drawLine((word.startColumn + cp) * charWidth - getLeftScroll()
											+ getLeftPadding(), lineY,
											getLeftPadding() + ((word.endColumn + cp) * charWidth - getLeftScroll()),
											lineY, paint);
								}
							}
						}
						paint.setStrokeWidth(strokeWidth);
					}

					paint.setUnderlineText(false);
					// A highlighted piece gets a box of four lines in its own colour: top, left
					// side, right side and bottom.
					if (piece.isHighlighted()) {
						float debX, debY, finX, finY;

						// The box uses the piece's own colour, and in proportional mode it starts
						// at the measured coordX.
						paint.setColor(piece.color());
						if (EditorActivity.getState().proportionalFont) {
							debX = coordX - getLeftScroll() + getLeftPadding();
							debY = lineHeight * (k) + scrollOffset
									- getTopScroll();
							finX = coordX + expandedText.length()
									* charWidth
									- getLeftScroll();
							finY = debY;
							canvas.drawLine(debX, debY, finX + getLeftPadding(),
									finY, paint);

							debX = coordX - getLeftScroll() + getLeftPadding();
							debY = lineHeight * (k) + scrollOffset
									- getTopScroll();
							finX = coordX - getLeftScroll() + getLeftPadding();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX, debY, finX, finY, paint);

							debX = coordX + (expandedText.length())
									* charWidth
									- getLeftScroll();
							debY = (lineHeight * (k)) + scrollOffset
									- getTopScroll();
							finX = coordX + expandedText.length()
									* charWidth
									- getLeftScroll();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX + getLeftPadding(), debY, finX + getLeftPadding(),
									finY, paint);

							debX = coordX - getLeftScroll() + getLeftPadding();
							debY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							finX = coordX + expandedText.length()
									* charWidth
									- getLeftScroll();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX, debY, finX + getLeftPadding(),
									finY, paint);

						} else {
							debX = cp * charWidth - getLeftScroll() + getLeftPadding();
							debY = lineHeight * (k) + scrollOffset
									- getTopScroll();
							finX = (cp + expandedText.length()) * charWidth - getLeftScroll();
							finY = debY;
							canvas.drawLine(debX, debY, finX + getLeftPadding(),
									finY, paint);

							debX = cp * charWidth - getLeftScroll() + getLeftPadding();
							debY = lineHeight * (k) + scrollOffset
									- getTopScroll();
							finX = cp * charWidth - getLeftScroll() + getLeftPadding();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX, debY, finX, finY, paint);

							debX = (cp + expandedText.length()) * charWidth;
							debX = debX - getLeftScroll();
							debY = (lineHeight * (k)) + scrollOffset
									- getTopScroll();
							finX = (cp + expandedText.length()) * charWidth;
							finX = finX - getLeftScroll();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX + getLeftPadding(), debY, finX + getLeftPadding(),
									finY, paint);

							debX = cp * charWidth;
							debX = debX - getLeftScroll();
							debY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							finX = (cp + expandedText.length()) * charWidth - getLeftScroll();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX + getLeftPadding(), debY, finX + getLeftPadding(),
									finY, paint);
						}
					}

					paint.setColor(piece.color());

					// Text is drawn at baseline lineHeight times (row plus one), while bands add
					// scrollOffset, so each band covers the glyph box from the ascent to the
					// descent.
					if (EditorActivity.getState().proportionalFont) {
						canvas.drawText(expandedText, coordX - getLeftScroll()
								+ getLeftPadding(), lineHeight * (k + 1)
								- getTopScroll(), paint);
						coordX += paint.measureText(expandedText);
					} else {
						canvas.drawText(expandedText, cp * charWidth
								- getLeftScroll() + getLeftPadding(), lineHeight
								* (k + 1) - getTopScroll(), paint);
					}
					// cp counts expanded columns, so it also equals the visual column where the
					// next piece begins.
					cp += builder.length();
				} catch (Exception ex) {
					// A piece that fails to draw is skipped; the error is logged only when logging
					// is on.
					if (EditorActivity.getState().logErrors) {
						ErrorLog.getInstance().log("Exception while drawing:" + ex.getLocalizedMessage());
						String errorMessage = ex.getLocalizedMessage();
						Log.v("anWriter", "Error while drawing" + ex);
					}
				}
			}
			posInit = p;
		}
		canvas.restore();

		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		paint.setColor(backgroundColor);

		int cursorVisualCol = visualWidth(cursorPos, this.getCurrentLineNum());
		// During a selection the anchor end also gets a caret and handle, so both ends can be
		// dragged.
		if (isSelecting()) {
			int anchorVisualCol = visualWidth(anchorColumn, anchorLine);

			drawCursor(canvas, EditorActivity.getState().proportionalFont ? anchorColumn
					: anchorVisualCol, anchorLine);
		}

		drawCursor(canvas, EditorActivity.getState().proportionalFont ? getCursorPos()
				: cursorVisualCol, this.getCurrentLineNum());

		if (completionPopup.isShown()) {
			completionPopup.draw(canvas);
		}

		// ---------------------------------------------------------------
		// -----barre de scroll

		int scrollerHeight = (int) ((float) getHeight() * ((float) (lastLine - firstLine) / (float) lines
				.size()));
		if (scrollerHeight < this.caretWidth * 5) {
			scrollerHeight = this.caretWidth * 5;
		}

		paint.setColor(this.scrollbarColor);
		canvas.drawRect(getWidth() - this.caretWidth - this.innerPadding,
				this.getHeight()
						* ((float) firstLine / (float) lines.size())
						+ this.innerPadding, getWidth() - this.innerPadding,
				(this.getHeight() * ((float) firstLine / (float) lines
						.size())) + (float) scrollerHeight - this.innerPadding,
				paint);
		float contentWidth = charWidth * widestLine;
		int horizontalScrollerWidth;

		// Horizontal thumb width is the text area width times its share of the widest row. A
		// result under five caret widths becomes six, and one wider than the text area is capped.
		horizontalScrollerWidth = (int) (((float) getWidth() - getLeftPadding()) * (((float) getWidth() - getLeftPadding()) / contentWidth));
		if (horizontalScrollerWidth < this.caretWidth * 5) {
			horizontalScrollerWidth = this.caretWidth * 6;
		} else if (horizontalScrollerWidth > getWidth() - getLeftPadding()) {
			horizontalScrollerWidth = getWidth() - getLeftPadding();
		}

		EditorActivity.getState();
		// The horizontal bar, line numbers and gutter bracket are drawn only when line numbers are
		// enabled.
		if (EditorSettings.showLineNumbers) {
			canvas.drawRect((float) (getWidth() - getLeftPadding())
					* ((float) getLeftScroll() / contentWidth)
					+ getLeftPadding() + this.caretWidth, getHeight()
					- this.caretWidth - this.innerPadding, (float) (getWidth() - getLeftPadding())
					* ((float) getLeftScroll() / contentWidth)
					+ getLeftPadding() + horizontalScrollerWidth - (this.caretWidth * 3),
					getHeight() - this.innerPadding, paint);

			canvas.restore();

			canvas.save();
			canvas.clipRect(0, 0, getLeftPadding(), getHeight());
			for (int k = firstLine; k < lastLine; k++) {
				if (EditorActivity.getState().lineWrap) {
					// With wrap, only the first row of each logical line gets a number, the
					// logical index plus one, so the numbers match the document's lines.
					if (autoScroll && lineStarts.size() > k && (k < 1 || lineStarts.get(k).intValue() != lineStarts.get(k - 1).intValue())) {
						paint.setColor(Color.WHITE);
						canvas.drawText(lineStarts.get(k).intValue() + 1 + "", 0,
								(lineHeight * (k + 1)) - getTopScroll(), paint);
					}
				} else {
					if (autoScroll) {
						paint.setColor(Color.WHITE);
						canvas.drawText((k + 1) + "", 0, (lineHeight * (k + 1))
								- getTopScroll(), paint);
					}
				}
			}
			if (currentSpan != null && currentSpan.parent() != null) {
				// The bracket is a vertical line beside the text with short ticks at both rows,
				// drawn only when they differ.
				if (e != s) {
					canvas.drawLine(getLeftPadding() - 5, (lineHeight * (e))
							- getTopScroll() + (lineHeight / 2), getLeftPadding() - 5,
							(lineHeight * (s)) - getTopScroll()
									+ (lineHeight / 2), paint);
					canvas.drawLine(getLeftPadding() - 5, (lineHeight * (e))
							- getTopScroll() + (lineHeight / 2), getLeftPadding(),
							(lineHeight * (e)) - getTopScroll()
									+ (lineHeight / 2), paint);
					canvas.drawLine(getLeftPadding() - 5, (lineHeight * (s))
							- getTopScroll() + (lineHeight / 2), getLeftPadding(),
							(lineHeight * (s)) - getTopScroll()
									+ (lineHeight / 2), paint);
				}
			}

			canvas.restore();
		}
		paint.setColor(Color.WHITE);

		// aff des deux boutons
		drawButtons(canvas);
		canvas.save();
		// The name of the current syntax mode is drawn in a 144 by 16 dp strip at the bottom
		// right.
		canvas.clipRect(getWidth() - 144f * density, getHeight() - 16f
				* density, getWidth(), getHeight());
		String lab = getContext().getString(EditorActivity.getState().getTitleResIds()[markerModel.syntaxIndex]);
		paint.setTextSize(11f * density);
		if (EditorActivity.getState().lightTheme) {
			paint.setColor(Color.DKGRAY);
		}
		canvas.drawText(lab, getWidth() - 144f * density, getHeight() - 4f
				* density, paint);
		canvas.restore();

		System.currentTimeMillis();
	}
	protected float downX=0;
	protected float downY=0;
	protected float dragX=0;
	protected float dragY=0;
	protected float lastUpX=0;
	protected float lastUpY=0;
	int dragOffset;

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// Over the completion popup the wheel scrolls the list:
		// negative values scroll by pixels, positive values by rows. For example, -1 with 40 px
		// items scrolls 40 px. Anywhere else it hides the popup and scrolls the text by
		// scrollValue lines.
		if (event.getAction() == MotionEvent.ACTION_SCROLL)
		{

			float scrollValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			// The popup bounds are tested with the gutter width added to the touch x, as in
			// onTouchEvent.
			if (completionPopup.isShown() && completionPopup.getBounds().contains((int)event.getX()+gutterWidth,(int)event.getY()))
			{
				if (scrollValue < 0)
				{
					int scrollAmount = -Math.round(scrollValue * completionPopup.getItemHeight());
					completionPopup.scrollPixels(scrollAmount);
				}
				else
				{

					int scrollAmount = -Math.round(scrollValue * completionPopup.getItemHeight());
					completionPopup.scrollByDrag(scrollAmount);
				}
			}
			else
			{

				// Outside the popup, one wheel step scrolls one row: a value of 1 with a 40 px row
				// lowers the top scroll by 40 px, moving toward the start.
				int totalScroll = (int) (scrollValue * lineHeight);
				completionPopup.hide();
				setTopScroll(getTopScroll() - totalScroll);

			}
			invalidate();
		}
		return super.onGenericMotionEvent(event);
	}

	/**
	 * Handles hardware keys inside one IME batch edit, opened here and closed on every path that
	 * returns true. Navigation keys move the cursor and may start or end a selection. Editing keys
	 * run recorded actions under beginBatch, and Ctrl shortcuts call the host activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		focusPending=false;
		if (inputConnection != null)
		{
			inputConnection.beginBatchEdit();
		}
		
		
		int unicodeChar = event.getUnicodeChar(event.getMetaState());

        // Dead key detection
        if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0)
		{
            // Stocker le dead key
            deadKeyPending = true;
            // A dead key is not consumed. Its accent is kept so the next key can be combined with
            // it.
            deadKeyCode = unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK;
            if (inputConnection != null)
            {
                inputConnection.endBatchEdit();
            }
            return false;
        } 
		else if (deadKeyPending)
		{
            // Combiner avec la touche suivante
            int combinedChar = KeyEvent.getDeadChar(deadKeyCode, unicodeChar);
            if (combinedChar != 0)
			{
                unicodeChar = combinedChar;
            }
            deadKeyPending = false;
            deadKeyCode = 0;
        }
		
		if (keyCode==KeyEvent.KEYCODE_INSERT)
		{
			File[] roots=File.listRoots();
			long time=System.currentTimeMillis();
			String list="";
			for (int i=0;i<EditorActivity.getState().getDocuments().size();i++)
			{
				list+=EditorActivity.getState().getDocuments().get(i).getTitle() + " ";
			}
			
			
		}
		
		
		// Copy and cut act only on an existing selection.
		if ( keyCode==KeyEvent.KEYCODE_C && event.isCtrlPressed())
		{
			if (isSelecting())
			{
				copy();
				Toast.makeText(this.getContext(),this.getContext().getString(R.string.copied),Toast.LENGTH_SHORT).show();
			}
		} else if ( keyCode==KeyEvent.KEYCODE_X && event.isCtrlPressed())
		{
			if (isSelecting())
			{
				copy();
				deleteSelection();
				Toast.makeText(this.getContext(),this.getContext().getString(R.string.cutted),Toast.LENGTH_SHORT).show();
			}
		}
		
		// selecting marks an active selection. A plain navigation key drops it, while Shift
		// plus navigation starts one.
		if (selecting)
		{
			if (!event.isShiftPressed() && !completionPopup.isShown() && ((keyCode>=KeyEvent.KEYCODE_DPAD_UP && keyCode<=KeyEvent.KEYCODE_DPAD_RIGHT) || keyCode==KeyEvent.KEYCODE_MOVE_END || keyCode==KeyEvent.KEYCODE_MOVE_HOME || keyCode==KeyEvent.KEYCODE_PAGE_UP || keyCode==KeyEvent.KEYCODE_PAGE_DOWN))
			{
				clearSelection();
			}
		}
		else
		{
			if (event.isShiftPressed() && ((keyCode>=KeyEvent.KEYCODE_DPAD_UP && keyCode<=KeyEvent.KEYCODE_DPAD_RIGHT) || keyCode==KeyEvent.KEYCODE_MOVE_END || keyCode==KeyEvent.KEYCODE_MOVE_HOME || keyCode==KeyEvent.KEYCODE_PAGE_UP || keyCode==KeyEvent.KEYCODE_PAGE_DOWN))
			{
				beginSelection();
			}
		}

		if (keyCode==KeyEvent.KEYCODE_DPAD_UP)
		{
			// While the popup is shown, Up and Down move through its items instead of the text.
			moveToPreviousLine();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
		{
			moveToNextLine();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
		{
			moveLeft();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			moveRight();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}

		else if (keyCode==KeyEvent.KEYCODE_PAGE_UP)
		{
			pageUp();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_PAGE_DOWN)
		{
			pageDown();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_MOVE_HOME)
		{
			resetState();
			setCursorPos(0);
			setCurrentLine(0);
			if (completionPopup.isShown()) completionPopup.hide();

			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_MOVE_HOME)
		{
			resetState();
			setCursorPos(0);
			if (completionPopup.isShown()) completionPopup.hide();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_MOVE_END)
		{
			resetState();
			setCurrentLine(getLinesCount()-1);
			setCursorPos(getCurrentLine().length());
			if (completionPopup.isShown()) completionPopup.hide();
			invalidate();
		}
		else if (keyCode==KeyEvent.KEYCODE_MOVE_END)
		{
			resetState();
			setCursorPos(getCurrentLine().length());
			if (completionPopup.isShown()) completionPopup.hide();
			invalidate();
		}
		else if (keyCode==KeyEvent.KEYCODE_DEL)
		{
			// Delete removes the selection, or one character before the cursor. At column 0 that
			// joins the row with the previous line. Both run in one undo group.
			beginBatch();
			if (selecting)
			{
				deleteSelection();
				endBatch();
				
				if (inputConnection != null)
				{
					inputConnection.endBatchEdit();
				}
				
				return true;
			}
			DeleteBackward c=new DeleteBackward(getCurrentLineNum(),getCursorPos(),1);
			c.execute();
			addCommand(c);
			endBatch();
			// update / hide auto completion popup
			if (completionPopup.isShown()) completionPopup.updateItems();
		}
		else if (keyCode==KeyEvent.KEYCODE_FORWARD_DEL)
		{
			beginBatch();


			if (selecting)
			{
				deleteSelection();
			}
			else
			{
				// Forward delete removes the next character. At the end of a row it joins the next
				// row, and on the last row nothing happens.
				if (getCursorPos() < getCurrentLine().length())
				{
					RemoveRange c = new RemoveRange(getCurrentLineNum(), getCursorPos(), getCurrentLineNum(), getCursorPos() + 1);
					c.execute();
					addCommand(c);
				}
				else
				{
					if (getCurrentLineNum() < getLinesCount() - 1)
					{
						RemoveRange c = new RemoveRange(getCurrentLineNum(), getCursorPos(), getCurrentLineNum() + 1, 0);
						c.execute();
						addCommand(c);
					}
				}
			}

			endBatch();
		}
		else if (keyCode==KeyEvent.KEYCODE_ENTER)
		{
			// Enter accepts the popup's suggestion if the popup is shown. Otherwise it inserts the
			// key's character through AddTextAction, whose auto-indent copies the current row's
			// indentation onto the new line.
			if (completionPopup.shown)
			{
				completionPopup.applySelection();
				
				if (inputConnection != null)
				{
					inputConnection.endBatchEdit();
				}
				
				return true;
			}
			beginBatch();

			if (selecting)
			{
				deleteSelection();
			}

			AddTextAction c=new AddTextAction(getCurrentLineNum(), getCursorPos(), ""+(char)unicodeChar);
			c.execute();
			addCommand(c);
			endBatch();
		}
		else if (keyCode==KeyEvent.KEYCODE_SPACE && event.isCtrlPressed())
		{
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			}
			
			return false;
		}
		else if (keyCode==KeyEvent.KEYCODE_V && event.isCtrlPressed())
		{
			// The outer group lets the selection removal and paste's own removal and insertion
			// share one sequence number.
			beginBatch();
			if (selecting)
			{
				deleteSelection();
			}
			paste();
			endBatch();
		}
		else if (keyCode==KeyEvent.KEYCODE_Z && event.isCtrlPressed() && !event.isShiftPressed())
		{
			if (selecting) clearSelection();
			undo();
		}
		
		else if (keyCode==KeyEvent.KEYCODE_P && event.isCtrlPressed() && event.isShiftPressed())
		{
			Document doc=EditorActivity.getState().getCurrentDocument();
			if (doc.getFileName().endsWith(".html") || doc.getFileName().endsWith(".htm")) openPreview(); 
			
		}
		else if (keyCode==KeyEvent.KEYCODE_P && event.isCtrlPressed())
		{
			((EditorActivity)getContext()).onCtrlP();
		}
		else if (keyCode==KeyEvent.KEYCODE_S && event.isCtrlPressed() && !event.isShiftPressed())
		{
			((EditorActivity)getContext()).onCtrlS();
		}
		else if (keyCode==KeyEvent.KEYCODE_T && event.isCtrlPressed() )
		{
			notifyHost();

		}
		else if (keyCode==KeyEvent.KEYCODE_O && event.isCtrlPressed())
		{
			((EditorActivity)getContext()).onCtrlO();
		}
		else if (keyCode==KeyEvent.KEYCODE_N && event.isCtrlPressed())
		{
			EditorActivity a=((EditorActivity)getContext());
			a.saveEditorState();
			a.onCtrlN();
		}
		else if (keyCode==KeyEvent.KEYCODE_S && event.isCtrlPressed() && event.isShiftPressed())
		{
			Document doc=EditorActivity.getState().getCurrentDocument();
			((EditorActivity)getContext()).onCtrlShiftS(doc);
		}
		else if (keyCode==KeyEvent.KEYCODE_D && event.isCtrlPressed())
		{
			((EditorActivity)getContext()).onCtrlD();
		}
		else if (keyCode==KeyEvent.KEYCODE_W && event.isCtrlPressed())
		{

			((EditorActivity)getContext()).onCtrlW(EditorActivity.getState().getCurrentIndex(),EditorActivity.getState().getCurrentIndex());
		}
		else if (keyCode==KeyEvent.KEYCODE_F && event.isCtrlPressed())
		{
			((EditorActivity)getContext()).onCtrlF();
		}
		else if (keyCode==KeyEvent.KEYCODE_A && event.isCtrlPressed())
		{
			this.selectAll();
		}
		

		else if (keyCode==KeyEvent.KEYCODE_TAB && event.isShiftPressed())
		{
			Log.v("anWriter kb","Trying to call context menu");
			inputConnection.endBatchEdit();
			completionPopup.updating=false;
			toggleCursorPopup();
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_TAB && event.isCtrlPressed())
		{
			showNextDocument();
		}
		else if (event.getUnicodeChar() != 0)
		{
			beginBatch();
			if (selecting)
			{
				deleteSelection();
			}

			char typed=(char)unicodeChar;
			AddTextAction c=new AddTextAction(getCurrentLineNum(), getCursorPos(), ""+typed);
			c.execute();
			addCommand(c);
			endBatch();

			// A typed character may trigger a force completion that replaces it. The key then goes
			// to super and the popup is not refreshed.
			if (applyCompletion(""+typed))
			{
				if (inputConnection != null)
				{
					inputConnection.endBatchEdit();
				}
				
				return super.onKeyDown(keyCode, event);
			}
			if (completionPopup.shown)
			{
				completionPopup.updateItems();
			}
			
			

			// Tab has already been inserted as a character, so it is consumed here and does not
			// move focus.
			if (keyCode==KeyEvent.KEYCODE_TAB)
			{
				
				if (inputConnection != null)
				{
					inputConnection.endBatchEdit();
				}
				
				return true;
			}
		}

		if (inputConnection != null)
		{
			inputConnection.endBatchEdit();
		}

		return super.onKeyDown(keyCode, event);
	}



	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event)
	{
		// Key-up events for the keys that onKeyDown handles are consumed, so the default View
		// handling does not act on them.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
			keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
			keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
			keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
			keyCode == KeyEvent.KEYCODE_ENTER ||
			keyCode == KeyEvent.KEYCODE_DEL || 
			keyCode == KeyEvent.KEYCODE_TAB)
		{
			return true;
		}
		return super.onKeyUp(keyCode,event);
	}

	/**
	 * Creates the paint through initPaint, then asks for the longest row times charWidth in width
	 * and the rows times lineHeight in height. An EXACTLY spec keeps the given size, AT_MOST takes
	 * the smaller value, and an unspecified spec takes the content size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		initPaint();

		// the widest line (in characters) gives the content width
		int maxLength = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			if (lines.get(i).length() > maxLength)
			{
				maxLength = lines.get(i).length();
			}
		}
		int desiredWidth = (int)(maxLength * charWidth);
		int desiredHeight = (int)(lines.size() * lineHeight);
		contentWidth = desiredWidth;
		contentHeight = desiredHeight;

		if (widthMode != View.MeasureSpec.EXACTLY)
		{
			if (widthMode == View.MeasureSpec.AT_MOST)
			{
				width = Math.min(width, desiredWidth);
			}
			else
			{
				width = desiredWidth;
			}
		}
		if (heightMode != View.MeasureSpec.EXACTLY)
		{
			if (heightMode == View.MeasureSpec.AT_MOST)
			{
				height = Math.min(height, desiredHeight);
			}
			else
			{
				height = desiredHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// When the view is resized with the popup open, the popup is refitted the same way
		// toggleCursorPopup does it.
		if (completionPopup.isShown())
		{
			int cursorBottom = (int)(lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
			int fitted = completionPopup.layoutForSpace(h - cursorBottom, (int)(charWidth * 20), h);
			setTopScroll(fitted < cursorBottom ? getTopScroll() + fitted : (int)(getCurrentLineNum() * lineHeight));
			int newCursorBottom = (int)(lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
			completionPopup.layoutForSpace(h - newCursorBottom, (int)(charWidth * 20), h);
			invalidate();
			updateCursorPopup();
		}
		((EditorActivity)getContext()).saveEditorState();
		// Rows depend on the width, so the document text is rebuilt from the rows and wrapped
		// again. The cursor is restored from the document's line and column after saveEditorState.
		Document doc = EditorActivity.getState().getCurrentDocument();
		int line = doc.line;
		int column = doc.column;
		doc.setText(getText());
		setDataFromDoc(EditorActivity.getState().getCurrentDocument());
		setCurrentLine(passSecond(column, line));
		setCursorPos(passColumn(column, line));

		// keep the cursor line visible in the new height
		float cursorY = lineHeight * (getCurrentLineNum() + 1) - getTopScroll();
		float viewHeight = h;
		// If the cursor row is now below the view, it is scrolled up into view with scrollMargin
		// rows to spare below it.
		if (cursorY > viewHeight)
		{
			setTopScroll((int)((getCurrentLineNum() + scrollMargin + 1) * lineHeight) - h);
		}
		linesPerPage = (int)(viewHeight / lineHeight);
		updateGutterWidth();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setCommands(List<EditAction> actions)
	{
		this.actions=actions;
	}


	/**
	 * Moves the cursor to a row, clamped to the existing rows. The column is taken again from
	 * preferredX, the view scrolls so the row is visible, and currentLine2 is synced to the row
	 * text.
	 */
	public void setCurrentLine(int line)
	{

		if (line < 0)
		{
			currentLine = 0;
		}
		else if (line >= lines.size() && !lines.isEmpty())
		{
			currentLine = lines.size() - 1;
		}
		else
		{
			currentLine = line;
		}

		clampCursorToLine();

		setScrollByLine(currentLine);

		currentLine2.replace(0,currentLine2.length(), lines.get(currentLine));

		invalidate();

	}

	/**
	 * Change uniquement la ligne courante, sans clampCursorToLine ni scroll.
	 */
	public void setCurrentLineOnly(int line)
	{
		if (line < 0) currentLine = 0;
		else if (line >= lines.size() && !lines.isEmpty()) currentLine = lines.size() - 1;
		else currentLine = line;
		// Keeps currentLine2 in step even though the cursor column is left alone.
		currentLine2.replace(0, currentLine2.length(), lines.get(currentLine));
		invalidate();
	}

	/**
	 * Taps move the cursor, drags scroll or move a selection handle, a held press selects a word,
	 * and a release may start a fling. Every handler measures x relative to the text area start. A
	 * blocked host consumes nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (((EditorActivity)getContext()).isTouchBlocked()) return false;

		// The first touch after a focus change only takes focus and is not consumed.
		if (focusPending)
		{
			popupPending=false;
			focusPending=false;
			requestFocus();
			return false;
		}
		popupPending=false;
		focusPending=false;

		if (event.getAction() == MotionEvent.ACTION_UP)
		{

			// The tracker comes from the matching ACTION_DOWN, and it is released here at the end
			// of each gesture.
			velocityTracker.recycle();
			velocityTracker = null;
			isDragging = false;

			// A handle drag, a consumed drag, or a long press, which sets isScrolling, ends here
			// without a tap being handled.
			if (isReplacing)
			{
				isReplacing=false;
				return false;
			}
			if (dragConsumed)
			{
				dragConsumed = false;
				return false;
			}
			
			if (isScrolling)
			{
				isScrolling = false;
				return false;
			}

			float dx;
			float dy;
			dx = event.getX() - getLeftPadding();
			dy = event.getY();

			// Inside the popup, a release scrolls the list by the drag distance. A tap picks the
			// item under the finger, and the item is inserted only when autoScroll is set.
			if (completionPopup.isShown() && completionPopup.getBounds().contains((int)downX +gutterWidth,(int)downY))
			{
				int touchPadding=(int)(lastTouchY-dy);
				completionPopup.scrollByDrag(touchPadding);
				// This is a tap only if the finger moved less than half a character and half a
				// line from the down point. downX and downY hold that down position.
				if (Math.abs(downX - dx) < charWidth / 2 && Math.abs(downY - dy) < lineHeight / 2)
				{
					if (completionPopup.autoScroll)
					{
						int line=completionPopup.indexAt((int)dy);
						completionPopup.applySelection();
					}
					else
					{
						int line=completionPopup.indexAt((int)dy);
					}
					return false;
				}
			}
			else
			{
				// Bottom-right buttons take priority over cursor placement.
				if (handleTouch(event.getX(), event.getY())) return false;

				// A tap is a release within half a character and half a row of the down point. It
				// ends any selection, moves the cursor to the tapped row and column, shows the
				// handle for a while and brings up the keyboard.
				if (Math.abs(downX - dx) < charWidth / 2 && Math.abs(downY - dy) < lineHeight / 2)
				{

					if (selecting) clearSelection();

					int tapLine = lineAtY((int)event.getY() + getTopScroll());
					setCurrentLineOnly(tapLine);
					beginSelectionHold();

					int line=columnToCharIndex((int)dx,tapLine,true);
					setCursorPos(line);
					// Click marge gauche de la ligne : commencer une selection
					if (innerPadding + dx < 0)
					{

						beginSelection();
						updateSelection(currentLine,getCurrentLine().length());
					}
					resetState();
					showKeyboard();

				}
				
				// Any movement since the last move event is still applied to the scroll.
				setLeftScroll(getLeftScroll() + (int)(lastTouchX - dx));
				setTopScroll(getTopScroll() + (int)(lastTouchY - dy));
			}
			long dura=lastAnimTime;
			// The fling speed is the average of the last two samples in pixels per millisecond,
			// and flings start above 1. Every 50 ms the speed is multiplied by 0.91 and 50 ms of
			// motion is applied along the faster axis, until that axis drops to 0.5. Example: 2
			// px/ms first moves 91 px and stops after 15 steps. The X field feeds the top scroll
			// because it holds the vertical velocity.
			flingVelocityX = (scrollOffsetX + prevVelocityX) / 2;
			flingVelocityY = (scrollVelY + prevVelocityY) / 2;

			if (Math.abs(flingVelocityX) > 1 || Math.abs(flingVelocityY) > 1)
			{
				postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							flingVelocityX *= 0.91;
							flingVelocityY *= 0.91;

							if (Math.abs(flingVelocityX) > Math.abs(flingVelocityY))
							{
								if (Math.abs(flingVelocityX) > 0.5)
								{
									setTopScroll((int)(getTopScroll() + flingVelocityX * 50));
								}
								else return;
							}
							else
							{
								if (Math.abs(flingVelocityY) > 0.5)
								{
									setLeftScroll((int)(getLeftScroll() + flingVelocityY * 50));
								}
								else return;
							}
							invalidate();
							postDelayed(this, 50);
						}
					}, 50);
			}

			// Gesture state is cleared so the next down starts fresh. downX and downY become 0 as
			// well.
			lastAnimTime = 0;
			scrollOffsetX = 0;
			prevVelocityX = 0;
			scrollVelY = 0;
			lastTouchX = 0;
			lastTouchY = 0;
			downX=lastTouchX;
			downY=lastTouchY;
			lastUpX = dx;
			lastUpY = dy;
			lastTouchTime = System.currentTimeMillis();
			invalidate();
			return false;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			velocityTracker.addMovement(event);
			velocityTracker.computeCurrentVelocity(1000);
			float dx = event.getX() - getLeftPadding();
			float dy = event.getY();

			if (completionPopup.isShown() && completionPopup.getBounds().contains((int)downX + gutterWidth, (int)downY))
			{
				// The popup list scrolls in whole rows, and the reference point moves only after a
				// row has scrolled, so short drags add up.
				int i=completionPopup.scrollByDrag((int)(lastTouchY-dy));
				if (i!= 0)
				{
					lastTouchX = dx;
					lastTouchY = dy;
				}
			}
			else if (isReplacing)
			{
					inputConnection.resetComposition();
					resetState();
					inputConnection.beginBatchEdit();
					
					// While dragging a handle, the cursor row is one line height, plus half of
					// dragOffset, above the finger, since the handle is drawn below its row.
					int line=lineAtY((int)(event.getY()+getTopScroll() - lineHeight - dragOffset/2));
					setCurrentLine(line);
					line=columnToCharIndex((int)dx,line,true);
					setCursorPos(line);
					beginSelectionHold();
					inputConnection.endBatchEdit();
			}
			else 
			{
				
				// The drag scrolls along whichever axis moved more since the last event, measured
				// from the down point against the scroll saved at touch down.
				float distX = Math.abs(lastTouchX - dx);
				float distY = Math.abs(lastTouchY - dy);
				if (distX > distY)
				{
					setLeftScroll((int)(dragX + downX - dx));
				}
				else
				{
					setTopScroll((int)(dragY + downY - dy));
				}
				prevVelocityX = scrollOffsetX;
				// Velocities are sampled in pixels per second and scaled to pixels per
				// millisecond. They are negated because scrolling moves opposite to the finger.
				scrollOffsetX = -VelocityTrackerCompat.getYVelocity(velocityTracker, event.getPointerId(event.getActionIndex())) / 1000;
				prevVelocityY = scrollVelY;
				scrollVelY = -VelocityTrackerCompat.getXVelocity(velocityTracker, event.getPointerId(event.getActionIndex())) / 1000;
				lastTouchX = dx;
				lastTouchY = dy;
				lastAnimTime = System.currentTimeMillis();
			}
			
			invalidate();
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Each touch-down starts a new gesture. A LongPressAction only acts if the gesture that posted
			// it is still the current one, so a delayed run from an earlier touch does nothing.
			gestureCount++;
			isDragging = true;
			isScrolling = false;
			flingVelocityX = 0;
			prevVelocityX = 0;
			flingVelocityY = 0;
			prevVelocityY = 0;
			if (velocityTracker == null)
			{
				velocityTracker = VelocityTracker.obtain();
			}
			else
			{
				velocityTracker.clear();
			}
			lastTouchX = event.getX() - getLeftPadding();
			lastTouchY = event.getY();
			downX=lastTouchX;
			downY=lastTouchY;
			dragX=getLeftScroll();
			dragY=getTopScroll();

			// A touch inside the open popup is left for the move and up handlers.
			if (completionPopup.isShown() && completionPopup.getBounds().contains((int)downX +gutterWidth,(int)downY))
			{
				// do nothing
				return true;
			}
			if (completionPopup.isShown() && !completionPopup.getBounds().contains((int)downX +gutterWidth,(int)downY))
			{
				completionPopup.hide();
			}
			else if ((holdActive || isSelecting()) && isHandleHit((int)event.getX(),(int)lastTouchY, getCursorPos(), getCurrentLineNum()))
			{
				completionPopup.hide();
				isReplacing=true;
			}
			else if (isSelecting() && isHandleHit((int)event.getX(),(int)lastTouchY, anchorColumn, anchorLine))
			{
				completionPopup.hide();
				// Swap anchor and cursor to drag from anchor
				int tmpCol = cursorPos;
				int curLine = getCurrentLineNum();
				setCurrentLine(anchorLine);
				anchorLine = curLine;
				cursorPos = anchorColumn;
				anchorColumn = tmpCol;
				isReplacing = true;
			}
			else
			{
				// Posted on every other touch down. If the finger is still down within a character
				// and a row of where it landed when the delay ends, the word under it is selected.
				class LongPressAction implements Runnable
				{
					int startTime = gestureCount;

					@Override
					public void run()
					{
						if (((EditorActivity)getContext()).isTouchBlocked()) return;
						if (isDragging && startTime == gestureCount)
						{
							if (Math.abs(downX - lastTouchX) < charWidth && Math.abs(downY - lastTouchY) < lineHeight)
							{

								// Long press : auto-selection du mot
								if (inputConnection != null)
								{
									inputConnection.resetComposition();
									inputConnection.beginBatchEdit();
								}

								int line=lineAtY((int)lastTouchY+getTopScroll());
								int col=columnToCharIndex((int)lastTouchX,line,true);
								setCurrentLine(line);

								// Trouver le mot partant de la colonne cliquee
								int start = currentLine2.lastIndexOf(" ", col);
								if (start == -1) start = currentLine2.lastIndexOf("\t", col);
								int end = currentLine2.indexOf(" ", col);

								// Ajuster : premier caractere du mot
								if (start == -1) start = 0;
								else start++;
								if (end == -1) end = currentLine2.length();

								// Selectionner le mot
								beginSelection();
								anchorColumn = end;
								setCursorPos(start);
								anchorLine = getCurrentLineNum();

								invalidate();
								// isScrolling makes the coming ACTION_UP end the gesture without
								// treating it as a tap.
								isScrolling = true;

								if (inputConnection != null)
								{
									inputConnection.endBatchEdit();
								}

							}
						}
					}
				}

				// The press must last blinkIntervalMs, 1000 ms by default, to count as long.
				postDelayed(new LongPressAction(), blinkIntervalMs);
				return true;
			}
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_SCROLL)
		{
			// Scroll events that reach this handler move the text by the axis value in pixels,
			// never above the top.
			int v = (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			if (getTopScroll() + v < 0)
			{
				setTopScroll(0);
			}
			else
			{
				setTopScroll(getTopScroll() + v);
			}
		}
		return true;
	}

	boolean isScrolling=false;
	boolean isDragging=false;
	protected int gestureCount;

	/**
	 * Shows the cursor handle and posts a timer that hides it after autoSaveIntervalMs. Every call
	 * adds one to the static count and every timer subtracts one, so only the timer of the latest
	 * call, when no handle drag is running, hides it.
	 */
	public void beginSelectionHold()
	{
		holdActive = true;
		holdCount++;
		postDelayed(new Runnable()
			{
				@Override public void run(){
					holdCount--;
					if (holdCount <= 0 && !isReplacing)
					{
						holdActive = false;
						invalidate();
					}
				}
			}, autoSaveIntervalMs);
	}



	public void hideCursor()
	{
		changed = false;
	}

	/**
	 * The gutter is wide enough for the digits of the row count plus one more character. Example:
	 * 120 rows at 10 px per character give (3 + 1) times 10 = 40 px. With wrap it counts rows, not
	 * logical lines.
	 */
	protected void updateGutterWidth()
	{
		EditorActivity.getState();
		boolean ln = EditorSettings.showLineNumbers && autoScroll;
		gutterWidth = ln ? (int)((countDigits(lines.size()) + 1) * charWidth) : 0;
	}
	
	public void openPreview()
	{
		((EditorActivity)getContext()).showPreview();
	}

	protected int maxLinePos = 0;

	/**
	 * Replaces the cursor row's text, syncs currentLine2 and pushes the whole text into the
	 * current document through applyText.
	 */
	public void setCurrentLineText(String text) {

		if (text == null)
			return;
		if (currentLine >= lines.size())
			return;

		lines.set(currentLine, text);
		currentLine2.replace(0, currentLine2.length(), text);

		EditorActivity.getState().getCurrentDocument().applyText(this);
		invalidate();
	}

	/**
	 * Moves the cursor within the current row, clamped between 0 and the row length. The visual
	 * column is stored in preferredX for later vertical moves, and the view scrolls to keep the
	 * cursor visible.
	 */
	public void setCursorPos(int cp) {
		if (cp <= lines.get(getCurrentLineNum()).length()) {

			cursorPos = cp;

			if (cursorPos < 0)
				cursorPos = 0;
		} else {

			Log.v("anWriter cursor",
					"CURSOR!!!!!!!: position out of limits!!!!!!!!!!\n");

			cursorPos = lines.get(getCurrentLineNum()).length();
		}

		preferredX = visualWidth(cursorPos, getCurrentLineNum());
		scrollToCursorX(getCurrentLineNum(), getCursorPos());

		invalidate();
	}

	/**
	 * Loads a document into the view. Its parser becomes markerModel and parses the text, the rows
	 * are rebuilt, and the cursor, scroll and undo history are restored from the document.
	 * Splitting with limit -1 keeps trailing empty lines, so "a\n" gives two rows.
	 */
	public void setDataFromDoc(Document doc) {
		// The document's own parser highlights it while it is shown.
		setParser(doc.textBuffer);
		if (completionPopup.isShown())completionPopup.hide();
		markerModel.runTask(doc.getText(), this);

		String[] textLines = doc.getText().split("\\n", -1);

		this.lines = new ArrayList<String>();
		this.lineStarts = new ArrayList<Integer>();

		this.wrapLines(textLines);
		// An empty document still gets one empty row for the cursor.
		if (lines.size() == 0) {
			lines.add("");
			lineStarts.add(new Integer(0));
		}
		if (lines.size() == 0) {
			lines.add("");
			lineStarts.clear();
			lineStarts.add(new Integer(0));

		}
		
		
		this.setCurrentLine(passSecond(doc.column, doc.line));
		this.setCursorPos(passColumn(doc.column, doc.line));
		this.setLeftScroll(doc.getScrollOffset());
		this.setTopScroll(doc.scrollTop);
		
		setCommands(doc.getCommands());
				
		this.updateGutterWidth();
		invalidate();

	}

	/**
	 * Clamps a horizontal scroll. Past the width of both the longest row and the widest
	 * tab-expanded row, plus scrollMargin, it snaps to the largest allowed value. Any value under
	 * one character width becomes 0; for example with charWidth 10, requests of 4 or 7 both give
	 * 0.
	 */
	public void setLeftScroll(int i) {

		if (i > (getMaxLineLength() + scrollMargin) * charWidth - (getWidth() - getLeftPadding())
				&& i > (getMaxDrawLineLength() + scrollMargin) * charWidth - (getWidth() - getLeftPadding())) {
			leftScroll = (int) ((getMaxDrawLineLength() + scrollMargin) * charWidth) - (getWidth() - getLeftPadding());
		} else if (i >= charWidth * 0.5)
			leftScroll = i;

		if (leftScroll < charWidth || i < charWidth) {
			leftScroll = 0;
		}
	}

	public void setParser(SyntaxParser markupL) {
		this.markerModel = markupL;
	}

	/**
	 * Scrolls only as far as needed to show a row: up to its top, or down until the row after it
	 * also fits. Example: lineHeight 40, height 400, row 20 at topScroll 0 gives (22 * 40) - 400 =
	 * 480.
	 */
	public void setScrollByLine(int tmpLine) {
		int tmpScroll = (int) (tmpLine * this.lineHeight);

		if (tmpScroll < getTopScroll()) {

			setTopScroll(tmpScroll);
		}

		tmpScroll = (int) ((tmpLine + 2) * this.lineHeight);
		if (tmpScroll > getTopScroll() + this.getHeight()) {

			this.setTopScroll(tmpScroll - this.getHeight());

		}
	}

	/**
	 * Replaces all text: the parser reruns, the rows are rebuilt, the document is updated and the
	 * composition is reset. The cursor row is not moved here.
	 */
	public void setText(String text) {

		if (inputConnection != null)
			inputConnection.resetComposition();

		if (completionPopup.isShown())completionPopup.hide();

		markerModel.runTask(text, this);

		String[] textLines = text.split("\\n", -1);

		this.lines = new ArrayList<String>();

		this.wrapLines(textLines);
		if (lines.size() == 0)
			lines.add("");
		EditorActivity.getState().getCurrentDocument().applyText(this);
		this.updateGutterWidth();
		invalidate();
		if (inputConnection != null)
		this.resetState();
	}

	public void setTextLineNums(ArrayList<Integer> lineNums) {
		this.lineStarts = lineNums;
	}

	public void setTextLines(ArrayList<String> textLines) {
		this.lines = textLines;
	}

	/**
	 * Limits the scroll so the last row can reach the top of the view but not go past it. An open
	 * popup adds its content height, so the rows under the cursor can move up above the popup.
	 */
	public void setTopScroll(int i) {

		int linesCount = getLinesCount();
		int t=0;
		if (completionPopup.isShown()){
			t = completionPopup.contentHeight;
		}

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

	/**
	 * Only negative values are corrected.
	 */
	public void setTopScrollUnlimited(int i) {
		topScroll = i;
		if (i < 0) {
			topScroll = 0;
		}
	}

	/**
	 * The context must be an EditorActivity.
	 */
	protected void notifyHost(){
		((EditorActivity) getContext()).refreshUi();
	}

	public void clearSpans() {
		// Entries are detached from this view before the list is cleared.
		for (int i = 0; i < spans.size(); i++) {
			spans.get(i).setPair(null);
		}
		spans.clear();
	}

	/**
	 * Moves up one row, keeping the preferred visual column. While the popup is shown, Up selects
	 * the previous item instead. Returns the row.
	 */
	public int moveToPreviousLine() {
		if(completionPopup.shown){
			completionPopup.updating=false;
			completionPopup.selectPrevious();
		}
		else {
			resetState();
			inputConnection.beginBatchEdit();

			if (currentLine > 0) {

				hideCursor();


				setCurrentLine(getCurrentLineNum()-1);
				clampCursorToLine();
				currentLine2.replace(0, currentLine2.length(), lines.get(currentLine));

			}

			inputConnection.endBatchEdit();
		}
		return currentLine;
	}

	/**
	 * Moves up linesPerPage rows, or to row 0 when fewer remain. The column follows preferredX.
	 */
	public int pageUp() {
		resetState();
		inputConnection.beginBatchEdit();

		if(completionPopup.shown)
			completionPopup.hide();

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

	/**
	 * Puts the cursor at the character for preferredX in the current row, the row length at most,
	 * and scrolls to it. Example with tab width 4: preferredX 4 on the row "\tx" gives column 1.
	 */
	protected void clampCursorToLine() {
		if(currentLine<0)return;
		cursorPos = columnAtX(preferredX,getCurrentLineNum()) > lines.get(currentLine).length() ? lines.get(currentLine).length()
				: columnAtX(preferredX,getCurrentLineNum());
		scrollToCursorX(getCurrentLineNum(),cursorPos);

	}

	/**
	 * Moves down linesPerPage rows, or to the last row when fewer remain.
	 */
	public int pageDown() {
		resetState();
		inputConnection.beginBatchEdit();

		if(completionPopup.shown)
		{
			completionPopup.hide();
		}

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

	/**
	 * Moves down one row, keeping the preferred visual column, or selects the next popup item
	 * while the popup is shown.
	 */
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

		/**
		 * Each result finds its word through the cookie sent by onDraw. A word flagged as a likely
		 * typo, and not ignored, gets status 2 and the suggestions; any other result marks it
		 * status 1. A redraw is then requested so the underlines change.
		 */
		@Override
		public void onGetSuggestions(SuggestionsInfo[] arg0) {

			String text = "";

			for (int i = 0; i < arg0.length; i++) {

				
				int attr=arg0[i].getSuggestionsAttributes();
				
				Integer cookie=new Integer(arg0[i].getCookie());

					if(cookieWords.containsKey(cookie))
					{
					String tokenName=cookieWords.get(cookie);
					SpellWord st=spellWords.get(tokenName);
					if(((attr&SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO)!=0)&&
							(st.status!=1)){
						
						st.status=2;
						
					for(int j=0;j<arg0[i].getSuggestionsCount();j++)
					{
						text +="|"+arg0[i].getSuggestionAt(j);
						st.suggestions.add(arg0[i].getSuggestionAt(j));
					}
					}
					else {
						st.status=1;
					}
					}

				
				text += i + " " + arg0[i].getCookie() + " "
						+ cookieWords.get(new Integer(arg0[i].getCookie()))
						+ " " + arg0[i].getSuggestionsAttributes() + " [";

				for (int j = 0; j < arg0[i].getSuggestionsCount(); j++) {

					text += "|" + arg0[i].getSuggestionAt(j);

				}

			}

			invalidate();

		}

	}




	/**
	 * Overlay suggestion list drawn by onDraw below the cursor row. updateItems fills it from
	 * snippets or completion rules, layoutForSpace and updateLayout size it, and applySelection
	 * inserts the chosen item. Its scroll, selection and geometry are kept in pixel and item-index
	 * fields.
	 */
	protected class CompletionPopup
	{
		protected boolean shown = false;

		/**
		 * Index into items of the highlighted entry. Up, Down, taps and indexAt change it, and
		 * hide resets it to 0.
		 */
		protected int selected;
		/**
		 * Index of the first row shown. scrollByDrag and ensureSelectedVisible keep it in range.
		 */
		protected int firstVisible;
		protected int visibleCount;

		protected int top;
		protected int left;
		protected int width;
		protected int maxHeight; // max height of items list
		/**
		 * Height of the shown rows plus vertical padding. setTopScroll adds it to the scroll limit
		 * while the popup is open.
		 */
		protected int contentHeight; // actual content height

		protected int paddingX = 30;
		protected int basePaddingX = 16;
		protected int paddingY = 8; // Padding in pixels (dp -> px conversion in constructor)
		protected int basePaddingY = 8;
		protected int textOffset = 30;
		protected int baseTextOffset = 16;
		protected int minItems = 2;
		protected int maxItems = 5;
		/**
		 * When true, tapping an item inserts it at once instead of only selecting it.
		 */
		protected boolean autoScroll = true;

		protected float scaledTextSize = 16;
		protected int baseTextSize = 16;

		/**
		 * Suppresses updateItems. beginBatchEdit sets it so the list is rebuilt once, in
		 * finishBatch, rather than on every edit inside a batch.
		 */
		protected boolean updating = false;
		/**
		 * When set, an existing selection does not switch the popup to snippets, and
		 * applySelection inserts the item text as it is.
		 */
		protected boolean preferTokens = false;

		protected ArrayList<CompletionItem> items = new ArrayList<>();
		/**
		 * Suggestion groups. Each is sorted on its own and then appended in this order: names,
		 * then keywords, then general items.
		 */
		protected ArrayList<CompletionItem> wordItems = new ArrayList<>();
		protected ArrayList<CompletionItem> functionItems = new ArrayList<>();
		protected ArrayList<CompletionItem> otherItems = new ArrayList<>();


		public CompletionPopup()
		{
			textOffset = (int) (baseTextOffset * density);
			paddingX = (int) (basePaddingX * density);
			paddingY = (int) (basePaddingY * density);
			scaledTextSize = (int) (baseTextSize * density);
		}

		/**
		 * Sizes the popup for the given free height. Returns how many pixels
		 * are still missing to show it, or 0 when it fits.
		 */
		public int layoutForSpace(int space, int newWidth, int viewHeight)
		{
			this.width = newWidth;

			// Compute visible items count
			if (space < maxItems * getItemHeight() + paddingX * 2 + lineHeight)
			{
				int fittingItems = Math.min((int) ((viewHeight - paddingX * 2 - lineHeight) / getItemHeight()), maxItems);

				// When no more than the minimum fits, the popup is sized for the minimum and still
				// reports the pixels it lacks.
				if (fittingItems <= this.minItems)
				{
					this.maxHeight = minItems * getItemHeight() + paddingX * 2;
					updateLayout();
					return (int) (minItems * getItemHeight() + paddingX * 2 + lineHeight - space);
				}

				this.maxHeight = this.getItemHeight() * fittingItems + paddingX * 2;
				updateLayout();
				return (int) (fittingItems * getItemHeight() + paddingX * 2 + lineHeight - space);
			}

			this.maxHeight = space;

			updateLayout();
			ensureSelectedVisible();
			return 0; // No remaining space needed
		}

		public String getSelectedText2()
		{
			return items.get(selected).insertText;
		}

		public void scrollPixels(int delta)
		{
			// Rows are truncated toward zero, so a drag shorter than one row does not scroll.
			int rows = delta / getItemHeight();
			if (firstVisible + rows >= items.size() - visibleCount)
			{
				firstVisible = items.size() - visibleCount;
			}
			else firstVisible += rows;
		}

		/**
		 * Rebuilds the items and places the popup at (x, y). If it would pass the right edge, it
		 * is moved left to end near the edge. It stays hidden when no items are found.
		 */
		protected boolean show2(int x, int y)
		{
			updateItems();

			shown = items.size()!=0;
			if (shown)
			{
				if (width + x > getWidth() - getLeftPadding()) left = getWidth() - width - paddingX * 2;
				else
					left = x;
				top = y;
			}

			return shown;
		}

		/**
		 * Where the cursor ends after inserting the item, counted from the insert start.
		 */
		public int getSelectedLength()
		{
			return items.get(selected).insertPosition;
		}

		/**
		 * Scrolls the list by whole rows, for example 250 px with 100 px rows is 2 rows, and keeps
		 * the first row in range. Returns the rows moved, so callers can tell whether the drag
		 * took effect.
		 */
		public int scrollByDrag(int delta)
		{
			int rows = delta / getItemHeight();
			firstVisible = firstVisible + rows <= 0 ? 0
					: firstVisible + rows >= items.size() - visibleCount ? items.size() - visibleCount : firstVisible + rows;
			return rows;
		}

		/**
		 * Length of the text already typed for the selected item: the item group's pattern is
		 * matched against the row up to the cursor. applySelection deletes that many characters
		 * before inserting, so "pr" typed before "print" is not doubled.
		 */
		public int getPrefixLength()
		{
			String text = currentLine2.substring(0, cursorPos);
			Matcher m = items.get(selected).group.pattern.matcher(text);
			if (m.find())
			{
				return m.group().length();
			}
			return 0;
		}

		/**
		 * Colours are inverted against the text: the box is filled with textColor, while the
		 * border and labels use backgroundColor. The selected row is filled and its label drawn in
		 * textColor. Muted items use the regular face in grey, others the bold face.
		 */
		public void draw(Canvas canvas)
		{
			paint.setColor(textColor);
			canvas.drawRect(left, top, left + width + paddingX * 2, top + contentHeight + paddingY * 2, paint);

			paint.setColor(backgroundColor);

			// top line
			canvas.drawLine(left, top, left + width + paddingX * 2, top, paint);

			// right line
			canvas.drawLine(left + width + paddingX * 2, top, left + width + paddingX * 2, top + contentHeight + paddingY * 2, paint);

			// bottom line
			canvas.drawLine(left, top + contentHeight + paddingY * 2, left + width + paddingX * 2, top + contentHeight + paddingY * 2, paint);
			// left line
			canvas.drawLine(left, top, left, top + contentHeight + paddingY * 2, paint);


			for (int i = firstVisible; i < firstVisible + visibleCount; i++)
			{
				if (!items.get(i).muted)
				{
					paint.setTypeface(boldMonospaceTypeface);
					paint.setColor(backgroundColor);
				}
				else
				{
					paint.setTypeface(textTypeface);
					paint.setColor(Color.GRAY);
				}

				if (i == selected)
				{
					paint.setColor(backgroundColor);
					canvas.drawRect(left, top + paddingY + (i - firstVisible) * getItemHeight() + scrollOffset, left + width + paddingX * 2, top + paddingY + (i - firstVisible + 1) * getItemHeight() + scrollOffset, paint);
					paint.setColor(textColor);
				}

				canvas.drawText(items.get(i).label, left + paddingX, top + paddingY - textOffset + (i - firstVisible + 1) * getItemHeight(), paint);

			}

			// scrollbar
			try
			{
				// The scrollbar thumb's height divides the content height by the number of scroll
				// positions, and its top follows firstVisible. Any failure while drawing it is
				// ignored.
				int barHeight = (int) ((contentHeight - paddingX) / (float) (items.size() - (visibleCount - 1)));
				paint.setColor(scrollbarColor);
				canvas.drawRect(left + width + paddingX * 2 - caretWidth * 2, top + firstVisible * barHeight + paddingX, left + width + paddingX * 2 - caretWidth, top + barHeight * (firstVisible + 1)+ paddingX, paint);
			}
			catch (Exception ignore)
			{

			}

			paint.setColor(backgroundColor);
			paint.setTypeface(textTypeface);

		}

		public int indexAt(int y)
		{
			// Sets the selection as a side effect. Rows are counted from the top edge after
			// paddingY, as draw lays them out; a tap below the last row picks the last row.
			int index = Math.min((int) ((y - top - paddingY - scrollOffset) / getItemHeight()), visibleCount - 1);

			selected = firstVisible + index;
			return selected;
		}

		/**
		 * Moves the selection up, wrapping from the first item to the last, and scrolls the list
		 * to keep it shown.
		 */
		public void selectPrevious()
		{
			if (items.size() > 0)
			{
				int i = selected > 0 ? selected : items.size();
				selected = i - 1;
				ensureSelectedVisible();
			}
		}

		/**
		 * Row height: one text line plus textOffset above and below.
		 */
		public int getItemHeight()
		{
			return (int) lineHeight + textOffset * 2;
		}

		/**
		 * Moves the selection down, wrapping from the last item to the first.
		 */
		public void selectNext()
		{
			if (items.size() > 0)
			{
				selected = selected < items.size() - 1 ? selected + 1 : 0;
				ensureSelectedVisible();
			}
		}

		/**
		 * Hides the popup and resets its scroll, selection and token preference, so the next
		 * opening starts at the top.
		 */
		public void hide()
		{
			shown = false;
			preferTokens = false;
			firstVisible = 0;
			selected = 0;
			invalidate();
		}

		public void clear()
		{
			items.clear();
			selected = 0;
			firstVisible = 0;
		}

		/**
		 * Area used for touch hit tests, from top-left to the popup's width and content height
		 * plus padding.
		 */
		public Rect getBounds()
		{
			Rect rect = new Rect();
			rect.top = top;
			rect.left = left;
			rect.bottom = top + contentHeight + paddingX * 2;
			rect.right = left + width + paddingX * 2;
			return rect;
		}

		/**
		 * Recomputes the density-based sizes, needed because the constructor ran before density
		 * was known. The number of rows shown is whatever fits in maxHeight after padding, capped
		 * at maxItems and at the item count.
		 */
		protected void updateLayout()
		{
			textOffset = (int) (baseTextOffset * density);
			paddingX = (int) (basePaddingX * density);
			paddingY = (int) (basePaddingY * density);
			scaledTextSize = (int) (baseTextSize * density);

			// Compute visible items count
			visibleCount = (maxHeight - paddingY * 2) / getItemHeight();

			// Limit to maxItems
			if (visibleCount > maxItems)
			{
				visibleCount = maxItems;
			}

			// Don't show more than available items
			if (items.size() < visibleCount)
			{
				visibleCount = items.size();
			}

			// Compute contentHeight based on actual visibleCount
			contentHeight = visibleCount * getItemHeight() + paddingY * 2;
		}

		/**
		 * Width fits the longest label, at least 20 characters, capped to the text area minus
		 * padding.
		 */
		protected void measureWidth()
		{
			// Calculate width based on longest label
			int maxLength = 20; // min width
			for (int i = 0; i < items.size(); i++)
				if (maxLength < items.get(i).label.length())
					maxLength = items.get(i).label.length();

			width = (int) (maxLength * charWidth);

			if (width > getWidth() - getLeftPadding() - paddingX * 2)
				width = getWidth() - getLeftPadding() - paddingX * 2;
		}
		
		public boolean isShown()
		{
			return shown;
		}

		/**
		 * Scrolls the least needed to show the selected row. Example: with 5 rows shown from 0 and
		 * item 7 selected, the first row becomes 3.
		 */
		protected void ensureSelectedVisible()
		{
			if (selected >= firstVisible + visibleCount)
				firstVisible = selected - visibleCount + 1;
			if (selected < firstVisible) firstVisible = selected;
		}

		/**
		 * Rebuilds the suggestion list. With a selection, the parser's menu snippets are offered
		 * for wrapping. Otherwise each completion group that applies at the cursor scope
		 * contributes items matching the typed prefix. Empty results hide the popup, and a single
		 * result is inserted at once.
		 */
		public void updateItems()
		{
			if (updating) return;
			this.clear();
			// Construct items
			if (isSelecting() && !preferTokens)
			{
				// Add snippets
				for (int i = 0; i < markerModel.menuInsertions.size(); i++)
				{
					Insertion current = markerModel.menuInsertions.get(i);
					CompletionItem item = new CompletionItem();
					item.label = current.label;
					item.insertText = current.begin;
					completionPopup.items.add(item);
				}

				updateLayout();
				measureWidth();
				return;
			} else
			{
				// When the parser offers no insertions, the host's context menu button is reset
				// and hidden.
				if (markerModel.insertions.size() <= 0 && ((EditorActivity) getContext()).getContextMenuButton().getVisibility() == View.VISIBLE)
				{
					((EditorActivity) getContext()).resetContextMenu();
					((EditorActivity) getContext()).getContextMenuButton().setVisibility(View.INVISIBLE);
				}
			}


			CursorContext pointer = markerModel.locate(offsetOf(getCurrentLineNum(), getCursorPos()));

			// The scope is "top" outside any token, or else the label of the enclosing token. A
			// group applies only if its level list contains it.
			String currentScope = "top";
			if(pointer.inside != null) currentScope = pointer.inside.rule.label;

			// Text of line
			String text = currentLine2.substring(0, cursorPos);
			wordItems.clear();
			functionItems.clear();
			otherItems.clear();



			for (int i = 0; i < markerModel.getAutoCompletions().size(); i++)
			{
				CompletionGroup rule = (CompletionGroup) markerModel.getAutoCompletions().get(i);

				// A group may have an open token at the cursor. Its word later decides which
				// dictionary entries fit.
				String currentText = markerModel.getSyntaxValue(rule.id);

				// Currently at a token
				LookupResult currentMatch = null;
				if (!currentText.equals(""))
					currentMatch = markerModel.findOpenSyntax(pointer.previousIndex, rule.id, currentText, "", "");

				if (rule.level.contains(currentScope))
				{
					ArrayList<CompletionItem> debugScopeItems = rule.items;

					// Find entered text by testing token on text under caret
					Matcher m = rule.pattern.matcher(text);
					if (m.find())
					{
						// The typed prefix is the last capture group of the group's pattern
						// matched against the row up to the cursor.
						String enteredText = m.group(m.groupCount());

						// Depending on current scope path
						CompletionItem item = null;
						if (pointer.inside != null)
							item = markerModel.findCompletion(pointer.inside.word, pointer.inside.rule.label);

						// Build item list using the completion dictionary
						if (item != null)
						{
							for (int k = 0; k < item.children.length; k++)
							{
								// A dictionary child starting with "@" names a category of names.
								// Names from this document's parser and from every open document
								// are merged; the TreeSet removes duplicates and sorts them. Names
								// starting with the prefix, ignoring case, become muted items that
								// place the cursor after the word.
								switch (item.children[k].charAt(0))
								{
									case '@':
										String category0 = item.children[k].substring(1);
										TreeSet<String> content0 = new TreeSet<>();
										content0.addAll(markerModel.getNameSet(category0));
										List<Document> docs0 = EditorActivity.getState().getDocuments();

										for (int j = 0; j < docs0.size(); j++)
											content0.addAll(docs0.get(j).textBuffer.getNameSet(category0));

										for (String word : content0)
											if (word.toLowerCase().startsWith(enteredText.toLowerCase()))
											{

												CompletionItem output = new CompletionItem();
												output.label = word;
												output.insertText = word;
												// The cursor ends up this many characters past the
												// insert start: at the end of the word.
												output.insertPosition = word.length();
												output.exact = true;
												output.group = rule;
												output.muted = true;

												wordItems.add(output);

											}
										break;
								}
							}
						}

						// Is an item suggested by token itself ?
						for (int j = 0; j < debugScopeItems.size(); j++)
						{
							// Item marked by word : update item from word list
							if (debugScopeItems.get(j).label.charAt(0) == '@')
							{
								String category1 = debugScopeItems.get(j).label.substring(1);
								TreeSet<String> content1 = new TreeSet<>();
								content1.addAll(markerModel.getNameSet(category1));
								EditorActivity settings = ((EditorActivity) getContext());
								List<Document> docs = EditorActivity.getState().getDocuments();

								for (int k = 0; k < docs.size(); k++)
									content1.addAll(docs.get(k).textBuffer.getNameSet(category1));

								for (String word : content1)
								{
									if (word != null)
									{
										if (enteredText != null && word.toLowerCase().startsWith(enteredText.toLowerCase()))
										{

											CompletionItem output2 = new CompletionItem();
											output2.label = word;

											output2.insertText = debugScopeItems.get(j).insertText.replace(debugScopeItems.get(j).label, word);
											output2.insertPosition = output2.insertText.length();
											output2.exact = true;
											output2.muted = true;
											output2.group = debugScopeItems.get(j).group;

											wordItems.add(output2);
										}
									}
								}

							}
							else if (debugScopeItems.get(j).label.charAt(0) == '%')
							{
								// Hard coded keywords (outside dictionary)
								String category1 = debugScopeItems.get(j).label.substring(1);
								TreeSet<String> content1 = new TreeSet<>();
								content1.addAll(Arrays.asList(markerModel.getStringList(category1)));
								for (String word : content1)
								{
									if (word.toLowerCase().startsWith(enteredText.toLowerCase()))
									{

										CompletionItem output2 = new CompletionItem();
										output2.label = word;
										output2.insertText = debugScopeItems.get(j).insertText.replace(debugScopeItems.get(j).label, word);
										output2.insertPosition = output2.insertText.length();
										output2.exact = true;
										output2.group = debugScopeItems.get(j).group;

										functionItems.add(output2);
									}
								}
							}
							else if (debugScopeItems.get(j).label.toLowerCase().startsWith(enteredText.toLowerCase()))
							{
								// Concrete item (suggested as is)
								if (pointer.inside != null && item != null)
								{
									// Items suggested by token itself for current scope
									if (item != null && Arrays.asList(item.children).contains(debugScopeItems.get(j).label)
											&& (item.version == markerModel.getVersion() || item.version == 0))
										functionItems.add(debugScopeItems.get(j));
									else if (debugScopeItems.get(j).group.showAll)
										otherItems.add(debugScopeItems.get(j));
								}
								else
									{

									if (currentMatch != null)
									{
										// At an open token outside any scope, the token's inners
										// list decides between the keyword group and the general
										// group.
										item = markerModel.findCompletion(currentMatch.word, currentMatch.rule.label);

										if (item != null && Arrays.asList(item.inners).contains(debugScopeItems.get(j).label)
												&& (item.version == markerModel.getVersion() || item.version == 0))
										{
											// Items suggested by token itself for current scope
											functionItems.add(debugScopeItems.get(j));
										}
										else if (item == null || debugScopeItems.get(j).group.showAll)
										{
											// Include generic items for current scope
											otherItems.add(debugScopeItems.get(j));
										}
									}
									else
									{
										if (debugScopeItems.get(j).group.showAll)
										{
											// Include generic items for current scope
											otherItems.add(debugScopeItems.get(j));
										}
									}
								}
							}
						}
					}
				}
			}

			// Each group is sorted by label, comparing case first, so upper-case labels come
			// before lower-case ones.
			Collections.sort(wordItems, new Comparator<CompletionItem>()
			{
				@Override
				public int compare(CompletionItem lhs, CompletionItem rhs)
				{
					return lhs.label.compareTo(rhs.label);
				}
			});
			Collections.sort(functionItems, new Comparator<CompletionItem>()
			{
				@Override
				public int compare(CompletionItem lhs, CompletionItem rhs)
				{
					return lhs.label.compareTo(rhs.label);
				}
			});
			Collections.sort(otherItems, new Comparator<CompletionItem>()
			{
				@Override
				public int compare(CompletionItem lhs, CompletionItem rhs)
				{
					return lhs.label.compareTo(rhs.label);
				}
			});


			completionPopup.items.addAll(wordItems);
			completionPopup.items.addAll(functionItems);
			completionPopup.items.addAll(otherItems);

			// removing duplicates
			for (int i=completionPopup.items.size()-1; i>=0; i--)
			{
				for (int j=i-1; j>=0; j--)
					if (completionPopup.items.get(i).label.equals(completionPopup.items.get(j).label))
					{
						completionPopup.items.remove(j);
						break;
					}
			}

			updateLayout();
			measureWidth();
			// An empty list shows a toast and hides the popup. A single item is inserted at once
			// without showing the list.
			if (items.isEmpty())
			{
				Toast.makeText(getContext(), getContext().getString(R.string.menu_empty), Toast.LENGTH_SHORT).show();
				this.hide();
			}
			else if (items.size() == 1)
			{
				this.applySelection();
				this.items.clear();
				this.hide();
			}
			invalidate();
		}

		/**
		 * Inserts the selected item in one of three ways, inside one undo group. With a selection
		 * and no token preference, the chosen snippet wraps the selection. With the token
		 * preference and a word at the cursor, the item text goes in as it is. Otherwise the typed
		 * prefix is replaced by the item, and the cursor goes to the item's insert position.
		 */
		public void applySelection()
		{
			beginBatch();

			inputConnection.resetComposition();


			if (isSelecting() && !preferTokens)
			{
				int startLine = anchorLine;
				int startColumn = anchorColumn;
				int endLine = getCurrentLineNum();
				int endColumn = getCursorPos();


				if (anchorLine < getCurrentLineNum() || (anchorLine == getCurrentLineNum() && anchorColumn < getCursorPos()))
				{
					endLine = getCurrentLineNum();
					endColumn = getCursorPos();
					startLine = anchorLine;
					startColumn = anchorColumn;
				}
				else
				{
					startLine = getCurrentLineNum();
					startColumn = getCursorPos();
					endLine = anchorLine;
					endColumn = anchorColumn;
				}

				clearSelection();

				// The closing text goes in at the later end first, so the earlier end's
				// coordinates stay valid.
				AddTextAction command2 = new AddTextAction(endLine, endColumn, markerModel.menuInsertions.get(selected).end);
				command2.execute();
				addCommand(command2);

				AddTextAction command = new AddTextAction(startLine, startColumn, markerModel.menuInsertions.get(selected).begin);
				command.execute();
				addCommand(command);


				hide();
				resetState();
				endBatch();


			} else if(preferTokens && wordAtCursor != null)
			{
				beginBatch();
				if (isSelecting())
					deleteSelection();
				AddTextAction command = new AddTextAction(getCurrentLineNum(), getCursorPos(), completionPopup.getSelectedText2());
				command.execute();
				addCommand(command);

				hide();
				resetState();
				endBatch();
			}
			else
			{
				try
				{
					// updating stays set during the delete so the list is not rebuilt in the
					// middle of the replacement.
					updating = true;
					DeleteBackward command = new DeleteBackward(getCurrentLineNum(), getCursorPos(), completionPopup.getPrefixLength());
					command.execute();
					addCommand(command);
					updating = false;
					// These locals hide the view's fields: they keep the insert start so the
					// cursor can be placed relative to it. Example: an insert position of 6 for
					// "print()" puts the cursor inside the parentheses.
					int cursorPos = getCursorPos();
					int currentLine = getCurrentLineNum();
					AddTextAction command2 = new AddTextAction(getCurrentLineNum(), getCursorPos(), completionPopup.getSelectedText2());
					command2.execute();
					addCommand(command2);
					setCurrentLine(currentLine);
					setCursorPos(cursorPos + completionPopup.getSelectedLength());
				} catch (Exception e)
				{
					Toast.makeText(getContext(), getContext().getString(R.string.completion_err), Toast.LENGTH_SHORT).show();
					if(EditorActivity.getState().logErrors)
						ErrorLog.getInstance().log("Error in completion insert:" + e.getLocalizedMessage() +
						Arrays.toString(e.getStackTrace()));
				}

				hide();

				endBatch();
				resetState();

			}
		}



	}


	/**
	 * Connects the soft keyboard to the rows. The IME sees only the current logical line, preceded
	 * by "\n" when an earlier line exists, so offsets from the IME are one higher on those rows.
	 * Composing text is inserted as an AddTextAction kept in lastAction and recorded only when the
	 * composition ends. Composing calls replace it on each change.
	 */
	protected class EditInputConnection extends BaseInputConnection
	{


		protected boolean batchEdit = false;
		protected boolean batching = false;

		protected int anchor = 0;

		/**
		 * Composing region in IME coordinates, or -1 when there is none.
		 */
		protected int composingStart = 0;
		protected int composingEnd = 0;
		protected int composeColumn = -1;
		protected int composeEndColumn = -1;
		protected int composingLength = 0;
		/**
		 * Set to -1 by resetState.
		 */
		protected int counter = 0;
		protected int editDepth = 0;
		/**
		 * Set when the IME marks a non-empty region over existing text. The next removal of that
		 * region is then recorded, since that text was already in the history.
		 */
		protected boolean committing = false;

		protected EditAction lastAction;
		protected boolean finishing = false;

		/**
		 * Token from the IME's extracted-text request, returned with every extracted-text update.
		 */
		protected int composeCount = 0;

		protected void deleteBeforeCursor()
		{
			if (anchor > 0)
			{
				currentLine2.delete(getCursorPos() - anchor, getCursorPos());
				setCursorPos(getCursorPos() - anchor);
				shiftPositions(-anchor);
			}
			anchor = 0;
		}

		protected boolean pendingCursorMove = false;

		public EditInputConnection(SyntaxEditText targetView, boolean fullEditor)
		{
			super(targetView, fullEditor);
		}

		/**
		 * Adds to the view's shared batch depth and suspends popup refreshes until the outermost
		 * batch ends.
		 */
		@Override
		public boolean beginBatchEdit()
		{
			batchDepth++;
			completionPopup.updating = true;
			batchEdit = true;

			return batchEdit;
		}

		/**
		 * Tells the IME where the cursor now is in the text it sees (see buildExtractedText).
		 */
		protected void updateImeSelection()
		{
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			ExtractedText extractedText = buildExtractedText();
			if (batching) imm.updateExtractedText(SyntaxEditText.this, composeCount, extractedText);
			imm.updateSelection(SyntaxEditText.this, extractedText.selectionStart, extractedText.selectionStart, composingStart, composingEnd);
		}

		/**
		 * Runs when the outermost batch ends. The IME learns the new cursor position, and the
		 * popup is rebuilt once if it was open while refreshes were suspended.
		 */
		public void finishBatch()
		{
			batchDepth = 0;
			batchEdit = false;
			updateImeSelection();

			if (completionPopup.shown && completionPopup.updating)
			{
				completionPopup.updating = false;
				completionPopup.updateItems();
			}
			completionPopup.updating = false;
			finishing = false;
		}

		/**
		 * Drops the composing region and records any pending composed insertion, so the next IME
		 * input starts a new history entry. The IME is then told the cursor position.
		 */
		public void resetComposition()
		{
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

		/**
		 * Replaces the composing region with the committed text. Neither the composing insertion
		 * nor its removal is recorded, unless the region covered earlier text, so history keeps
		 * only the final text as one entry. Enter with the popup open accepts a suggestion, and an
		 * empty commit only ends the composition.
		 */
		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			beginBatchEdit();
			beginBatch();
			deleteBeforeCursor();

			// While selecting, a commit ends the composition and removes the selection without
			// inserting the text.
			if (selecting)
			{
				resetComposition();

				endBatch();
				deleteSelection();
				resetState();

				return true;
			}

			composing = false;

			// Offsets from the IME include the leading "\n" on rows after the first, so one is
			// taken off.
			if (getCurrentLineNum() > 0)
			{
				if (composingStart > 0) composingStart--;
				if (composingEnd > 0) composingEnd--;
			}

			if (composingEnd - composingStart > 0)
			{
				EditAction action;
				if (EditorActivity.getState().lineWrap)
				{
					int startNum = getCurrentLineNum();
					int startPos = composingStart;
					int endNum = getCurrentLineNum();
					int endPos = composingEnd;
					int compLine = getCurrentLineNum();

					// Under wrap the region offsets count from the first row of the logical line,
					// and they are walked forward into row and column. Example: rows "hello " and
					// "world" with region 6 to 11 become row 0 column 6 to row 1 column 5.
					while ((startNum > 0) &&
							(lineStarts.get(startNum - 1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()))
					{
						startNum--;
					}

					int wrapStart = startNum;
					while ((startNum <= getCurrentLineNum()) &&
							(startPos > lines.get(startNum).length()))
					{
						startPos -= lines.get(startNum).length();
						startNum++;
					}

					endNum = wrapStart;
					while ((endNum <= getCurrentLineNum()) &&
							(endPos > lines.get(endNum).length()))
					{
							endPos -= lines.get(endNum).length();
							endNum++;
					}

					action = new RemoveRange(startNum, startPos, endNum, endPos);
				}
				else
				{
					action = new RemoveRange(getCurrentLineNum(), composingStart, getCurrentLineNum(), composingEnd);
				}
				action.execute();
				if (committing)
				{
					addCommand(action);
					committing = false;
				}
			}
			composingStart = 0;
			composingEnd = 0;
			// The composed insertion has been removed or replaced, so it is dropped from history
			// instead of recorded.
			lastAction = null;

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

			AddTextAction textAction = new AddTextAction(getCurrentLineNum(), getCursorPos(), text.toString());
			textAction.execute();

			addCommand(textAction);

			// In IME coordinates, so one is added on rows after the first.
			composeColumn = getCursorPos();
			composeEndColumn = getCursorPos() + text.length();
			if (getCurrentLineNum() > 0)
			{
				composeColumn++;
				composeEndColumn++;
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

		/**
		 * Text the IME sees: the current logical line up to the cursor, with a leading "\n" when
		 * an earlier line exists; the selection sits at its end. Example under wrap: a logical
		 * line in rows "abc" and "de", with the cursor at row column 1 of "de", gives "\nabcd" and
		 * position 5.
		 */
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

			if (EditorActivity.getState().lineWrap)
			{
				int firstLine = getCurrentLineNum();
				int curLine = getCurrentLineNum();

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

		/**
		 * Deletes text around the cursor for the IME. A selection is deleted instead. Deletion to
		 * the left may reach earlier rows of a wrapped line, and deletion to the right stops at
		 * the row end.
		 */
		@Override
		public boolean deleteSurroundingText(int leftLength, int rightLength)
		{

			beginBatchEdit();
			if (selecting)
			{
				resetComposition();

				deleteSelection();
				resetState();

				return true;
			}

			if (composing)
				undo();

			if (leftLength > 0)
			{
				if (isSelecting())
					deleteSelection();

				EditAction action;
				if (EditorActivity.getState().lineWrap)
				{
					// Under wrap the deletion may start in an earlier row of the same line.
					// Example: rows "hello " and "world", cursor at column 2 of the second row,
					// deleting 4 removes from row 0 column 4, "o wo".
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

						// No earlier wrapped row and cursor at column 0, so DeleteBackward handles
						// the deletion from the line start.
						if (leftLine == getCurrentLineNum() &&
								getCursorPos() == 0)
						{
							DeleteBackward delAction = new DeleteBackward(getCurrentLineNum(), getCursorPos(), leftLength);
							action = delAction;
							delAction.execute();
							addCommand(delAction);
						}
						else
						{
							action = new RemoveRange(leftLine, startPos, getCurrentLineNum(), getCursorPos());
							action.execute();
							addCommand(action);
						}
					}
					else
					{
						DeleteBackward delAction = new DeleteBackward(getCurrentLineNum(), getCursorPos(), leftLength);
						action = delAction;
						delAction.execute();
						addCommand(delAction);
					}
				}
				else
				{
					DeleteBackward delAction = new DeleteBackward(getCurrentLineNum(), getCursorPos(), leftLength);
					action = delAction;
					delAction.execute();
					addCommand(delAction);
				}
			}

			if (rightLength > 0)
			{
				int curRightLength = rightLength;
				// Deletion to the right never crosses into the next row.
				if (getCursorPos() + rightLength > lines.get(getCurrentLineNum()).length())
					curRightLength = lines.get(getCurrentLineNum()).length() - getCursorPos();

				EditAction action = new RemoveRange(getCurrentLineNum(), getCursorPos(), getCurrentLineNum(), getCursorPos() + curRightLength);
				action.execute();
				addCommand(action);
			}

			endBatchEdit();

			return true;
		}

		/**
		 * Lowers the shared batch depth and finishes the batch when it reaches zero. The view's
		 * own batches and the IME's share this counter.
		 */
		@Override
		public boolean endBatchEdit()
		{
			if (batchDepth > 0) batchDepth --;

			if (batchDepth > 0)
				batchEdit = true;
			else
				finishBatch();

			return true;
		}

		/**
		 * Ends composition: clears the region and records the pending composed insertion as one
		 * history entry.
		 */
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
			// No capitalisation hints are given to the IME.
			return 0;
		}

		/**
		 * A new Editable holding the current logical line up to the cursor. Changes made to it do
		 * not reach the rows.
		 */
		@Override
		public Editable getEditable()
		{
			int cursorPos = getCursorPos();
			String text;

			if (getCurrentLineNum() > 0)
				text = "\n" + getCurrentLine().substring(0, cursorPos);
			else
				text = getCurrentLine().substring(0, cursorPos);

			if (EditorActivity.getState().lineWrap)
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

		/**
		 * Returns the whole current logical line, with a leading "\n" when an earlier line exists,
		 * and the composing region. A monitor request sets batching, after which
		 * updateImeSelection pushes the text to the IME on each change.
		 */
		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request,
				int flags)
		{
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

			if (EditorActivity.getState().lineWrap)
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
			// Selections are never reported to the IME.
			return null;
		}

		@Override
		public CharSequence getTextAfterCursor(int n, int flags)
		{

			// Under wrap no text after the cursor is reported.
			if (EditorActivity.getState().lineWrap)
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
					after = after.substring(0, n);
				}
				result = after;
			}
			catch (Exception exception)
			{
				TraceLog.getInstance().log("text after cursor exception");
			}

			return result;
		}

		/**
		 * Up to n characters before the cursor. A run that reaches the start of the row only adds
		 * "\n" for the line break, so a single call never returns text from an earlier line.
		 * Example without wrap: row 3 "abc", cursor at 2, n 5 gives "\nab". Under wrap it also
		 * reaches back into earlier pieces of the same line.
		 */
		@Override
		public CharSequence getTextBeforeCursor(int n, int flags)
		{
			isReadOnly = false;

			String result = "";

			try
			{

				if (getCursorPos() > lines.get(getCurrentLineNum()).length())
				{
					setCursorPos(lines.get(getCurrentLineNum()).length());
					return "";
				}
				else if (getCursorPos() - n >= 0)
				{
					result = lines.get(getCurrentLineNum()).substring(getCursorPos() - n, getCursorPos());
				}
				else if (EditorActivity.getState().lineWrap)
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
				TraceLog.getInstance().log("text before cursor exception");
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

		/**
		 * Marks existing text as the composing region, in IME coordinates. Negative bounds clear
		 * all composing state. A reversed region is swapped, and without wrap the end is kept
		 * within the row plus its leading "\n". A non-empty region sets committing, so replacing
		 * it later is recorded.
		 */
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

			int pos = getCurrentLineNum();
			int curPos = 0;
			if (EditorActivity.getState().lineWrap)
			{
				while ((pos > 0) && (lineStarts.get(pos - 1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()))
				{
					curPos += lines.get(pos - 1).length();
					pos--;
				}
			}

			// A region after the cursor means the IME will move the cursor. setComposingText then
			// puts the cursor where the IME asks.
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

			if (end < start)
			{
				composingStart = end;
				composingEnd = start;
			}

			if (EditorActivity.getState().lineWrap == false &&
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

			// A region 0 to 1 at column 0 of a later row covers the leading "\n" the IME sees. The
			// line break is deleted, joining the row with the line before, unless the row is a
			// wrapped piece, which has no break.
			if (getCurrentLineNum() > 0 &&
					composingStart == 0 && composingEnd == 1 &&
					getCursorPos() == 0)
			{
				if (EditorActivity.getState().lineWrap &&
						(lineStarts.get(getCurrentLineNum() - 1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()))
				{
				}
				else
				{
					EditAction action = new DeleteBackward(getCurrentLineNum(), composingStart, composingEnd);
					action.execute();
					addCommand(action);
					resetComposition();
					resetState();
				}
			}

			return true;
		}

		/**
		 * Replaces the previous composing text with new text. Any selection is dropped. The old
		 * region is removed, and recorded only if it covered earlier text. The new text is
		 * inserted but kept out of history in lastAction, and the region is set to its span in IME
		 * coordinates.
		 */
		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition)
		{
			beginBatchEdit();
			int oldcp = getCursorPos();
			int ocs = getCurrentLineNum();

			boolean wasComposing = composing;
			// While text is selected, drop the composition and the selection without
			// inserting anything.
			if(selecting) {
				resetComposition();
				deleteSelection();
				resetState();
				return true;
			}
			
			if(mapOffset(getCurrentLineNum()) >0) {
				if(composingStart >0) {
				composingStart--;
				}
				
				if(composingEnd >0) {
					composingEnd--;
				}
			}

			
			if((composingEnd - composingStart) > 0) {

				EditAction v;
				
				if(EditorActivity.getState().lineWrap) {
					int currstart = getCurrentLineNum();
					int ccStart = composingStart;
					int ccEnd = composingEnd;
					
					// go back to the first wrapped piece of the logical line
					while(currstart > 0 && lineStarts.get(currstart-1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()) {
						currstart--;	 
					}
					
					int currend = currstart;
					for(;currstart <=getCurrentLineNum() && ccStart > lines.get(currstart).length();) {
						ccStart-=
								lines.get(currstart).length();
						currstart++;
						
					}
					
					for(;currend <=getCurrentLineNum() && ccEnd > lines.get(currend).length();) {
						ccEnd-=
								lines.get(currend).length();
						currend++;
					}
					
					v = new RemoveRange(currstart,ccStart, currend,ccEnd);
					
					if(text.length() == 0 && ccStart ==0 && ccEnd == 0) {
						v = new DeleteBackward(currstart,ccStart,1);
					}
					
					v.execute();
					if(this.committing) {
					addCommand(v);
					this.committing = false;
					}
				}else {
					// A region that starts at 0 and reaches past the row is deleted backward from
					// column 0. On rows after the first that joins the row with the line before.
					if(getCurrentLine().length() < composingEnd && composingStart == 0) {
						v = new DeleteBackward(getCurrentLineNum(),composingStart,composingEnd);
	
						
						if(composingStart ==0 && composingEnd ==0 && text.length() == 0) {
							v= new DeleteBackward(getCurrentLineNum(),composingStart,1);
						}
						v.execute();
						if(this.committing) {
						addCommand(v);
						this.committing = false;
						}

					}
					else {
						v = new RemoveRange(getCurrentLineNum(),composingStart,getCurrentLineNum(),composingEnd);
						v.execute();
						if(this.committing) {
						addCommand(v);
						this.committing = false;
						}
					
					}
				}
			
				
			}

			
			// The new region starts at the cursor and spans the text, shifted to IME coordinates:
			// earlier pieces of a wrapped line are added, and one is added for a leading "\n".
			composingStart = getCursorPos();
			composingEnd = getCursorPos() + text.length();
			String txt;
			
			if(EditorActivity.getState().lineWrap) {
				int currstart = getCurrentLineNum();
				int ccStart = composingStart;
				int ccEnd = composingEnd;
				
				txt = getCurrentLine().substring(0, getCursorPos());

				// composing offsets are counted over the whole logical line
				while(currstart > 0 && lineStarts.get(currstart-1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()) {
					currstart--;
					composingStart += lines.get(currstart).length();
					composingEnd +=lines.get(currstart).length();
				}
				
				Log.v("anWriter","composing coords:"+composingStart + " "+composingEnd);
				if(currstart > 0) {
					composingStart++;
					composingEnd++;
				}
			}else {
				if(getCurrentLineNum() > 0) {
				composingStart++;
				composingEnd++;
				}
			}
			this.composeColumn = composingStart;
			this.composeEndColumn = composingEnd;
			
			if(text.length() != 0) {
				EditAction v = new AddTextAction(getCurrentLineNum(),getCursorPos(),text.toString());
				v.execute();
				// Kept out of history, so each change of the composing text can replace it; the
				// whole word is recorded once the composition ends.
				this.lastAction = v;
				
				if(pendingCursorMove && !EditorActivity.getState().lineWrap){
					setCursorPos(oldcp + newCursorPosition);
					pendingCursorMove = false;
				}
				
				if(EditorActivity.getState().lineWrap && ocs < getCurrentLineNum()) {
					int removed = oldcp  - lines.get(ocs).length();
					setCursorPos(removed + newCursorPosition);
				}
			}else {
				this.composingStart = -1;
				this.composingEnd = -1;
				this.lastAction = null;
				
			}
			if(completionPopup.shown) {
				completionPopup.updateItems();
			}
			int xpos = getCursorPos();
			
			endBatchEdit();
			return true;
		}
		
		@Override
		public boolean setSelection(int start,int end) {
			if(start == end) {
				this.finishComposingText();
				if(!EditorActivity.getState().lineWrap) {
					setCursorPos(getCurrentLineNum() > 0 ?start-1:start);
				}else {
					int orig = getCurrentLineNum();
					int origLS = lineStarts.get(orig);
					int dec = 0;
					// offset of the current wrapped piece inside its logical line
					for(int c=orig;c >=0 && lineStarts.get(c).intValue() == lineStarts.get(orig).intValue();c--) {
						if(c == orig) {
							continue;
						}
						else {
							dec += lines.get(c).length();
						}

					}
					setCursorPos(lineStarts.get(orig) > 0?start-dec -1:start -dec);
				}
				return true;
			}else {
				return super.setSelection(start, end);
			}
			
		}



	}
	
	
	/**
	 * Inserts text at a row and column, splitting it into new lines at "\n", copying indentation
	 * when auto-indent is on, and rewrapping under wrap. It records logical start and end
	 * positions for undo. The constructors choose auto-indent, and the five-argument form takes a
	 * logical line and column.
	 */
	public class AddTextAction extends EditAction {
		
		protected String text;
		protected boolean autoIndent = false;
		/**
		 * actionLine and actionPos are where the text goes, as row and column. resultLine and
		 * resultPos hold the cursor after the insertion. The range fields bound the inserted text
		 * for undo: logical line and column under wrap, rows otherwise.
		 */
		protected int actionLine, actionPos, resultLine, resultPos, rangeStartLine, rangeStartPos, rangeEndLine, rangeEndPos;
		public AddTextAction(int line, int spos, String text2) {
			this.actionLine = line;
			this.actionPos = spos;
			this.text = text2;
			autoIndent = true;
		}

		public AddTextAction(int line, int spos, String text2, boolean autoInd) {
			this.actionLine = line;
			this.actionPos = spos;
			this.text = text2;
			autoIndent = autoInd;
		}
		
		public AddTextAction(int line, int spos, String text2, boolean autoInd, boolean t) {
			this(line,spos,text2,autoInd);
			// The position is a logical line and column, as undo records it. Under wrap it is
			// mapped to the first row of that line, then forward through its pieces. Example:
			// pieces "hello " and "world" with column 8 give the second piece, column 2.
			if(t) {
				if(EditorActivity.getState().lineWrap) {
					// map a logical line and position to a wrapped line and position
					int currstart = line;
					int tagStart = spos;
				  for(int i=0;i < lineStarts.size();i++) {
					  if(lineStarts.get(i) == line) {
						  currstart = i;
						  break;
					  }
				  }
				  
				  int currend = currstart;
				  while(true) {
					  // The last row holds whatever is left of the position.
					  if(currend >= lineStarts.size() - 1) {
						  break;
					  }
					  if(tagStart <= lines.get(currend).length() || line != lineStarts.get(currend + 1)) {
						  break;
					  }
					  tagStart-=
								lines.get(currend).length();
					  currend++;
				  }

				  this.actionLine = currend;
				  this.actionPos = tagStart;
				  
				}
				
			}
		}
		
		
		@Override
		public void execute() {
			long start = System.currentTimeMillis();
			long start2 = System.currentTimeMillis();
			long start3 = System.currentTimeMillis();
			System.currentTimeMillis();
			long start5 = System.currentTimeMillis();
			boolean isBlock = EditorActivity.getState().lineWrap;
			setCurrentLine(actionLine);
			setCursorPos(actionPos);
			int ol = text.length();
			text = text.replace("\u200B",  " ");
			
			// A position past the row end inserts nothing, but the document is still marked
			// unsaved.
			if(actionPos > currentLine2.length() || text == null) {
			}

			else {
						if(text.indexOf("\n") != -1) {
							try {
								String[] lines= text.split("\\n",-1);
								boolean sameParagraph = false;
								
								boolean normalize = false;
								String bfirst = "";
								String betweenLine = "";
								int shifted;
								int newPos;
								
								// Auto-indent: the cursor is moved out of the row's indentation,
								// and each new line gets the row's indent. When the first pasted
								// line does not start with that indent, every pasted line loses
								// its own indent; otherwise an indent shared with the first line
								// is removed. Example: Enter after "    foo" makes a new row "
								// bar" for "\nbar".
								if(this.autoIndent){
									bfirst = getIndentOf(getCurrentLine());
									if(actionPos < bfirst.length()) {
										actionPos = bfirst.length();
										setCursorPos(actionPos);
									}
									normalize = !lines[0].startsWith(bfirst);

									betweenLine = getIndentOf(lines[0]);
									sameParagraph = betweenLine.startsWith(bfirst) && betweenLine.length() >= bfirst.length();
								}
								 
								if(normalize) {
								for(int j=0;j < lines.length;j++) {
									 String s5a = getIndentOf(lines[j]);
									 lines[j] = lines[j].substring(s5a.length());
									 ol -= s5a.length();
								}
								}else if(sameParagraph) {
									for(int j=0;j < lines.length;j++) {
										if(lines[j].startsWith(betweenLine)) {
									 lines[j] = lines[j].substring(betweenLine.length());
									ol-=betweenLine.length();
										}
									}
								}
								
								// Under wrap the pieces of the logical line are joined, the text
								// is split there, each resulting line is wrapped again and given
								// consecutive logical indexes, and later rows move down by the
								// number of new lines.
								if(isBlock) {
								// join the wrapped pieces of the logical line
								String tb = "";
								int currst2 = actionLine;
								int currend = actionLine;
								int spos2 = actionPos;
								int line = lineStarts.get(actionLine);
								
								int c = actionLine;
								for(;c >=0 && lineStarts.get(c).intValue() == lineStarts.get(actionLine).intValue();) {
									 tb = SyntaxEditText.this.lines.get(c) + tb;

									 if(c != actionLine) {
										 spos2+=SyntaxEditText.this.lines.get(c).length();
										 currst2--;
									 }
									 c--;
								}
								c = actionLine+1;
								while(c < lineStarts.size() && lineStarts.get(c).intValue() == lineStarts.get(actionLine).intValue()) {
									 tb = tb + SyntaxEditText.this.lines.get(c);
									c++;
									 currend++;
								}
								
								String before = tb.substring(0,spos2) + lines[0];
								String after = bfirst + lines[lines.length - 1] +tb.substring(spos2);
								
								// ol is the text length less any removed indentation, and shifted
								// adds the indent copied into new lines.
								shifted = ol + bfirst.length();
								
								for(;currend >= currst2;currend--) {
									SyntaxEditText.this.lines.remove(currend);
									lineStarts.remove(currend);
								}
								
								List<String> list = wrapLine(before);
								for(int i=0;i < list.size();i++) {
									SyntaxEditText.this.lines.add(i + currst2,list.get(i));
									lineStarts.add(i + currst2,line);
								}
								line++;
								int insertAt = currst2 + list.size();
								
								for(int k=1;k < lines.length - 1;k++) {
									List<String> middle = wrapLine(bfirst + lines[k]);
									for(int i=0;i < middle.size();i++) {
										SyntaxEditText.this.lines.add(i + insertAt,middle.get(i));
										lineStarts.add(i + insertAt,line);
									}
									middle.get(middle.size() - 1).length();
									line++;
									insertAt += middle.size();
								}
								
								int afterPos = (bfirst + lines[lines.length-1]).length();
								List<String> last = wrapLine(after);
								for(int i=0;i < last.size();i++) {
									SyntaxEditText.this.lines.add(i + insertAt,last.get(i));
									lineStarts.add(i + insertAt,line);
								}
								int lastIndex = insertAt + last.size() - 1;
								// following logical lines move down by the number of inserted lines
								for(int i=lastIndex + 1;i < lineStarts.size();i++) {
									lineStarts.set(i, lineStarts.get(i) + lines.length - 1);
								}

								// afterPos is a column in the whole last line, so the cursor goes
								// to the row that holds it; a column at a row's end stays there.
								int afterRow = 0;
								while(afterRow < last.size() - 1 && afterPos > last.get(afterRow).length()) {
									afterPos -= last.get(afterRow).length();
									afterRow++;
								}
								SyntaxEditText.this.setCurrentLine(lastIndex - last.size() + 1 + afterRow);
								SyntaxEditText.this.setCursorPos(afterPos);
								this.resultLine = getCurrentLineNum();
								this.resultPos = getCursorPos();
								this.rangeStartLine = lineStarts.get(this.actionLine);
								this.rangeStartPos = spos2;
								rangeEndLine = lineStarts.get(getCurrentLineNum());
								newPos = (bfirst + lines[lines.length-1]).length();
								
								}else {
				
									 String before = getCurrentLine().substring(0, getCursorPos()) + lines[0];
									 String after = bfirst + lines[lines.length-1] + getCurrentLine().substring(getCursorPos());

									shifted = ol + bfirst.length();
										
										// New rows are inserted just below the cursor row in
										// reverse order, so they end up in text order.
										for(int i=lines.length-1;i > 0;i--) {
										 SyntaxEditText.this.lines.add(getCurrentLineNum() + 1,bfirst + lines[i]);
										 shifted +=bfirst.length();
									 }
										
										SyntaxEditText.this.lines.set(getCurrentLineNum(), before);
										SyntaxEditText.this.lines.set(getCurrentLineNum()+lines.length-1, after);
										
										setCurrentLine(getCurrentLineNum()+lines.length-1);
										setCursorPos((bfirst + lines[lines.length-1]).length());
										this.resultLine = getCurrentLineNum();
										this.resultPos = getCursorPos();
										this.rangeStartLine = this.actionLine;
										this.rangeStartPos = actionPos;
										rangeEndLine = resultLine;
										newPos = resultPos;
								}
								rangeEndPos = newPos;
								start3 = System.currentTimeMillis();
								EditorActivity.getState().getCurrentDocument().applyText(SyntaxEditText.this);
								updateGutterWidth();
								start2 = System.currentTimeMillis();
								// The minus one matches shiftPositions, which measures back from
								// the cursor.
								shiftPositions(shifted - 1);
							}
							catch(Exception e) {
							}
							
							resetState();
						}
					else {
						try {
							// Under wrap the pieces are joined, the text is inserted at the
							// logical column, and the line is wrapped again. The cursor goes to
							// the row that holds the new column; a column equal to a row's length
							// stays at the end of that row.
							if(isBlock) {

								// join the wrapped pieces of the logical line
								StringBuilder builder = new StringBuilder("");
								int currst2 = actionLine;
								int currend = actionLine;
								int line = lineStarts.get(actionLine);
								int cursorP = actionPos;
								int offset = 0;
								int c = actionLine;
								
								for(;c >=0 && lineStarts.get(c).intValue() == lineStarts.get(actionLine).intValue();) {
									 builder.insert(0, SyntaxEditText.this.lines.get(c));

									 if(c != actionLine) {
										 offset+=SyntaxEditText.this.lines.get(c).length();
										 currst2--;
									 }
									 c--;
								}
								
								c = actionLine+1;
								while(c < lineStarts.size() && lineStarts.get(c).intValue() == lineStarts.get(actionLine).intValue()) {
									 builder.append(SyntaxEditText.this.lines.get(c));
									c++;
									 currend++;
								}
								cursorP += text.length() + offset;

							 builder.insert(actionPos + offset, text);
							 
								for(;currend >= currst2;currend--) {
									SyntaxEditText.this.lines.remove(currend);
									lineStarts.remove(currend);
								}
								
							 int targetLine = actionLine;

							 boolean bt = true;

								List<String> list = wrapLine(builder.toString());
								 for(int i=0;i < list.size();i++) {
									 SyntaxEditText.this.lines.add( i + currst2,list.get(i));
									 lineStarts.add( i + currst2,line);
	 
									 if(bt) {
										 if(cursorP > list.get(i).length()) {
											 cursorP-=list.get(i).length();
										 }else {
											 targetLine = i + currst2;
											 bt = false;
										 }
									 }
								 }
								 
								setCurrentLineOnly(targetLine);
								setCursorPos(cursorP);
								start3 = System.currentTimeMillis();
								// Spans from the insertion point on move by the inserted length.
								shiftPositions(text.length());
								this.resultLine = getCurrentLineNum();
								 this.resultPos = getCursorPos();
								 rangeStartLine = lineStarts.get(actionLine);
								 rangeStartPos = offset + actionPos;
								 rangeEndLine = rangeStartLine;
								 rangeEndPos = rangeStartPos +text.length();
							}
							else {

							// Without wrap the text goes straight into the row mirror, which is
							// then written back as the row text.
							currentLine2.insert(actionPos, text);
							setCurrentLineText(currentLine2.toString());
							Log.v("anWriter","start shift time:"+(System.currentTimeMillis() - start5));
							Log.v("anWriter","start highlight:"+(System.currentTimeMillis() - start5));
							setCursorPos(getCursorPos()+text.length());

							start3 = System.currentTimeMillis();
							shiftPositions(text.length());
							 resultLine = getCurrentLineNum();
							 resultPos = getCursorPos();
							 rangeStartLine = actionLine;
							 rangeStartPos = actionPos;
							 rangeEndLine = resultLine;
							 rangeEndPos = resultPos;
						}

						Document doc = EditorActivity.getState().getCurrentDocument();
						start2 = System.currentTimeMillis();
						doc.applyText(SyntaxEditText.this);
						((EditorActivity)getContext()).refreshFileAdapter();
						}
						catch(NumberFormatException e) {
						}
				}
			}
			
			((EditorActivity)getContext()).clearSearch();
			EditorActivity.getState().getCurrentDocument().setSaved(false);
			((EditorActivity)getContext()).refreshFileAdapter();
			Log.v("anWriter","AddText perf:"+(start3 - start)+" "+(start2-start3) + " "+(System.currentTimeMillis() - start2));
		}
		
		/**
		 * Removes exactly the recorded range. The range is given in logical coordinates and
		 * converted to rows by the five-argument RemoveRange.
		 */
		@Override
		public void undo() {
			
			new RemoveRange(rangeStartLine, rangeStartPos, rangeEndLine, rangeEndPos,true).execute();
		}
		
		/**
		 * Under wrap the position is taken from the recorded logical start, because wrapping may
		 * have changed since.
		 */
		@Override
		public void redo() {
			if(EditorActivity.getState().lineWrap) {
				actionLine = passSecond(rangeStartPos,rangeStartLine);
				actionPos = passColumn(rangeStartPos,rangeStartLine);

			}
			this.execute();
		}
		
		@Override
		public String toString() {
			

			return "\naddtext spos:"+actionPos+" sline:"+actionLine +"text:\"" + text + "\" real pos:" + rangeStartPos + " line:"+rangeStartLine;
		}
		 

	}

    /**
     * Deletes count characters before a row and column. At column 0 of a logical line it instead
     * joins the line to the previous one. Under wrap it edits the whole logical line and wraps it
     * again. The deleted text and its logical start are kept so undo can put it back.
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
        public void execute()
        {
            setCurrentLine(backLine);
            boolean format = EditorActivity.getState().lineWrap;
            // Under wrap, linePos is the column within the whole logical line, and break0 is its
            // last row. rbuf is the joined text of the line.
            if (format)
            {
                // first display row of the logical line and the cursor column within that logical line
                int firstRow = backLine;
                int linePos = backPos;
                int bpos = backPos;
                while (firstRow > 0 && lineStarts.get(firstRow - 1).intValue() == lineStarts.get(this.backLine).intValue())
                {
                    firstRow--;
                    linePos += lines.get(firstRow).length();
                }
                int ret = backLine;
                int break1 = lineStarts.size() - 1;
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

                // At the start of a logical line after the first, the line is joined to the
                // previous one. The cursor goes to the join point, and every later logical index
                // drops by one. Example: "ab" followed by "cd" gives "abcd" with the cursor at
                // column 2.
                if (linePos == 0 && firstRow > 0)
                {
                    // join with the previous logical line
                    int prevRow = firstRow - 1;
                    int lls = lineStarts.get(prevRow).intValue();
                    String sline = lines.get(prevRow);
                    int bpos1 = linePos + sline.length();
                    int row = firstRow - 2;
                    int joinRow = prevRow;

                    while (row >= 0 && lineStarts.get(prevRow).intValue() == lineStarts.get(row).intValue())
                    {
                        sline = lines.get(row) + sline;
                        bpos1 += lines.get(row).length();
                        joinRow--;
                        row--;
                    }

                    sline += rbuf;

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
                        // The deletion never reaches back past the start of the logical line;
                        // count is cut to the cursor column.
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
                // Without wrap, column 0 joins the row to the one above, and the cursor lands at
                // the old end of that row.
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
            ((EditorActivity) getContext())
                    .clearSearch();
            Document doc = EditorActivity.getState().getCurrentDocument();
            doc.setSaved(false);
            ((EditorActivity) getContext()).refreshFileAdapter();
            doc.applyText(SyntaxEditText.this);

            // The deletion start is recorded in logical coordinates under wrap, the line index and
            // column in the whole line, so undo can find it after wrapping changes.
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

        /**
         * Puts the deleted text back at the recorded logical position, without auto-indent so the
         * text is restored exactly.
         */
        @Override
        public void undo()
        {

            new AddTextAction(absStartLine, absStartPos, deletedText, false, true).execute();
        }

        @Override
        public void redo()
        {
            if (EditorActivity.getState().lineWrap)
            {
                // Maps the logical position back to display rows under the current wrapping. apply
                // deletes before backPos and the recorded position is after the deletion, so count
                // is added back to reach the original cursor column. A join is redone from the
                // start of the line that was joined.
                if ("\n".equals(deletedText))
                {
                    backLine = passSecond(0, absStartLine + 1);
                    backPos = 0;
                } else
                {
                    backLine = passSecond(absStartPos, absStartLine);
                    backPos = passColumn(absStartPos, absStartLine) + count;
                }
            }
            execute();
        }

        @Override
        public String toString()
        {
            return "\nback pos:" + backPos + " num:" + count + " line:" + backLine + "text:\"" + deletedText + "\"";
        }

    }

    /**
     * Removes the text between two row and column positions. Under wrap it works on the logical
     * lines involved and wraps the result again. The removed text is kept for undo. The
     * five-argument form takes logical positions.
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

        /**
         * With allowSpecialKeys under wrap, each logical line and column is mapped to the row
         * holding it, by finding the line's first row and walking forward through its pieces.
         */
        public RemoveRange(int sline, int spos, int eline, int epos, boolean allowSpecialKeys)
        {
            this(sline, spos, eline, epos);
            if (!allowSpecialKeys)
            {
                return;
            }
            boolean format = EditorActivity.getState().lineWrap;
            if (format)
            {
                // convert logical lines and columns to display rows and columns
                int startRow = sline;
                for (int i = 0; i < lineStarts.size(); i++)
                {
                    if (lineStarts.get(i).intValue() == sline)
                    {
                        startRow = i;
                        break;
                    }
                }
                while (startRow < lineStarts.size() - 1 && spos > lines.get(startRow).length()
                        && sline == lineStarts.get(startRow + 1).intValue())
                {
                    spos -= lines.get(startRow).length();
                    startRow++;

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
                while (endRow < lineStarts.size() - 1 && epos > lines.get(endRow).length()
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
        public void execute()
        {
            try
            {
                // num is the change in length passed to shiftPositions, negative for a removal.
                int num = startPos - endPos;
                if (startLine != endLine)
                {
                    num = startPos - lines.get(startLine).length() - endPos;
                }
                int endCol;
                int currentLine1 = startLine;
                endCol = startPos;
                removedText.setLength(0);
                boolean format = EditorActivity.getState().lineWrap;
                absStartPos = startPos;
                absStartLine = startLine;
                absEndPos = endPos;
                absEndLine = endLine;
                // Under wrap, every logical line from the start to the end is joined back into its
                // text. The head of the first and the tail of the last make one new line, which is
                // wrapped again under the first line's index, and later indexes drop by the number
                // of lines removed.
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

                    // The removed text gets the line separator between logical lines and nothing
                    // between wrapped pieces.
                    if (startLine != endLine)
                    {
                        removedText.append(lines.get(startLine).substring(startPos));
                        for (int l = startLine + 1; l < endLine; l++)
                        {
                            if (lineStarts.get(l)
                                    .intValue() != lineStarts.get(l - 1).intValue())
                            {
                                removedText.append(EditorActivity.getState().getLineSeparator());
                            }
                            removedText.append(lines.get(l));
                        }
                        if (lineStarts.get(endLine)
                                .intValue() != lineStarts.get(endLine - 1).intValue())
                        {
                            removedText.append(EditorActivity.getState().getLineSeparator());
                        }
                        removedText.append(lines.get(endLine).substring(
                                0, endPos));
                    } else
                    {
                        removedText.append(lines.get(startLine).substring(startPos, endPos));
                    }
                    String startS = newLines.get(0).substring(0, startCol);
                    String endS = newLines.get(newLines.size() - 1).substring(pos);
                    String remaining = startS + endS;

                    for (int i = lastRow; i >= firstRow; i--)
                    {
                        lines.remove(i);
                        lineStarts.remove(i);
                    }

                    List<String> spl = wrapLine(remaining);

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
                    // Later logical indexes drop by the number of lines merged away.
                    for (int i = firstRow + spl.size(); i < lineStarts.size(); i++)
                    {
                        lineStarts.set(i, new Integer(lineStarts.get(i).intValue() - (bpos1 - bpos0)));
                    }
                    endCol = startCol;

                } else if (startLine != endLine)
                {
                    try
                    {
                        // Without wrap, the start row keeps its head plus the end row's tail, and
                        // the rows between are removed. The removed text is assembled as start
                        // tail, "\n", end head, and the middle rows are inserted after the first
                        // break in reverse order. Example: rows "ab", "cd", "ef" from (0,1) to
                        // (2,1) give "b\ncd\ne".
                        int initL = lines.get(startLine).substring(
                                startPos)
                                .length();
                        removedText.append(lines.get(startLine).substring(startPos));
                        removedText.append("\n");
                        removedText.append(lines.get(endLine).substring(
                                0, endPos));
                        lines.set(startLine, lines.get(startLine).substring(0, startPos) + lines.get(endLine).substring(endPos));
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

                        // A reversed range on one line is accepted and swapped, and the count,
                        // cursor column and undo positions are taken again from the swapped ends.
                        if (startPos > endPos)
                        {
                            int i = startPos;
                            startPos = endPos;
                            endPos = i;
                            num = startPos - endPos;
                            endCol = absStartPos = startPos;
                            absEndPos = endPos;
                        }

                        // A column past the row end is rejected with an exception carrying the
                        // positions.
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

                // After the edit the document is marked unsaved and updated, and the cursor goes
                // to the start of the removed range before spans are shifted.
                Document doc = EditorActivity.getState().getCurrentDocument();

                doc.setSaved(false);

                ((EditorActivity) getContext()).refreshFileAdapter();
                doc.applyText(SyntaxEditText.this);

                setCurrentLine(currentLine1);
                setCursorPos(endCol);

                ((EditorActivity) getContext())
                        .clearSearch();

                shiftPositions(num);
            } catch (NumberFormatException ex)
            {
                ErrorLog.getInstance().log("Text remove ERROR! " + removedText
                        + " " + startLine + " " + startPos + " " + endLine + " " + endPos);
            }

        }

        /**
         * Puts the removed text back at the recorded start, without auto-indent so it is restored
         * exactly.
         */
        @Override
        public void undo()
        {

            new AddTextAction(absStartLine, absStartPos, removedText.toString(), false, true).execute();
        }

        /**
         * Under wrap the range is taken from the recorded logical positions, because the rows may
         * be wrapped differently now.
         */
        @Override
        public void redo()
        {
            if (EditorActivity.getState().lineWrap)
            {
                startLine = passSecond(absStartPos, absStartLine);
                startPos = passColumn(absStartPos, absStartLine);
                endLine = passSecond(absEndPos, absEndLine);
                endPos = passColumn(absEndPos, absEndLine);
            }
            execute();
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
