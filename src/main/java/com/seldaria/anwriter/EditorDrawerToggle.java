package com.seldaria.anwriter;

import android.app.Activity;
import android.app.Service;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class EditorDrawerToggle extends android.support.v7.a.e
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
     * On drawer open the soft keyboard is hidden using the currently focused view's window token.
     */
    @Override
    public void a(View drawerView)
    {
        editor.d();
        InputMethodManager imm = (InputMethodManager) editor.getSystemService(Service.INPUT_METHOD_SERVICE);
        // getCurrentFocus() may return null when nothing has focus.
        imm.hideSoftInputFromWindow(editor.getCurrentFocus().getWindowToken(),0);
    }

    @Override
    public void a(View view, float offset)
    {
        editor.d();
    }

    /**
     * On drawer close, editor focus and display are restored.
     */
    @Override
    public void b(View view)
    {
        editor.d();
        editor.editor.requestFocus();
        editor.editor.refreshDisplay();
    }
}
