/*
 * Maps the bank codes "res", "epc", "tid" and "usr" to shared constants and back. NOT_SPECIFIED is
 * null, so callers test for it with == before calling getArgument. The constructor registers each
 * constant in codeLookup, which Parse then searches.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * A transponder memory bank.
 * The values can be compared using ==.
 */
public class Databank extends EnumerationBase {
    public static final Databank NOT_SPECIFIED = null;
    public static final Databank RESERVED = new Databank("res", "Reserved bank");
    public static final Databank ELECTRONIC_PRODUCT_CODE = new Databank("epc", "EPC bank");
    public static final Databank TRANSPONDER_IDENTIFIER = new Databank("tid", "TID bank");
    public static final Databank USER = new Databank("usr", "User bank");

    /**
     * Leave this without an initializer; one would replace the map after the constants have filled
     * it.
     */
    private static HashMap codeLookup;

    private static final Databank[] values = {
        Databank.NOT_SPECIFIED,
        RESERVED,
        ELECTRONIC_PRODUCT_CODE,
        TRANSPONDER_IDENTIFIER,
        USER
    };

    private Databank(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    public static final Databank Parse(String text) {
        // Trims first, so " tid" gives TRANSPONDER_IDENTIFIER.
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, Databank.class.getName()));
        } else {
            return (Databank) codeLookup.get(key);
        }
    }

    /**
     * Returns the shared array itself, whose first element is the null NOT_SPECIFIED.
     */
    public static final Databank[] getValues() {
        return values;
    }
}
