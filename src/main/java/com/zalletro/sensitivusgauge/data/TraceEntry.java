package com.zalletro.sensitivusgauge.data;

/***
 * Trace entry that helps debugging issues.
 *
 * Contains short string describing what the software did and when.
 */
public class TraceEntry {
    /**
     * Nothing here sets time, so its unit is whatever the writer of the entry uses.
     */
    public long time;
    public String what;
}
