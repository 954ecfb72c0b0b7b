/*
 * Handles a confirmation dialog. The positive button leaves view-only mode through the shared
 * static flag and swaps the editor's edit button icon, while the negative button changes nothing.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

import com.seldaria.anwriter.pro.R;

class ClearFlagOnClickListener implements DialogInterface.OnClickListener
{
    final EditorActivity editor;

    ClearFlagOnClickListener(final EditorActivity editor)
    {
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // The flag is static, so every reader of EditorSettings sees the change at once.
                EditorSettings.viewOnlyMode = false;
                editor.editViewButton
                    .setImageResource(R.drawable.ic_mode_edit_cross2);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }
}
