/*
 * Maps "a" and "b" to the two target constants, with NOT_SPECIFIED as null. Constructors register
 * each constant in codeLookup, which Parse reads.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The inventoried flag state a query addresses.
 * The values can be compared using ==.
 */
public class QueryTarget extends EnumerationBase {
    public static final QueryTarget NOT_SPECIFIED = null;
    public static final QueryTarget TARGET_A = new QueryTarget("a", "Target A");
    public static final QueryTarget TARGET_B = new QueryTarget("b", "Target B");

    /**
     * Must stay without an initializer, or it would run after TARGET_A and TARGET_B are built and
     * wipe their entries.
     */
    private static HashMap codeLookup;

    private static final QueryTarget[] values = {
        QueryTarget.NOT_SPECIFIED,
        TARGET_A,
        TARGET_B
    };

    private QueryTarget(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Case-sensitive after trimming: "b" gives TARGET_B, while "B" throws IllegalArgumentException
     * naming this class.
     */
    public static final QueryTarget Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, QueryTarget.class.getName()));
        } else {
            return (QueryTarget) codeLookup.get(key);
        }
    }

    /**
     * Index 0 holds null, the NOT_SPECIFIED value.
     */
    public static final QueryTarget[] getValues() {
        return values;
    }
}
