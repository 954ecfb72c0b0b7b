/*
 * Pro file open screen that applies the light theme when the editor state asks for it and uses the
 * pro layout. Its show-all action passes the inherited extensions and title on to the pro file
 * browser, and the pro code page list is opened under request code 1.
 */
package com.seldaria.anwriter.pro;

import android.content.Intent;
import android.util.Log;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.FileOpenActivity;
import com.seldaria.anwriter.IntentKeys;

public class FilesOpenActivityPro extends FileOpenActivity {
	
	@Override
	protected void chooseLayout() {
		
		if (EditorActivity.getState().lightTheme) {
			Log.v("anWriter theme", "Try to apply white theme");
			setTheme(R.style.Theme_AppCompat_Light);
		}
			
		layoutId = R.layout.fileopenlistpro;
	}
	
	/**
	 * The browser's result comes back under request code 4. SINGLE_TOP reuses an existing browser
	 * instance when it is already on top instead of stacking a second one.
	 */
	@Override
	protected void showAllFiles() {
		
		Intent intent = new Intent( this, AllFilesActivityPro.class);
		intent.putExtra(IntentKeys.EXTENSIONS, extensions);
		intent.putExtra(IntentKeys.TITLE, title);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 4);	

	}

	@Override
	protected void initExtras() {
		
	}

	@Override
	protected void openCodepageChooser() {
		startActivityForResult(new Intent(this, CpActivityPro.class),1);			
	}

}
