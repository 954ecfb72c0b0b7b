/*
 * Pro settings screen that adds light theme, preview, switch and line wrap check boxes, and builds
 * a colour section for each theme title under the layout's settingspro container. Each section
 * lists the token colours from ThemedEditorSettings as hex strings drawn in their own colour, and
 * each opens a colour picker for its section index and token key. The TextViews are kept in
 * colorViews by section and key. Every section starts collapsed, with show and hide buttons wired
 * through listeners that hold the section layout. Sizes in dp are turned into pixels with the
 * screen density.
 */
package com.seldaria.anwriter.pro;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.SettingsActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class SettingsActivityPro extends SettingsActivity {

	final public int initialPage=1;
	
	CheckBox lightThemeBox;
	CheckBox previewBox;
	CheckBox switchBox;
	CheckBox lineWrapBox;
	
	LinearLayout colorContainer;
	/**
	 * Screen density is used to turn dp into pixels. At density 2.0, a 32 dp margin becomes 64 px.
	 */
	protected float density;
	
	/**
	 * Indexed like getTitleResIds(). Each map holds the hex TextView for a token key, so code can
	 * find the view for a section and key.
	 */
	Map<Integer,TextView>[] colorViews;
	
	@Override
	protected void selectLayout() {
		
		if (EditorActivity.getState().lightTheme) {
			Log.v("anWriter theme", "Try to apply white theme");
			setTheme(R.style.Theme_AppCompat_Light);
		}
			
		layoutId = R.layout.settingspro;
		
	}
	
	@Override
	protected void openCodepageChooser() {
		startActivityForResult(new Intent(this, CpActivityPro.class),1);			
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The cast throws if the state is not a ThemedEditorSettings. MainActivityPro.initState
		// creates that type.
		ThemedEditorSettings settings = ThemedEditorSettings.class.cast(MainActivityPro.getState());
		
		colorContainer = (LinearLayout) findViewById(R.id.settingsproLinearLayout);
		
		lightThemeBox = (CheckBox) findViewById(R.id.settingsLightThemeCheckBox);
		
		if (EditorActivity.getState().lightTheme)
			lightThemeBox.setChecked(true);
		else
			lightThemeBox.setChecked(false);
		
		lightThemeBox.setOnCheckedChangeListener(new SettingsRecreateListener(this));
		
		previewBox = (CheckBox) findViewById(R.id.settingsPreviewCheckBox);
		previewBox.setChecked(EditorActivity.getState().showPreview);
		previewBox.setOnCheckedChangeListener(new SettingsPreviewToggleListener(this));
		
		switchBox = (CheckBox) findViewById(R.id.settingsSwitchCheckBox);
		switchBox.setChecked(EditorActivity.getState().showSwitch);
		switchBox.setOnCheckedChangeListener(new SettingsSwitchToggleListener(this));
		
		lineWrapBox = (CheckBox) findViewById(R.id.settingsLineWrapCheckBox);
		lineWrapBox.setChecked(EditorActivity.getState().lineWrap);
		lineWrapBox.setOnCheckedChangeListener(new SettingsLineWrapToggleListener(this));
		
		TextView colorTitle = new TextView(this);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		density = metrics.density;
		
		colorTitle.setText(getString(R.string.settings_colors));
		
		colorTitle.setTextSize(24.0f);
		colorContainer.addView(colorTitle);
		
		((LinearLayout.LayoutParams) colorTitle.getLayoutParams()).topMargin = (int) (32.0f * density);
		
		View colorSplitter = new View(this);
		
		
		colorContainer.addView(colorSplitter);
		colorSplitter.setPadding(0,0, 0, 0);
		
		((LinearLayout.LayoutParams) colorSplitter.getLayoutParams()).height = 3;
		((LinearLayout.LayoutParams) colorSplitter.getLayoutParams()).height *= density;
		((LinearLayout.LayoutParams) colorSplitter.getLayoutParams()).bottomMargin = 16;
		((LinearLayout.LayoutParams) colorSplitter.getLayoutParams()).bottomMargin *= density;
		
		// titles and colorMaps are parallel arrays, so colorMaps needs at least titles.length
		// entries.
		int[] titles = settings.getTitleResIds();
		Map<Integer,Integer>[] colorMaps = settings.getTokenColorMaps();
		colorViews = new HashMap[ titles.length ];
		
		for ( int index=0; index<titles.length; index++) {
			
			colorViews[index] = new HashMap<Integer,TextView>();
									
			Set<Integer> keySet = colorMaps[index].keySet();
			
			// A section with no colours gets no views, but its colorViews slot still holds an
			// empty map.
			if ( keySet.size()==0) {
				continue;
			}
			
			// The keys are copied in the map's iteration order, which sets the order of the rows
			// on screen.
			int[] keys = new int[keySet.size()];
			Iterator<Integer> it = keySet.iterator();
			
			int i=0;
			while (it.hasNext()) {
				keys[i] = it.next();
				i++;
			}
			
			LinearLayout colorLinearLayout = new LinearLayout(this);
			colorLinearLayout.setLayoutParams( new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			
			((LinearLayout.LayoutParams) colorLinearLayout.getLayoutParams()).leftMargin = (int) (32.0f * density);
			
			colorLinearLayout.setOrientation(LinearLayout.VERTICAL);
			
			TextView textView = new TextView(this);
			textView.setText(titles[index]);
			textView.setTextSize(18.0f);
			colorContainer.addView(textView);
			
			((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin = (int) (32.0f * density);
			
			for ( int colorIndex=0; colorIndex<keys.length; colorIndex++) {
				
				int key = keys[colorIndex];
				int color = colorMaps[index].get(key);
				
				TextView colorNameTextView = new TextView(this);
				// The key indexes colorResIds, so every token key must be a valid index into that
				// array.
				colorNameTextView.setText(ThemedEditorSettings.colorResIds[key]);
				// Raw pixels that are not scaled by density, unlike the margins.
				colorNameTextView.setPadding(0, 24, 0, 0);
				colorNameTextView.setTextSize(12.0f);
				colorLinearLayout.addView(colorNameTextView);
				
				TextView rgbTextView = new TextView(this);
				// toHexString drops leading zeros. 0xFFFF0000 shows as "ffff0000", while a colour
				// with alpha below 0x10 shows fewer than eight digits.
				rgbTextView.setText(Integer.toHexString(color));
				rgbTextView.setTextColor(color);
				rgbTextView.setTextSize(14.0f);
				rgbTextView.setPadding(0, 0, 0, 24);
				// The listener receives the section index, the token key and the current colour.
				rgbTextView.setOnClickListener(new ColorPickerClickListener(this, index,key,color));
				colorLinearLayout.addView(rgbTextView);
				
				colorViews[index].put(key, rgbTextView);
				
				View colorViewSplitter = new View(this);
				colorViewSplitter.setBackgroundColor(Color.GRAY);
				colorLinearLayout.addView(colorViewSplitter);
				
				colorViewSplitter.setPadding(0, 0, 0, 0);
				colorViewSplitter.getLayoutParams().height = 1;
				
			}
			
			Button hideButton = new Button(this);
			hideButton.setText(R.string.hide_button);
			colorLinearLayout.addView(hideButton);
			hideButton.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
			
			colorContainer.addView(colorLinearLayout);
			
			// The section starts collapsed. The show button below it and the hide button inside it
			// both receive this layout, and the hide button also gets the show button.
			colorLinearLayout.setVisibility(LinearLayout.GONE);
			
			Button showButton = new Button(this);
			showButton.setText(R.string.show_button);
			colorContainer.addView(showButton);
			showButton.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
			
			((LinearLayout.LayoutParams) showButton.getLayoutParams()).leftMargin = (int) (32.0f * density);
			
			showButton.setOnClickListener(new HideSelfShowViewListener(this, colorLinearLayout));
			
			hideButton.setOnClickListener(new HideViewShowButtonListener(this, colorLinearLayout, showButton));
			
			// Add border to bottom of section
			
			View colorSplitterBottom = new View(this); 
			
			colorSplitterBottom.setBackgroundColor(Color.GRAY);
			colorContainer.addView(colorSplitterBottom);
			
			colorSplitterBottom.setPadding(0, 0, 0, 0);
			colorSplitterBottom.getLayoutParams().height = 1;
			((LinearLayout.LayoutParams) colorSplitterBottom.getLayoutParams()).leftMargin = (int) (32.0f * density);
			
		}
		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		super.onPrepareDialog(id, dialog, bundle);
		
	}
	
}
