package com.zalletro.sensitivusgauge.rawlog;

import java.io.IOException;

/**
 * RawLogger drops a writer after close and opens a new one when it needs to write again.
 */
public interface RecordWriter {
    /**
     * Write record to output
     */
    void write(Record record) throws IOException;

    /**
     * Close the writer
     */
    void close();
}
