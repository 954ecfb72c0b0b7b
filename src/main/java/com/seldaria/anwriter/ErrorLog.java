package com.seldaria.anwriter;

import java.io.FileWriter;

/**
 * Error log. Writing to a file is disabled; messages are discarded.
 */
public class ErrorLog
{
    /**
     * Lazily created singleton, not synchronized, so two threads could each create an instance.
     */
    private static ErrorLog instance = null;
    /**
     * File writer for the error log (not used).
     */
    private FileWriter writer = null;

    private ErrorLog()
    {
    }

    /**
     * Get instance of ErrorLog class.
     *
     * @return instance
     */
    public static ErrorLog getInstance()
    {
        if (instance == null)
        {
            instance = new ErrorLog();
        }

        return instance;
    }

    /**
     * Error logging is disabled; the message is discarded.
     *
     * @param msg message to log
     */
    public void log(String msg)
    {
    }
}
