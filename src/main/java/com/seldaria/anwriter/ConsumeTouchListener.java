package com.seldaria.anwriter;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener
{
    final EditorActivity editor;

    ConsumeTouchListener(EditorActivity editor)
    {
        this.editor = editor;
    }

    /**
     * Consumes every touch so the view never handles it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }

}
