/*
 * Dialog button handler that cancels its dialog for whichever button was pressed.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

class CancelDialogClickListener7 implements DialogInterface.OnClickListener
{
    final EditorActivity editor;

    CancelDialogClickListener7(final EditorActivity editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // cancel() also notifies any cancel listener set on the dialog before dismissing it.
        dialog.cancel();
    }

}
