/*
 * Handler created in the activity's onCreate, so it runs on that thread's looper; it turns numeric
 * result codes into screen changes. A finished listing fills the list. A finished upload shows a
 * dialog that ends the activity. Failures show a toast, then either ask for login again or relist
 * the folder. A cancelled login ends the activity as cancelled.
 */
package com.seldaria.anwriter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.seldaria.anwriter.pro.R;

class SaveHandler extends Handler {
    final FtpSaveFileActivity activity;

    SaveHandler(FtpSaveFileActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Listing done: input is re-enabled, and the list and path label show the remoteFiles and
        // ftpPath shared through FtpBaseActivity.
        if (msg.what == 10) {
			activity.showList();
			activity.fileListView.setAdapter(new RemoteFileAdapter(activity, FtpBaseActivity.remoteFiles));
			activity.pathView.setText(FtpBaseActivity.ftpPath);
			// The listed folder is the one an upload goes to.
			activity.selectedPath = FtpBaseActivity.ftpPath;
        }
        else if (msg.what == 12) {
			// Upload done: the OK button goes through FinishOkListener, which closes the activity
			// with RESULT_OK.
			AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.written_ftp);
			dialogBuilder.setMessage(R.string.written_ftp);
			dialogBuilder.setIcon(android.R.drawable.alert_light_frame);
			dialogBuilder.setPositiveButton(R.string.ok_button,
                            new FinishOkListener(this));
			dialogBuilder.show();
        }
		else if (msg.what == 0) {
			// Connection or login failure: after the toast the login dialog is shown again so the
			// user can retry.
			Toast.makeText(activity,
						   activity.getString(R.string.ftp_error_connection) +
						   FtpBaseActivity.ftpHost,
						   Toast.LENGTH_LONG).show();
			FtpLoginDialog lf = new FtpLoginDialog();
			lf.show(activity.getFragmentManager(), "login");
        }
		else if (msg.what == 1) {
			Toast.makeText(activity,
						   R.string.ftp_error_login,
						   Toast.LENGTH_LONG).show();
			FtpLoginDialog lf = new FtpLoginDialog();
			lf.show(activity.getFragmentManager(), "login");
        }
		else if (msg.what == 2) {
			Toast.makeText(activity,
						   R.string.ftp_error_write,
						   Toast.LENGTH_LONG).show();
            // Codes 2, 14 and -101 all end by disabling input and relisting ftpPath; the next code
            // 10 re-enables input.
            activity.showProgress();
            FtpBaseActivity.listDirectory(FtpBaseActivity.ftpPath);
        }
		else if (msg.what == 14) {
			activity.showProgress();
            FtpBaseActivity.listDirectory(FtpBaseActivity.ftpPath);
        }
		else if (msg.what == -101) {
			Toast.makeText(activity,
						   activity.getString(R.string.file_create_dir_cant),
						   Toast.LENGTH_LONG).show();
			activity.showProgress();
            FtpBaseActivity.listDirectory(FtpBaseActivity.ftpPath);
        }
		else if (msg.what == -100) {
			Toast.makeText(activity,
						   R.string.ftp_login_cancelled,
						   Toast.LENGTH_LONG).show();
			// Login cancelled: the caller receives RESULT_CANCELED.
			activity.setResult(Activity.RESULT_CANCELED, new Intent());
			activity.finish();
        }
    }
}
