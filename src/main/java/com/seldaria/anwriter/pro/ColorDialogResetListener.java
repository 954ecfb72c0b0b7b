package com.seldaria.anwriter.pro;

import android.content.DialogInterface;

/**
 * Empty handler; the neutral button's listener is replaced in ColorDialog.onStart.
 */
class ColorDialogResetListener implements DialogInterface.OnClickListener {
				          	  final ColorDialog colorDialog;
		ColorDialogResetListener(ColorDialog colorDialog) {
			this.colorDialog = colorDialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
            }
        };
