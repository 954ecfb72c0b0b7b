/*
 * Checkbox handler that mirrors the monotype checkbox into the shared editor state's monoSupport
 * flag. On every change it also resets fallbackChecked and proportionalFont.
 */
package com.seldaria.anwriter;

import android.widget.CompoundButton;

class MonotypeCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final SettingsActivity settings;

    MonotypeCheckListener(final SettingsActivity settings)
    {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // This reads the settings field instead of isChecked, so it relies on being attached to
        // that same checkbox.
        if (settings.monotypeCheckBox.isChecked())
        {
            EditorActivity.getState().monoSupport = true;
        }
        else
        {
            EditorActivity.getState().monoSupport = false;
        }
        // The editor checks the newly chosen font again when it takes the settings.
        EditorActivity.getState().fallbackChecked = false;
        EditorActivity.getState().proportionalFont = false;
    }
}
