package com.seldaria.anwriter;

import android.view.View;
import android.widget.AdapterView;

import a.a.a.a.a.h;

class FileItemClickListener implements AdapterView.OnItemClickListener {
    private final FileSaveActivity2 activity;
    FileItemClickListener(FileSaveActivity2 activity) {
        this.activity = activity;
    }
    /**
     * An entry that passes both checks is entered as a directory and relisted; another entry that
     * passes c() fills its name into the file field for overwriting.
     */
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        h entry = (h) parent.getItemAtPosition(position);
        if (entry.b() && entry.a(0,0)) {
			// The new path is built from the shared ftpPath, so browsing always goes one level
			// below the last listed directory.
			activity.browsePath = FtpBaseActivity.ftpPath +
				"/" + entry.d();
            activity.showProgress();
            FtpBaseActivity.listDirectory(activity.browsePath);
        }
        else {
            if(entry.c()) {
                activity.fileEdit.setText(entry.d());
            }
        }
    }
}
