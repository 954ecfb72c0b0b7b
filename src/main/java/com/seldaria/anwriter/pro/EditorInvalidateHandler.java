package com.seldaria.anwriter.pro;

import android.os.Handler;
import android.os.Message;

/**
 * On receiving a message, calls invalidate on the TextEditor; message 2 (licence refused) also
 * has the editor show the unlicensed dialog
 *
 */

class EditorInvalidateHandler extends Handler {
	
	final ThemedEditorSettings owner;
	
	EditorInvalidateHandler(ThemedEditorSettings owner) {
		this.owner = owner;
	}
	
	/**
	 * Assumes the owner's context is a MainActivityPro; any other context throws
	 * ClassCastException.
	 */
	@Override
	public void handleMessage(Message msg){
    	((MainActivityPro)this.owner.context).getTextEditor().invalidate();
    	if (msg.what == 2) {
    		((MainActivityPro)this.owner.context).refuseLicence();
    	}
    }
};
