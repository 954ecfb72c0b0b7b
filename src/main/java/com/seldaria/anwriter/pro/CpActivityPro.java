/*
 * Pro code page list that uses the light theme with a dark action bar when the editor state's
 * lightTheme flag is set, picks the pro layout, and does nothing in its ads hook.
 */
package com.seldaria.anwriter.pro;

import android.util.Log;

import com.seldaria.anwriter.CodePageListActivity;
import com.seldaria.anwriter.EditorActivity;

public class CpActivityPro extends CodePageListActivity {
    @Override
    protected void selectLayout() {

        if (EditorActivity.getState().lightTheme) {
            Log.v("anWriter theme", "Try to apply white theme");
            setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        }

        layoutId = R.layout.codepageslistpro;
    }

    @Override
    protected void initAds() {

    }
}
