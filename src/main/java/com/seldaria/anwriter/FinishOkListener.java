/*
 * Dialog button listener that ends the SaveHandler's activity with RESULT_OK and an empty Intent
 * when the upload-finished dialog is confirmed.
 */
package com.seldaria.anwriter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class FinishOkListener implements DialogInterface.OnClickListener {
    final SaveHandler handler;
    FinishOkListener(SaveHandler handler) {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int which) {
        handler.activity.setResult(Activity.RESULT_OK, new Intent());
        handler.activity.finish();
    }
}
