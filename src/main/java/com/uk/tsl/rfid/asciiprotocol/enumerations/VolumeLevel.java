/*
 * Maps "lo", "med" and "hi" to three volume constants, with NOT_SPECIFIED as null. Each
 * constructor records its constant in codeLookup for Parse.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The volume of a command's sounder.
 * The values can be compared using ==.
 */
public class VolumeLevel extends EnumerationBase {
    public static final VolumeLevel NOT_SPECIFIED = null;
    public static final VolumeLevel LOW = new VolumeLevel("lo", "Low volume");
    public static final VolumeLevel MEDIUM = new VolumeLevel("med", "Medium volume");
    public static final VolumeLevel HIGH = new VolumeLevel("hi", "High volume");

    /**
     * Must stay without an initializer: one would run after the three constructors and replace the
     * filled map.
     */
    private static HashMap codeLookup;

    private static final VolumeLevel[] values = {
        VolumeLevel.NOT_SPECIFIED,
        LOW,
        MEDIUM,
        HIGH
    };

    private VolumeLevel(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Trims, then needs an exact code: " hi" gives HIGH, while "high" or "medium" throws
     * IllegalArgumentException.
     */
    public static final VolumeLevel Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, VolumeLevel.class.getName()));
        } else {
            return (VolumeLevel) codeLookup.get(key);
        }
    }

    /**
     * Four entries, the first null.
     */
    public static final VolumeLevel[] getValues() {
        return values;
    }
}
