/*
 * Reacts to any of the three color bars moving by refreshing the channel labels and recoloring the
 * sample text with the mixed color.
 */
package com.seldaria.anwriter.pro;

import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final ColorDialog colorDialog;
	ColorSeekBarListener(ColorDialog colorDialog) {
		this.colorDialog = colorDialog;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int currentColor = colorDialog.currentColor();          	    	 
     	  // The sample is searched for under the bar's parent layout, so it must sit inside that
     	  // same LinearLayout.
     	  LinearLayout parent = (LinearLayout) seekBar.getParent();
     	  colorDialog.updateColorLabels();
     	  TextView sample = (TextView) parent.findViewById(R.id.colorExampleTextView);
     	  sample.setTextColor(currentColor);
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		
	}
  }
