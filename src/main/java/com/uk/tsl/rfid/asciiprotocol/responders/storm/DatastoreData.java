/*
 * Parses one datastore line into an identifier, its type, an attempt count and a status by means
 * of a regular expression. instanceFrom returns null when nothing matches or parsing fails, and in
 * the failure case it logs the exception message.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import android.util.Log;

import com.uk.tsl.rfid.asciiprotocol.enumerations.storm.DatastoreTransponderStatus;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatastoreData {

    private String identifier;
    private DatastoreTransponderStatus status;
    private String identifierType;
    private int attempts;


    /**
     * The TD or EP type, an uppercase hex identifier, an SB hex value and one of C, F or U in
     * brackets must all appear, in this order.
     */
    private static Pattern pattern = Pattern.compile("\\| (?<ty>TD|EP): (?<id>[0-9A-F]+) *\\| SB: *(?<sb>[0-9A-F]+) *\\((?<r>[CFU])\\)");
    private DatastoreData() {}

    public static DatastoreData instanceFrom(String input) {
        DatastoreData instance = null;

        try {

            Matcher matcher = pattern.matcher(input);
            // Each match replaces the previous instance, so when there are several matches only
            // the last one is returned.
            while (matcher.find()) {
                instance = new DatastoreData();
                instance.identifier = matcher.group("id");
                instance.identifierType = matcher.group("ty");
                // Only the low six bits of the hex SB value are kept. For example, SB 4A is 74,
                // and 74 & 63 = 10.
                instance.attempts = Integer.parseInt(matcher.group("sb"), 16) & 63;
                instance.status = DatastoreTransponderStatus.Parse(matcher.group("r"));
            }
        } catch (Exception ex) {
            Log.e("DSD", ex.getMessage());
        }

        return instance;
    }

    public int getAttempts() {
        return attempts;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getIdentifierType() {
        return identifierType;
    }

    public DatastoreTransponderStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s (%s, %s, %d)", identifier, identifierType, status.getArgument(), attempts);
    }

}
