/*
 * Drives MainActivityPro under Robolectric to check the HTML preview with its console, and the
 * help pager. Each test starts from a fresh main activity and a cleared EditorActivity.state. It
 * writes files into the state's last directory and opens them with openFile. It then builds by
 * hand whatever activity the editor asked to start, because Robolectric only records started
 * intents. The main looper is idled after each step that posts work, and the results are read from
 * the WebView shadows: the last data load for the preview, and the last loaded asset URL and page
 * label for help.
 */
package com.seldaria.anwriter;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.seldaria.anwriter.pro.HelpActivityPro;
import com.seldaria.anwriter.pro.MainActivityPro;
import com.seldaria.anwriter.pro.PreviewHTMLActivityPro;
import com.seldaria.anwriter.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTML preview with its console, and the help pages, started as MainActivityPro starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewHelpTest {

	/**
	 * The editor activity under test, rebuilt before each test.
	 */
	private MainActivityPro a;

	@Before
	public void start() {
		// Clearing the static state makes getState build a new one, so documents and settings
		// opened by an earlier test do not carry into this one.
		EditorActivity.state = null;
		a = Robolectric.buildActivity(MainActivityPro.class).setup().get();
		idle();
	}

	private static void idle() {
		// Runs every task queued on the paused main looper; without it posted work such as dialogs
		// and activity starts would not have happened yet when the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes text to name in the state's last directory, opens it in the editor and returns that
	 * directory with a trailing slash, the form the preview's base URL is compared against.
	 */
	private String open(String name, String text) throws Exception {
		File f = new File(EditorActivity.getState().getLastDir(), name);
		f.getParentFile().mkdirs();
		// The file is written and opened as ISO-8859-1, so the test can check that the preview
		// receives the document's encoding rather than a fixed one.
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		a.openFile(f.getPath(), "ISO-8859-1");
		return f.getParent() + "/";
	}

	/** Taps the editor's preview (play) button, the 48 dp square left of the menu button. */
	private void tapPreviewButton() {
		float d = a.getResources().getDisplayMetrics().density;
		// 72 dp from the right and 24 dp from the bottom is the centre of the 48 dp square lying
		// left of a 48 dp menu square; at density 2.0 that is 144 px from the right edge and 48 px
		// up from the bottom.
		float x = a.editor.getWidth() - 72 * d, y = a.editor.getHeight() - 24 * d;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time form a tap, sent straight to the editor's
		// onTouchEvent.
		a.editor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.editor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Starts the preview screen the editor asked for and returns its page load. */
	private PreviewHTMLActivityPro startPreview() {
		// getNextStartedActivity removes the recorded intent from the shadow's queue, so each
		// start can be read only once.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PreviewHTMLActivityPro.class.getName(), i.getComponent().getClassName());
		// Building from the very intent the editor sent lets the preview read the extras the
		// editor put there.
		return Robolectric.buildActivity(PreviewHTMLActivityPro.class, i).setup().get();
	}

	private static ShadowWebView.LoadDataWithBaseURL page(PreviewHTMLActivityPro p) {
		// The arguments of the last loadDataWithBaseURL call on the preview's WebView: data, base
		// URL and encoding.
		return shadowOf((WebView) p.findViewById(R.id.previewhtmlWebView)).getLastLoadDataWithBaseURL();
	}

	@Test
	public void previewShowsEditedTextAndConsoleMessages() throws Exception {
		String dir = open("page.html", "<script>console.log(\"x\")</script>");
		// The expected data shows the typed letter in front of the file's text, so the preview
		// receives the editor's buffer, not the bytes on disk.
		a.editor.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		tapPreviewButton();
		PreviewHTMLActivityPro p = startPreview();
		ShadowWebView.LoadDataWithBaseURL l = page(p);
		assertEquals("b<script>console.log(\"x\")</script>", l.data);
		// The base URL is the document's directory, so relative links in the page resolve next to
		// the file.
		assertEquals("file://" + dir, l.baseUrl);
		assertEquals("ISO-8859-1", l.encoding);
		// Robolectric runs no JavaScript: the page's console.log("x") is handed to the WebView's client.
		WebView w = p.findViewById(R.id.previewhtmlWebView);
		assertTrue(w.getSettings().getJavaScriptEnabled());
		assertFalse(w.getSettings().getAllowUniversalAccessFromFileURLs());
		shadowOf(w).getWebChromeClient().onConsoleMessage(new ConsoleMessage("x", "file://" + dir, 1, ConsoleMessage.MessageLevel.LOG));
		p.onOptionsItemSelected(new RoboMenuItem(R.id.console_item));
		idle();
		// The console dialog is taken as the first fragment in the manager, which holds while the
		// preview adds no other fragment before it.
		DialogFragment console = (DialogFragment) p.getSupportFragmentManager().getFragments().get(0);
		// The label is the console_items string with the message count, here 1, appended.
		assertEquals(p.getString(R.string.console_items) + 1,
			((TextView) console.getDialog().findViewById(R.id.webconsoleItems)).getText().toString());
		ListView list = console.getDialog().findViewById(R.id.webconsoleListView);
		// Each list entry begins with the message text and a newline; what follows is not checked.
		assertTrue(((String) list.getAdapter().getItem(0)).startsWith("x\n"));
		p.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Up in the action bar finishes the preview.
		assertTrue(p.isFinishing());
	}

	@Test
	public void chooserPreviewsThePickedHtmlDocument() throws Exception {
		open("notes.txt", "plain");
		// Four documents are opened and only two of them are HTML; the chooser lists those two,
		// with b.html at index 1.
		open("a.html", "<p>a</p>");
		open("b.html", "<p>b</p>");
		open("readme.txt", "text");
		// The current document, readme.txt, is not HTML, so the tap brings up an AlertDialog of
		// the open HTML documents instead of starting the preview.
		tapPreviewButton();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = chooser.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("b.html", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		idle();
		// Picking an entry makes it the current document before the preview is started.
		assertEquals("b.html", EditorActivity.getState().getCurrentDocument().getFileName());
		assertEquals("<p>b</p>", page(startPreview()).data);
	}

	@Test
	public void helpPagesStepForwardAndBack() {
		a.openHelp();
		Intent i = shadowOf(a).getNextStartedActivity();
		HelpActivityPro h = Robolectric.buildActivity(HelpActivityPro.class, i).setup().get();
		TextView label = h.findViewById(R.id.pagesCountView);
		WebView web = h.findViewById(R.id.mainWebView);
		// The label shows page and total, 1 of 6, and page 1 loads the asset named by help_page_1.
		assertEquals("1/6", label.getText().toString());
		assertEquals("file:///android_asset/" + h.getString(R.string.help_page_1), shadowOf(web).getLastLoadedUrl());
		// Previous is disabled on the first page.
		assertFalse(h.findViewById(R.id.prevHelpButton).isEnabled());
		h.findViewById(R.id.nextHelpButton).performClick();
		assertEquals("2/6", label.getText().toString());
		assertEquals("file:///android_asset/" + h.getString(R.string.help_page_2), shadowOf(web).getLastLoadedUrl());
		h.findViewById(R.id.prevHelpButton).performClick();
		assertEquals("1/6", label.getText().toString());
		assertFalse(h.findViewById(R.id.prevHelpButton).isEnabled());
	}

	@Test
	public void nextOnLastHelpPageDoesNothing() {
		a.openHelp();
		HelpActivityPro h = Robolectric.buildActivity(HelpActivityPro.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Five clicks move from page 1 to page 6.
		for (int n = 1; n < 6; n++) {
			h.findViewById(R.id.nextHelpButton).performClick();
		}
		assertFalse(h.findViewById(R.id.nextHelpButton).isEnabled());
		// A click on Next sent straight to the activity's handler on the last page must leave the
		// label and the loaded URL on page 6.
		h.onClick(h.findViewById(R.id.nextHelpButton));
		assertEquals("6/6", ((TextView) h.findViewById(R.id.pagesCountView)).getText().toString());
		assertEquals("file:///android_asset/" + h.getString(R.string.help_page_6),
			shadowOf((WebView) h.findViewById(R.id.mainWebView)).getLastLoadedUrl());
	}
}
