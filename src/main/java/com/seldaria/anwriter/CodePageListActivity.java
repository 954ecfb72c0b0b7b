/*
 * Shows every character set the Java runtime reports as a tappable list and hands the chosen name
 * back through CodePageClickListener. onCreate picks the layout, builds the list from
 * Charset.availableCharsets and loads an ad; the up arrow closes the screen with RESULT_CANCELED.
 */
package com.seldaria.anwriter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.seldaria.anwriter.pro.R;
import com.google.android.gms.ads.AdView;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedMap;

public class CodePageListActivity extends AppCompatActivity {
	
	/**
	 * Layout inflated by onCreate; selectLayout fills it before setContentView runs, so a subclass
	 * can override selectLayout to use another layout.
	 */
	protected int layoutId;

	protected void initAds() {
	    EditorSettings.loadAd((AdView) findViewById(R.id.adView));
	}

	protected void selectLayout() {
		layoutId=R.layout.codepageslist;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		selectLayout();
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
	     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	     // availableCharsets is keyed by canonical name in sorted order, and the LinkedHashSet
	     // keeps that order and drops any repeated name.
	     SortedMap<String, Charset> charsets = Charset.availableCharsets();
	     Iterator<Charset> iterator = charsets.values().iterator();
	     Set<String> codepages = new LinkedHashSet<String>();
         while(iterator.hasNext()) {
             Charset c = iterator.next();
             codepages.add(c.name());
         }
    	 String[] codepagesArray = codepages.toArray(new String[0]);
    	 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, codepagesArray);
    	 ListView lv = (ListView) findViewById(R.id.codepagesListView);
    	 lv.setAdapter(adapter);
    	 lv.setOnItemClickListener(new CodePageClickListener(this));
    	 // Runs after setContentView so that the ad view can be found in the inflated layout.
    	 initAds();
	}
	//actions on menu item selected
    public boolean onOptionsItemSelected(MenuItem item){
    	if(item.getItemId()==android.R.id.home) {
    		setResult(Activity.RESULT_CANCELED, new Intent());
    		finish();
    	}
    	return super.onOptionsItemSelected(item);
    }


}
