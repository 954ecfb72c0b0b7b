/*
 * Shows the console messages gathered by WebConsoleClient in a list, with an item count and a
 * close button. The list and the count are a snapshot of activity.messages taken when the dialog
 * is built.
 */
package com.seldaria.anwriter.pro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

@SuppressLint("ValidFragment")
public class WebConsoleDialog extends DialogFragment {
	  WebConsoleDialog(PreviewHTMLActivity previewHTMLActivity) {
		activity = previewHTMLActivity;
	}

	ListView consoleList;
	  final PreviewHTMLActivity activity;

	@Override
	public Dialog onCreateDialog(Bundle savedState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.console_header);
	    LinearLayout view = (LinearLayout) getActivity().getLayoutInflater()
	            .inflate(R.layout.webconsole, null);
	    builder.setView(view);
	    // A null listener means the button only closes the dialog.
	    builder.setPositiveButton(R.string.close_button, null);

	    getArguments();

	    consoleList = (ListView) view.findViewById(R.id.webconsoleListView);
	    
	    // The adapter gets an array copy, so messages logged after the dialog opens do not appear
	    // until it is built again.
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
	            android.R.layout.simple_list_item_1, activity.messages.toArray(new String[activity.messages.size()]));
	    consoleList.setAdapter(adapter);
		TextView itemCount = (TextView) view.findViewById(R.id.webconsoleItems);
		itemCount.setText(getString(
				R.string.console_items) + activity.messages.size());
	    
	    return builder.create();
	}
}
