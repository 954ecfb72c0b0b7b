/*
 * Stores the light-theme checkbox in the editor state, then marks the theme as changed and
 * recreates the settings activity at once so it is rebuilt under the new theme.
 */
package com.seldaria.anwriter.pro;

import android.widget.CompoundButton;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.EditorSettings;

class SettingsRecreateListener implements
		CompoundButton.OnCheckedChangeListener {
	final SettingsActivityPro settingsActivity;
	SettingsRecreateListener(SettingsActivityPro settingsActivityPro) {
		settingsActivity = settingsActivityPro;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (settingsActivity.lightThemeBox.isChecked()) 
			EditorActivity.getState().lightTheme=true;
		else EditorActivity.getState().lightTheme=false;
		
		EditorSettings.themeChanged=true;
		settingsActivity.recreate();
		
	}
}
