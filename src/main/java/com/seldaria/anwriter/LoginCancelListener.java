/*
 * Cancel button of the FTP login dialog: it posts -100 so that FtpHandler closes the open-file
 * screen as cancelled, then dismisses the dialog.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;

  class LoginCancelListener implements android.content.DialogInterface.OnClickListener	{
        final FtpLoginDialog dialog;
        LoginCancelListener(FtpLoginDialog dialog) {
            this.dialog=dialog;
        }
        public void onClick(DialogInterface dialog, int which) {
        	FtpBaseActivity.handler.sendEmptyMessage(-100);
            dialog.dismiss();
        }
   }
