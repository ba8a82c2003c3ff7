/*
 * Converts the text codes "0" and "1" into two shared clear-mode instances that can be compared
 * with ==. Each constructor records its code in a static map, which Parse then searches.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations.storm;

import com.uk.tsl.rfid.asciiprotocol.enumerations.EnumerationBase;

import java.util.HashMap;

public class DatastoreClearStatusMode extends EnumerationBase {
    public static final DatastoreClearStatusMode NOT_SPECIFIED = null;
    public static final DatastoreClearStatusMode RESET_FAILED_RECORDS = new DatastoreClearStatusMode("0", "Reset failed records");
    public static final DatastoreClearStatusMode RESET_ALL_RECORDS = new DatastoreClearStatusMode("1", "Reset all records");

    /**
     * This is filled lazily by the constructors during class initialization. Giving it an
     * initializer would discard the two entries already added.
     */
    private static HashMap codeLookup;

    private static final DatastoreClearStatusMode[] values = {
        DatastoreClearStatusMode.NOT_SPECIFIED,
        RESET_FAILED_RECORDS,
        RESET_ALL_RECORDS
    };

    private DatastoreClearStatusMode(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Surrounding whitespace is ignored, so " 1" gives RESET_ALL_RECORDS. Any other text throws
     * IllegalArgumentException, and the message quotes the untrimmed input.
     */
    public static final DatastoreClearStatusMode Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, DatastoreClearStatusMode.class.getName()));
        } else {
            return (DatastoreClearStatusMode) codeLookup.get(key);
        }
    }

    public static final DatastoreClearStatusMode[] getValues() {
        return values;
    }
}
