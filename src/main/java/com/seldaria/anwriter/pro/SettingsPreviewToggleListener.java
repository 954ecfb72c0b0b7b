/*
 * Copies the preview checkbox into the editor state's showPreview flag, which decides whether the
 * editor draws its play button; the value comes from the settings box, not the checked argument.
 */
package com.seldaria.anwriter.pro;

import android.widget.CompoundButton;

import com.seldaria.anwriter.EditorActivity;

class SettingsPreviewToggleListener implements
		CompoundButton.OnCheckedChangeListener {
	final SettingsActivityPro settingsActivity;
	SettingsPreviewToggleListener(SettingsActivityPro settingsActivityPro) {
		settingsActivity = settingsActivityPro;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (settingsActivity.previewBox.isChecked())
			EditorActivity.getState().showPreview=true;
		else EditorActivity.getState().showPreview=false;
		
	} 
}
