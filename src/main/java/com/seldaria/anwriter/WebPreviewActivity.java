/*
 * Activity that renders the current document's text as HTML in a WebView with JavaScript enabled.
 * A chrome client collects console output into consoleMessages, which the console menu item shows
 * in a ConsoleDialogFragment. Home or any loading failure closes the activity with a cancelled
 * result.
 */
package com.seldaria.anwriter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.seldaria.anwriter.pro.R;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class WebPreviewActivity extends androidx.appcompat.app.AppCompatActivity
{
    protected WebView webView;
    /**
     * ConsoleCaptureChromeClient appends to this list, and ConsoleDialogFragment reads it when it
     * is built.
     */
    protected List consoleMessages = new ArrayList<String>();

    protected void loadAd()
    {
        EditorSettings.loadAd((AdView) findViewById(R.id.adView));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.previewhtmlfree);

        webView = (WebView) findViewById(R.id.previewhtmlWebView);
        // The app cache is turned off and the cache cleared, so the preview does not draw on
        // earlier cached resources.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setAppCacheMaxSize(10);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearCache(true);

        final androidx.appcompat.app.ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        String path = intent.getStringExtra("filepath");

        path = "file://" + path;

        webView.getSettings().setJavaScriptEnabled(true);

        try
        {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        catch (final Throwable t)
        {
            // Not all versions of API can support this method
        }

        webView.setWebChromeClient(new ConsoleCaptureChromeClient(this));

        try
        {
            Document doc = EditorActivity.getState().getCurrentDocument();
            String encoding = doc.getEncoding();

            // Text comes from the shared editor state. The file path is the base URL, so relative
            // links and resources resolve against the document's location. A null MIME type means
            // text/html.
            webView.loadDataWithBaseURL("file://" + doc.getPath(),
                doc.getText(), null, encoding, null);
            webView.setWebViewClient(new InlineLinkWebViewClient(this));
        }
        catch (Exception e)
        {
            // Any failure, such as having no current document, closes the preview with a cancelled
            // result.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        loadAd();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.web_preview_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Execution still continues to the checks below and to super after finish.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        if (item.getItemId() == R.id.console_item)
        {
            // The dialog copies the messages gathered up to this moment.
            ConsoleDialogFragment dialog = new ConsoleDialogFragment(this);

            dialog.show(getSupportFragmentManager(), "");
        }

        return super.onOptionsItemSelected(item);
    }
}
