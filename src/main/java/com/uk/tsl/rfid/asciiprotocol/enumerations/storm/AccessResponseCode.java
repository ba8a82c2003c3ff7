/*
 * Maps the short text codes of an access response to shared singleton instances, so a parsed
 * result can be compared with ==. Each constant's constructor registers it in a static map that
 * Parse searches, and getValues hands back the fixed list, whose first entry is null.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations.storm;

import com.uk.tsl.rfid.asciiprotocol.enumerations.EnumerationBase;

import java.util.HashMap;

public class AccessResponseCode extends EnumerationBase {
    public static final AccessResponseCode NOT_SPECIFIED = null;
    public static final AccessResponseCode OK = new AccessResponseCode("1", "OK");
    public static final AccessResponseCode BAD_CRC = new AccessResponseCode("2", "Bad CRC");
    public static final AccessResponseCode NO_REPLY = new AccessResponseCode("3", "No reply");
    public static final AccessResponseCode INVALID_REPLY_TYPE = new AccessResponseCode("4", "Invalid reply type");
    public static final AccessResponseCode STATUS_COVER_CODE_FAILED = new AccessResponseCode("5", "Status cover code failed");
    public static final AccessResponseCode UNKNOWN = new AccessResponseCode("-1", "Unknown code");

    /**
     * This has no initializer because the constants above run their constructors first and fill
     * it. An initializer here would run after them and throw those entries away.
     */
    private static HashMap codeLookup;

    private static final AccessResponseCode[] values = {
        AccessResponseCode.NOT_SPECIFIED,
        OK,
        BAD_CRC,
        NO_REPLY,
        INVALID_REPLY_TYPE,
        STATUS_COVER_CODE_FAILED,
        UNKNOWN
    };

    private AccessResponseCode(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * The text is trimmed before lookup, so " 3 " gives NO_REPLY. An unlisted code such as "9"
     * throws rather than falling back to UNKNOWN, which only "-1" returns.
     */
    public static final AccessResponseCode Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, AccessResponseCode.class.getName()));
        } else {
            return (AccessResponseCode) codeLookup.get(key);
        }
    }

    public static final AccessResponseCode[] getValues() {
        return values;
    }
}
