package com.seldaria.anwriter.pro;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Class that implements a listener for dialog that shows the file options available when generating a preview.
 *
 */

class OpenPreviewDialogListener implements DialogInterface.OnClickListener {
	
	final SyntaxEditTextPro editText;
	
	OpenPreviewDialogListener(SyntaxEditTextPro editText) {
		this.editText = editText;
	}
	/**
	 * Which is used as an index into editText.previewDocs, the list the dialog items were built from.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Get the selected document
		MainActivityPro.getDocumentManager().setCurrentDocument(            		
				this.editText.previewDocs.get(which));

		// Open the preview
		Intent myIntent = new Intent(
			this.editText.getContext(),
			PreviewHTMLActivityPro.class);
		
		// SINGLE_TOP reuses a preview already on top instead of stacking a second one.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The path is read back after setCurrentDocument, so it is the path of the document just
		// selected.
		myIntent.putExtra("filepath", 
			MainActivityPro.getDocumentManager().getCurrentDocument().getPath());
		
		((MainActivityPro)this.editText.getContext()).startActivityForResult(
			myIntent,
			this.editText.previewRequestCode);
		
		// Hide this dialog
		dialog.dismiss();
	}
};
