/*
 * Draws one list row per open Document with its file name and full path, marking unsaved documents
 * and highlighting the one the editor state names as current.
 */
package com.seldaria.anwriter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldaria.anwriter.pro.R;

public class DocumentAdapter extends ArrayAdapter {
	
	private final Context context;
	private final Document[] files;

	public DocumentAdapter(Context context, Document[] documents) {
		super(context, R.layout.docitem, documents);
		this.context = context;
		this.files = documents;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, so no row carries a
		// highlight left over from another position.
		View rowView = inflater.inflate(R.layout.docitem, parent, false);
		TextView nameView=(TextView) rowView.findViewById(R.id.fileNameView);
		TextView pathView=(TextView) rowView.findViewById(R.id.filePathView);
		RelativeLayout fileItemLayout=(RelativeLayout) rowView.findViewById(R.id.fileItemLayout);
	    Document f=files[position];
	    // " *" is appended to the name when isSaved() returns false.
	    if (f.isSaved())
	    	nameView.setText(f.getFileName());
	    else 
	    	nameView.setText(f.getFileName()+" *");
	    pathView.setText(f.getPath());
	    // Only the row at the editor state's current index gets the colorMedium background; the
	    // other rows keep the layout's own background.
	    if(position==EditorActivity.getState().getCurrentIndex()) {
	    	fileItemLayout.setBackgroundColor(EditorActivity.getState().colorMedium);
	    }
		return rowView;
	}
	
}
