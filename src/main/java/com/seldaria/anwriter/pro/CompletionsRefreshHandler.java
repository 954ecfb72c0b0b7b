package com.seldaria.anwriter.pro;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

/**
 * On receiving a message, clears the completions view and calls invalidate on the TextEditor
 *
 */

class CompletionsRefreshHandler extends Handler {

	
	final ThemedEditorSettings owner;
	
	/**
	 * The owner's context is later cast to MainActivityPro, so it must be that activity.
	 */
	CompletionsRefreshHandler(ThemedEditorSettings owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg){
    	// Clear the completions view
    	((TextView)((MainActivityPro)this.owner.context).findViewById(R.id.completionsView))
        	.setText("");
    	((MainActivityPro)this.owner.context).getTextEditor().invalidate();
    }
};
