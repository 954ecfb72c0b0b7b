/*
 * Answers Yes to the overwrite prompt by calling the activity's save(), which uploads under the
 * name already found in the listing.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

class OverwriteYesListener implements DialogInterface.OnClickListener {
    private final FtpSaveFileActivity activity;
    OverwriteYesListener(FtpSaveFileActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.save();
    }
}
