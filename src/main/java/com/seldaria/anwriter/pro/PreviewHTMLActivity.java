/*
 * HTML preview of the editor's current document. onCreate picks the theme before super.onCreate,
 * turns off the WebView app cache, and enables JavaScript while disabling cross-origin access from
 * file URLs. It then loads the document's text straight from the shared editor state, using the
 * file's location as the base URL. A WebConsoleClient is attached and a menu item opens a
 * WebConsoleDialog, both given this activity. Home ends the screen with RESULT_CANCELED.
 */
package com.seldaria.anwriter.pro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.EditorActivity;

import java.util.ArrayList;
import java.util.List;

public class PreviewHTMLActivity extends AppCompatActivity {

	protected WebView webView; 
	protected List<String> messages = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate and setContentView so the inflated views pick it
		// up.
		if (EditorActivity.getState().lightTheme) {
			Log.v("anWriter theme", "Try to apply white theme");
			setTheme(R.style.Theme_AppCompat_Light);
		}
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.previewhtmlpro);
		
        webView = (WebView) findViewById(R.id.previewhtmlWebView);
         
        // The app cache is disabled and the existing cache is cleared so that a new preview is not
        // served from an earlier load.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setAppCacheMaxSize(10);
        webView.clearCache(true);
        
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		
        ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		
		String path = getIntent().getStringExtra("filepath");
		
		path = "file://" + path;
		
		@SuppressLint("SetJavaScriptEnabled")
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		try {
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);
		} catch (Throwable t) {
			// ignored where the setting is unavailable
		}
		
		webView.setWebChromeClient(new WebConsoleClient(this));
		
		// The document's path serves as the base URL so relative links resolve beside the file.
		Document doc = MainActivityPro.getState().getCurrentDocument();
		
		// The text comes from the in-memory document rather than the file, so unsaved edits appear
		// too. A null MIME type makes WebView treat the data as text/html, and the document's own
		// encoding is used to read it.
		webView.loadDataWithBaseURL("file://" + doc.getPath(), doc.getText(), null, doc.getEncoding(), null);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.web_preview_menu, menu);
        return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home closes the preview with RESULT_CANCELED.
		if ( item.getItemId() == android.R.id.home) {
			
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			
		}
		else if (item.getItemId() == R.id.console_item) {
			
			// After either branch, the base handler still runs and its result is returned.
			WebConsoleDialog dialog = new WebConsoleDialog(this);
			dialog.show(getSupportFragmentManager(), "");
			
		}
		
		return super.onOptionsItemSelected(item);
		
	}
	
}
