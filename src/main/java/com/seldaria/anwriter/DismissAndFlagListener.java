/*
 * Dialog handler that sets the shared rated flag on EditorSettings and then cancels the dialog,
 * whichever button is pressed.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

class DismissAndFlagListener implements DialogInterface.OnClickListener
{
    final EditorActivity editor;

    DismissAndFlagListener(final EditorActivity editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        EditorSettings.rated = true;
        dialog.cancel();
    }
}
