/*
 * Opens a ColorDialog for one settings entry when that entry is tapped. The starting value sent is
 * the text color the entry's view shows now, not the value given to the constructor, so reopening
 * starts from the last applied color.
 */
package com.seldaria.anwriter.pro;

import android.os.Bundle;
import android.view.View;

public class ColorPickerClickListener implements View.OnClickListener {
	final SettingsActivityPro settingsActivity;
	private int type;
	private int colorIndex;
	private int value;
	
	ColorPickerClickListener(SettingsActivityPro settingsActivityPro, int type, int colorIndex, int value) {
		settingsActivity = settingsActivityPro;
		
		this.type = type;
		this.colorIndex = colorIndex;
		this.value = value;
	}
	@Override
	public void onClick(View v) {
		
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putInt("color", colorIndex);
		b.putInt("value", settingsActivity.colorViews[type].get(colorIndex).getCurrentTextColor());
		ColorDialog d = new ColorDialog(settingsActivity);
		d.setArguments(b);
		d.show(settingsActivity.getSupportFragmentManager(), "");
		
		
	}
}
