/*
 * Sends every JavaScript console message from the help WebView to TraceLog with its text, line and
 * source. Returning true marks the message as handled.
 */
package com.seldaria.anwriter;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class HelpChromeClient extends WebChromeClient
{
	final HelpActivity activity;
	HelpChromeClient(HelpActivity activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		TraceLog.getInstance().log("JS ERRor:" + consoleMessage.message() + "\nline:" + consoleMessage.lineNumber() + "\nof:" + consoleMessage.sourceId());
		return(true);
	}
};
