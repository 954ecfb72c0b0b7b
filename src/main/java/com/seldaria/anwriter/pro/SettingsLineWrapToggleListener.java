/*
 * Copies the line-wrap checkbox into the editor state's lineWrap flag whenever it changes, reading
 * the settings activity's box rather than the checked argument.
 */
package com.seldaria.anwriter.pro;

import android.widget.CompoundButton;

import com.seldaria.anwriter.EditorActivity;

class SettingsLineWrapToggleListener implements
		CompoundButton.OnCheckedChangeListener {
	final SettingsActivityPro settingsActivity;
	SettingsLineWrapToggleListener(SettingsActivityPro settingsActivityPro) {
		settingsActivity = settingsActivityPro;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (settingsActivity.lineWrapBox.isChecked()) {
			EditorActivity.getState().lineWrap=true;
		}
		else EditorActivity.getState().lineWrap=false;
	}
}
