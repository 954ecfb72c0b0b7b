/*
 * Holds two HelpActivity references: the first is fixed at construction, the second can be
 * reassigned.
 */
package com.seldaria.anwriter;

public class HelpActivityPair
{
    final HelpActivity first;
    HelpActivity second;

    public HelpActivityPair(final HelpActivity first, final HelpActivity second)
    {
        this.first = first;
        this.second = second;
    }
}
