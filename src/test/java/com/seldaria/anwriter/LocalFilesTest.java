/*
 * Drives the pro editor's local open, save-as, all-files and code page screens under Robolectric,
 * using the external storage directory as the file root. Each screen is started by the same
 * MainActivityPro call its menu uses, then rebuilt from the intent main asked for. When a screen
 * finishes, giveResult hands its result code and intent back to the caller, chaining all-files to
 * open to main where needed. The shared EditorActivity.state is cleared before each test so the
 * current document comes from a fresh start. Posted work is flushed with idle, and only the
 * all-files scan is polled.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldaria.anwriter.pro.AllFilesActivityPro;
import com.seldaria.anwriter.pro.CpActivityPro;
import com.seldaria.anwriter.pro.FilesOpenActivityPro;
import com.seldaria.anwriter.pro.FilesSaveActivityPro;
import com.seldaria.anwriter.pro.MainActivityPro;
import com.seldaria.anwriter.pro.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Local open / save as / all-files browser / code pages, started as MainActivityPro starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest
{
	/**
	 * Editor that every screen returns its result to; its current document is what most tests
	 * check.
	 */
	MainActivityPro main;
	/**
	 * Root of the emulated external storage; every test file is written under it.
	 */
	File root;

	@Before
	public void setUp()
	{
		// The editor state is reached through EditorActivity, not through main, so it is reset
		// here so that an earlier test's document never carries over.
		EditorActivity.state = null;
		main = Robolectric.buildActivity(MainActivityPro.class).setup().get();
		root = Environment.getExternalStorageDirectory();
		// Runs work that creating main posted to the main looper.
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File write(File file, byte[] data) throws Exception
	{
		// Makes missing parent folders, so nested names like docs/inner.txt can be written;
		// existing folders are left alone.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return(file);
	}

	/** Starts the screen that from asked for last with startActivityForResult. */
	static <T extends Activity> T started(Activity from, Class<T> cls)
	{
		// Takes the next started-for-result intent and checks that it targets cls before building
		// that screen.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return(Robolectric.buildActivity(cls, intent).setup().get());
	}

	/** Hands the result of screen to from, as the system does when screen finishes. */
	static void giveResult(Activity from, Activity screen)
	{
		// The screen must already have finished; its own intent is passed back so that Robolectric
		// matches the original request code.
		assertTrue(screen.isFinishing());
		ShadowActivity shadow = shadowOf(screen);
		shadowOf(from).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	static void tap(ListView list, String name)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Adapter items are java.io.File entries, matched by bare name.
			if (((File) list.getAdapter().getItem(i)).getName().equals(name))
			{
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		// Fails with the missing name instead of clicking nothing.
		throw new AssertionError(name + " not listed");
	}

	static boolean lists(ListView list, String name)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (((File) list.getAdapter().getItem(i)).getName().equals(name))
			{
				return(true);
			}
		}
		return(false);
	}

	static void select(Spinner spinner, String entry)
	{
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
		{
			// Spinner entries are compared to the string with equals.
			if (spinner.getAdapter().getItem(i).equals(entry))
			{
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError(entry + " not in spinner");
	}

	static String message(Dialog dialog)
	{
		// Reads the text of the dialog's standard message view.
		return(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	static EditText editText(View view)
	{
		if (view instanceof EditText)
		{
			return((EditText) view);
		}
		// The loop condition checks for a ViewGroup each round, so a leaf view that is not an
		// EditText gives null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return(found);
			}
		}
		return(null);
	}

	FilesOpenActivityPro openScreen()
	{
		main.openFileChooser();
		return(started(main, FilesOpenActivityPro.class));
	}

	FilesSaveActivityPro saveScreen(String text)
	{
		main.editor.setText(text);
		// Saving the current document under a new name starts the file save screen for a result.
		main.saveFileAs(EditorActivity.getState().getCurrentDocument());
		return(started(main, FilesSaveActivityPro.class));
	}

	@Test
	public void browseIntoFolderAndBackThenOpen() throws Exception
	{
		write(new File(root, "docs/inner.txt"), "inner".getBytes("UTF-8"));
		File top = write(new File(root, "top.txt"), "top text".getBytes("UTF-8"));
		FilesOpenActivityPro open = openScreen();
		ListView list = (ListView) open.findViewById(R.id.directoryListView);
		// Tapping a folder lists its contents, so inner.txt shows and top.txt does not.
		tap(list, "docs");
		assertTrue(lists(list, "inner.txt"));
		assertFalse(lists(list, "top.txt"));
		// The path spinner holds the root path; choosing it goes back up to root.
		select((Spinner) open.findViewById(R.id.pathSpinner), root.getPath());
		tap(list, "top.txt");
		// Tapping a file finishes the screen with its path, which main then opens.
		giveResult(main, open);
		Document doc = EditorActivity.getState().getCurrentDocument();
		assertEquals(top.getPath(), doc.getPath());
		assertEquals("top text", doc.getText());
	}

	@Test
	public void allFilesBrowserListsKnownExtensions() throws Exception
	{
		File page = write(new File(root, "a/b/page.html"), "<p>x</p>".getBytes("UTF-8"));
		write(new File(root, "a/data.bin"), new byte[] {1, 2});
		FilesOpenActivityPro open = openScreen();
		// The show-all menu item starts the all-files browser for a result.
		shadowOf(open).clickMenuItem(R.id.item_show_all);
		AllFilesActivityPro all = started(open, AllFilesActivityPro.class);
		ListView list = (ListView) all.findViewById(R.id.directoryListView);
		// The all-files scan fills the list asynchronously; polls up to 200 times 10 ms, about 2
		// seconds, until anything is listed.
		for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++)
		{
			Thread.sleep(10);
			idle();
		}
		// Only page.html, found two folders down, is listed; data.bin is left out by its
		// extension.
		assertEquals(1, list.getAdapter().getCount());
		tap(list, "page.html");
		// The choice travels back in two steps: all-files to open, then open to main.
		giveResult(open, all);
		giveResult(main, open);
		assertEquals(page.getPath(), EditorActivity.getState().getCurrentDocument().getPath());
		assertEquals("<p>x</p>", EditorActivity.getState().getCurrentDocument().getText());
	}

	@Test
	public void codePageAppliesToOpenedFile() throws Exception
	{
		// In ISO-8859-1 é is one byte, so the text only reads back as "café" when that code page
		// is used.
		write(new File(root, "latin.txt"), "café".getBytes("ISO-8859-1"));
		FilesOpenActivityPro open = openScreen();
		Spinner encodings = (Spinner) open.findViewById(R.id.encodingSpinner);
		// The last encoding entry starts the code page screen instead of choosing an encoding.
		encodings.setSelection(encodings.getAdapter().getCount() - 1);
		idle();
		CpActivityPro codePages = started(open, CpActivityPro.class);
		ListView list = (ListView) codePages.findViewById(R.id.codepagesListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Clicks the matching entry; the loop keeps going, but only one entry equals
			// ISO-8859-1.
			if (list.getAdapter().getItem(i).equals("ISO-8859-1"))
			{
				shadowOf(list).performItemClick(i);
			}
		}
		giveResult(open, codePages);
		// The chosen code page is now the spinner's selected item and applies to the next file
		// opened.
		assertEquals("ISO-8859-1", encodings.getSelectedItem());
		tap((ListView) open.findViewById(R.id.directoryListView), "latin.txt");
		giveResult(main, open);
		assertEquals("café", EditorActivity.getState().getCurrentDocument().getText());
	}

	@Test
	public void saveAsIntoFolderWithNewName() throws Exception
	{
		new File(root, "out").mkdirs();
		FilesSaveActivityPro save = saveScreen("saved text");
		tap((ListView) save.findViewById(R.id.directoryListView), "out");
		((EditText) save.findViewById(R.id.file_edit)).setText("new.txt");
		save.findViewById(R.id.saveButton).performClick();
		giveResult(main, save);
		File file = new File(root, "out/new.txt");
		assertEquals("saved text", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(file.getPath(), EditorActivity.getState().getCurrentDocument().getPath());
		assertEquals("new.txt", EditorActivity.getState().getCurrentDocument().getTitle());
		// Toast text is file_saved with surrounding spaces trimmed, one space, then the full path.
		assertEquals(main.getString(R.string.file_saved).trim() + " " + file.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void enterInNameFieldSavesOnce() throws Exception
	{
		FilesSaveActivityPro save = saveScreen("x");
		EditText name = save.findViewById(R.id.file_edit);
		name.setText("enter.txt");
		// Kept to prove that Enter shows no new dialog, neither an overwrite question nor an
		// error.
		Dialog before = ShadowDialog.getLatestDialog();
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(save.isFinishing());
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void saveAsStartsInDocumentFolder() throws Exception
	{
		File doc = write(new File(root, "a/b/doc.txt"), "x".getBytes("UTF-8"));
		// Opening a file makes it the current document, so save-as starts in its folder; paths are
		// compared in canonical form.
		main.openFile(doc.getPath(), "UTF-8");
		FilesSaveActivityPro save = saveScreen("x");
		assertEquals(doc.getParentFile().getCanonicalPath(), ((IntentKeys) save).currentPath);
		assertTrue(lists((ListView) save.findViewById(R.id.directoryListView), "doc.txt"));
	}

	@Test
	public void saveAsOntoExistingFileAsksAndNoKeepsIt() throws Exception
	{
		File file = write(new File(root, "keep.txt"), "old".getBytes("UTF-8"));
		FilesSaveActivityPro save = saveScreen("new text");
		((EditText) save.findViewById(R.id.file_edit)).setText("keep.txt");
		save.findViewById(R.id.saveButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(save.getString(R.string.overwrite_message), message(dialog));
		// No closes the question, keeps the screen open and leaves the existing file unchanged.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(save.isFinishing());
		assertEquals("old", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	void newFolder(FilesSaveActivityPro save, String name)
	{
		shadowOf(save).clickMenuItem(R.id.newDirectory);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's text field is found by searching its window's view tree.
		editText(dialog.getWindow().getDecorView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void newFolderIsCreatedAndListedOrRefused()
	{
		FilesSaveActivityPro save = saveScreen("");
		newFolder(save, "made");
		assertTrue(new File(root, "made").isDirectory());
		assertTrue(lists((ListView) save.findViewById(R.id.directoryListView), "made"));
		// A second folder with the same name is refused with the file_create_dir_cant toast.
		newFolder(save, "made");
		assertEquals(save.getString(R.string.file_create_dir_cant), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forbiddenCharacterShowsError()
	{
		FilesSaveActivityPro save = saveScreen("");
		((EditText) save.findViewById(R.id.file_edit)).setText("a?b.txt");
		save.findViewById(R.id.saveButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(save.getString(R.string.wrong_symbol_message), message(dialog));
		assertFalse(save.isFinishing());
		assertFalse(new File(root, "a?b.txt").exists());
	}
}
