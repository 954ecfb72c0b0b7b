/*
 * SQLite helper for the documents table, which stores per-document editor state. That state is the
 * path, codepage, cursor and scroll positions, saved and new flags, text, and line break. The
 * database name and every column name come from the EditorSettings instance passed in, so code
 * that reads the table must use the same config names.
 */
package com.seldaria.anwriter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DocumentDbHelper extends SQLiteOpenHelper
{
    final EditorSettings config;

    public DocumentDbHelper(final EditorSettings config,
                            final Context context)
    {
        // SQLiteOpenHelper compares the version argument with the one stored in the file to choose
        // between onCreate and onUpgrade.
        super(context, config.dbName, null, config.tabWidth);
        this.config = config;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // _id is an autoincrementing key; the other column names are read from config, so changing
        // them there changes the schema only for newly created databases.
        final String qCreate = "CREATE TABLE documents (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                   + config.columnPath + " TEXT,"
                                   + config.columnCodepage + " TEXT,"
                                   + config.columnCurrentLine + " INTEGER,"
                                   + config.columnCursorPos + " INTEGER,"
                                   + config.columnTopScroll + " INTEGER,"
                                   + config.columnLeftScroll + " INTEGER,"
                                   + config.columnIsSaved + " INTEGER,"
                                   + config.columnText + " TEXT,"
                                   + config.columnIsNew + " INTEGER,"
                                   + config.columnLineBreak + " TEXT"
                                   + ");";

        // This runs only when the database file does not yet exist.
        db.execSQL(qCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
