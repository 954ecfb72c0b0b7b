package com.seldaria.anwriter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldaria.anwriter.pro.R;

/**
 * Login form prefilled from the static FtpBaseActivity settings. OK writes the values back and
 * starts a listing. Cancel and the back button post -100 so the activity closes.
 */
public class FtpLoginDialog extends DialogFragment {
	  TextView hostField;
	  TextView userField;
	  TextView passField;
	  TextView portField;
	  TextView dirField;
	  CheckBox storeCheckBox;
	  
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    //build Ftp alert Dialog
	    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.ftp_title);
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Pass null as the parent view because its going in the dialog layout
	    View v=inflater.inflate(R.layout.ftp_dialog,null);
	    builder.setView(v);
	    hostField=(TextView)v.findViewById(R.id.ftpHostField);
	    userField=(TextView)v.findViewById(R.id.ftpUserField);
	    passField=(TextView)v.findViewById(R.id.ftpPassField);
	    portField=(TextView)v.findViewById(R.id.ftpPortField);
	    dirField=(TextView)v.findViewById(R.id.ftpDirField);
	    storeCheckBox=(CheckBox)v.findViewById(R.id.ftpStoreCheckBox);
	    //fill the fields with the current settings
	    hostField.setText(FtpBaseActivity.ftpHost);
	    userField.setText(FtpBaseActivity.ftpUser);
	    passField.setText(FtpBaseActivity.ftpPass);
	    // The port field holds text, so the int is shown as its decimal string.
	    portField.setText(String.valueOf(FtpBaseActivity.ftpPort));
	    dirField.setText(FtpBaseActivity.ftpPath);
	    storeCheckBox.setChecked(FtpBaseActivity.ftpStore);
	    builder.setPositiveButton(R.string.ftp_positive_button, new LoginOkListener(this));
	    builder.setNegativeButton(R.string.cancel_button, new LoginCancelListener(this));
	    AlertDialog result=builder.create();
	    // Dismissing by an outside touch would post nothing, and the screen would stay on its
	    // progress bar.
	    result.setCanceledOnTouchOutside(false); //does not hide the dialog by clicking outside
	    return result;
	  }

	  /**
	   * The back button cancels the dialog; like Cancel, it posts -100 so the activity closes.
	   */
	  @Override
	  public void onCancel(DialogInterface dialog) {
		  FtpBaseActivity.handler.sendEmptyMessage(-100);
	  }

}
