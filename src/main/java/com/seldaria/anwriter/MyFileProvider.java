/*
 * Subclasses the androidx FileProvider without adding or overriding any behavior.
 */
package com.seldaria.anwriter;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
