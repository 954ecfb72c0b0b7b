/*
 * Touch listener that logs each event, rewrites its action to ACTION_CANCEL and consumes it.
 * Because it returns true, the view's own touch handling does not run.
 */
package com.seldaria.anwriter;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class CancelTouchListener implements View.OnTouchListener
{
    final EditorActivity editor;

    CancelTouchListener(final EditorActivity editor)
    {
        this.editor = editor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Log.v("anWriter touch", "Try to catch touch event!!!!!");
        event.setAction(MotionEvent.ACTION_CANCEL);
        return true;
    }

}
