/*
 * Keeps link navigation inside the preview WebView by loading each overridden URL into the same
 * view instead of handing it elsewhere.
 */
package com.seldaria.anwriter;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class InlineLinkWebViewClient extends WebViewClient
{
    final WebPreviewActivity activity;

    InlineLinkWebViewClient(final WebPreviewActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);

        return false;
    }
}
