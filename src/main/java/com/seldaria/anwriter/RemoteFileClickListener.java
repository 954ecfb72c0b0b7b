/*
 * Handles a tap on a remote entry: a readable folder is listed, a plain file is downloaded, and
 * anything else is ignored.
 */
package com.seldaria.anwriter;

import android.view.View;
import android.widget.AdapterView;

import org.apache.commons.net.ftp.FTPFile;

   class RemoteFileClickListener implements AdapterView.OnItemClickListener {
   final FtpOpenFileActivity activity;

	    RemoteFileClickListener(FtpOpenFileActivity activity) {
	         this.activity = activity;
	     }       
	     
	     @Override  
	     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	     	FTPFile selectedItem = (FTPFile) parent.getItemAtPosition(position);
	     	// The branch depends on isDirectory() and hasPermission(). The else branch opens the entry as a
	     	// directory under ftpPath.
	     	if(!selectedItem.isDirectory() || !selectedItem.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)) {
	            if(selectedItem.isFile()) {
	            	FtpOpenFileActivity.downloadFile(selectedItem.getName(),selectedItem.getSize());
	            }
	        } else {
	        	activity.selectedPath=FtpBaseActivity.ftpPath+"/"+selectedItem.getName();
				activity.showProgress();
	        	FtpBaseActivity.listDirectory(activity.selectedPath);
	        }
	    }
	}
