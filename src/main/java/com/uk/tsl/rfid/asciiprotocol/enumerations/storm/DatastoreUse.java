/*
 * Maps the codes "0" to "2" onto three shared instances describing how the datastore is applied,
 * comparable with ==. The constructors record each code in a static map as the constants are
 * built, and Parse looks codes up there.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations.storm;

import com.uk.tsl.rfid.asciiprotocol.enumerations.EnumerationBase;

import java.util.HashMap;

public class DatastoreUse extends EnumerationBase {
    public static final DatastoreUse NOT_SPECIFIED = null;
    public static final DatastoreUse IF_REQUIRED_BY_G2_COMMANDS = new DatastoreUse("0", "If required by G2 commands");
    public static final DatastoreUse AS_FILTER_PROCESS_EACH_TAG_ONCE = new DatastoreUse("1", "As filter, process each tag once");
    public static final DatastoreUse AS_FILTER_PROCESS_EACH_TAG_REPEATEDLY = new DatastoreUse("2", "As filter, process each tag repeatedly");

    /**
     * This gets its contents from the constructors above, so it must not be given an initializer,
     * which would run later and clear them.
     */
    private static HashMap codeLookup;

    private static final DatastoreUse[] values = {
        DatastoreUse.NOT_SPECIFIED,
        IF_REQUIRED_BY_G2_COMMANDS,
        AS_FILTER_PROCESS_EACH_TAG_ONCE,
        AS_FILTER_PROCESS_EACH_TAG_REPEATEDLY
    };

    private DatastoreUse(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * " 2 " trims to "2" and returns AS_FILTER_PROCESS_EACH_TAG_REPEATEDLY. Unknown text throws,
     * and null input fails at trim with a NullPointerException.
     */
    public static final DatastoreUse Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, DatastoreUse.class.getName()));
        } else {
            return (DatastoreUse) codeLookup.get(key);
        }
    }

    public static final DatastoreUse[] getValues() {
        return values;
    }
}
