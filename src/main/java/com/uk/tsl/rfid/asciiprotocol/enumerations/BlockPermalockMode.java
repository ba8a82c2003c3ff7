/*
 * Maps the command codes "r" and "p" to two shared constants. NOT_SPECIFIED is null, so an unset
 * mode is simply a null reference. Each constructor registers its value in codeLookup, which Parse
 * reads back.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The operation of a block permalock command.
 * The values can be compared using ==.
 */
public class BlockPermalockMode extends EnumerationBase {
    public static final BlockPermalockMode NOT_SPECIFIED = null;
    public static final BlockPermalockMode READ = new BlockPermalockMode("r", "Read the permalock status");
    public static final BlockPermalockMode PERMALOCK = new BlockPermalockMode("p", "Permalock the blocks in the mask");

    /**
     * Must keep no initializer: an initializer would run after the constants are built and replace
     * the filled map with an empty one.
     */
    private static HashMap codeLookup;

    private static final BlockPermalockMode[] values = {
        BlockPermalockMode.NOT_SPECIFIED,
        READ,
        PERMALOCK
    };

    private BlockPermalockMode(String code, String description) {
        super(code, description);
        if (codeLookup == null) {
            // Created here, as the constants are built before codeLookup's declaration is reached.
            codeLookup = new HashMap();
        }

        codeLookup.put(code, this);
    }

    /**
     * Trims, then matches case-sensitively, so " p " gives PERMALOCK while "P" throws; null text
     * fails at trim.
     */
    public static final BlockPermalockMode Parse(String text) {
        String key = text.trim();
        if (!codeLookup.containsKey(key)) {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", text, BlockPermalockMode.class.getName()));
        } else {
            return (BlockPermalockMode) codeLookup.get(key);
        }
    }

    public static final BlockPermalockMode[] getValues() {
        return values;
    }
}
