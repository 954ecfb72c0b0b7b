/*
 * Drives the pro editor's FTP open and save screens through Robolectric against a real Apache
 * FtpServer on the loopback address, whose single user has a temporary folder holding a.txt and
 * sub/inner.txt as home. Each test clicks a MainActivityPro menu item, checks the request code and
 * target class, rebuilds that screen from the same intent, fills its login fragment and waits
 * until a listing is visible. The screens work off the main thread, so waiting sleeps and idles
 * the main looper in turns. A Ftplet counts STOR commands in stores and drops the connection once
 * on the command named in dropOn, which a test sets just before the action it wants to fail.
 */
package com.seldaria.anwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.seldaria.anwriter.pro.FTPOpenActivityPro;
import com.seldaria.anwriter.pro.FTPSaveActivityPro;
import com.seldaria.anwriter.pro.MainActivityPro;
import com.seldaria.anwriter.pro.R;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * FTP open and save, started from MainActivityPro's menu, against an Apache FtpServer on 127.0.0.1
 * over a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
	/**
	 * Gives each test a new folder and deletes it afterwards, so files uploaded by one test never
	 * show up in another's listing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Server user's home directory; write and read resolve names against it so tests can check
	 * uploads directly on disk.
	 */
	private File home;
	private FtpServer server;
	/**
	 * Real listening port, read after start because the listener asks for port 0 and the system
	 * picks a free one.
	 */
	private int port;
	private MainActivityPro main;
	/**
	 * Intent and request code that main last started for a result; kept so a finished screen's
	 * result can be handed back to main with that same intent.
	 */
	private ShadowActivity.IntentForResult started;
	/** The command that the server answers, once, by dropping the connection. */
	private volatile String dropOn;
	/**
	 * Atomic because server threads increment it while the test thread reads it; it counts STOR
	 * commands over all connections.
	 */
	private final AtomicInteger stores = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		home = tmp.newFolder("ftp");
		new File(home, "sub").mkdir();
		write("sub/inner.txt", "inner");
		write("a.txt", "hello\nworld\n");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// The write authority lets this user store files and make folders, which the upload and
		// new-folder tests need.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("drop", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				// Counted before the drop check, so a STOR that gets dropped is still counted.
				if (request.getCommand().equals("STOR")) {
					stores.incrementAndGet();
				}
				if (request.getCommand().equals(dropOn)) {
					// Cleared first so the drop happens only once; the retry or new login that
					// follows the failure is served normally.
					dropOn = null;
					// Closes the session instead of answering, so the client sees a lost
					// connection mid-request.
					return FtpletResult.DISCONNECT;
				}
				return FtpletResult.DEFAULT;
			}
		})));
		server = factory.createServer();
		server.start();
		// The listener is looked up by the name it was added under; only after start does it hold
		// the port the system chose.
		port = ((DefaultFtpServer) server).getListener("default").getPort();
		// Built only after the server is up; setup() takes the editor through create, start and
		// resume.
		main = Robolectric.buildActivity(MainActivityPro.class).setup().get();
	}

	@After
	public void stopServer() {
		// Stopping after each test frees the port and the server's threads.
		server.stop();
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(home, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(home, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the worker threads have posted what cond waits for. */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// At most 800 rounds of 25 ms, about 20 seconds; each idle runs whatever the worker
		// threads posted to the main looper so the views update.
		for (int i = 0; i < 800 && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A timeout fails the test here instead of returning as if the condition held.
		assertTrue(cond.getAsBoolean());
	}

	/** Fills the login dialog the screen shows and presses its Connect button. */
	private static FtpLoginDialog login(Activity a, String host, int port, String pass) {
		// The login fragment is added through the main looper, so it can only be found by its
		// "login" tag after idling.
		shadowOf(Looper.getMainLooper()).idle();
		FtpLoginDialog d = (FtpLoginDialog) a.getFragmentManager().findFragmentByTag("login");
		d.hostField.setText(host);
		d.portField.setText(String.valueOf(port));
		d.userField.setText("user");
		d.passField.setText(pass);
		d.dirField.setText("/");
		((android.app.AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return d;
	}

	private static void waitForList(FtpBaseActivity a) throws InterruptedException {
		// A listing counts as loaded when the list is visible and has an adapter, since it stays
		// hidden or empty while the request runs.
		waitFor(() -> a.fileListView.getVisibility() == View.VISIBLE && a.fileListView.getAdapter() != null);
	}

	private static String name(FtpBaseActivity a, int i) {
		// Adapter items are commons-net FTPFile entries, compared by their bare name.
		return ((FTPFile) a.fileListView.getAdapter().getItem(i)).getName();
	}

	private static int indexOf(FtpBaseActivity a, String name) {
		ListAdapter ad = a.fileListView.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (name(a, i).equals(name)) {
				return i;
			}
		}
		// -1 means not listed; tap would then click position -1.
		return -1;
	}

	private static void tap(FtpBaseActivity a, String name) {
		int i = indexOf(a, name);
		// A null view with id equal to the position still runs the list's item-click listener, as
		// a real tap would.
		a.fileListView.performItemClick(null, i, i);
	}

	/** Starts the screen the editor's menu item opens, as MainActivityPro starts it. */
	private <T extends Activity> T start(int itemId, int requestCode, Class<T> screen) {
		shadowOf(main).clickMenuItem(itemId);
		started = shadowOf(main).getNextStartedActivityForResult();
		// Open uses request code 6 and save uses 5; building the screen from started.intent keeps
		// any extras main put there.
		assertEquals(requestCode, started.requestCode);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** The FTP open screen, logged in and listed. */
	private FtpOpenFileActivity openScreen() throws InterruptedException {
		FtpOpenFileActivity a = start(R.id.ftpOpenItem, 6, FTPOpenActivityPro.class);
		login(a, "127.0.0.1", port, "secret");
		waitForList(a);
		return a;
	}

	/** The FTP save screen for an active document holding text, logged in and listed. */
	private FtpSaveFileActivity saveScreen(String text) throws InterruptedException {
		// The save screen uploads the active document, so its text must be set before the screen
		// starts.
		main.editor.setText(text);
		FtpSaveFileActivity a = start(R.id.ftpSaveItem, 5, FTPSaveActivityPro.class);
		login(a, "127.0.0.1", port, "secret");
		waitForList(a);
		return a;
	}

	private static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void loginListsFoldersFirst() throws Exception {
		FtpOpenFileActivity a = openScreen();
		assertEquals("/", a.pathView.getText().toString());
		// Two entries with the folder first: sub, then a.txt, though a.txt would sort first by
		// name.
		assertEquals(2, a.fileListView.getAdapter().getCount());
		assertEquals("sub", name(a, 0));
		assertEquals("a.txt", name(a, 1));
	}

	@Test
	public void tapOnFolderListsIt() throws Exception {
		FtpOpenFileActivity a = openScreen();
		tap(a, "sub");
		waitFor(() -> "/sub".equals(a.pathView.getText().toString()) && a.fileListView.getVisibility() == View.VISIBLE);
		assertEquals("inner.txt", name(a, 0));
	}

	@Test
	public void downloadOpensInEditorInChosenCharset() throws Exception {
		// Written in ISO-8859-1, so é is a single byte that a UTF-8 read would not turn back into
		// "café".
		Files.write(new File(home, "latin.txt").toPath(), "caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
		FtpOpenFileActivity a = openScreen();
		// The last encoding entry makes the screen start a code page chooser; the test answers
		// that request itself with ISO-8859-1 instead of driving the chooser.
		a.encodingSpinner.setSelection(a.encodings.length - 1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(IntentKeys.ENCODING_KEY, "ISO-8859-1"));
		tap(a, "latin.txt");
		// A finished download ends the screen; its result is then passed to main by hand, which
		// loads the text into the editor.
		waitFor(a::isFinishing);
		shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Document doc = EditorActivity.getState().getCurrentDocument();
		assertEquals("latin.txt", doc.getFileName());
		assertEquals("caf\u00e9\n", main.editor.getText());
	}

	@Test
	public void saveUploadsUnderNewName() throws Exception {
		FtpSaveFileActivity a = saveScreen("<p>saved</p>\n");
		// The name field starts with the current document's file name.
		assertEquals(EditorActivity.getState().getCurrentDocument().getFileName(), a.fileEdit.getText().toString());
		tap(a, "sub");
		waitFor(() -> "/sub".equals(a.pathView.getText().toString()) && a.fileListView.getVisibility() == View.VISIBLE);
		a.fileEdit.setText("new.html");
		a.saveButton.performClick();
		// After the upload the screen shows an AlertDialog whose positive button finishes it with
		// RESULT_OK.
		waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("<p>saved</p>\n", read("sub/new.html"));
	}

	@Test
	public void enterInNameFieldUploadsOnce() throws Exception {
		FtpSaveFileActivity a = saveScreen("once");
		a.fileEdit.setText("enter.txt");
		// Both the key-down and key-up of Enter are sent, as a keyboard would, so a handler on
		// either one could start an upload.
		a.fileEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		a.fileEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
		// Extra 500 ms gives a second, unwanted upload time to reach the server before the STOR
		// count is checked.
		Thread.sleep(500);
		assertEquals("once", read("enter.txt"));
		assertEquals(1, stores.get());
	}

	/** A dropped connection during a listing, a download or an upload: the next request works. */
	@Test
	public void droppedConnectionIsClosedForTheNextRequest() throws Exception {
		FtpOpenFileActivity a = openScreen();
		// A failed download shows the ftp_error_write toast and leaves the list visible for
		// another try.
		String writeError = a.getString(R.string.ftp_error_write);
		dropOn = "RETR";
		tap(a, "a.txt");
		waitFor(() -> writeError.equals(ShadowToast.getTextOfLatestToast()) && a.fileListView.getVisibility() == View.VISIBLE);
		// A dropped LIST gives the connection error toast with the host appended and brings back
		// the login dialog, which is filled in again next.
		dropOn = "LIST";
		tap(a, "sub");
		String connectionError = a.getString(R.string.ftp_error_connection) + "127.0.0.1";
		waitFor(() -> connectionError.equals(ShadowToast.getTextOfLatestToast()));
		login(a, "127.0.0.1", port, "secret");
		waitForList(a);
		// A second screen, for saving, is started from main while the open screen is still alive;
		// its login must work after the earlier drops.
		FtpSaveFileActivity s = saveScreen("x");
		dropOn = "STOR";
		s.fileEdit.setText("new.txt");
		s.saveButton.performClick();
		waitFor(() -> writeError.equals(ShadowToast.getTextOfLatestToast()) && s.fileListView.getVisibility() == View.VISIBLE);
	}

	@Test
	public void saveOnExistingNameAsksToOverwrite() throws Exception {
		FtpSaveFileActivity a = saveScreen("replaced");
		a.fileEdit.setText("a.txt");
		a.saveButton.performClick();
		// The overwrite question appears straight from the click, before any upload, so a.txt
		// still holds its old text.
		AlertDialog ask = (AlertDialog) latestDialog();
		assertTrue(ask.isShowing());
		assertEquals("hello\nworld\n", read("a.txt"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A new dialog replacing ask signals that the overwrite upload has finished.
		waitFor(() -> latestDialog() != ask);
		assertEquals("replaced", read("a.txt"));
	}

	@Test
	public void newFolderIsMadeAndListed() throws Exception {
		FtpSaveFileActivity a = saveScreen("");
		shadowOf(a).clickMenuItem(R.id.newDirectory);
		AlertDialog d = (AlertDialog) latestDialog();
		EditText input = findEditText((ViewGroup) d.getWindow().getDecorView());
		input.setText("made");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new folder is expected at index 0, ahead of sub and a.txt, and the list must be
		// visible again after the refresh.
		waitFor(() -> a.fileListView.getVisibility() == View.VISIBLE && indexOf(a, "made") == 0);
		assertTrue(new File(home, "made").isDirectory());
	}

	private static EditText findEditText(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof EditText) {
				return (EditText) v;
			}
			// Depth-first search: the recursive call runs once to test the subtree and once more
			// to return what it found.
			if (v instanceof ViewGroup && findEditText((ViewGroup) v) != null) {
				return findEditText((ViewGroup) v);
			}
		}
		// Null when no EditText is found under g.
		return null;
	}

	@Test
	public void wrongPasswordShowsLoginErrorAndClearsIt() throws Exception {
		FtpOpenFileActivity a = start(R.id.ftpOpenItem, 6, FTPOpenActivityPro.class);
		FtpLoginDialog first = login(a, "127.0.0.1", port, "wrong");
		String error = a.getString(R.string.ftp_error_login);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		// After a rejected login a new fragment takes the "login" tag, with the password field
		// left empty.
		FtpLoginDialog again = (FtpLoginDialog) a.getFragmentManager().findFragmentByTag("login");
		assertTrue(again != first);
		assertEquals("", again.passField.getText().toString());
	}

	/** Cancel, then the back button, on the login dialog. */
	@Test
	public void cancelledLoginClosesTheScreen() throws Exception {
		// The first round presses Cancel and the second the back button; each starts a fresh
		// screen, and both must finish with RESULT_CANCELED.
		for (boolean back : new boolean[] {false, true}) {
			FtpOpenFileActivity a = start(R.id.ftpOpenItem, 6, FTPOpenActivityPro.class);
			shadowOf(Looper.getMainLooper()).idle();
			FtpLoginDialog d = (FtpLoginDialog) a.getFragmentManager().findFragmentByTag("login");
			if (back) {
				d.getDialog().onBackPressed();
			} else {
				((android.app.AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		}
	}

	@Test
	public void fileOverSizeLimitIsRefused() throws Exception {
		// One byte more than 4,000,000; the download is refused with the write-error toast and the
		// screen stays open.
		Files.write(new File(home, "big.bin").toPath(), new byte[4000001]);
		FtpOpenFileActivity a = openScreen();
		tap(a, "big.bin");
		String error = a.getString(R.string.ftp_error_write);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
	}
}
