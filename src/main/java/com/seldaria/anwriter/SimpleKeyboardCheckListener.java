/*
 * Checkbox handler that copies the simple-keyboard checkbox into the shared editor state's
 * dummyKeyboard flag on every change. It reads the checkbox through the settings activity rather
 * than through the isChecked argument.
 */
package com.seldaria.anwriter;

import android.widget.CompoundButton;

class SimpleKeyboardCheckListener implements
        CompoundButton.OnCheckedChangeListener
{
    final SettingsActivity settings;

    SimpleKeyboardCheckListener(final SettingsActivity settings)
    {
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (settings.simpleKeyboardCheckBox.isChecked())
        {
            EditorActivity.getState().dummyKeyboard = true;
        }
        else
        {
            EditorActivity.getState().dummyKeyboard = false;
        }
    }
}
