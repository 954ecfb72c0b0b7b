/*
 * Shows the current document's text rendered as HTML in a WebView and records the page's
 * JavaScript console output in a static list shared with the console dialog. onCreate clears that
 * list, configures the WebView, and loads the text held by MainActivityPro's current document,
 * with the document's directory as the base URL. If a settings flag is pending, a one-time warning
 * dialog is also shown. The options menu either closes the screen with a cancelled result or opens
 * ConsoleDialog, which lists the collected messages and their count.
 */
package com.seldaria.anwriter.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.EditorSettings;

import java.util.ArrayList;
import java.util.List;

public class PreviewHTMLActivityPro extends AppCompatActivity {

	protected WebView webView;
	/**
	 * Static, so the list outlives any one activity instance and can be read by the static
	 * ConsoleDialog.
	 */
	protected static List<String> consoleMessages = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated views pick it
		// up.
		if ( EditorActivity.getState().lightTheme ){
			Log.v( "anWriter theme", "Try to apply white theme" );
			setTheme(R.style.Theme_AppCompat_Light);
		}
		super.onCreate(savedInstanceState);
		// Without this clear, messages from an earlier preview would still appear in the console.
		consoleMessages.clear();
		setContentView(R.layout.previewhtmlpro);
		webView = (WebView) findViewById(R.id.previewhtmlWebView);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setAppCacheMaxSize(10);
        webView.getSettings().setDomStorageEnabled(true);
		webView.clearCache(true);
		// If there is no support action bar, the exception is swallowed and the screen simply has
		// no up button.
		try {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		} catch (Exception e) {}
		String path = "file://" + getIntent().getStringExtra("filepath");
		webView.getSettings().setJavaScriptEnabled(true);
        // Any error from this setter is ignored so the preview still loads.
        try {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } catch (Throwable ex) {}
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// Each entry is the message text, then a new line and its position, e.g. "x is not
				// defined" followed by "line:3 of:" and the script's source id; returning true
				// marks the message as handled.
				consoleMessages.add(cm.message() + "\nline:" + cm.lineNumber() + " of:" + cm.sourceId());
				return true;
			}
        });
		try {
			Document doc = MainActivityPro.getInstance().getCurrentDocument();
			// The base URL makes relative links and resources resolve against the document's
			// folder; a null MIME type and a null history URL are passed.
			webView.loadDataWithBaseURL("file://" + doc.getDirectory(), doc.getText(), null,
				doc.getEncoding(), null);
			// keep navigation by links <a href... inside the WebView
			webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    view.loadUrl(url);
                    return false;
                }
			});
		} catch (Exception e) {
			// Any failure while fetching or loading the current document ends the preview with a
			// cancelled result.
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}
		if ( EditorSettings.previewWarningPending) {
			// The static flag is reset before the dialog is shown, so the warning appears only
			// once until the flag is set again.
			EditorSettings.previewWarningPending = false;
			new WarningDialog().show(getSupportFragmentManager(), "");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_preview_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both branches fall through to the superclass call.
		if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED, new Intent());
			finish();
		}
		else if ( item.getItemId() == R.id.console_item) {
			new ConsoleDialog().show(getSupportFragmentManager(), "");
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies the messages into an array when the dialog is built, so lines logged while it is open
	 * appear only after it is reopened.
	 */
	public static class ConsoleDialog extends DialogFragment {

		ListView consoleListView;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.console_header);
			LinearLayout dialogView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.webconsole, null);
			builder.setView(dialogView);
			builder.setPositiveButton(R.string.close_button, null);
			getArguments();
			consoleListView= (ListView) dialogView.findViewById(R.id.webconsoleListView);
			consoleListView.setAdapter(new ArrayAdapter<String>(getContext(),
					android.R.layout.simple_list_item_1, consoleMessages.toArray(new String[consoleMessages.size()])));
			
			TextView textView = (TextView)dialogView.findViewById(R.id.webconsoleItems);
			// The count is appended directly to the label text, so five messages give the label
			// followed by "5".
			textView.setText(getString(R.string.console_items) + consoleMessages.size());
			
			return builder.create();
		}
		
	}
	
	/**
	 * Shows the preview warning; the OK button only dismisses it.
	 */
	public static class WarningDialog extends DialogFragment {

		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
			builder.setMessage(R.string.preview_warning);
			builder.setTitle(R.string.preview_warning_title);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int unused) {
					dismiss();
				}
			});
			return builder.create();
		}
		
	}
}
