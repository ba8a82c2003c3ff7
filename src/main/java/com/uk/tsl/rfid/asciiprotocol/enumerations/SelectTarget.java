/*
 * Maps "s0" to "s3" and "sl" to five select target constants. NOT_SPECIFIED is null, so an unset
 * target is a null reference. Constructors register each constant in codeLookup, and Parse reads
 * it back.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The flag a select changes.
 * The values can be compared using ==.
 */
public class SelectTarget extends EnumerationBase {
    public static final SelectTarget NOT_SPECIFIED = null;
    public static final SelectTarget SESSION_0 = new SelectTarget("s0", "Inventoried flag of session 0");
    public static final SelectTarget SESSION_1 = new SelectTarget("s1", "Inventoried flag of session 1");
    public static final SelectTarget SESSION_2 = new SelectTarget("s2", "Inventoried flag of session 2");
    public static final SelectTarget SESSION_3 = new SelectTarget("s3", "Inventoried flag of session 3");
    public static final SelectTarget SELECTED = new SelectTarget("sl", "The SL flag");

    /**
     * Must stay without an initializer, which would run after the five constructors and drop their
     * entries.
     */
    private static HashMap codeLookup;

    private static final SelectTarget[] values = {
        SelectTarget.NOT_SPECIFIED,
        SESSION_0,
        SESSION_1,
        SESSION_2,
        SESSION_3,
        SELECTED
    };

    private SelectTarget(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Trims, then needs the whole code: "sl" gives SELECTED and "s1" gives SESSION_1, while "s"
     * alone throws IllegalArgumentException.
     */
    public static final SelectTarget Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, SelectTarget.class.getName()));
        } else {
            return (SelectTarget) codeLookup.get(key);
        }
    }

    /**
     * Six entries, the first of them null, then the sessions in order and SELECTED last.
     */
    public static final SelectTarget[] getValues() {
        return values;
    }
}
