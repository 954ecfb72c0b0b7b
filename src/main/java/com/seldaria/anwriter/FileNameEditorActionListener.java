package com.seldaria.anwriter;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Saves when the editor action comes with a key event, for example the hardware Enter key.
 */
class FileNameEditorActionListener implements TextView.OnEditorActionListener 
{
	final FileSaveActivity activity;
	FileNameEditorActionListener(FileSaveActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		// IME actions without a KeyEvent fall through, and false lets default handling run. A key
		// comes as a down and an up event; only the down saves.
		if (event != null)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				activity.saveFile();
			return(true);
		}//if		
		return(false);
	}

}
