/*
 * Uncaught-exception handler that shows a long toast about an editor error, then passes the
 * exception on to the editor's previously saved default handler.
 */
package com.seldaria.anwriter;

import android.widget.Toast;

class EditorCrashHandler implements Thread.UncaughtExceptionHandler
{
    final EditorActivity editor;

    EditorCrashHandler(final EditorActivity editor)
    {
        this.editor = editor;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex)
    {
        Toast.makeText(editor.getApplicationContext(), "There is error in editor, possible, out of memory",
                Toast.LENGTH_LONG).show();

        // Delegating keeps the platform's normal crash handling after the toast has been queued.
        editor.defaultExceptionHandler.uncaughtException(thread, ex);
    }
}
