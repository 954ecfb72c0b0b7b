/*
 * Answers No to the overwrite prompt: nothing is saved, the dialog closes, and the typed name
 * stays in the field for editing.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

class OverwriteNoListener implements DialogInterface.OnClickListener {
    @SuppressWarnings("unused")
    private final FtpSaveFileActivity activity;
    OverwriteNoListener(FtpSaveFileActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which) {
    }
}
