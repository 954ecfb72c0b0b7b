/*
 * Runs the editor's file, search, document, drawer, sharing, view-only and licence jobs through
 * MainActivityPro under Robolectric, driving it with key events, menu items and button clicks.
 * Each test clears the static editor state and the view-only flag before building the activity,
 * then idles the main looper. Text typed into the view reaches the current Document only after
 * saveEditorState, so tests call it before reading the document.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;

import com.seldaria.anwriter.pro.MainActivityPro;
import com.seldaria.anwriter.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's jobs through MainActivityPro as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorCoreTest {

	private ActivityController<MainActivityPro> controller;
	private MainActivityPro a;

	@Before
	public void start() {
		// Static fields outlive one test in the same process, so they are cleared before each
		// activity is built.
		EditorActivity.state = null;
		EditorSettings.viewOnlyMode = false;
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(MainActivityPro.class).setup();
		a = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(String s) {
		for (char c : s.toCharArray()) {
			// Only lowercase a to z map correctly, as KEYCODE_A to KEYCODE_Z are consecutive: 'c'
			// gives KEYCODE_A + 2, which is KEYCODE_C.
			int code = KeyEvent.KEYCODE_A + (c - 'a');
			a.editor.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
	}

	private void ctrl(int code) {
		// Both Ctrl meta bits are set, as a left Ctrl key reports them, so the editor sees a Ctrl
		// shortcut.
		a.editor.onKeyDown(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
	}

	private Document doc() {
		return EditorActivity.getState().getCurrentDocument();
	}

	private File file(String name, byte[] content) throws Exception {
		// Raw bytes let a test fix the charset and line endings; the file goes into the state's
		// last directory, created if absent.
		File f = new File(EditorActivity.getState().getLastDir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	@Test
	public void newDocumentTakesTyping() {
		ctrl(KeyEvent.KEYCODE_N);
		// Ctrl+N adds a second document to the one open at start, and the title names it new2.txt.
		assertEquals(2, EditorActivity.getState().getDocuments().size());
		assertEquals("new2.txt", a.getTitle().toString());
		type("abc");
		// Copies the view's text into the current document; without it the document would not yet
		// hold the typed text.
		a.saveEditorState();
		assertEquals("abc", doc().getText());
		assertFalse(doc().isSaved());
	}

	@Test
	public void saveWritesCharsetAndLineEnding() throws Exception {
		// The é is one byte in ISO-8859-1 and the file uses CRLF, so the saved bytes show whether
		// both charset and line ending are kept.
		File f = file("latin.txt", "caf\u00e9\r\nbar".getBytes("ISO-8859-1"));
		a.openFile(f.getPath(), "ISO-8859-1");
		// CRLF is folded to LF so the check holds whichever line break the editor keeps in memory.
		assertEquals("caf\u00e9\nbar", a.editor.getText().replace("\r\n", "\n"));
		a.editor.setCursorPos(0);
		type("x");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.saveItem));
		// The menu save writes back with the charset and CRLF the file was opened with, and marks
		// the document saved.
		assertArrayEquals("xcaf\u00e9\r\nbar".getBytes("ISO-8859-1"), Files.readAllBytes(f.toPath()));
		assertTrue(doc().isSaved());
		type("y");
		// Ctrl+S saves the same way as the menu item.
		ctrl(KeyEvent.KEYCODE_S);
		assertArrayEquals("xycaf\u00e9\r\nbar".getBytes("ISO-8859-1"), Files.readAllBytes(f.toPath()));
	}

	@Test
	public void findNextAndReplaceAll() throws Exception {
		a.openFile(file("find.txt", "one two\ntwo one".getBytes("UTF-8")).getPath(), "UTF-8");
		a.searchEditText.setText("two");
		a.findViewById(R.id.findButton).performClick();
		assertEquals(0, a.editor.getStartSelLine());
		assertEquals(4, a.editor.getStartSelPos());
		assertEquals(7, a.editor.getCursorPos());
		a.findViewById(R.id.findButton).performClick();
		assertEquals(1, a.editor.getCurrentLineNum());
		assertEquals(3, a.editor.getCursorPos());
		a.replaceEditText.setText("2");
		a.findViewById(R.id.replaceButton).performClick();
		// Replace swaps only the current match, and the caret lands after "2", at column 1.
		assertEquals("one two\n2 one", a.editor.getText().replace("\r\n", "\n"));
		assertEquals(1, a.editor.getCursorPos());
		a.findViewById(R.id.replaceAllButton).performClick();
		assertEquals("one 2\n2 one", a.editor.getText().replace("\r\n", "\n"));
		// Replace all changed the one "two" left, and a single undo takes back the replace all but
		// not the earlier replace.
		a.editor.undo();
		assertEquals("one two\n2 one", a.editor.getText().replace("\r\n", "\n"));
	}

	@Test
	public void drawerButtonOpensDrawerListingDocuments() {
		ctrl(KeyEvent.KEYCODE_N);
		// The new document leaves no view focused.
		assertNull(a.getCurrentFocus());
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The drawer slides in as frames are drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// The drawer slides in, so up to 100 frames of 16 ms are idled and drawn until it reports
		// open.
		for (int i = 0; i < 100 && !a.drawerLayout.isDrawerOpen(GravityCompat.START); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			a.getWindow().getDecorView().draw(canvas);
		}
		assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
		// One row per open document, so two.
		assertEquals(2, a.getMenuList().getAdapter().getCount());
	}

	@Test
	public void emptySearchIsRefused() {
		a.searchEditText.setText("");
		a.findViewById(R.id.findButton).performClick();
		assertEquals(a.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchAndCloseDocuments() {
		type("first");
		ctrl(KeyEvent.KEYCODE_N);
		type("second");
		// Row 0 of the drawer list switches back to the first document, while the second keeps its
		// typed text in the state.
		a.getMenuList().performItemClick(null, 0, 0);
		assertEquals("first", a.editor.getText());
		assertEquals("second", EditorActivity.getState().getDocuments().get(1).getText());
		// Ctrl+W closes the current, first document; the editor shows the one left, which keeps
		// its title new2.txt.
		ctrl(KeyEvent.KEYCODE_W);
		assertEquals(1, EditorActivity.getState().getDocuments().size());
		assertEquals("second", a.editor.getText());
		assertEquals("new2.txt", a.getTitle().toString());
	}

	@Test
	public void documentsComeBackAfterRecreateAndRestart() {
		type("kept");
		ctrl(KeyEvent.KEYCODE_N);
		type("too");
		// Recreating the activity keeps the current document in the view.
		controller.recreate();
		a = controller.get();
		assertEquals("too", a.editor.getText());
		// A full teardown with the static state cleared makes the new activity load the documents
		// again, with both texts and the second one current.
		controller.pause().stop().destroy();
		EditorActivity.state = null;
		a = Robolectric.buildActivity(MainActivityPro.class).setup().get();
		assertEquals(2, EditorActivity.getState().getDocuments().size());
		assertEquals("kept", EditorActivity.getState().getDocuments().get(0).getText());
		assertEquals("too", a.editor.getText());
	}

	@Test
	public void sendOffersChooserOnlyForSavedDocument() throws Exception {
		// A new, unsaved document is refused with a toast asking to save first.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.sendToItem));
		assertEquals(a.getString(R.string.send_save), ShadowToast.getTextOfLatestToast());
		a.openFile(file("send.txt", "hi".getBytes("UTF-8")).getPath(), "UTF-8");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.sendToItem));
		// For a saved file, a chooser wraps an ACTION_SEND whose stream URI ends in the file's
		// name.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("send.txt", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
	}

	@Test
	public void viewOnlyModeRefusesTapsUntilLeft() {
		a.editViewButton.performClick();
		assertTrue(EditorSettings.viewOnlyMode);
		long t = SystemClock.uptimeMillis();
		// In view-only mode a touch down is not consumed.
		assertFalse(a.editor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		// Lifting a finger on the completions view brings up a dialog; its positive button leaves
		// view-only mode and the button's drawable becomes ic_mode_edit_cross2.
		a.completionsView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(EditorSettings.viewOnlyMode);
		assertEquals(R.drawable.ic_mode_edit_cross2, shadowOf(a.editViewButton.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void refusedLicenceShowsDialogAndContinueGoesOn() {
		// Launch shows a licence dialog fragment tagged LicDialog; its positive button dismisses
		// it, after which typing reaches the document.
		DialogFragment lic = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("LicDialog");
		assertNotNull(lic);
		((android.app.AlertDialog) lic.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		type("go");
		a.saveEditorState();
		assertEquals("go", doc().getText());
	}
}
