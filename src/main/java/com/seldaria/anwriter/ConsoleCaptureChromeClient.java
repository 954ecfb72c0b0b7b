/*
 * WebView chrome client that appends each JavaScript console message, with its line number and
 * source, to the preview activity's shared message list.
 */
package com.seldaria.anwriter;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class ConsoleCaptureChromeClient extends WebChromeClient
{
    final WebPreviewActivity activity;

    ConsoleCaptureChromeClient(final WebPreviewActivity activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * Collects JavaScript console messages for the console dialog.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {

        // Entry format: the message text, a newline, then "line:N of:source".
        activity.consoleMessages
            .add(consoleMessage.message() + "\n" + "line:"
                    + consoleMessage.lineNumber() + " of:"
                    + consoleMessage.sourceId());

        // Returning true marks the message as handled, so the WebView does not log it itself.
        return true;
    }
}
