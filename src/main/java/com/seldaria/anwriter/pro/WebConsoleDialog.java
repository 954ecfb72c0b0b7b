package com.seldaria.anwriter.pro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.n;
import android.support.v7.a.ab;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

@SuppressLint("ValidFragment")
class WebConsoleDialog extends n {
	  WebConsoleDialog(PreviewHTMLActivity previewHTMLActivity) {
		activity = previewHTMLActivity;
	}

	ListView consoleList;
	  final PreviewHTMLActivity activity;

	@Override
	public Dialog c(Bundle savedState) {
	    ab builder = new ab(i());
	    builder.a(R.string.console_header);
	    LinearLayout view = (LinearLayout) i().getLayoutInflater()
	            .inflate(R.layout.webconsole, null);
	    builder.b(view);
	    builder.a(R.string.close_button, null);

	    h();

	    consoleList = (ListView) view.findViewById(R.id.webconsoleListView);
	    
	    // Takes a snapshot of the messages, so messages that arrive later do not show until the
	    // dialog is reopened.
	    ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(activity,
	            android.R.layout.simple_list_item_1, activity.messages.toArray(new String[activity.messages.size()]));
	    consoleList.setAdapter(adapter1);
		TextView itemCount = (TextView) view.findViewById(R.id.webconsoleItems);
		itemCount.setText(a(
				R.string.console_items) + activity.messages.size());
	    
	    return builder.b();
	}
}
