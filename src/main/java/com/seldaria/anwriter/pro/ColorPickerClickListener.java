package com.seldaria.anwriter.pro;

import android.os.Bundle;
import android.view.View;

/**
 * Opens a ColorDialog for one theme entry, passing type, index and current value in the arguments
 * bundle.
 */
public class ColorPickerClickListener implements View.OnClickListener {
	final SettingsActivityPro settingsActivity;
	private int type;
	private int color;
	private int value;
	
	ColorPickerClickListener(SettingsActivityPro settingsActivityPro, int type, int color, int color2) {
		settingsActivity = settingsActivityPro;
		
		this.type = type;
		this.color = color;
		this.value = color2;
	}
	@Override
	public void onClick(View v) {
		
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putInt("color", color);
		b.putInt("value", settingsActivity.colorViews[type].get(color).getCurrentTextColor());
		ColorDialog d = new ColorDialog(settingsActivity);
		d.setArguments(b);
		d.show(settingsActivity.getSupportFragmentManager(), "");
		
		
	}
}
