/*
 * Turns the numbers posted by the FTP threads, the login dialog and FtpBaseActivity.connect into
 * screen updates for the open-file screen. 10 shows a new listing, 16 returns the downloaded file,
 * 0 and 1 show an error and reopen the login dialog, and -100 closes the screen as cancelled. Each
 * remaining code shows a toast where it has one and lists ftpPath again. Results arrive through
 * static fields that the posting thread fills before it posts.
 */
package com.seldaria.anwriter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seldaria.anwriter.pro.R;

//handler to which different functions and threads of this activity send results
class FtpHandler extends Handler {
	  final FtpOpenFileActivity activity;

	  FtpHandler(FtpOpenFileActivity activity) {
		super();
	    this.activity = activity;
	  }

	  @Override
	  public void handleMessage(Message msg) {
		if(msg.what==10) {
	    	activity.showList();
	        // ListThread filled and sorted remoteFiles just before it posted 10, and ftpPath holds
	        // the folder as the server reported it.
	        RemoteFileAdapter adapter=new RemoteFileAdapter(activity, FtpBaseActivity.remoteFiles);
	        activity.fileListView.setAdapter(adapter);
	        activity.pathView.setText(FtpBaseActivity.ftpPath);
	    } else if(msg.what==16) {
	    	activity.showProgress();
            Intent i=new Intent();
            i.putExtra(IntentKeys.FILE_NAME_KEY, FtpOpenFileActivity.fileName);
            i.putExtra(IntentKeys.FILE_DATA_KEY, FtpOpenFileActivity.fileData);
            // The encoding sent back is the one selected in the spinner when the download
            // finishes, and its position indexes the encodings array.
            i.putExtra(IntentKeys.ENCODING_KEY, activity.encodings[activity.encodingSpinner.getSelectedItemPosition()]);
        	activity.setResult(Activity.RESULT_OK, i);
        	activity.finish();
	    } else if(msg.what==0 /*ERROR_CONNECTION*/) {
	        	Toast.makeText(activity, activity.getString(R.string.ftp_error_connection)+FtpBaseActivity.ftpHost,Toast.LENGTH_LONG).show();
	            FtpLoginDialog loginDialog=new FtpLoginDialog();
	            loginDialog.show(activity.getFragmentManager(),"login");
	    } else if(msg.what==1 /*ERROR_LOGIN*/) {
	        	Toast.makeText(activity, R.string.ftp_error_login,Toast.LENGTH_LONG).show();
	            FtpLoginDialog loginDialog=new FtpLoginDialog();
	            loginDialog.show(activity.getFragmentManager(),"login");
	    } else if(msg.what==2 /*ERROR_WRITE*/) {
	        	Toast.makeText(activity, R.string.ftp_error_write,Toast.LENGTH_LONG).show();
	        	activity.showProgress();
	        	FtpBaseActivity.listDirectory(FtpBaseActivity.ftpPath);
	    } else if(msg.what==-102) {
	        	// FileDownloadThread posts -102 on a failed or oversized download; the handler
	        	// reuses the write-error text and goes back to the listing.
	        	Toast.makeText(activity, R.string.ftp_error_write,Toast.LENGTH_LONG).show();
	           	activity.showProgress();
	        	FtpBaseActivity.listDirectory(FtpBaseActivity.ftpPath);
	    } else if(msg.what==14) {
	        	activity.showProgress();
	        	FtpBaseActivity.listDirectory(FtpBaseActivity.ftpPath);
	    } else if(msg.what==-101 /*DIR CANT CREATE*/) {
	        	Toast.makeText(activity, activity.getString(R.string.file_create_dir_cant),Toast.LENGTH_LONG).show();
	        	activity.showProgress();
	        	FtpBaseActivity.listDirectory(FtpBaseActivity.ftpPath);
	    } else if(msg.what==-100) {
	        Toast.makeText(activity, R.string.ftp_login_cancelled,Toast.LENGTH_LONG).show();
	    	activity.setResult(Activity.RESULT_CANCELED, new Intent());
        	activity.finish();
	    }
	  
	  }
}
