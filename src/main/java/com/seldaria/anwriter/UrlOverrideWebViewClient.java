/*
 * Help-page WebView client that loads each overridden URL into the same WebView, so link clicks
 * stay inside the help screen.
 */
package com.seldaria.anwriter;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class UrlOverrideWebViewClient extends WebViewClient
{
    final HelpActivity host;

    UrlOverrideWebViewClient(HelpActivity host)
    {
        super();
        this.host = host;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);

        return false;
    }
}
