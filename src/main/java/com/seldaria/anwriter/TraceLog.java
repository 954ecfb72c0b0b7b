package com.seldaria.anwriter;

import java.io.FileWriter;

/**
 * Lazily created singleton, not synchronized; the writer is never opened.
 */
public class TraceLog
{
    private static TraceLog instance = null;
    private FileWriter writer = null;

    private TraceLog()
    {
    }

    public static TraceLog getInstance()
    {
        if (instance == null)
        {
            instance = new TraceLog();
        }

        return instance;
    }

    /**
     * Trace logging is disabled; the message is discarded.
     *
     * @param msg message to log
     */
    public void log(String msg)
    {
    }
}
