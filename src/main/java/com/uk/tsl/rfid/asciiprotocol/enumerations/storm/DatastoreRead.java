/*
 * Maps the record-filter codes "0" to "3" onto shared singleton instances, so a parsed value can
 * be checked with ==. The constructors populate a static code map as the constants are built, and
 * Parse and getValues read from it and from the fixed array.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations.storm;

import com.uk.tsl.rfid.asciiprotocol.enumerations.EnumerationBase;

import java.util.HashMap;

public class DatastoreRead extends EnumerationBase {
    public static final DatastoreRead NOT_SPECIFIED = null;
    public static final DatastoreRead SHOW_ALL_RECORDS = new DatastoreRead("0", "show all tag records");
    public static final DatastoreRead SHOW_UNPROCESSED = new DatastoreRead("1", "show unprocessed tag records");
    public static final DatastoreRead SHOW_COMPLETED = new DatastoreRead("2", "show completed tag records");
    public static final DatastoreRead SHOW_FAILED = new DatastoreRead("3", "show failed tag records");

    /**
     * The constructors above fill this in before its own declaration is reached, which is why it
     * has no initializer.
     */
    private static HashMap codeLookup;

    /**
     * There are five entries: a null for NOT_SPECIFIED, then the four codes in ascending order.
     */
    private static final DatastoreRead[] values = {
        DatastoreRead.NOT_SPECIFIED,
        SHOW_ALL_RECORDS,
        SHOW_UNPROCESSED,
        SHOW_COMPLETED,
        SHOW_FAILED
    };

    private DatastoreRead(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * " 2 " trims to "2" and returns SHOW_COMPLETED. "4" has no entry and throws.
     */
    public static final DatastoreRead Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, DatastoreRead.class.getName()));
        } else {
            return (DatastoreRead) codeLookup.get(key);
        }
    }

    public static final DatastoreRead[] getValues() {
        return values;
    }
}
