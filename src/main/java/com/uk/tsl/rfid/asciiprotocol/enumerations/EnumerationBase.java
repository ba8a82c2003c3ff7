/*
 * Holds the code and description that every enumeration constant is built with. Both are final, so
 * each constant stays fixed after construction.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * Base of the enumeration classes: each value has the code used on the command line and a
 * description.
 */
public abstract class EnumerationBase
{
    private final String code;
    private final String description;

    protected EnumerationBase(String code, String description)
    {
        this.code = code;
        this.description = description;
    }

    /**
     * The exact text written after a command line switch, e.g. "eco" for "-bseco"
     */
    public String getArgument()
    {
        return code;
    }

    /**
     * Display text only; Parse matches on the code alone.
     */
    public String getDescription()
    {
        return description;
    }
}
