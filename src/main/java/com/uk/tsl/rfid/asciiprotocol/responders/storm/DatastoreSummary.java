/*
 * Holds four counts from a datastore summary line (total, unfinished, complete and failed), each
 * looked up in the trimmed text by its one-letter tag. instanceFrom is the only way to build one,
 * and nothing changes the values afterwards.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import com.uk.tsl.utils.StringHelper;

import java.util.Locale;

public class DatastoreSummary {

    private int total;
    private int unfinished;
    private int complete;
    private int failed;

    private DatastoreSummary() {}

    public static DatastoreSummary instanceFrom(String input) {
        DatastoreSummary instance = new DatastoreSummary();
        input = input.trim();

        instance.total = StringHelper.extractNonNegativeIntFrom(input, "T");
        instance.unfinished = StringHelper.extractNonNegativeIntFrom(input, "U");
        instance.complete = StringHelper.extractNonNegativeIntFrom(input, "C");
        instance.failed = StringHelper.extractNonNegativeIntFrom(input, "F");
        return instance;
    }

    public int getComplete() {
        return complete;
    }

    public int getFailed() {
        return failed;
    }

    public int getTotal() {
        return total;
    }

    public int getUnfinished() {
        return unfinished;
    }

    @Override
    public String toString() {
        // Prints the counts under the same letters they were read from, so the output can be
        // matched to the source line.
        return String.format(Locale.US, "{T=%s, U=%s, C=%s, F=%s}", total, unfinished, complete, failed);
    }

}
