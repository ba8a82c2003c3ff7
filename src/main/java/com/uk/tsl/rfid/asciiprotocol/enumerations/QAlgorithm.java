/*
 * Maps the codes of FIXED and DYNAMIC to two shared constants, with NOT_SPECIFIED as null. Each
 * constructor adds its constant to codeLookup, which Parse consults.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * How the Q value of an inventory round is chosen.
 * The values can be compared using ==.
 */
public class QAlgorithm extends EnumerationBase {
    public static final QAlgorithm NOT_SPECIFIED = null;
    public static final QAlgorithm FIXED = new QAlgorithm("fix", "Fixed Q");
    public static final QAlgorithm DYNAMIC = new QAlgorithm("dyn", "Dynamic Q");

    /**
     * No initializer allowed here: it would run after FIXED and DYNAMIC are built and empty the
     * map.
     */
    private static HashMap codeLookup;

    private static final QAlgorithm[] values = {
        QAlgorithm.NOT_SPECIFIED,
        FIXED,
        DYNAMIC
    };

    private QAlgorithm(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Trims, then matches exactly: "dyn " gives DYNAMIC, while "DYN" throws
     * IllegalArgumentException quoting the untrimmed text.
     */
    public static final QAlgorithm Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, QAlgorithm.class.getName()));
        } else {
            return (QAlgorithm) codeLookup.get(key);
        }
    }

    /**
     * The array's first element is null.
     */
    public static final QAlgorithm[] getValues() {
        return values;
    }
}
