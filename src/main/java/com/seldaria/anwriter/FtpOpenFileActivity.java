/*
 * Lets the user pick a remote file over FTP. The screen asks for a login first, lists folders
 * through ListThread and downloads the tapped file through FileDownloadThread, while FtpHandler
 * turns their messages into screen updates.
 */
package com.seldaria.anwriter;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.seldaria.anwriter.pro.R;

public class FtpOpenFileActivity extends FtpBaseActivity implements AdapterView.OnItemSelectedListener {
    
    /**
     * FileDownloadThread fills these before it posts 16, and FtpHandler copies them into the
     * result intent.
     */
    static byte[] fileData=new byte[0];
    static String fileName="";    

	protected void setLayoutSelection() {
		layoutId=R.layout.ftpopenfile;
	}

	 public static void downloadFile(String path,long fs) {
		 new FileDownloadThread(path,fs).start();
	 }

	protected void onCreate(Bundle savedInstanceState) {
		setLayoutSelection();
		super.onCreate(savedInstanceState);
		fileListView.setOnItemClickListener(new RemoteFileClickListener(this));
		// Replaces the static handler, so messages from threads and dialogs started after this
		// point reach this instance.
		handler=new FtpHandler(this);
	     //show login dialog
	    FtpLoginDialog loginDialog=new FtpLoginDialog();
	    showProgress();
	    loginDialog.show(getFragmentManager(),"login");
	    finishCreate();
 	}
	
	 @Override    
	 protected void onDestroy() {
		 super.onDestroy();
		 
	 }

	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	 }

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
 }
}
