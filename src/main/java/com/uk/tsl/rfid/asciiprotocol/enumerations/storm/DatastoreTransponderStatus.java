/*
 * Maps the single-letter status codes U, C and F to shared instances so they can be compared with
 * ==. Each constructor registers its letter in a static map used by Parse, and getValues returns
 * the fixed list headed by null.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations.storm;

import com.uk.tsl.rfid.asciiprotocol.enumerations.EnumerationBase;

import java.util.HashMap;

public class DatastoreTransponderStatus extends EnumerationBase {
    public static final DatastoreTransponderStatus NOT_SPECIFIED = null;
    public static final DatastoreTransponderStatus UNFINISHED = new DatastoreTransponderStatus("U", "Unfinished");
    public static final DatastoreTransponderStatus COMPLETED = new DatastoreTransponderStatus("C", "Completed");
    public static final DatastoreTransponderStatus FAILED = new DatastoreTransponderStatus("F", "Failed");

    /**
     * This is created by the first constructor call during static initialization, so it has no
     * initializer that could wipe the entries.
     */
    private static HashMap codeLookup;

    private static final DatastoreTransponderStatus[] values = {
        DatastoreTransponderStatus.NOT_SPECIFIED,
        UNFINISHED,
        COMPLETED,
        FAILED
    };

    private DatastoreTransponderStatus(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Matching is exact and case-sensitive after trimming. " C" gives COMPLETED, while "c" or
     * "Completed" throws IllegalArgumentException.
     */
    public static final DatastoreTransponderStatus Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, DatastoreTransponderStatus.class.getName()));
        } else {
            return (DatastoreTransponderStatus) codeLookup.get(key);
        }
    }

    public static final DatastoreTransponderStatus[] getValues() {
        return values;
    }
}
