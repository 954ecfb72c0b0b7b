/*
 * Drives the SyntaxEditText that MainActivityPro shows, under Robolectric, with made-up key,
 * input-connection, touch, wheel and drawing events. The tests check text, caret, selection, undo
 * history, wrapping, completions, corner buttons and spell results. Each test starts from cleared
 * static editor state, and the key and tap helpers idle the main looper so that work they post has
 * run before the next assertion. Private fields are read by reflection where no getter shows the
 * state.
 */
package com.seldaria.anwriter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;

import androidx.appcompat.widget.Toolbar;

import com.seldaria.anwriter.editview.SpellWord;
import com.seldaria.anwriter.editview.SyntaxEditText;
import com.seldaria.anwriter.pro.MainActivityPro;
import com.seldaria.anwriter.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor view's jobs, through the SyntaxEditTextPro that MainActivityPro shows.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorViewTest {

	/**
	 * Meta masks as a left Ctrl or a left Shift key reports them.
	 */
	private static final int CTRL = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
	private static final int SHIFT = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;

	private ActivityController<MainActivityPro> controller;
	private MainActivityPro a;
	private SyntaxEditText ed;

	@Before
	public void start() {
		// Static state outlives a test, so it is cleared before the activity is built.
		EditorActivity.state = null;
		EditorSettings.viewOnlyMode = false;
		controller = Robolectric.buildActivity(MainActivityPro.class).setup();
		a = controller.get();
		idle();
		ed = a.editor;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A hardware key as a device key map gives it: with Ctrl a letter has no character. */
	private void key(int code, int meta) {
		// The key goes through dispatchKeyEvent like a real key; with Ctrl in the meta state its
		// character is 0, so Ctrl shortcuts must be recognised by key code.
		ed.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta) {
			@Override
			public int getUnicodeChar(int m) {
				return (m & KeyEvent.META_CTRL_ON) != 0 ? 0 : super.getUnicodeChar(m);
			}
		});
		// Runs posted work so each key's effects are complete before the next key.
		idle();
	}

	private void type(String s) {
		for (char c : s.toCharArray()) {
			// A '\n' becomes Enter; other characters must be lowercase a to z, since only those
			// map onto KEYCODE_A plus an offset.
			key(c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_A + (c - 'a'), 0);
		}
	}

	/** Shows text in the editor as a document's text, cursor at its start. */
	private void show(String text) {
		Document doc = EditorActivity.getState().getCurrentDocument();
		// The text goes to the current document with line and column 0, then setDataFromDoc loads
		// it into the view.
		doc.setText(text);
		doc.line = 0;
		doc.column = 0;
		ed.setDataFromDoc(doc);
		idle();
	}

	private void at(int line, int column) {
		ed.setCurrentLine(line);
		ed.setCursorPos(column);
	}

	private String clip() {
		ClipData c = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		// Null when the clipboard is empty, otherwise the text of the first item.
		return c == null ? null : c.getItemAt(0).getText().toString();
	}

	@Test
	public void typesThroughInputConnectionAndKeys() {
		InputConnection ic = ed.onCreateInputConnection(new EditorInfo());
		assertNotNull(ic);
		// A new cursor position of 1 leaves the caret after the committed text.
		ic.commitText("ab", 1);
		type("cd");
		assertEquals("abcd", ed.getText());
		assertEquals(4, ed.getCursorPos());
		// Each composing call replaces the previous composing text, and the commit replaces "xy"
		// with "xyz", so no letters pile up.
		ic.setComposingText("x", 1);
		ic.setComposingText("xy", 1);
		ic.commitText("xyz", 1);
		assertEquals("abcdxyz", ed.getText());
		// Deletes the one character before the caret, the z.
		ic.deleteSurroundingText(1, 0);
		assertEquals("abcdxy", ed.getText());
		// The caret moves between x and y: the two characters before it are "dx", and only "y"
		// follows even though five were asked for.
		key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
		assertEquals("dx", ic.getTextBeforeCursor(2, 0).toString());
		assertEquals("y", ic.getTextAfterCursor(5, 0).toString());
	}

	@Test
	public void enterStartsNewLine() {
		type("ab");
		key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
		// Enter at column 1 of "ab" splits the line, and the caret goes to column 0 of the new
		// line.
		key(KeyEvent.KEYCODE_ENTER, 0);
		assertEquals("a\nb", ed.getText());
		assertEquals(1, ed.getCurrentLineNum());
		assertEquals(0, ed.getCursorPos());
	}

	@Test
	public void backspaceAndDeleteJoinLines() {
		show("ab\ncd\nef");
		at(1, 0);
		// Backspace at a line start joins that line to the one above, and the caret stays at the
		// join, column 2.
		key(KeyEvent.KEYCODE_DEL, 0);
		assertEquals("abcd\nef", ed.getText());
		assertEquals(2, ed.getCursorPos());
		at(0, 4);
		// Forward delete at the end of "abcd" joins the next line.
		key(KeyEvent.KEYCODE_FORWARD_DEL, 0);
		assertEquals("abcdef", ed.getText());
	}

	@Test
	public void arrowsMoveCursor() {
		show("abc\nde");
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		// Down keeps column 2, which fits "de"; up from column 1 keeps column 1.
		key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		assertEquals(1, ed.getCurrentLineNum());
		assertEquals(2, ed.getCursorPos());
		key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
		key(KeyEvent.KEYCODE_DPAD_UP, 0);
		assertEquals(0, ed.getCurrentLineNum());
		assertEquals(1, ed.getCursorPos());
	}

	@Test
	public void selectsCopiesCutsAndPastes() {
		show("hello world");
		// Two Shift+Right presses select "he".
		key(KeyEvent.KEYCODE_DPAD_RIGHT, SHIFT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, SHIFT);
		assertTrue(ed.isSelecting());
		key(KeyEvent.KEYCODE_C, CTRL);
		assertEquals("he", clip());
		// End drops the selection, so Ctrl+V inserts at the line end instead of replacing "he".
		key(KeyEvent.KEYCODE_MOVE_END, 0);
		key(KeyEvent.KEYCODE_V, CTRL);
		assertEquals("hello worldhe", ed.getText());
		at(0, 0);
		// Six Shift+Right presses select "hello ", which Ctrl+X moves to the clipboard.
		for (int i = 0; i < 6; i++) key(KeyEvent.KEYCODE_DPAD_RIGHT, SHIFT);
		key(KeyEvent.KEYCODE_X, CTRL);
		assertEquals("hello ", clip());
		assertEquals("worldhe", ed.getText());
	}

	@Test
	public void undoAndRedoStepByStep() {
		type("ab");
		key(KeyEvent.KEYCODE_ENTER, 0);
		type("c");
		// Each letter and the Enter is its own undo step, and the menu items share that history
		// with Ctrl+Z and Ctrl+Y: "ab\nc" steps back to "ab\n", "ab" and "a", then forward again.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.undoItem));
		assertEquals("ab\n", ed.getText());
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals("ab", ed.getText());
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals("a", ed.getText());
		key(KeyEvent.KEYCODE_Y, CTRL);
		assertEquals("ab", ed.getText());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.redoItem));
		assertEquals("ab\n", ed.getText());
		key(KeyEvent.KEYCODE_Y, CTRL);
		assertEquals("ab\nc", ed.getText());
	}

	@Test
	public void ctrlShiftZUndoesOneStep() {
		type("abc");
		// Ctrl+Shift+Z undoes like Ctrl+Z rather than redoing: "abc" goes to "ab", "a" and then
		// "", and Ctrl+Y brings back "a".
		key(KeyEvent.KEYCODE_Z, CTRL | SHIFT);
		assertEquals("ab", ed.getText());
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals("a", ed.getText());
		key(KeyEvent.KEYCODE_Z, CTRL | SHIFT);
		assertEquals("", ed.getText());
		key(KeyEvent.KEYCODE_Y, CTRL);
		assertEquals("a", ed.getText());
	}

	/** Ctrl+End goes to the document's end; a dead key closes the input batch its key opened. */
	@Test
	public void ctrlEndAndDeadKey() throws Exception {
		show("ab\ncd");
		key(KeyEvent.KEYCODE_MOVE_END, CTRL);
		assertEquals(1, ed.getCurrentLineNum());
		assertEquals(2, ed.getCursorPos());
		// A character flagged COMBINING_ACCENT acts as a dead key: it inserts nothing, and the
		// next "e" is combined into è.
		ed.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE, 0) {
			@Override
			public int getUnicodeChar(int m) {
				return KeyCharacterMap.COMBINING_ACCENT | '`';
			}
		});
		type("e");
		assertEquals("ab\ncd\u00e8", ed.getText());
		// The private batchDepth must be back to 0.
		Field f = SyntaxEditText.class.getDeclaredField("batchDepth");
		f.setAccessible(true);
		assertEquals(0, f.getInt(ed));
	}

	@Test
	public void outdentKeepsCaretOnFirstSelectedLine() {
		// The same checks run with wrap off and with wrap on.
		for (boolean wrap : new boolean[] {false, true}) {
			EditorActivity.getState().lineWrap = wrap;
			show("\tab\n  cd");
			at(1, 0);
			ed.beginSelection();
			at(0, 2);
			ed.outdentLines();
			assertEquals("ab\ncd", ed.getText());
			assertEquals(0, ed.getCurrentLineNum());
			assertEquals(1, ed.getCursorPos());
		}
	}

	/** A rotation keeps the editor and its history; a rebuilt editor starts every history empty. */
	@Test
	public void undoAfterRotationAndRebuild() {
		type("abc");
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity handles the rotation itself: it stays the same instance and the undo
		// history survives.
		controller.configurationChange(land);
		assertSame(a, controller.get());
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals("ab", ed.getText());
		// Recreate builds a new activity and editor with an empty history, so Ctrl+Z leaves "ab";
		// new typing can be undone again.
		controller.recreate();
		a = controller.get();
		ed = a.editor;
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals("ab", ed.getText());
		type("d");
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals("ab", ed.getText());
	}

	/**
	 * Completion list of "<t" (rows 50 px high from y 33, four of six shown): a tap takes the row
	 * under it, below the rows the last one; a wheel notch down moves one row.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void completionListWheelAndTaps() throws Exception {
		// Rows start at y 33 and are 50 px high. y 87 falls in row 1, <td>. y 250 lies below the
		// fourth and last shown row (33 to 233), so that row is taken, <th>. After one notch down,
		// y 57 falls in row 0, which now shows the second item, <td> again.
		assertEquals("<td></td>", complete(0, 87));
		assertEquals("<th></th>", complete(0, 250));
		assertEquals("<td></td>", complete(-1, 57));
	}

	/** Opens an empty page, lists "<t", turns the wheel over the list and taps at y. */
	private String complete(float wheel, float y) throws Exception {
		// Naming the file after y gives each call its own empty file.
		File f = new File(EditorActivity.getState().getLastDir(), "c" + y + ".html");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[0]);
		a.openFile(f.getPath(), "UTF-8");
		idle();
		// Commits "<t" through the input connection, then Shift+Tab opens the completion list.
		ed.onCreateInputConnection(new EditorInfo()).commitText("<t", 1);
		key(KeyEvent.KEYCODE_TAB, SHIFT);
		// A scroll event at x 60 over the list: an AXIS_VSCROLL of 0 moves nothing, and -1 is one
		// notch down.
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.x = 60;
		pc.y = y;
		pc.setAxisValue(MotionEvent.AXIS_VSCROLL, wheel);
		ed.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {
			new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, 0, 0, 0, 0));
		tap(60, y);
		return ed.getText();
	}

	/** A sideways drag scrolls the caret out of view: drawing keeps the paint, a later tap scrolls nothing. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tapAfterSidewaysDrag() throws Exception {
		// One 2000-character line, far wider than the view.
		show("x".repeat(2000));
		Canvas c = new Canvas(Bitmap.createBitmap(ed.getWidth(), ed.getHeight(), Bitmap.Config.ARGB_8888));
		ed.draw(c);
		// The paint is private; its stroke width before the drag is the value that drawing must
		// leave unchanged.
		Field f = SyntaxEditText.class.getDeclaredField("paint");
		f.setAccessible(true);
		float stroke = ((Paint) f.get(ed)).getStrokeWidth();
		long t = SystemClock.uptimeMillis();
		// DOWN at x 250, MOVE at 200 and 150, UP at 150, each 10 ms apart: a 100 px drag to the
		// left at y 50.
		for (int i = 0; i < 4; i++) {
			ed.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? 0 : i == 3 ? 1 : 2, 250 - 50 * Math.min(i, 2), 50, 0));
		}
		// Five idle seconds let any scroll animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		int left = ed.getLeftScroll();
		assertTrue(left > 0);
		ed.draw(c);
		assertEquals(stroke, ((Paint) f.get(ed)).getStrokeWidth(), 0);
		// A tap after the drag must not scroll the view back to the caret.
		tap(150, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(left, ed.getLeftScroll());
	}

	@Test
	public void backspaceOverSelectionIsOwnUndoStep() {
		type("abc");
		// Shift+Left selects c and Backspace deletes it as its own undo step, so undo first
		// removes x, then restores c.
		key(KeyEvent.KEYCODE_DPAD_LEFT, SHIFT);
		key(KeyEvent.KEYCODE_DEL, 0);
		type("x");
		assertEquals("abx", ed.getText());
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals("ab", ed.getText());
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals("abc", ed.getText());
	}

	@Test
	public void indentsAndOutdentsSelectedLines() {
		show("a\nb\nc");
		ed.beginSelection();
		at(1, 1);
		ed.indentLines();
		assertEquals("\ta\n\tb\nc", ed.getText());
		ed.outdentLines();
		assertEquals("a\nb\nc", ed.getText());
	}

	@Test
	public void lineWrapShowsSameText() {
		// 50 characters repeated 40 times make one 2000-character line, followed by a short line.
		String text = "one two three four five six seven eight nine ten ".repeat(40) + "\nend";
		show(text);
		int rows = ed.getLinesCount();
		EditorActivity.getState().lineWrap = true;
		show(text);
		// Wrap splits the long line into more rows, yet getText joins them back to the same text;
		// turning wrap off restores the row count.
		assertTrue(ed.getLinesCount() > rows);
		assertEquals(text, ed.getText());
		EditorActivity.getState().lineWrap = false;
		show(text);
		assertEquals(rows, ed.getLinesCount());
		assertEquals(text, ed.getText());
	}

	@Test
	public void redoEnterAtEndOfWrappedLastLine() {
		EditorActivity.getState().lineWrap = true;
		show("one two three four five six seven eight nine ten ".repeat(8));
		// The caret goes to the end of the last row of the wrapped line.
		ed.setCurrentLine(ed.getLinesCount() - 1);
		ed.setCursorPos(ed.getCurrentLine().length());
		type("xyz");
		key(KeyEvent.KEYCODE_ENTER, 0);
		String typed = ed.getText();
		key(KeyEvent.KEYCODE_Z, CTRL);
		key(KeyEvent.KEYCODE_Y, CTRL);
		// Undo and then redo of the typing and the Enter must give the same text.
		assertEquals(typed, ed.getText());
	}

	/** Undo and redo in the last row of a wrapped last line, and redo of a join with wrap on. */
	@Test
	public void undoRedoInWrappedLastLine() {
		EditorActivity.getState().lineWrap = true;
		String text = "one two three four five six seven eight nine ten ".repeat(8);
		show(text);
		int last = ed.getLinesCount() - 1;
		// Column 3 of the last row, not of the whole line.
		at(last, 3);
		type("x");
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals(text, ed.getText());
		at(last, 3);
		key(KeyEvent.KEYCODE_DEL, 0);
		key(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals(text, ed.getText());
		// A join by backspace with wrap on; redo after undo must join the lines again.
		show("ab\ncd");
		at(1, 0);
		key(KeyEvent.KEYCODE_DEL, 0);
		key(KeyEvent.KEYCODE_Z, CTRL);
		key(KeyEvent.KEYCODE_Y, CTRL);
		assertEquals("abcd", ed.getText());
	}

	@Test
	public void pasteWithWrapLeavesCursorAfterWrappedLastLine() {
		EditorActivity.getState().lineWrap = true;
		// A short line and then a long one that wraps, pasted into an empty document.
		String text = "q\n" + "one two three four five six seven eight nine ten ".repeat(8);
		show("");
		((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
		key(KeyEvent.KEYCODE_V, CTRL);
		// The caret must end after the wrapped last line, so z lands at the very end.
		type("z");
		assertEquals(text + "z", ed.getText());
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one point, then idle so posted click work runs.
		ed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void cornerButtonsAnswerTouch() {
		// The corner buttons are 24 and 72 dp from the edges, and density turns dp into pixels.
		float d = ed.getResources().getDisplayMetrics().density;
		float w = ed.getWidth(), h = ed.getHeight();
		EditorActivity.getState().showPreview = true;
		EditorActivity.getState().showSwitch = true;
		// A second document makes index 1 current.
		a.newDocument();
		idle();
		assertEquals(1, EditorActivity.getState().getCurrentIndex());
		// The button 24 dp from the right and 72 dp from the bottom switches to the first
		// document.
		tap(w - 24 * d, h - 72 * d);
		assertEquals(0, EditorActivity.getState().getCurrentIndex());
		// The button 72 dp from the right near the bottom opens a dialog; the bottom-right one
		// opens the toolbar's overflow menu.
		tap(w - 72 * d, h - 24 * d);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		tap(w - 24 * d, h - 24 * d);
		assertTrue(toolbar(a.getWindow().getDecorView()).isOverflowMenuShowing());
	}

	private static Toolbar toolbar(View v) {
		// A depth-first search of the view tree for the first Toolbar, giving null when there is
		// none.
		if (v instanceof Toolbar) return (Toolbar) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
				if (t != null) return t;
			}
		}
		return null;
	}

	/** A redraw asks no new cookies and keeps the word under the cursor. */
	@Test
	@SuppressWarnings("unchecked")
	public void spellingSuggestionsReachView() throws Exception {
		EditorActivity.getState().highlightWords = true;
		show("helo world");
		Canvas c = new Canvas(Bitmap.createBitmap(Math.max(ed.getWidth(), 100), Math.max(ed.getHeight(), 100), Bitmap.Config.ARGB_8888));
		// The first draw sends the words for checking; the test relies on cookies 1 and 2 standing
		// for helo and world.
		ed.draw(c);
		Field f = SyntaxEditText.class.getDeclaredField("spellListener");
		f.setAccessible(true);
		SpellCheckerSession.SpellCheckerSessionListener l = (SpellCheckerSession.SpellCheckerSessionListener) f.get(ed);
		// The listener is called directly: cookie 1 looks like a typo with two suggestions, and
		// cookie 2 is in the dictionary.
		l.onGetSuggestions(new SuggestionsInfo[] {
			new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO, new String[] {"hello", "help"}, 1, 1),
			new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, new String[0], 2, 2)});
		f = SyntaxEditText.class.getDeclaredField("spellWords");
		f.setAccessible(true);
		Map<String, SpellWord> words = (Map<String, SpellWord>) f.get(ed);
		// A typo gets status 2 with its suggestions kept in order, and a dictionary word gets
		// status 1.
		assertEquals(2, words.get("helo").status);
		assertEquals("hello", words.get("helo").suggestions.get(0));
		assertEquals(1, words.get("world").status);
		// Drawing again must not add cookie entries, which stay at two.
		ed.draw(c);
		f = SyntaxEditText.class.getDeclaredField("cookieWords");
		f.setAccessible(true);
		assertEquals(2, ((Map) f.get(ed)).size());
		// The caret at column 0 sits on helo, so a word under the cursor is kept.
		f = SyntaxEditText.class.getDeclaredField("wordAtCursor");
		f.setAccessible(true);
		assertNotNull(f.get(ed));
	}

	@Test
	public void pasteWithoutTextTellsSo() {
		type("ab");
		// An empty clipboard leaves the text as it is.
		key(KeyEvent.KEYCODE_V, CTRL);
		assertEquals("ab", ed.getText());
		((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
			ClipData.newRawUri("picture", Uri.parse("content://x/1")));
		// A clip holding only a URI has no text, so nothing is pasted and the paste_err toast
		// shows.
		key(KeyEvent.KEYCODE_V, CTRL);
		assertEquals("ab", ed.getText());
		assertEquals(a.getString(R.string.paste_err), ShadowToast.getTextOfLatestToast());
	}
}
