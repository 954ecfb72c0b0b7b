/*
 * Drives the settings screen as MainActivityPro opens it for a result with request code 3, hands
 * the result back by hand, and checks what the editor and EditorActivity.state hold afterwards.
 * open and back bracket each change. open pauses main and builds SettingsActivityPro from the
 * recorded intent. back presses Up, delivers the result code and intent to main, destroys settings
 * and resumes main. Some tests rebuild main with the state cleared to see what survives a restart,
 * and some open a file, save it and read the bytes back. Colour rows are found by walking the
 * settings layout for a section title and the hex text of the current colour.
 */
package com.seldaria.anwriter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.seldaria.anwriter.editview.SyntaxEditText;
import com.seldaria.anwriter.editview.TextSpan;
import com.seldaria.anwriter.pro.CpActivityPro;
import com.seldaria.anwriter.pro.MainActivityPro;
import com.seldaria.anwriter.pro.R;
import com.seldaria.anwriter.pro.SettingsActivityPro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as MainActivityPro starts it (request 3), and what the editor does with
 * the settings on return.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A controller rather than an activity, so the tests can step the lifecycle: pause on open,
	 * resume after the result, destroy on restart.
	 */
	private ActivityController<MainActivityPro> main;
	private ActivityController<SettingsActivityPro> settings;
	/**
	 * The recorded start of the settings screen; back sends the result against this intent.
	 */
	private ShadowActivity.IntentForResult request;

	@Before
	public void start() {
		EditorActivity.state = null;
		main = Robolectric.buildActivity(MainActivityPro.class).setup();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SettingsActivityPro open() {
		main.get().openSettings();
		// Main is paused here so that back can resume it after the result arrives, the same order
		// as a real screen switch.
		main.pause();
		request = shadowOf(main.get()).getNextStartedActivityForResult();
		// 3 is the request code the main activity uses for settings; other request codes would
		// send the result down a different path.
		assertEquals(3, request.requestCode);
		settings = Robolectric.buildActivity(SettingsActivityPro.class, request.intent).setup();
		idle();
		return settings.get();
	}

	/** Up in the action bar, then the editor gets the result. */
	private void back() {
		SettingsActivityPro s = settings.get();
		s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settings.pause();
		// receiveResult finds the request by its intent and calls main's onActivityResult with the
		// code and data that settings set when Up finished it.
		shadowOf(main.get()).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		// Settings is torn down and the looper idled before main resumes, so work posted while
		// handling the result, such as recreating main, has run first.
		settings.stop().destroy();
		idle();
		main.resume();
		idle();
	}

	/**
	 * Depth-first search of v and its descendants for the first TextView whose text equals text
	 * exactly; returns null when there is none.
	 */
	private static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		// The instanceof test sits in the loop condition, so a leaf view ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** The colour row of token colour `key` in the section of file type `type`, shown with its Show button. */
	private static TextView colourView(SettingsActivityPro s, int type, int key) {
		// The layout is read as a flat list in which each section title is followed by its section
		// and then by its Show button.
		ViewGroup all = (ViewGroup) s.findViewById(R.id.settingsproLinearLayout);
		TextView title = find(all, s.getString(EditorActivity.getState().getTitleResIds()[type]));
		int i = all.indexOfChild(title);
		// Clicking the Show button at title + 2 makes the section at title + 1 visible, which the
		// next assert checks.
		all.getChildAt(i + 2).performClick();
		ViewGroup section = (ViewGroup) all.getChildAt(i + 1);
		assertEquals(View.VISIBLE, section.getVisibility());
		// Integer.toHexString gives lowercase digits with no prefix, so 0xFF00AA00 becomes
		// ff00aa00; the row must show that exact text or find returns null.
		return find(section, Integer.toHexString(EditorActivity.getState().getTokenColorMaps()[type].get(key)));
	}

	private File file(String name, String text) throws Exception {
		// Writes a UTF-8 file into the state's last directory without opening it.
		File f = new File(EditorActivity.getState().getLastDir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void fontSizeUsedByEditorAndKeptAfterRestart() {
		((EditText) open().findViewById(R.id.settingsFontSizeEditText)).setText("20");
		back();
		// The editor's private textSize field is read by reflection to see the size actually used.
		assertEquals(20, (int) ReflectionHelpers.<Integer>getField(main.get().editor, "textSize"));
		main.pause().stop().destroy();
		// With the state cleared and main rebuilt, a size of 20 can only come from what the
		// settings stored, not from the old state object.
		EditorActivity.state = null;
		main = Robolectric.buildActivity(MainActivityPro.class).setup();
		assertEquals(20, EditorActivity.getState().getFontSize());
		assertEquals(20, (int) ReflectionHelpers.<Integer>getField(main.get().editor, "textSize"));
	}

	@Test
	public void fontSizeOutOfRangeRefused() {
		((EditText) open().findViewById(R.id.settingsFontSizeEditText)).setText("99");
		back();
		// 99 is above the maximum of 50, so a toast names both limits and the font size stays at
		// 14.
		assertEquals("Minimum font size: 7\nWrong font size. Maximum: 50", ShadowToast.getTextOfLatestToast());
		assertEquals(14, EditorActivity.getState().getFontSize());
	}

	@Test
	public void codePageAddedThroughChooserAndSelected() {
		SettingsActivityPro s = open();
		Spinner spinner = (Spinner) s.findViewById(R.id.settingsCodepageSpinner);
		// The last spinner entry does not select a code page; it starts the code page chooser for
		// a result.
		spinner.setSelection(spinner.getCount() - 1);
		idle();
		ShadowActivity.IntentForResult chooser = shadowOf(s).getNextStartedActivityForResult();
		// The chooser is built from a copy of the recorded intent.
		CpActivityPro cp = Robolectric.buildActivity(CpActivityPro.class, new Intent(chooser.intent)).setup().get();
		ListView list = (ListView) cp.findViewById(R.id.codepagesListView);
		// The position of ISO-8859-2 in the chooser's adapter; clicking that row sets the
		// chooser's result.
		int pos = ((ArrayAdapter<String>) list.getAdapter()).getPosition("ISO-8859-2");
		list.performItemClick(null, pos, pos);
		shadowOf(s).receiveResult(chooser.intent, shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());
		idle();
		assertEquals("ISO-8859-2", spinner.getSelectedItem());
		// After the result the spinner holds three entries and shows the added one.
		assertEquals(3, spinner.getCount());
		back();
		assertEquals("ISO-8859-2", EditorActivity.getState().getCharset());
		// The added code page is put first in the state's list of charsets.
		assertEquals("ISO-8859-2", EditorActivity.getState().getCharsets()[0]);
	}

	@Test
	public void crlfLineEndingWrittenOnSave() throws Exception {
		((Spinner) open().findViewById(R.id.settingsLineEndSpinner)).setSelection(1);
		// Idling lets the spinner's selection callback run before back reads the setting.
		idle();
		back();
		// The file is written with a bare newline; the save must write it back with CRLF.
		File f = file("crlf.txt", "one\ntwo");
		main.get().openFile(f.getPath(), "UTF-8");
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.saveItem));
		assertEquals("one\r\ntwo", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	private int textColour() {
		// Reads the editor's private backgroundColor field by reflection; the theme test compares
		// it with rgb(20, 20, 20) in the light theme and white in the dark one.
		return ReflectionHelpers.<Integer>getField(main.get().editor, "backgroundColor");
	}

	/** The light theme's colours come at once, as after a fresh start; token colours stay. */
	@Test
	public void lightThemeRecreatesEditorLight() {
		// A copy of the HTML token colours is kept, so the later comparison is against the values
		// before the theme change even if getColors hands out the same array.
		int[] tokens = main.get().getColors(1).clone();
		((CheckBox) open().findViewById(R.id.settingsLightThemeCheckBox)).performClick();
		idle();
		// The click stores the theme in the state at once, before back delivers the result.
		assertTrue(EditorActivity.getState().lightTheme);
		MainActivityPro old = main.get();
		back();
		// Returning with a changed theme gives a new main activity instance, not the old one with
		// new colours.
		assertTrue(main.get() != old);
		TypedValue light = new TypedValue();
		main.get().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
		assertTrue(light.data != 0);
		assertEquals(Color.rgb(20, 20, 20), textColour());
		// The light theme selects the dark play icon.
		assertEquals(R.drawable.ic_action_play_dark, EditorActivity.getState().iconPlay);
		assertArrayEquals(tokens, main.get().getColors(1));
		((CheckBox) open().findViewById(R.id.settingsLightThemeCheckBox)).performClick();
		idle();
		back();
		// A second toggle returns to the dark theme: white from the editor field and black in the
		// state.
		assertEquals(Color.WHITE, textColour());
		assertEquals(Color.BLACK, EditorActivity.getState().colorBlack);
	}

	@Test
	public void lineWrapOnAndOffKeepsText() throws Exception {
		StringBuilder line = new StringBuilder();
		// One line of 100 copies of "word ", 500 characters, followed by a short second line.
		for (int i = 0; i < 100; i++) {
			line.append("word ");
		}
		String text = line + "\nsecond line";
		File f = file("long.txt", text);
		main.get().openFile(f.getPath(), "UTF-8");
		// Display rows before wrapping, compared with the counts after each toggle.
		int rows = main.get().editor.getTextLineNums().size();
		((CheckBox) open().findViewById(R.id.settingsLineWrapCheckBox)).performClick();
		back();
		assertTrue(EditorActivity.getState().lineWrap);
		// Wrapping the long line gives more display rows, while the text and the saved file stay
		// unchanged, so wrapping adds no line breaks.
		assertTrue(main.get().editor.getTextLineNums().size() > rows);
		assertEquals(text, main.get().editor.getText());
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.saveItem));
		assertEquals(text, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		((CheckBox) open().findViewById(R.id.settingsLineWrapCheckBox)).performClick();
		back();
		// Turning wrap off restores the original row count.
		assertEquals(rows, main.get().editor.getTextLineNums().size());
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.saveItem));
		assertEquals(text, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}

	/** Unticked, the default font: found proportional, taps land on measured widths, also after a tab. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void monospaceBoxChoosesFont() throws Exception {
		((CheckBox) open().findViewById(R.id.settingsMonotypeCheckBox)).performClick();
		back();
		// Unticking the monospace box sets proportionalFont in the state.
		assertTrue(EditorActivity.getState().proportionalFont);
		main.get().openFile(file("tab.txt", "\tiiiimm").getPath(), "UTF-8");
		SyntaxEditText ed = main.get().editor;
		// Drawing once into a bitmap runs the editor's draw path with native graphics before the
		// tap is mapped to an offset.
		ed.draw(new Canvas(Bitmap.createBitmap(ed.getWidth(), ed.getHeight(), Bitmap.Config.ARGB_8888)));
		TextPaint p = new TextPaint();
		p.setTypeface(Typeface.DEFAULT);
		// The test paint is given the editor's private pixel text size, so both measure with the
		// same font and size.
		p.setTextSize(ReflectionHelpers.<Integer>getField(ed, "pixelTextSize"));
		// The tab is measured as four spaces, and x lies half a pixel past "    iiii", so the tap
		// falls after the tab and four i's, at offset 5; a monospace reckoning would place narrow
		// i's differently.
		float x = ed.getLeftPadding() + p.measureText("    iiii") + 0.5f;
		long t = SystemClock.uptimeMillis();
		// A y of 5 px lies in the first line.
		ed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		ed.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals(5, ed.getCursorPos());
		main.pause().stop().destroy();
		// After a restart with the state cleared, the proportional setting is read back as stored.
		EditorActivity.state = null;
		main = Robolectric.buildActivity(MainActivityPro.class).setup();
		assertTrue(EditorActivity.getState().proportionalFont);
		((CheckBox) open().findViewById(R.id.settingsMonotypeCheckBox)).performClick();
		back();
		// Ticking the box again selects the monospace font.
		assertFalse(EditorActivity.getState().proportionalFont);
	}

	@Test
	public void tokenColourChangedDrawsHtmlTag() throws Exception {
		SettingsActivityPro s = open();
		// File type 1 is HTML; tag is the index of "tag" in the element names.
		int html = 1, tag = Arrays.asList(EditorSettings.elementNames).indexOf("tag");
		int old = EditorActivity.getState().getTokenColorMaps()[html].get(tag);
		AlertDialog dialog = pick(s, colourView(s, html, tag));
		SeekBar red = (SeekBar) dialog.findViewById(R.id.redSeekBar);
		// Red becomes 0x12, or 0x13 when it is already 0x12, so the value always changes.
		red.setProgress(red.getProgress() == 0x12 ? 0x13 : 0x12);
		// The expected colour is opaque, keeps the old green and blue, and takes the new red: with
		// old 0xFF3366CC and red 0x12 it is 0xFF1266CC.
		int picked = 0xFF000000 | (old & 0x00FFFF) | (red.getProgress() << 16);
		assertEquals(picked, ((TextView) dialog.findViewById(R.id.colorExampleTextView)).getCurrentTextColor());
		// The positive button applies the colour to the settings.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		back();
		assertEquals(picked, (int) EditorActivity.getState().getTokenColorMaps()[html].get(tag));
		main.get().openFile(file("page.html", "<p>hi</p>").getPath(), "UTF-8");
		idle();
		boolean drawn = false;
		// At least one span of the opened HTML must be drawn in the picked colour.
		for (TextSpan span : main.get().editor.getBlocks()) {
			drawn |= span.color() == picked;
		}
		assertTrue(drawn);
	}

	private AlertDialog pick(SettingsActivityPro s, TextView colour) {
		colour.performClick();
		idle();
		// The colour dialog fragment is added under an empty tag, which is how it is found here.
		return (AlertDialog) ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("")).getDialog();
	}

	/** Reset goes back to the colour the dialog opened with, which after an Apply is the applied one. */
	@Test
	public void resetRestoresColourDialogOpenedWith() {
		SettingsActivityPro s = open();
		// Element 1 of file type 1, HTML.
		int old = EditorActivity.getState().getTokenColorMaps()[1].get(1);
		TextView colour = colourView(s, 1, 1);
		AlertDialog dialog = pick(s, colour);
		// The mask keeps the low byte, the blue part, so applied is blue + 1 with wraparound: blue
		// 0xFF gives 0.
		int applied = (old + 1) & 0xFF;
		((SeekBar) dialog.findViewById(R.id.blueSeekBar)).setProgress(applied);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Reopening the dialog must show the applied blue.
		dialog = pick(s, colour);
		SeekBar blue = (SeekBar) dialog.findViewById(R.id.blueSeekBar);
		assertEquals(applied, blue.getProgress());
		blue.setProgress((applied + 1) & 0xFF);
		// The neutral button, Reset, returns blue to the value the dialog opened with, the applied
		// one rather than the original, and the dialog stays open.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(applied, blue.getProgress());
		assertTrue(dialog.isShowing());
	}
}
