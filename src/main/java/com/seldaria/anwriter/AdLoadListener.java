/*
 * Reacts to the ad listener's close callback by asking the editor to load a fresh ad request.
 */
package com.seldaria.anwriter;

class AdLoadListener extends com.google.android.gms.ads.AdListener
{
    final EditorActivity editor;

    AdLoadListener(final EditorActivity editor)
    {
        super();
        this.editor = editor;
    }

    @Override
    public void onAdClosed()
    {
        editor.loadAdRequest();
    }
}
