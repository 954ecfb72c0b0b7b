/*
 * Dialog that lists the JavaScript console messages gathered by the preview activity, with a count
 * line above the list. It reads the activity's consoleMessages list only while the dialog is being
 * built.
 */
package com.seldaria.anwriter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldaria.anwriter.pro.R;

@SuppressLint("ValidFragment")
public class ConsoleDialogFragment extends androidx.fragment.app.DialogFragment
{
    final WebPreviewActivity preview;
    ListView consoleList;

    ConsoleDialogFragment(final WebPreviewActivity preview)
    {
        super();
        this.preview = preview;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.console_header);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, because the builder attaches the view to the dialog.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.webconsole, null);

        builder.setView(view);
        // A null listener still closes the dialog, since alert dialog buttons dismiss by default.
        builder.setPositiveButton(R.string.close_button, null);
        getArguments();

        consoleList = (ListView) view.findViewById(R.id.webconsoleListView);

        // The adapter gets an array copied from the list at this moment, so messages that arrive
        // later appear only when the dialog is opened again.
        ArrayAdapter adapter = new ArrayAdapter(preview,
            android.R.layout.simple_list_item_1,
            preview.consoleMessages.toArray(new String[preview.consoleMessages.size()]));

        consoleList.setAdapter(adapter);

        TextView text = (TextView) view.findViewById(R.id.webconsoleItems);

        // The count is appended to the label text; for example, three messages give the label
        // followed by "3".
        text.setText(getString(R.string.console_items) + preview.consoleMessages.size());

        return builder.create();
    }
}
