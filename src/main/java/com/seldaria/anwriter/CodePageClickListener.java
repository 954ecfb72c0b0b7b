/*
 * Returns the tapped code page name to the screen that opened the code page list: the name goes
 * into a result intent under ENCODING_KEY, and the list activity closes.
 */
package com.seldaria.anwriter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class CodePageClickListener implements AdapterView.OnItemClickListener {
  final CodePageListActivity activity;

  CodePageClickListener(CodePageListActivity activity) {
        this.activity = activity;
    }  

public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Get the selected item
        String selectedItem = (String) parent.getItemAtPosition(position);
        Intent i=new Intent();
        i.putExtra(IntentKeys.ENCODING_KEY, selectedItem);
        // RESULT_OK tells the caller that a name was picked, while the list's up arrow sends
        // RESULT_CANCELED instead.
        activity.setResult(Activity.RESULT_OK, i);
        activity.finish();
  }
}
