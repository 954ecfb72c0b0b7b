/*
 * Copies the switch checkbox into the editor state's showSwitch flag, which, together with
 * EditorSettings.swapEnabled, decides whether the editor draws its swap button.
 */
package com.seldaria.anwriter.pro;

import android.widget.CompoundButton;

import com.seldaria.anwriter.EditorActivity;

class SettingsSwitchToggleListener implements
		CompoundButton.OnCheckedChangeListener {
	final SettingsActivityPro settingsActivity;
	SettingsSwitchToggleListener(SettingsActivityPro settingsActivityPro) {
		settingsActivity = settingsActivityPro;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (settingsActivity.switchBox.isChecked())
			EditorActivity.getState().showSwitch=true;
		else EditorActivity.getState().showSwitch=false;
		
	} 
}
