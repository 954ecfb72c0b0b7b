/*
 * File list click handler that returns the clicked file's absolute path and the chosen encoding to
 * the calling activity. It then closes the browser.
 */
package com.seldaria.anwriter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FilePickerItemClickListener implements AdapterView.OnItemClickListener
{
    final FileBrowserActivity activity;

    FilePickerItemClickListener(FileBrowserActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parentView,
                            final View clickedView, final int position, final long id)
    {
        final String path
                = ((File) (parentView.getItemAtPosition(position))).getAbsolutePath();
        final Intent result = new Intent();
        // The spinner position indexes directly into encodings, so that array must hold the
        // spinner's items in the same order.
        final String charset = activity.encodings[activity.encodingSpinner.getSelectedItemPosition()];

        result.putExtra(IntentKeys.PATH_KEY, path);
        result.putExtra(IntentKeys.FILE_TYPE_KEY, charset);
        // RESULT_OK with the path and charset extras is what the caller reads from
        // onActivityResult.
        activity.setResult(Activity.RESULT_OK, result);

        activity.finish();
    }
}
