/*
 * Backs a list view with a growable copy of the given files and shows each row as the file's name,
 * with the platform separator added to directory names.
 */
package com.seldaria.anwriter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * List of files shown by name; a directory name ends with the separator.
 */
public class FileListAdapter extends ArrayAdapter<File>
{
	public FileListAdapter(Context context, File[] files)
	{
		// The array is copied into an ArrayList because a list straight from Arrays.asList cannot
		// grow, and clear and addAll on this adapter change its list.
		super(context, android.R.layout.simple_list_item_1, new ArrayList<File>(Arrays.asList(files)));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view = (TextView) super.getView(position, convertView, parent);
		File file = getItem(position);
		view.setText(file.isDirectory() ? file.getName() + File.separator : file.getName());
		return(view);
	}
}
