package com.seldaria.anwriter.editview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.HtmlDocument;
import com.seldaria.anwriter.Logger;
import com.seldaria.anwriter.StartupFlags;
import com.seldaria.anwriter.action.EditAction;
import com.seldaria.anwriter.syntax.DocumentModel;
import com.seldaria.anwriter.syntax.EditorResources;
import com.seldaria.anwriter.syntax.EditorViewUtils;
import com.seldaria.anwriter.syntax.KeyHandler;
import com.seldaria.anwriter.syntax.TokenMatch;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxEditText extends View {

	int gutterWidth;
	public DocumentModel markerModel;
	protected ArrayList<HtmlDocument> documents;
	protected TextPaint paint;
	protected float density;
	protected int commandSeq = 0;
	protected int tabWidth = 4;
	protected int textSize = 13;
	protected int textSize2 = 13;
	protected float scrollOffset = 0.0f;
	protected float lineHeight = 16f;
	protected float charWidth = 16f;
	protected int contentHeight = 0;
	protected int currentLine = 0;
	protected int cursorPos = 0;
	protected StringBuffer _t = new StringBuffer();
	protected int backgroundColor = Color.WHITE;
	protected int lineNumberColor = Color.DKGRAY;
	protected int anchorLine = 0;
	protected int anchorColumn = 0;
	protected boolean batchEditing = false;
	public final int keyCodeDpadLeft;
	public final int keyCodeDpadRight;
	protected int gutterPadding;
	int innerPadding;
	boolean autoScroll;
	int caretWidth;
	int scrollbarColor;
	int currentLineColor;
	int cursorColor;
	int backgroundColor2;
	protected final Typeface commentTypeface;
	protected HashMap<String, EditorResources> tokenStyles;
	protected HashMap<Integer, String> lineLabels;
	protected int spanCount;
	protected Pattern wordPattern;
	protected KeyHandler _sp;
	protected HashSet<String> ignoredWords;
	protected ArrayList<String> lines;
	protected ArrayList<Integer> lineStarts;
	protected ArrayList<InsertText> undoStack;
	protected ArrayList<InsertText> redoStack;
	protected ArrayList<InsertText> pendingEdits;
	protected List<EditAction> actions;
	protected CompletionPopup completionPopup;

	@Override
	protected void onDraw(Canvas canvas) {
		System.currentTimeMillis();

		// _sp is rebuilt on every draw. It is set below only when the cursor sits inside a word
		// scanned in this frame.
		_sp = null;
		super.onDraw(canvas);
		this.textSize = AppSettings.get().getFontSize();
		// The dp font size is scaled to pixels and rounded. 13 at density 1.5 gives 19.5 + 0.5 =
		// 20.
		this.textSize2 = (int) (((float) this.textSize) * this.density + 0.5f);
		this.paint.setTypeface(this.commentTypeface);
		this.paint.setTextSize((float) this.textSize2);
		this.paint.setAntiAlias(true);
		// Every column-to-pixel step assumes each glyph is as wide as "a".
		this.charWidth = paint.measureText("a");

		canvas.save();

		ArrayList<InsertText> tooltipList = new ArrayList<InsertText>();

		Rect clipBounds = canvas.getClipBounds();
		// Visible rows, with one extra row on each side, clamped to the document. With lineHeight
		// 16, scroll 160 and clip 0..320, this gives rows 9 to 31.
		int firstLine = (int) ((((float) (clipBounds.top + getTopScroll()))) / lineHeight - 1);
		int lastLine = (int) ((((float) (clipBounds.bottom + getTopScroll())) / lineHeight) + 1);
		lastLine = lastLine > lines.size() ? lines.size() : lastLine;
		firstLine = firstLine < 0 ? 0 : firstLine;

		// ----- gutter
		AppSettings.get();
		if (StartupFlags.showGutter && autoScroll) {
			paint.setColor(currentLineColor);
			canvas.drawRect(0, 0, gutterWidth, getHeight(), paint);
		}
		// ---------------------------------------------------------------
		// -------------------------------------partie texte
		// ---------------------------------------------------------------

		canvas.save();

		canvas.clipRect(getLeftPadding(), 0, getWidth(), getHeight());

		paint.setColor(cursorColor);
		float lTop = (lineHeight * (currentLine)) + scrollOffset
				- getTopScroll(), lRight = getWidth(), lBottom = (lineHeight * (1 + currentLine))
				+ scrollOffset - getTopScroll();

		canvas.drawRect(getLeftPadding(), lTop, lRight, lBottom, paint);

		// ---------- dessiner la sélection

		int debSelect, debSelectCol, finSelect, finSelectCol;
		if (batchEditing) {
			paint.setColor(lineNumberColor);
			// Order the two ends so deb is the earlier position, whichever way the selection was
			// made.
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

			// Clamp the end column to the line length so the substring on the last selected row
			// stays inside the line.
			finSelectCol = lines.get(finSelect).length() < finSelectCol ? lines
					.get(finSelect).length() : finSelectCol;
			int realDebSelectCol = visualWidth(debSelectCol, debSelect);
			int realFinSelectCol = visualWidth(finSelectCol, finSelect);

			// debut de selection
			if (debSelect >= firstLine && debSelect <= lastLine) {
				// A single-row selection runs from the start column to the end column. Otherwise
				// the first row runs from the start column to the end of the line.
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
				// Rows wholly inside the selection are filled from column 0 to their tabbed width.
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
				// The last selected row is filled from column 0 to the end column.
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
		for (int i = 0; nLeft > i; i++) {
			tLine = lines.get(i);

			if (i < firstLine) {
				// posInit counts the characters before the first visible row. Each row adds its
				// length plus one for the line break, except a soft-wrapped row continued by the
				// next row and, under soft wrap, the last row. Rows "ab" and "cde" give 3 + 4 = 7.
				if (AppSettings.get().softWrap && (i >= nLeft - 1 || lineStarts.get(i).intValue() == lineStarts.get(i + 1).intValue())) {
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

		InsertText currentSpan = null;
		// The last span in undoStack that contains the cursor offset wins. Both ends are
		// inclusive.
		for (int i = 0; i < undoStack.size(); i++) {
			InsertText syntheticSpan = undoStack.get(i);
			if (offset >= syntheticSpan.start() && offset <= syntheticSpan.end()) {
				currentSpan = syntheticSpan;
			}
		}

		InsertText cs = null, cse = null;

		if (currentSpan != null) {
			EditorViewUtils mt = markerModel
					.tokenAt(offset);
			TokenMatch proto;
			if (mt.startMatch != null) {
				proto = mt.startMatch;
			} else {
				proto = mt.fallbackMatch;
			}
			if (proto != null) {
				String tk;
				if (proto.group != null) {
					tk = proto.group;
				}
				int tokenColor = AppSettings.get().getTokenColors().get(
						proto.rule.openToken);
			}

			List<TokenMatch> matches = markerModel.getMatches();
			if (mt.startMatch != null && !mt.startMatch.rule.closeToken.equals("")) {
				// look forward for the closing token of the same group
				int sub = 0;
				// Walk forward with a nesting depth. Another opening token of the same rule and
				// group goes one level deeper, and a closing token found at depth 0 is the
				// partner.
				for (int k = mt.matchIndex; k < matches.size(); k++) {
					TokenMatch end = matches.get(k);
					if (end.rule.openToken.equals(proto.rule.openToken)
							&& proto.group.equals(end.group)) {
						sub += 1;
					} else if (proto.rule.closeToken.equals(end.rule.openToken)
							&& proto.group.equals(end.group)) {
						if (sub == 0) {
							cs = proto.span;
							cse = end.span;
							break;
						}
						sub -= 1;
					}
				}

			} else if (proto != null) {
				// look backward for the opening token of the same group
				for (int y = 0; y < markerModel.scopes.size(); y++) {
					if (markerModel.scopes.get(y).name.equals(proto.rule.openToken)) {
						int sub = 0;
						// The same nesting count runs backward. It runs only when the opening
						// token names a scope in markerModel.scopes, and the outer loop stops
						// after the first such scope.
						for (int k = mt.previousIndex; k >= 0; k--) {

							TokenMatch start = matches.get(k);
							if (start.rule.openToken
									.equals(proto.rule.openToken)
									&& proto.group.equals(start.group)) {
								sub += 1;
							} else if (proto.rule.openToken
									.equals(start.rule.closeToken)
									&& proto.group.equals(start.group)) {
								if (sub == 0) {
									cs = start.span;
									cse = proto.span;
									break;
								}
								sub -= 1;
							}
						}
						break;
					}
				}
			}

			if (proto != null && proto.rule.spansLines && proto.group != null
					&& !proto.group.equals("")) {
				// Collect every other match of the same multi-line rule and group, so those spans
				// are highlighted too.
				for (int y = 0; y < matches.size(); y++) {
					TokenMatch o = matches.get(y);
					if (o != proto && o.rule.openToken.equals(proto.rule.openToken)
							&& o.group.equals(proto.group)) {
						tooltipList.add(o.span);
					}
				}
			}
		}

		boolean draw;

		// e = first line, s = last line of the bracket drawn in the gutter
		int s = 0, e = 0;
		// e and s become the top and bottom rows of the gutter bracket, and the swap keeps e <= s.
		// A matched pair found above replaces this parent-based range.
		if (currentSpan != null && currentSpan.parent() != null) {
			e = getCurrentLineNum();
			s = lineForOffset(currentSpan.parent().start());
			if (s < e) {
				int sw = e;
				e = s;
				s = sw;
			}
		}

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

		for (int k = firstLine; k < lastLine; k = k + 1) {
			cp = 0;
			int coordX = 0;

			tLine = lines.get(k);
			int p = tLine.length() + posInit;

			// redoStack holds this row's pieces to draw and is emptied for every row.
			redoStack.clear();
			int w = 50;
			// Narrow the scan with a binary search on start(). It stops once the window is at most
			// 50 entries wide, and av only moves to an entry starting before posInit, so spans
			// that begin on earlier lines and run into this one are still scanned. This relies on
			// undoStack being ordered by start().
			int av = 0, rv = undoStack.size() - 1, tv;
			while (rv - av > w) {
				tv = (rv + av) / 2;
				InsertText pr = undoStack.get(tv);
				if (pr.start() >= posInit) {
					rv = tv;
				} else {
					av = tv;
				}
			}

			// split the spans of this line into pieces to draw
			int yDeb = posInit;
			boolean lineClosed = false;
			for (int m = av; m < undoStack.size(); m++) {
				InsertText msp = undoStack.get(m);

				draw = currentSpan != null
						&& currentSpan.parent() != null
						&& (msp == currentSpan || msp == currentSpan
								.parent());

				draw = draw
						|| (null != cs && null != cse && (msp == cs || msp == cse));

				if (tooltipList.contains(msp)) {
					draw = true;
				}

				if (msp.start() < yDeb && yDeb >= msp.end()) {
					continue;
				}

				if (msp.start() > p && p >= msp.end()) {
					break;
				}

				if (msp.start() > yDeb && p >= msp.start()) {
					InsertText msp1 = null, msp2 = null;
					if (p >= msp.end()) {
						// Pieces are rebased to row columns with an inclusive end, hence the -1. A
						// span at end-exclusive offsets 110..115 on a row starting at 100 becomes
						// columns 10..14, and substring(start, end + 1) below reads the same five
						// characters back. A gap before a span becomes a background piece with no
						// parent and level -1.
						msp1 = new InsertText(yDeb - posInit,
								msp.start() - posInit - 1,
								this.backgroundColor, null, -1);
						msp2 = new InsertText(msp.start() - posInit,
								msp.end() - posInit - 1, msp.color(),
								msp.parent(), msp.level());
						yDeb = msp.end();
						msp2.setHighlighted(draw);
					} else {
						msp1 = new InsertText(yDeb - posInit,
								msp.start() - posInit - 1,
								this.backgroundColor, null, -1);
						msp2 = new InsertText(msp.start() - posInit,
								p - posInit - 1, msp.color(),
								msp.parent(), msp.level());
						msp2.setHighlighted(draw);
						yDeb = p;
					}
					redoStack.add(msp1);
					redoStack.add(msp2);
				} else if (msp.end() > yDeb && p >= msp.end()) {
					InsertText msp1 = new InsertText(yDeb - posInit,
							msp.end() - posInit - 1, msp.color(),
							msp.parent(), msp.level());
					redoStack.add(msp1);
					yDeb = msp.end();
					msp1.setHighlighted(draw);
				} else if (msp.start() <= yDeb && p <= msp.end()) {

					msp = new InsertText(yDeb - posInit, p - posInit
							- 1, msp.color(), msp.parent(), msp.level());
					redoStack.add(msp);
					msp.setHighlighted(draw);
					// p++ steps over the line break so the next row starts at its first character.
					// A soft-wrapped row has no break, so the step is undone when the next row
					// shares the same lineStarts value.
					p++;
					// a wrapped line continues without a line break
					if (AppSettings.get().softWrap && k < lineStarts.size() - 1
							&& lineStarts.get(k).intValue() == lineStarts.get(k + 1).intValue()) {
						p--;
					}
					lineClosed = true;
					break;
				} else if (msp.start() > yDeb || p < msp.end()) {
					if ((yDeb - posInit) <= (p - posInit - 1)) {
						msp = new InsertText(yDeb - posInit, p
								- posInit - 1, backgroundColor, null,
								-1);
						redoStack.add(msp);
					}
					p++;
					if (AppSettings.get().softWrap && k < lineStarts.size() - 1
							&& lineStarts.get(k).intValue() == lineStarts.get(k + 1).intValue()) {
						p--;
					}
					lineClosed = true;
					break;
				}
			}
			// If no span closed the row, drawing resumes from the last covered offset. Whatever is
			// left is painted as one background piece.
			if (!lineClosed) {
				p = yDeb;
			}
			if (p < tLine.length() + posInit) {
				InsertText msp = new InsertText(p - posInit, tLine.length() - 1,
						backgroundColor, null, -1);
				redoStack.add(msp);
			}

			// cp = the column at which the next piece is drawn
			for (int i = 0; i < redoStack.size(); i++) {

				InsertText sping = redoStack.get(i);
				try {
					if (AppSettings.get().proportionalLayout) {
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
					// de is the column just past this piece. A piece ending left of the horizontal
					// scroll is not drawn, but cp still advances over it so later pieces keep
					// their columns.
					int de = sping.end() - sping.start() + cp + 1;
					float lug = visualWidth(de, k) * this.charWidth;
					if (lug < getLeftScroll()) {
						String skipped = tLine.substring(sping.start(),
								sping.end() + 1);
						cp = measureTabbedWidth(skipped, cp);
						if (AppSettings.get().proportionalLayout) {
							coordX += measureTextWidth(skipped, cp, paint);
							cp = measureTabbedWidth(skipped, cp);
						}
						continue;
					}

					String ploum = tLine.substring(sping.start(), sping.end() + 1);

					// expand tabs to the next tab stop
					StringBuilder builder = new StringBuilder(ploum);
					// Tabs expand to the next multiple of tabWidth, counted from cp, so later
					// pieces stay aligned. With tabWidth 4, a tab at column 1 becomes three spaces
					// and the next character lands in column 4.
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

					String s0 = builder.toString();

					if (AppSettings.get().highlightWords
							&& (sping.color() == AppSettings.get().getDefaultTokenColor() || sping.color() == StartupFlags.plainTokenColor)) {

						List<KeyHandler> tooltipMatches = new ArrayList<KeyHandler>();

						// Two matchers run in step. matcher on the expanded text gives columns for
						// drawing, and trio on the raw text gives row offsets for the cursor test.
						// This pairs the nth word of each, which holds only while tab expansion
						// does not change what wordPattern matches.
						Matcher matcher = wordPattern.matcher(s0);
						Matcher trio = wordPattern.matcher(ploum);

						while (matcher.find()) {

							String tt = matcher.group();
							int startCol = matcher.start();
							int endCol = matcher.end();
							KeyHandler span = new KeyHandler(tt, startCol, endCol);
							tooltipMatches.add(span);
							if (trio.find()) {
								span.endOffset = trio.end() + sping.start();
								span.startOffset = trio.start() + sping.start();

								if (getCurrentLineNum() == k && (getCursorPos() >= span.startOffset && getCursorPos() <= span.endOffset)) {
									_sp = span;
								}
							}

							spanCount++;
							lineLabels.put(new Integer(spanCount), tt);
							// Word kinds are cached in tokenStyles. A new word is stored as kind
							// 2, or as kind 1 when its lowercase form is in ignoredWords. Any word
							// already cached clears _sp.
							if (tokenStyles.containsKey(tt)) {
								span.kind = tokenStyles.get(tt).kind;
								_sp = null;
							} else {
								EditorResources ts = new EditorResources();
								ts.kind = 2;
								tokenStyles.put(tt, ts);
								long tht = System.currentTimeMillis();
								int kl = ignoredWords.contains(tt
										.toLowerCase()) ? 1 : 2;
								if (kl == 1) {
									span.kind = kl;
									ts.kind = kl;
								}
							}

						}

						// underline the words of kind 2
						paint.setColor(Color.RED);
						float strokeWidth = paint.getStrokeWidth();
						// Red underlines are 3 dp thick. The previous stroke width is restored
						// afterwards so later rows are unaffected.
						paint.setStrokeWidth(density * 3.0f);
						for (int y = 0; y < tooltipMatches.size(); y++) {
							KeyHandler word = tooltipMatches.get(y);
							if (word.kind == 2) {
								// The underline sits on the row's bottom edge, the same y used as
								// the text baseline.
								float lineY = lineHeight * (k + 1) + scrollOffset - getTopScroll();
								if (AppSettings.get().proportionalLayout) {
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
					// An underlined piece gets a box of four lines in its own colour: top, left
					// side, right side and bottom.
					if (sping.isUnderlined()) {
						float debX, debY, finX, finY;

						paint.setColor(sping.color());
						if (AppSettings.get().proportionalLayout) {
							debX = coordX - getLeftScroll() + getLeftPadding();
							debY = lineHeight * (k) + scrollOffset
									- getTopScroll();
							finX = coordX + s0.length()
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

							debX = coordX + (s0.length())
									* charWidth
									- getLeftScroll();
							debY = (lineHeight * (k)) + scrollOffset
									- getTopScroll();
							finX = coordX + s0.length()
									* charWidth
									- getLeftScroll();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX + getLeftPadding(), debY, finX + getLeftPadding(),
									finY, paint);

							debX = coordX - getLeftScroll() + getLeftPadding();
							debY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							finX = coordX + s0.length()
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
							finX = (cp + s0.length()) * charWidth - getLeftScroll();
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

							debX = (cp + s0.length()) * charWidth;
							debX = debX - getLeftScroll();
							debY = (lineHeight * (k)) + scrollOffset
									- getTopScroll();
							finX = (cp + s0.length()) * charWidth;
							finX = finX - getLeftScroll();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX + getLeftPadding(), debY, finX + getLeftPadding(),
									finY, paint);

							debX = cp * charWidth;
							debX = debX - getLeftScroll();
							debY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							finX = (cp + s0.length()) * charWidth - getLeftScroll();
							finY = (lineHeight * (1 + k)) + scrollOffset
									- getTopScroll();
							canvas.drawLine(debX + getLeftPadding(), debY, finX + getLeftPadding(),
									finY, paint);
						}
					}

					paint.setColor(sping.color());

					if (AppSettings.get().proportionalLayout) {
						canvas.drawText(s0, coordX - getLeftScroll()
								+ getLeftPadding(), lineHeight * (k + 1)
								- getTopScroll(), paint);
						coordX += paint.measureText(s0);
					} else {
						canvas.drawText(s0, cp * charWidth
								- getLeftScroll() + getLeftPadding(), lineHeight
								* (k + 1) - getTopScroll(), paint);
					}
					// cp advances by the expanded length, so the next piece starts after any
					// inserted tab spaces.
					cp += builder.length();
				} catch (Exception ex) {
					if (AppSettings.get().debugMode) {
						Logger.getInstance().error("Exception while drawing:" + ex.getLocalizedMessage());
						String errorMessage = ex.getLocalizedMessage();
						Log.v("anWriter", "Error while drawing" + ex);
					}
				}
			}
			// The next row starts where this row's offsets ended.
			posInit = p;
		}
		canvas.restore();

		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		paint.setColor(backgroundColor);

		int cursorVisualCol = visualWidth(cursorPos, this.getCurrentLineNum());
		if (isSelecting()) {
			int anchorVisualCol = visualWidth(anchorColumn, anchorLine);

			// Proportional layout passes the raw column; otherwise the tab-expanded column is
			// used.
			drawCursor(canvas, AppSettings.get().proportionalLayout ? anchorColumn
					: anchorVisualCol, anchorLine);
		}

		drawCursor(canvas, AppSettings.get().proportionalLayout ? getCursorPos()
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
				(float) (this.getHeight() * ((float) firstLine / (float) lines
						.size())) + (float) scrollerHeight - this.innerPadding,
				paint);
		float contentWidth = charWidth * widestLine;
		int horizontalScrollerWidth;

		// Thumb width is the text area width times its ratio to the widest line's width, capped at
		// the text area width.
		horizontalScrollerWidth = (int) (((float) getWidth() - getLeftPadding()) * (((float) getWidth() - getLeftPadding()) / contentWidth));
		if (horizontalScrollerWidth < this.caretWidth * 5) {
			horizontalScrollerWidth = this.caretWidth * 6;
		} else if (horizontalScrollerWidth > getWidth() - getLeftPadding()) {
			horizontalScrollerWidth = getWidth() - getLeftPadding();
		}

		AppSettings.get();
		if (StartupFlags.showGutter) {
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
				if (AppSettings.get().softWrap) {
					// Under soft wrap, only the first row of a logical line is numbered, using its
					// lineStarts value plus one.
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
			// The bracket joins rows e and s 5 px left of the text, with short ticks to the text
			// edge at each row's middle.
			if (currentSpan != null && currentSpan.parent() != null) {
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
		drawHandles(canvas);
		canvas.save();
		// The language label is clipped to a 144 by 16 dp strip in the bottom-right corner, with
		// its baseline 4 dp above the bottom.
		canvas.clipRect(getWidth() - 144f * density, getHeight() - 16f
				* density, getWidth(), getHeight());
		String lab = AppSettings.get().getLanguage().getLabel();
		paint.setTextSize(11f * density);
		if (AppSettings.get().dimFooter) {
			paint.setColor(Color.DKGRAY);
		}
		canvas.drawText(lab, getWidth() - 144f * density, getHeight() - 4f
				* density, paint);
		canvas.restore();

		System.currentTimeMillis();
	}
}
