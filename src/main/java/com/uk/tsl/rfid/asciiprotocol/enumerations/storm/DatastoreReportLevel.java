/*
 * Maps the codes "0" and "1" to two shared report-level instances that can be compared with ==.
 * Building each constant registers it in a static map, and Parse resolves codes through that map.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations.storm;

import com.uk.tsl.rfid.asciiprotocol.enumerations.EnumerationBase;

import java.util.HashMap;

public class DatastoreReportLevel extends EnumerationBase {
    public static final DatastoreReportLevel NOT_SPECIFIED = null;
    public static final DatastoreReportLevel ONLY_TAGS_IN_DATASTORE = new DatastoreReportLevel("0", "only report tags that are in the datastore");
    public static final DatastoreReportLevel ALL_TAGS = new DatastoreReportLevel("1", "Report all tags seen");

    /**
     * This must stay without an initializer. The constants are created first and store themselves
     * here, and a later assignment would empty it.
     */
    private static HashMap codeLookup;

    private static final DatastoreReportLevel[] values = {
        DatastoreReportLevel.NOT_SPECIFIED,
        ONLY_TAGS_IN_DATASTORE,
        ALL_TAGS
    };

    private DatastoreReportLevel(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * The result is ALL_TAGS for "1" and ONLY_TAGS_IN_DATASTORE for " 0 ". Empty or blank text
     * trims to "" and throws.
     */
    public static final DatastoreReportLevel Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, DatastoreReportLevel.class.getName()));
        } else {
            return (DatastoreReportLevel) codeLookup.get(key);
        }
    }

    public static final DatastoreReportLevel[] getValues() {
        return values;
    }
}
