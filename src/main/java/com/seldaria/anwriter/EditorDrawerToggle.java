package com.seldaria.anwriter;

import android.app.Activity;
import android.app.Service;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

class EditorDrawerToggle extends ActionBarDrawerToggle
{
    final EditorActivity editor;

    EditorDrawerToggle(final EditorActivity editor, final Activity activity,
                       final DrawerLayout drawerLayout, final int openContentResource,
                       final int closeContentResource)
    {
        super(activity, drawerLayout, openContentResource, closeContentResource);
        this.editor = editor;
    }

    /**
     * On drawer open the soft keyboard is hidden using the currently focused view's window token,
     * when a view has focus.
     */
    @Override
    public void onDrawerOpened(View drawerView)
    {
        editor.supportInvalidateOptionsMenu();
        InputMethodManager imm = (InputMethodManager) editor.getSystemService(Service.INPUT_METHOD_SERVICE);
        // getCurrentFocus() returns null when nothing has focus; then there is no keyboard to hide.
        if (editor.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(editor.getCurrentFocus().getWindowToken(),0);
    }

    @Override
    public void onDrawerSlide(View view, float offset)
    {
        editor.supportInvalidateOptionsMenu();
    }

    /**
     * On drawer close, editor focus and display are restored.
     */
    @Override
    public void onDrawerClosed(View view)
    {
        editor.supportInvalidateOptionsMenu();
        editor.editor.requestFocus();
        editor.editor.refreshDisplay();
    }
}
