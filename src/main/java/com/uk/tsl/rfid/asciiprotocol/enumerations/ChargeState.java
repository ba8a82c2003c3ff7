/*
 * Maps the charging words of a battery reply to four shared constants. NOT_SPECIFIED is null, so
 * an absent state is a null reference and has no argument to ask for. Constructors fill codeLookup
 * as each constant is created, and Parse reads it.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The charging state reported in the CH line of a battery status reply.
 * The values can be compared using ==.
 */
public class ChargeState extends EnumerationBase {
    public static final ChargeState NOT_SPECIFIED = null;
    public static final ChargeState OFF = new ChargeState("off", "Not charging");
    public static final ChargeState CHARGING = new ChargeState("charging", "Charging");
    public static final ChargeState CHARGED = new ChargeState("charged", "Fully charged");
    public static final ChargeState ERROR = new ChargeState("error", "Charging fault");

    /**
     * Must stay without an initializer: one would run after the four constructors and discard
     * their entries.
     */
    private static HashMap codeLookup;

    private static final ChargeState[] values = {
        ChargeState.NOT_SPECIFIED,
        OFF,
        CHARGING,
        CHARGED,
        ERROR
    };

    private ChargeState(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    public static final ChargeState Parse(String text) {
        // Only surrounding space is removed, so "charged" matches but "Charged" throws
        // IllegalArgumentException.
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, ChargeState.class.getName()));
        } else {
            return (ChargeState) codeLookup.get(key);
        }
    }

    public static final ChargeState[] getValues() {
        return values;
    }
}
