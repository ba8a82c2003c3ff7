/*
 * Maps the digit codes "0" to "7" to eight action constants and back, with NOT_SPECIFIED as null
 * so an unset action is a null reference. Each constructor adds its constant to codeLookup, and
 * Parse turns a digit from a command line into the shared constant.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * What a select does to matching and non-matching transponders (action codes 0 to 7).
 * The values can be compared using ==.
 */
public class SelectAction extends EnumerationBase {
    public static final SelectAction NOT_SPECIFIED = null;
    public static final SelectAction ACTION_0 = new SelectAction("0", "Select action 0");
    public static final SelectAction ACTION_1 = new SelectAction("1", "Select action 1");
    public static final SelectAction ACTION_2 = new SelectAction("2", "Select action 2");
    public static final SelectAction ACTION_3 = new SelectAction("3", "Select action 3");
    public static final SelectAction ACTION_4 = new SelectAction("4", "Select action 4");
    public static final SelectAction ACTION_5 = new SelectAction("5", "Select action 5");
    public static final SelectAction ACTION_6 = new SelectAction("6", "Select action 6");
    public static final SelectAction ACTION_7 = new SelectAction("7", "Select action 7");

    /**
     * Keep this declaration free of an initializer: it runs after all eight constructors, so
     * assigning a new map here would discard every entry.
     */
    private static HashMap codeLookup;

    private static final SelectAction[] values = {
        SelectAction.NOT_SPECIFIED,
        ACTION_0,
        ACTION_1,
        ACTION_2,
        ACTION_3,
        ACTION_4,
        ACTION_5,
        ACTION_6,
        ACTION_7
    };

    private SelectAction(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Matches the trimmed text as a string, not a number: " 3" gives ACTION_3, while "8" or "03"
     * throws IllegalArgumentException.
     */
    public static final SelectAction Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, SelectAction.class.getName()));
        } else {
            return (SelectAction) codeLookup.get(key);
        }
    }

    /**
     * Nine entries: null, then ACTION_0 to ACTION_7.
     */
    public static final SelectAction[] getValues() {
        return values;
    }
}
