/*
 * Collects the preview page's JavaScript console output into the activity's messages list as text,
 * source line and source id.
 */
package com.seldaria.anwriter.pro;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class WebConsoleClient extends WebChromeClient {
	  final PreviewHTMLActivity activity;
	  WebConsoleClient(PreviewHTMLActivity previewHTMLActivity) {
		activity = previewHTMLActivity;
	}

	@Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	        activity.messages.add(consoleMessage.message()+"\nline:"+consoleMessage.lineNumber()+" of:"+consoleMessage.sourceId());
	        // Returning true marks the message as handled by this client.
	        return true;
	    }
	}
