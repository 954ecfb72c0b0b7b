/*
 * Draws one row per FTP entry with its name, its size as the server reports it, its modification
 * date and a folder icon for directories.
 */
package com.seldaria.anwriter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldaria.anwriter.pro.R;

import org.apache.commons.net.ftp.FTPFile;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RemoteFileAdapter extends ArrayAdapter {
	private final Context context;
	private final FTPFile[] files;
    
	public RemoteFileAdapter(Context context, FTPFile[] files) {
		super(context, R.layout.fileopenlistitem, files);
		this.context = context;
		this.files = files;
	}
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on each call and convertView is ignored, so each row starts from the
    // layout's defaults.
    View rowView = inflater.inflate(R.layout.fileopenlistitem, parent, false);
    TextView nameView=(TextView) rowView.findViewById(R.id.fileNameView);
    TextView dateView=(TextView) rowView.findViewById(R.id.fileDateView);
    TextView sizeView=(TextView) rowView.findViewById(R.id.fileSizeView);
    ImageView iconView=(ImageView) rowView.findViewById(R.id.fileIconView);
    FTPFile f=files[position];
    nameView.setText(f.getName());
    sizeView.setText(String.valueOf(f.getSize()));
    Calendar cal=new GregorianCalendar();
    cal.setTimeInMillis(f.getTimestamp().getTimeInMillis());
    // The date is written as year.month.day with no padding; Calendar months start at 0, so 1 is
    // added and January shows as 1.
    dateView.setText(cal.get(Calendar.YEAR)+"."+(cal.get(Calendar.MONTH)+1)+"."+cal.get(Calendar.DAY_OF_MONTH));
    if(f.isDirectory()) {
		iconView.setImageResource(R.drawable.ic_folder_white);//folder icon
	} else {
		// Entries that are not directories get no icon, and the image is cleared here rather than
		// left to the layout.
		iconView.setImageDrawable(null);
	}
    return rowView;
  }
}
