/*
 * Maps "on" and "off" to YES and NO, with NOT_SPECIFIED as null. Constructors fill codeLookup,
 * which Parse reads.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * A yes/no switch argument; NOT_SPECIFIED leaves the switch off the command line.
 * The values can be compared using ==.
 */
public class TriState extends EnumerationBase {
    public static final TriState NOT_SPECIFIED = null;
    public static final TriState YES = new TriState("on", "Yes");
    public static final TriState NO = new TriState("off", "No");

    /**
     * Must stay without an initializer, which would run after YES and NO are built and empty the
     * map.
     */
    private static HashMap codeLookup;

    private static final TriState[] values = {
        TriState.NOT_SPECIFIED,
        YES,
        NO
    };

    private TriState(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Reads the switch words, not the descriptions: "on" gives YES, while "yes" throws
     * IllegalArgumentException.
     */
    public static final TriState Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, TriState.class.getName()));
        } else {
            return (TriState) codeLookup.get(key);
        }
    }

    /**
     * Index 0 is null, then YES and NO.
     */
    public static final TriState[] getValues() {
        return values;
    }
}
