package com.seldaria.anwriter;

import android.view.View;
import android.widget.AdapterView;

import org.apache.commons.net.ftp.FTPFile;

class FileItemClickListener implements AdapterView.OnItemClickListener {
    private final FtpSaveFileActivity activity;
    FileItemClickListener(FtpSaveFileActivity activity) {
        this.activity = activity;
    }
    /**
     * An entry that passes both checks is entered as a directory and relisted; another entry that
     * passes isFile() fills its name into the file field for overwriting.
     */
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        FTPFile entry = (FTPFile) parent.getItemAtPosition(position);
        if (entry.isDirectory() && entry.hasPermission(FTPFile.USER_ACCESS,FTPFile.READ_PERMISSION)) {
			// The new path is built from the shared ftpPath, so browsing always goes one level
			// below the last listed directory.
			activity.browsePath = FtpBaseActivity.ftpPath +
				"/" + entry.getName();
            activity.showProgress();
            FtpBaseActivity.listDirectory(activity.browsePath);
        }
        else {
            if(entry.isFile()) {
                activity.fileEdit.setText(entry.getName());
            }
        }
    }
}
