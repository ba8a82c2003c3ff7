/*
 * Turns the numeric text of a backscatter response code into one of a fixed set of shared
 * instances, so callers can test results with ==. Class initialization builds every constant in
 * order, and each constructor adds its code to a static lookup map. Parse reads that map, and
 * getValues returns the declared list with a null placeholder first.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations.storm;

import com.uk.tsl.rfid.asciiprotocol.enumerations.EnumerationBase;

import java.util.HashMap;

public class BackscatterResponseCode extends EnumerationBase {
    public static final BackscatterResponseCode NOT_SPECIFIED = null;
    public static final BackscatterResponseCode OTHER = new BackscatterResponseCode("0", "Other");
    public static final BackscatterResponseCode NOT_SUPPORTED = new BackscatterResponseCode("1", "Not supported");
    public static final BackscatterResponseCode INSUFFICIENT_PRIVILEGES = new BackscatterResponseCode("2", "Insufficient privileges");
    public static final BackscatterResponseCode MEMORY_OVERRUN = new BackscatterResponseCode("3", "Memory overrun");
    public static final BackscatterResponseCode MEMORY_LOCKED = new BackscatterResponseCode("4", "Memory locked");
    public static final BackscatterResponseCode CRYPTO_SUITE = new BackscatterResponseCode("5", "Crypto suite");
    public static final BackscatterResponseCode COMMAND_NOT_ENCAPSULATED = new BackscatterResponseCode("6", "Command not encapsulated");
    public static final BackscatterResponseCode RESPONSE_BUFFER_OVERFLOW = new BackscatterResponseCode("7", "Response buffer overflow");
    public static final BackscatterResponseCode SECURITY_TIMEOUT = new BackscatterResponseCode("8", "Security timeout");
    /**
     * Codes 9, 10, 12, 13 and 14 have no constant, so Parse throws for them.
     */
    public static final BackscatterResponseCode INSUFFICIENT_POWER = new BackscatterResponseCode("11", "Insufficient power");
    public static final BackscatterResponseCode NON_SPECIFIC = new BackscatterResponseCode("15", "Non-specific");
    public static final BackscatterResponseCode OK = new BackscatterResponseCode("16", "OK");
    public static final BackscatterResponseCode UNKNOWN = new BackscatterResponseCode("-1", "Unknown code");

    /**
     * Declared without an initializer on purpose. Static fields initialize in textual order, so an
     * initializer here would run after the constructors above and replace the map they filled.
     */
    private static HashMap codeLookup;

    /**
     * Slot 0 is null, standing for NOT_SPECIFIED, and the other entries follow declaration order.
     * Parse can never return that null because no code maps to it.
     */
    private static final BackscatterResponseCode[] values = {
        BackscatterResponseCode.NOT_SPECIFIED,
        OTHER,
        NOT_SUPPORTED,
        INSUFFICIENT_PRIVILEGES,
        MEMORY_OVERRUN,
        MEMORY_LOCKED,
        CRYPTO_SUITE,
        COMMAND_NOT_ENCAPSULATED,
        RESPONSE_BUFFER_OVERFLOW,
        SECURITY_TIMEOUT,
        INSUFFICIENT_POWER,
        NON_SPECIFIC,
        OK,
        UNKNOWN
    };

    private BackscatterResponseCode(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * For example, "16" gives OK and "-1" gives UNKNOWN. A null argument fails at trim with a
     * NullPointerException before any lookup happens.
     */
    public static final BackscatterResponseCode Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, BackscatterResponseCode.class.getName()));
        } else {
            return (BackscatterResponseCode) codeLookup.get(key);
        }
    }

    /**
     * This hands out the shared static array itself rather than a copy.
     */
    public static final BackscatterResponseCode[] getValues() {
        return values;
    }
}
