/*
 * Touch listener on a text line that, on finger lift, either shows the view-only dialog or moves
 * the editor cursor to the column under the touch. It estimates that column from the rendered
 * width of the whole text, and it consumes every event.
 */
package com.seldaria.anwriter;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class CursorPlacementTouchListener implements View.OnTouchListener
{
    final EditorActivity editor;

    CursorPlacementTouchListener(final EditorActivity editor)
    {
        this.editor = editor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only ACTION_UP acts, so a drag places the cursor once, where the finger leaves.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (EditorSettings.viewOnlyMode)
            {
                editor.showViewModeDialog();
            }
            else
            {
                final TextView tv = (TextView) v;
                final Rect bounds = new Rect();
                final Paint p = tv.getPaint();
                final String s = tv.getText().toString();

                // bounds.right gives the pixel width of the full string in the view's paint.
                p.getTextBounds(s, 0, tv.getText().length(), bounds);

                // Average character width gives the character index under the touch point
                float pix = (float) bounds.right / tv.getText().length();
                float pos = event.getX();
                // Example: a text 300 px wide with 60 characters gives 5 px per character, so a
                // touch at x=42 rounds 8.4 to column 8.
                int chars = Math.round(pos / pix);

                editor.editor.moveCursorToColumn(chars);
                editor.editor.requestFocus();
            }
        }

        // Returning true for all events keeps the TextView's own touch handling from running.
        return true;
    }
}
