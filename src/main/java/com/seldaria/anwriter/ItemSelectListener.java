/*
 * List click handler that switches the editor to the file at the clicked position. It then
 * notifies the files adapter so the list rebinds its rows.
 */
package com.seldaria.anwriter;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectListener implements AdapterView.OnItemClickListener
{
    final EditorActivity editor;

    ItemSelectListener(final EditorActivity editor)
    {
        this.editor = editor;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        editor.switchToFile(position);
        editor.filesAdapter.notifyDataSetChanged();
    }

}
