/*
 * Holds five counts from a bank summary line, each taken from the trimmed text by its one-letter
 * tag in instanceFrom. The object has no setters, so its values are fixed once built.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import com.uk.tsl.utils.StringHelper;

import java.util.Locale;

public class BankSummary {

    private int tags;
    private int rounds;
    private int duration;
    private int stopReason;
    private int performance;

    private BankSummary() {}

    public static BankSummary instanceFrom(String input) {
        BankSummary instance = new BankSummary();
        input = input.trim();

        instance.tags = StringHelper.extractNonNegativeIntFrom(input, "T");
        // Here the R and P tags mean rounds and performance, not the RF mode and power that
        // BankHeader reads under the same letters.
        instance.rounds = StringHelper.extractNonNegativeIntFrom(input, "R");
        instance.duration = StringHelper.extractNonNegativeIntFrom(input, "D");
        instance.stopReason = StringHelper.extractNonNegativeIntFrom(input, "S");
        instance.performance = StringHelper.extractNonNegativeIntFrom(input, "P");
        return instance;
    }

    public int getDuration() {
        return duration;
    }

    public int getPerformance() {
        return performance;
    }

    public int getRounds() {
        return rounds;
    }

    public int getStopReason() {
        return stopReason;
    }

    public int getTags() {
        return tags;
    }

    @Override
    public String toString() {
        // Prints the values under the same tag letters they were read from.
        return String.format(Locale.US, "{T=%s, R=%s, D=%s, S=%s, P=%s}", tags, rounds, duration, stopReason, performance);
    }

}
