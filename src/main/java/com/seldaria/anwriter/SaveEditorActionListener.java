package com.seldaria.anwriter;

import android.view.KeyEvent;
import android.widget.TextView;

class SaveEditorActionListener implements TextView.OnEditorActionListener {
    private final FtpSaveFileActivity activity;
    SaveEditorActionListener(FtpSaveFileActivity activity) {
        this.activity = activity;
    }
    /**
     * An event delivered with a KeyEvent (such as the Enter key) saves on its key down, and its key
     * up is consumed; a null event leaves the action to the default handling.
     */
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {
        if (null != event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                activity.save();
            return true;
        }
        return false;
    }
}
