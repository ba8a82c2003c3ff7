/*
 * Maps "start" and "stop" to two shared constants, with NOT_SPECIFIED as null. Constructors fill
 * codeLookup, and Parse looks codes up in it.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * A start or stop instruction, e.g. to override the trigger.
 * The values can be compared using ==.
 */
public class StartStop extends EnumerationBase {
    public static final StartStop NOT_SPECIFIED = null;
    public static final StartStop START = new StartStop("start", "Start");
    public static final StartStop STOP = new StartStop("stop", "Stop");

    /**
     * No initializer allowed: one would run after START and STOP are built and replace the filled
     * map.
     */
    private static HashMap codeLookup;

    private static final StartStop[] values = {
        StartStop.NOT_SPECIFIED,
        START,
        STOP
    };

    private StartStop(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Trims and matches exactly: "stop\n" gives STOP, while "Stop" throws IllegalArgumentException
     * quoting the original text.
     */
    public static final StartStop Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, StartStop.class.getName()));
        } else {
            return (StartStop) codeLookup.get(key);
        }
    }

    /**
     * Its first element is null.
     */
    public static final StartStop[] getValues() {
        return values;
    }
}
