/*
 * Maps "s0" to "s3" to four session constants and back. NOT_SPECIFIED is null, so an absent
 * session is a null reference. Each constructor records its constant in codeLookup for Parse.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The inventory session of a query.
 * The values can be compared using ==.
 */
public class QuerySession extends EnumerationBase {
    public static final QuerySession NOT_SPECIFIED = null;
    public static final QuerySession SESSION_0 = new QuerySession("s0", "Session 0");
    public static final QuerySession SESSION_1 = new QuerySession("s1", "Session 1");
    public static final QuerySession SESSION_2 = new QuerySession("s2", "Session 2");
    public static final QuerySession SESSION_3 = new QuerySession("s3", "Session 3");

    /**
     * Must not get an initializer: one would run after the four constructors and replace the
     * filled map.
     */
    private static HashMap codeLookup;

    private static final QuerySession[] values = {
        QuerySession.NOT_SPECIFIED,
        SESSION_0,
        SESSION_1,
        SESSION_2,
        SESSION_3
    };

    private QuerySession(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Trims first, so " s2" gives SESSION_2; "s4" or "S2" throws IllegalArgumentException.
     */
    public static final QuerySession Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, QuerySession.class.getName()));
        } else {
            return (QuerySession) codeLookup.get(key);
        }
    }

    /**
     * Five entries, the first being null.
     */
    public static final QuerySession[] getValues() {
        return values;
    }
}
