/*
 * Holds one HF/LF transponder report as an immutable value set once in the constructor. It reaches
 * clients through IHfLfTransponderReceivedDelegate.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.hflf;

import java.util.Date;

/**
 * One HF/LF transponder as reported by the reader
 */
public class HfLfTransponderData
{
    private final String identifier;
    private final String tagTypeDescription;
    private final Date timestamp;
    private final String data;

    /**
     * All four fields are stored as given, with no null checks.
     */
    public HfLfTransponderData(String identifier, String tagTypeDescription, Date timestamp, String data)
    {
        this.identifier = identifier;
        this.tagTypeDescription = tagTypeDescription;
        this.timestamp = timestamp;
        this.data = data;
    }

    public String getData()
    {
        return data;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getTagTypeDescription()
    {
        return tagTypeDescription;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }
}
