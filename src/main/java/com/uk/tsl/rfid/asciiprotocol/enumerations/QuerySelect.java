/*
 * Maps the select codes "all", "nsl" and "sl" to shared constants. NOT_SPECIFIED is null, so an
 * unset select is a null reference. Constructors fill codeLookup as the constants are created, and
 * Parse looks codes up in it.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * Which transponders a query addresses by their SL flag.
 * The values can be compared using ==.
 */
public class QuerySelect extends EnumerationBase {
    public static final QuerySelect NOT_SPECIFIED = null;
    public static final QuerySelect ALL = new QuerySelect("all", "All transponders");
    public static final QuerySelect NOT_SELECTED = new QuerySelect("nsl", "Transponders with SL not asserted");
    public static final QuerySelect SELECTED = new QuerySelect("sl", "Transponders with SL asserted");

    /**
     * Must stay without an initializer, which would run after the constructors and drop their
     * entries.
     */
    private static HashMap codeLookup;

    private static final QuerySelect[] values = {
        QuerySelect.NOT_SPECIFIED,
        ALL,
        NOT_SELECTED,
        SELECTED
    };

    private QuerySelect(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Matches the whole key after trimming, so "nsl" gives NOT_SELECTED and "sl" gives SELECTED
     * with no prefix confusion; "SL" throws.
     */
    public static final QuerySelect Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, QuerySelect.class.getName()));
        } else {
            return (QuerySelect) codeLookup.get(key);
        }
    }

    public static final QuerySelect[] getValues() {
        return values;
    }
}
