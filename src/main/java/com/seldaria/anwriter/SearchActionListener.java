/*
 * Editor-action handler for the search field that runs findNext on each key-down event. It then
 * asks for focus back on the search field and logs the result.
 */
package com.seldaria.anwriter;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

class SearchActionListener implements TextView.OnEditorActionListener
{
    final EditorActivity editor;

    SearchActionListener(final EditorActivity editor)
    {
        this.editor = editor;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // For IME action buttons the event is null, so in that case no search runs.
        if (event != null)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                editor.findNext();
                Log.v("anWriter search:", "Try to set focus!"
                        + editor.searchEditText.requestFocus() +
                    " " + editor.searchEditText.isFocusable());
            }
        }

        // Returning false leaves the action unconsumed, so default handling still follows.
        return false;
    }

}
