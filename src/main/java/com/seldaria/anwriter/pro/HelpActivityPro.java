/*
 * Pro help screen that applies the light AppCompat theme when the editor state's lightTheme flag
 * is set, uses the pro help layout, and leaves its ads hook empty.
 */
package com.seldaria.anwriter.pro;

import android.util.Log;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.HelpActivity;

public class HelpActivityPro extends HelpActivity {

	@Override
	protected void initLayout() {
		
		if (EditorActivity.getState().lightTheme) {
			Log.v("anWriter theme", "Try to apply white theme");
			setTheme(R.style.Theme_AppCompat_Light);
		}
			
		layoutRes = R.layout.helppro;
		
	}

	@Override
	protected void initAds() {
		
	}

}
