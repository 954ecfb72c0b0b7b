/*
 * Neutral-button handler that puts the three bars back to the starting channels and refreshes the
 * labels; because it is set on the button in onStart, the dialog stays open.
 */
package com.seldaria.anwriter.pro;

import android.view.View;

class ColorDialogRevertListener implements View.OnClickListener {
								
	final ColorDialog colorDialog;
	ColorDialogRevertListener(ColorDialog colorDialog) {
		this.colorDialog = colorDialog;
	}

	@Override
	public void onClick(View v) {
		  	    	 colorDialog.redSeekBar.setProgress((colorDialog.initialRed));         	  
		  	    	 colorDialog.greenSeekBar.setProgress((colorDialog.initialGreen));
		  	    	  colorDialog.blueSeekBar.setProgress((colorDialog.initialBlue)); 
		  	    	  colorDialog.updateColorLabels();
		
		
		}
    }
