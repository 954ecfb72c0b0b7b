/*
 * Settings screen for codepage, line ending, font size, monotype font and simple keyboard. Every
 * change is written straight into EditorActivity's shared state. The codepage spinner shows the
 * recent codepages plus one trailing entry that opens CodePageListActivity. Choosing a codepage or
 * receiving one from the chooser moves it to the front, and the list is stored without the
 * trailing entry. The font size is read and checked only in onPause.
 */
package com.seldaria.anwriter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.seldaria.anwriter.pro.R;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity implements
        AdapterView.OnItemSelectedListener
{
    private String[] codepages = new String[0];
    private String currentCodepage;
    private Spinner codepageSpinner;
    CheckBox monotypeCheckBox;
    CheckBox simpleKeyboardCheckBox;
    private Spinner lineEndSpinner;
    private EditText fontSizeField;
    protected int layoutId;

    /**
     * Identifies the chooser's result in onActivityResult.
     */
    protected final int codepageRequestCode = 1;
    /**
     * This limit counts the trailing "add" entry, so at most five codepages are kept.
     */
    protected final int maxRecentCodepages = 6;
    /**
     * Accepted font sizes run from 7 to 50 inclusive.
     */
    private final int maxFontSize = 50;
    private final int minFontSize = 7;

    /**
     * Flag that gives a possibility to temporary disable codepage spinner interaction for not required events.
     * For example, when list of codepages loads past codepage choosing same codepage becomes selected and its event
     * should be suppressed
     */
    private boolean suppressSpinnerEvent = false;

    /**
     * Called before setContentView, so a subclass can override it to pick another layout.
     */
    protected void selectLayout()
    {
        layoutId = R.layout.settings;
    }

    protected void openCodepageChooser()
    {
        Intent intent = new Intent(this, CodePageListActivity.class);

        startActivityForResult(intent, codepageRequestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // A cancelled chooser puts the spinner back on the first codepage, because the trailing
        // entry that opened the chooser is still selected.
        if ((requestCode == codepageRequestCode) && (resultCode == RESULT_CANCELED))
        {
            Spinner spinner = (Spinner) findViewById(R.id.settingsCodepageSpinner);

            spinner.setSelection(0);
        }
        else
        {
            if (requestCode == codepageRequestCode)
            {
                if (data == null)
                {
                    // A missing result ends here without calling super.
                    return;
                }

                String codepage = data.getStringExtra(IntentKeys.ENCODING_KEY);
                boolean found = false;
                Spinner spinner = (Spinner) findViewById(R.id.settingsCodepageSpinner);

                if ((codepage == null) || (codepage.equals("")))
                {
                    return;
                }

                int i;

                // On exit, i is the match index, or codepages.length when nothing matched.
                for (i = 0; i < codepages.length; i++ )
                {
                    if (codepage.equals(codepages[i]))
                    {
                        found = true;

                        break;
                    }
                }

                if (found)
                {
                    if (i != 0) // Move the chosen codepage to the front of the list
                    {
                        String tmp = codepages[i];

                        if (i > 0)
                        {
                            for (; i > 0; i-- )
                            {
                                codepages[i] = codepages[i - 1];
                            }
                        }

                        codepages[0] = tmp;
                    }
                }
                else
                {
                    // Example: [A,B,+] with new D grows to [D,A,B,+].
                    if (codepages.length < maxRecentCodepages)
                    {
                        String[] newCodepages = new String[codepages.length + 1];

                        newCodepages[0] = codepage;

                        for (i = 0; i < codepages.length; i++ )
                        {
                            newCodepages[i + 1] = codepages[i];
                        }

                        codepages = newCodepages;
                    }
                    else
                    {
                        // List is full: drop the oldest codepage, the last entry stays in place

                        for (i = codepages.length - 2; i > 0; i-- )
                        {
                            // Example: a full [A,B,C,D,E,+] with new F gives [F,A,B,C,D,+]; E is
                            // overwritten and the trailing entry stays in place.
                            codepages[i] = codepages[i - 1];
                        }

                        codepages[0] = codepage;
                    }
                }

                // A new adapter is needed because the array may have been replaced by a longer
                // one.
                spinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, codepages));
                spinner.setSelection(0);
                // Stores all entries except the trailing chooser entry.
                EditorActivity.getState().setCharsets(Arrays.copyOf(codepages, codepages.length - 1));
                EditorActivity.getState().setCharset(codepage);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate so layoutId is set before setContentView uses it.
        selectLayout();
        super.onCreate(savedInstanceState);

        setContentView(layoutId);

        fontSizeField = (EditText) findViewById(R.id.settingsFontSizeEditText);

        fontSizeField.setText(String.valueOf(EditorActivity.getState().getFontSize()));

        codepageSpinner = (Spinner) findViewById(R.id.settingsCodepageSpinner);
        monotypeCheckBox = (CheckBox) findViewById(R.id.settingsMonotypeCheckBox);
        simpleKeyboardCheckBox = (CheckBox) findViewById(R.id.settingsSimpleKBDCheckBox);

        final androidx.appcompat.app.ActionBar mActionBar = getSupportActionBar();

        mActionBar.setDisplayHomeAsUpEnabled(true);

        final String[] rawCodepages = EditorActivity.getState().getCharsets();

        // With saved charsets, the list becomes those charsets plus the "add codepage" label as
        // its last entry.
        if ((rawCodepages != null) && (rawCodepages.length > 0))
        {
            codepages = new String[rawCodepages.length + 1];

            for (int i = 0; i < rawCodepages.length; i++ )
            {
                codepages[i] = rawCodepages[i];
            }

            codepages[codepages.length - 1] = getString(R.string.add_codepage);
        }
        else
        {
            // Without saved charsets, the list is the current charset plus a "select charset"
            // label, which also opens the chooser because it is last.
            codepages = new String[2];
            codepages[0] = EditorActivity.getState().getCharset();
            codepages[1] = getString(R.string.select_charset);
        }

        currentCodepage = EditorActivity.getState().getCharset();

        ArrayAdapter adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item, codepages);

        codepageSpinner.setAdapter(adapter);
        codepageSpinner.setOnItemSelectedListener(this);

        ArrayAdapter lineEndAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_dropdown_item,
            EditorActivity.getState().getEscapedLineBreaks());

        lineEndSpinner = (Spinner) findViewById(R.id.settingsLineEndSpinner);
        lineEndSpinner.setAdapter(lineEndAdapter);

        // Index 1 is chosen only when a second line break exists and equals the current separator;
        // every other case shows index 0.
        if ((EditorActivity.getState().getLineBreaks().length > 1)
                    && (EditorActivity.getState().getLineSeparator()
                            .equals(EditorActivity.getState().getLineBreaks()[1])))
        {
            lineEndSpinner.setSelection(1);
        }
        else
        {
            lineEndSpinner.setSelection(0);
        }

        lineEndSpinner.setOnItemSelectedListener(this);

        // Set before the listener is attached, so this initial state does not trigger
        // MonotypeCheckListener.
        if (EditorActivity.getState().monoSupport)
        {
            monotypeCheckBox.setChecked(true);
        }
        else
        {
            monotypeCheckBox.setChecked(false);
        }

        monotypeCheckBox.setOnCheckedChangeListener(new MonotypeCheckListener(this));

        // Set before its listener is attached for the same reason.
        if (EditorActivity.getState().dummyKeyboard)
        {
            simpleKeyboardCheckBox.setChecked(true);
        }
        else
        {
            simpleKeyboardCheckBox.setChecked(false);
        }

        simpleKeyboardCheckBox.setOnCheckedChangeListener(new SimpleKeyboardCheckListener(this));

        EditorSettings.loadAd((AdView) findViewById(R.id.adView));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View v, int pos,
                               long id)
    {
        // One listener serves both spinners, so the view id tells them apart.
        if (adapter.getId() == R.id.settingsCodepageSpinner)
        {
            if (suppressSpinnerEvent)
            {
                // We don't want to run config save and code ifs
                suppressSpinnerEvent = false;
            }
            else if (pos == (codepages.length - 1))
            {
                openCodepageChooser();
            }
            else
            {
                if (pos > 0) // Move the selected codepage to the front of the list
                {
                    String tmp = this.codepages[pos];

                    for (; pos > 0; pos-- )
                    {
                        this.codepages[pos] = this.codepages[pos - 1];
                    }

                    this.codepages[0] = tmp;

                    Spinner spinner = (Spinner) findViewById(R.id.settingsCodepageSpinner);
                    ArrayAdapter adapt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                        this.codepages);

                    // Set before the adapter is replaced, so the event that the reset causes is
                    // ignored.
                    suppressSpinnerEvent = true;
                    spinner.setAdapter(adapt);
                    spinner.setSelection(0);
                }

                EditorActivity.getState().setCharset(this.codepages[pos]);
                // Saves the reordered list without the trailing entry.
                EditorActivity.getState().setCharsets(Arrays.copyOf(this.codepages, this.codepages.length - 1));
            }
        }
        else if (adapter.getId() == R.id.settingsLineEndSpinner)
        {
            // The spinner labels come from getEscapedLineBreaks, and pos maps back into
            // getLineBreaks, so both arrays must share one order.
            if (pos < EditorActivity.getState().getLineBreaks().length)
            {
                EditorActivity.getState().setLineSeparator(EditorActivity.getState().getLineBreaks()[pos]);
            }
            else
            {
                if (EditorActivity.getState().verbose)
                {
                    ErrorLog.getInstance().log("Error! Not existent line break is selected!");
                }

                Toast.makeText(this, "Error! Not existent line break is selected!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter)
    {
        // Nothing to do when the selection disappears
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Home returns a cancelled result; settings already written to the shared state remain.
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        try
        {
            // Example: "12" is stored; "60" is outside 7-50 and only shows a toast; "abc" throws
            // and shows the error toast.
            int i = Integer.parseInt(fontSizeField.getText().toString());

            if ((i < minFontSize) || (i > maxFontSize))
            {
                Toast.makeText(this,
                    getString(R.string.font_size_error1) + minFontSize + getString(R.string.font_size_error) + maxFontSize, Toast.LENGTH_SHORT)
                    .show();
            }
            else
            {
                EditorActivity.getState().setFontSize(i);
            }
        }
        catch (final NumberFormatException e)
        {
            Toast.makeText(this, getString(R.string.font_size_error), Toast.LENGTH_SHORT).show();
        }

        // super.onPause runs whatever the parse outcome.
        super.onPause();
    }
}
