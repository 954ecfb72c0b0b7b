/*
 * Shows a fixed set of help pages one at a time in a WebView, with previous/next buttons and a
 * "current/total" counter. The pages are asset files whose names come from string resources.
 * currentPage is 1-based and shared by the loader, the click handler and updatePageInfo. Each step
 * changes it, loads that page and refreshes the counter and the buttons. Any options item, the Up
 * arrow included, closes the screen.
 */
package com.seldaria.anwriter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldaria.anwriter.pro.R;
import com.google.android.gms.ads.AdView;

public class HelpActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener
{
	protected LinearLayout drawerLayout;
	protected int pageCount;
	protected int currentPage;
	protected ImageButton prevButton;
	protected ImageButton nextButton;
	protected TextView pagesCountView;
	protected ListView filesList;
	protected int layoutRes;
	protected WebView webView;
	
	/**
	 * Each entry is a string resource that names an asset file; pageCount is this length, six.
	 */
	protected int[] helpPages = new int[]{R.string.help_page_1, R.string.help_page_2, R.string.help_page_3, R.string.help_page_4, R.string.help_page_5, R.string.help_page_6};
	
	private void loadCurrentPage()
	{
		// Pages run from 1 to pageCount, hence the -1: page 1 loads helpPages[0].
		String currentPageName = getString(helpPages[currentPage - 1]);
		webView.loadUrl("file:///android_asset/" + currentPageName);
		webView.setWebViewClient(new UrlOverrideWebViewClient(this));
	}
	
	private void showPreviousPage()
	{
		currentPage--;
		loadCurrentPage();
		updatePageInfo();
	}
	
	private void showNextPage()
	{
		currentPage++;
		loadCurrentPage();
		updatePageInfo();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view == prevButton)
		{
			// These bounds keep currentPage within 1..pageCount, so loadCurrentPage never indexes
			// outside helpPages.
			if (currentPage > 1)
			{
				showPreviousPage();	
			}//if
		}//if
		else if (view == nextButton)
		{
			if (currentPage < pageCount)
			{
				showNextPage();	
			}//if
		}//if
	}
	
	public void updatePageInfo()
	{
		pagesCountView.setText(currentPage + "/" + pageCount);
		// On page 6 of 6 the counter reads 6/6 and only Previous is enabled; with a single page
		// both buttons would be off.
		if (currentPage >= pageCount)
		{
			nextButton.setEnabled(false);
		}
		else
		{
			nextButton.setEnabled(true);	
		}//if
		if (currentPage <= 1)
		{
			prevButton.setEnabled(false);
		}
		else
		{
			prevButton.setEnabled(true);	
		}//if
	}
	
	protected void initLayout()
	{
		layoutRes = R.layout.help;
	}
	
	protected void initAds()
	{
		EditorSettings.loadAd((AdView) findViewById(R.id.adView));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The no-title feature must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initLayout();
		setContentView(layoutRes);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		filesList = (ListView) findViewById(R.id.files_list);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
		prevButton = (ImageButton) findViewById(R.id.prevHelpButton);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.nextHelpButton);
		nextButton.setOnClickListener(this);
		pagesCountView = (TextView) findViewById(R.id.pagesCountView);
		drawerLayout = (LinearLayout) findViewById(R.id.drawer_layout);
		initAds();
		webView = (WebView) findViewById(R.id.mainWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach HelpActivityPair through the global name Android, which works only
		// with JavaScript enabled above.
		webView.addJavascriptInterface(new HelpActivityPair(this, this), "Android");
		// Any Throwable is swallowed, so the help still opens when this setting cannot be applied.
		try
		{
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}//try
		catch (Throwable ex)
		{
			
		}//catch
		webView.setWebChromeClient(new HelpChromeClient(this));  
		pageCount = helpPages.length;
		currentPage = 1;
		loadCurrentPage();
		updatePageInfo();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		finish();
		return super.onOptionsItemSelected(item);
	}
	
	
	
}
