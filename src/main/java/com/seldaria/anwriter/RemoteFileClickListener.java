package com.seldaria.anwriter;

import android.view.View;
import android.widget.AdapterView;

import a.a.a.a.a.h;

   class RemoteFileClickListener implements AdapterView.OnItemClickListener {
   final FtpOpenFileActivity activity;

	    RemoteFileClickListener(FtpOpenFileActivity A) {
	         activity = A;
	     }       
	     
	     @Override  
	     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	     	h selectedItem = (h) parent.getItemAtPosition(position);
	     	// The branch depends on b() and a(0, 0). The else branch opens the entry as a
	     	// directory under ftpPath.
	     	if(!selectedItem.b() || !selectedItem.a(0, 0)) {
	            if(selectedItem.c()) {
	            	FtpOpenFileActivity.downloadFile(selectedItem.d(),selectedItem.e());
	            }
	        } else {
	        	// The new path is ftpPath plus "/" plus the entry name.
	        	activity.selectedPath=FtpBaseActivity.ftpPath+"/"+selectedItem.d();
				activity.showProgress();
	        	FtpBaseActivity.listDirectory(activity.selectedPath);
	        }
	    }
	}
