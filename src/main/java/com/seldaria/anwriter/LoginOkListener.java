/*
 * OK button of the FTP login dialog: it copies the typed settings into the static FtpBaseActivity
 * fields and starts a listing of the typed folder, and the result arrives at the handler.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;
import android.widget.Toast;

  class LoginOkListener implements android.content.DialogInterface.OnClickListener	{
	    final FtpLoginDialog dialog;
	    LoginOkListener(FtpLoginDialog dialog) {
	        this.dialog=dialog;
	    }
	    public void onClick(DialogInterface dialog,int which) {
	        FtpBaseActivity.ftpHost=this.dialog.hostField.getText().toString();
	        FtpBaseActivity.ftpUser=this.dialog.userField.getText().toString();
	        FtpBaseActivity.ftpPass=this.dialog.passField.getText().toString();
	        FtpBaseActivity.ftpPath=this.dialog.dirField.getText().toString();
	        FtpBaseActivity.ftpStore=this.dialog.storeCheckBox.isChecked();
	        try	{
	        	// A port that does not parse keeps the previous ftpPort, which starts at 21 unless
	        	// an earlier login changed it; the toast says 21 either way.
	        	FtpBaseActivity.ftpPort=Integer.parseInt(this.dialog.portField.getText().toString());
	        } catch(NumberFormatException e) {
	        	Toast.makeText(this.dialog.getActivity(),"Error parsing port number, using default:21",Toast.LENGTH_SHORT).show();
	        }
	        FtpBaseActivity.listDirectory(FtpBaseActivity.ftpPath);
	    }
              
    }
