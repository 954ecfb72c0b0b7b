/*
 * Background thread that gathers files from external storage into the browser's list. It then
 * posts a FileListUpdater so the list is shown on the handler's thread.
 */
package com.seldaria.anwriter;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

class FileScanThread extends Thread
{
    final FileBrowserActivity browser;

    FileScanThread(final FileBrowserActivity browser)
    {
        super();
        this.browser = browser;
    }

    @Override
    public void run()
    {
        File root = Environment.getExternalStorageDirectory();

        // Each run replaces the list with a fresh one, so results from an earlier scan are not
        // mixed in.
        browser.files = new ArrayList<File>();

        browser.scanFiles(root, browser.files);
        // Posting moves the UI update off this background thread onto the handler's thread.
        browser.handler.post(new FileListUpdater(this));
    }
}
