/*
 * Handles the color dialog's positive button: the picked color is stored in the main activity's
 * color array and in the state's token color map, shown on the matching settings view, and then
 * the dialog is closed.
 */
package com.seldaria.anwriter.pro;

import android.content.DialogInterface;

 class ColorDialogApplyListener implements DialogInterface.OnClickListener {
						final ColorDialog colorDialog;
ColorDialogApplyListener(ColorDialog colorDialog) {
	this.colorDialog = colorDialog;
}

@Override
public void onClick(DialogInterface dialog, int which) {
                          int currentColor = colorDialog.currentColor();
        		  MainActivityPro.getInstance().getColors(colorDialog.colorType)[colorDialog.colorIndex] = currentColor;
        		  MainActivityPro.getState().getTokenColorMaps()[colorDialog.colorType].put(colorDialog.colorIndex, currentColor);
        		 
        		  

        		  // toHexString keeps the alpha byte, so the text reads like 0xff123456.
        		  colorDialog.settingsActivity.colorViews[colorDialog.colorType].get(colorDialog.colorIndex).setText("0x"+Integer.toHexString(colorDialog.currentColor()));
        		  
        		  colorDialog.settingsActivity.colorViews[colorDialog.colorType].get(colorDialog.colorIndex).setTextColor(colorDialog.currentColor());
        		  
        		  dialog.dismiss();
        	  }
          }
