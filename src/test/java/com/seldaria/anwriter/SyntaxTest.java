/*
 * Opens files of several types in MainActivityPro's editor and checks the SyntaxParser held by the
 * current document. It checks that each token's spans carry the colour set for its element and
 * that plain text gets none. It also checks that tag completion, tag closing and menu insertion
 * edit the text, that each syntax file parses, and that a syntax resource which cannot be parsed
 * leaves the document plain and logs an error. The AsyncTask executor is swapped for a direct
 * runner before each test and reset after it, so highlighting runs during openFile and an idle of
 * the main looper delivers its result.
 */
package com.seldaria.anwriter;

import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.seldaria.anwriter.pro.MainActivityPro;
import com.seldaria.anwriter.regex.LookupResult;
import com.seldaria.anwriter.regex.SyntaxParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Highlighting, completion and insertions of the syntax files, through MainActivityPro's editor.
 */
@RunWith(RobolectricTestRunner.class)
public class SyntaxTest {

	private MainActivityPro a;

	@Before
	public void start() {
		// The highlight task runs at once on the test thread; its result is posted to the UI thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		EditorActivity.state = null;
		// View-only mode is a static flag; it is cleared so the editing tests can change the text.
		EditorSettings.viewOnlyMode = false;
		a = Robolectric.buildActivity(MainActivityPro.class).setup().get();
		idle();
	}

	@After
	public void end() {
		// Restores the normal executor so later test classes are not left with the direct one.
		ShadowPausedAsyncTask.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SyntaxParser open(String name, String text) throws Exception {
		File f = new File(EditorActivity.getState().getLastDir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		a.openFile(f.getPath(), "UTF-8");
		idle();
		// The document's textBuffer is the parser holding the tokens found for the opened text.
		return EditorActivity.getState().getCurrentDocument().textBuffer;
	}

	private void key(int code, int meta) {
		// A down event only, carrying the given meta state such as Shift.
		a.editor.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
	}

	/**
	 * Every token has a span in its element's colour of this file type; returns the elements seen.
	 */
	private Set<String> coloured(SyntaxParser p, int type) {
		Set<String> seen = new HashSet<String>();
		List tokens = p.getTokens();
		for (int i = 0; i < tokens.size(); i++) {
			LookupResult t = (LookupResult) tokens.get(i);
			// The element id comes from the rule's label and indexes this file type's colour
			// array.
			int color = a.getColors(type)[a.getElementIds().get(t.rule.label)];
			assertEquals(t.rule.label, color, t.beginSpan.color());
			// Only tokens with an end part, where endLength is above 0, have an end span to check.
			if (t.endLength > 0) {
				assertEquals(color, t.endSpan.color());
			}
			seen.add(t.rule.label);
		}
		return seen;
	}

	@Test
	public void htmlGetsSpansInTheirColours() throws Exception {
		// The text is a comment, a newline, and then an anchor with an attribute and a string.
		SyntaxParser p = open("page.html", "<!-- c -->\n<a href=\"x.html\">link</a>");
		// Syntax index 1 is HTML, picked from the .html name.
		assertEquals(1, p.syntaxIndex);
		Set<String> seen = coloured(p, 1);
		assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("comment", "tag", "attribute", "string", "endtag")));
		LookupResult tag = (LookupResult) p.getTokens().get(1);
		assertEquals("a", tag.word);
		// The comment "<!-- c -->" is 10 characters and the newline makes 11, so the a tag's span
		// starts at offset 11.
		assertEquals(11, tag.beginSpan.start());
		// The tag token covers the whole opening tag, 17 characters.
		assertEquals("<a href=\"x.html\">".length(), tag.length);
	}

	@Test
	public void cssAndJsGetSpansInTheirColours() throws Exception {
		// File type 3 is CSS here; the comment, selector, properties, quoted brace and 5px give
		// each listed element at least one token.
		Set<String> css = coloured(open("style.css", "/* c */ p { color: red; content: \"}\"; width: 5px; }"), 3);
		assertTrue(css.toString(), css.containsAll(java.util.Arrays.asList("comment", "symbol", "keyword", "string", "number")));
		// File type 4 is JavaScript here; the string holding // must not become a comment.
		Set<String> js = coloured(open("code.js", "// c\nvar s = \"//\"; if (s) { return 2; }"), 4);
		assertTrue(js.toString(), js.containsAll(java.util.Arrays.asList("comment", "keyword", "string", "number")));
	}

	@Test
	public void textGetsNoSpans() throws Exception {
		// Markup and keywords in a .txt file give syntax index 0 and no tokens.
		SyntaxParser p = open("notes.txt", "<a href=\"x\"> // if \"s\"");
		assertEquals(0, p.syntaxIndex);
		assertEquals(0, p.getTokens().size());
	}

	@Test
	public void typedTagStartIsCompleted() throws Exception {
		open("complete.html", "");
		// Text is committed through an input connection, as a soft keyboard would send it.
		a.editor.onCreateInputConnection(new EditorInfo()).commitText("<di", 1);
		idle();
		key(KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
		assertEquals("<div></div>", a.editor.getText());
		// Shift+Tab completes "<di" to a div pair and leaves the cursor at 5, between the two
		// tags.
		assertEquals(5, a.editor.getCursorPos());
	}

	@Test
	public void slashAfterLessThanClosesTheOpenTag() throws Exception {
		open("close.html", "<ul>\n<br>");
		a.editor.setCurrentLine(1);
		a.editor.setCursorPos(4);
		a.editor.onCreateInputConnection(new EditorInfo()).commitText("<", 1);
		idle();
		// Typing "/" right after "<" closes ul, the open tag, and skips br, which takes no closing
		// tag.
		a.editor.onCreateInputConnection(new EditorInfo()).commitText("/", 1);
		idle();
		assertEquals("<ul>\n<br></ul>", a.editor.getText());
	}

	@Test
	public void menuInsertionWrapsSelection() throws Exception {
		open("wrap.html", "word");
		a.editor.setCursorPos(0);
		a.editor.beginSelection();
		a.editor.setCursorPos(4);
		// With "word" selected, Shift+Tab followed by Enter wraps the selection in b tags.
		key(KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
		key(KeyEvent.KEYCODE_ENTER, 0);
		assertEquals("<b>word</b>", a.editor.getText());
	}

	@Test
	public void everySyntaxFileParses() {
		String[][] extensions = a.getSyntaxExtensions();
		// Index 0 is skipped: plain text gets that index and has no syntax file.
		for (int i = 1; i < extensions.length; i++) {
			// The parser chooses the syntax from the extension of the name alone, so the name need
			// not exist.
			SyntaxParser p = new SyntaxParser(a, "file." + extensions[i][0]);
			assertEquals(i, p.syntaxIndex);
			assertTrue(extensions[i][0], p.syntaxElements.size() > 0 && p.insertions.size() > 0);
		}
	}

	@Test
	public void brokenSyntaxLeavesDocumentPlainAndLogs() throws Exception {
		// The test writes into the array getSyntaxResources returns, and the finally block
		// restores it so the swap cannot outlive this test.
		int[] ids = a.getSyntaxResources();
		int html = ids[1];
		// A picture is no JSON: the html syntax fails to parse.
		ids[1] = com.seldaria.anwriter.pro.R.drawable.ic_action_play;
		try {
			SyntaxParser p = open("broken.html", "<a href=\"x\">");
			assertEquals(0, p.syntaxElements.size());
			assertEquals(0, p.getTokens().size());
		} finally {
			ids[1] = html;
		}
		// The last log under the aWriter tag must be the error from reading the syntax file.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("aWriter");
		assertTrue(logs.get(logs.size() - 1).msg.startsWith("Error reading json!"));
		assertEquals(Log.ERROR, logs.get(logs.size() - 1).type);
	}
}
