/*
 * Runnable that the file scan thread posts when it finishes. It pushes the collected files into
 * the browser's adapter and hides the progress dialog.
 */
package com.seldaria.anwriter;

import java.io.File;

class FileListUpdater implements Runnable
{
    final FileScanThread scanner;

    FileListUpdater(final FileScanThread scanner)
    {
        this.scanner = scanner;
    }

    @Override
    public void run()
    {
        scanner.browser.updateFileList(scanner.browser.files
            .toArray(new File[0]), scanner.browser.adapter);
        scanner.browser.progressDialog.hide();
    }
}
