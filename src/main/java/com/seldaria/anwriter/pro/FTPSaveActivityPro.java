/*
 * Pro FTP save screen that applies the light theme when the shared editor state requests it, uses
 * the pro layout, and starts the pro code page list for a result under request code 1.
 */
package com.seldaria.anwriter.pro;

import android.content.Intent;
import android.util.Log;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.FtpSaveFileActivity;

public class FTPSaveActivityPro extends FtpSaveFileActivity {

	@Override
	protected void selectLayout() {
		
		if (EditorActivity.getState().lightTheme) {
			Log.v("anWriter theme", "Try to apply white theme");
			setTheme(R.style.Theme_AppCompat_Light);
		}
			
		layoutId = R.layout.ftpsavefilepro;
	}

	@Override
	protected void initExtras() {
		
	}

	@Override
	protected void openCodepageChooser() {
		startActivityForResult(new Intent(this, CpActivityPro.class),1);			
	}

}
