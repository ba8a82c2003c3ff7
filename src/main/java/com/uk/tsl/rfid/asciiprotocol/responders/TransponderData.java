/*
 * Holds one reported transponder as an immutable value. Every field is set once by the constructor
 * and only read afterwards.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import java.util.Date;

/**
 * One transponder as reported in a reply. Values that were not reported are null.
 */
public class TransponderData
{
    private final String epc;
    private final String tidData;
    /**
     * The numeric fields are boxed Integers, so null can mean the value was not reported, as
     * distinct from a reported zero.
     */
    private final Integer crc;
    private final Integer pc;
    private final Integer index;
    private final Integer rssi;
    /**
     * The Date object is stored and returned as given, so changes made to it by one holder are
     * seen by all.
     */
    private final Date timestamp;

    public TransponderData(String epc, String tidData, Integer crc, Integer pc, Integer index, Integer rssi, Date timestamp)
    {
        this.epc = epc;
        this.tidData = tidData;
        this.crc = crc;
        this.pc = pc;
        this.index = index;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    public String getEpc()
    {
        return epc;
    }

    public String getTidData()
    {
        return tidData;
    }

    public Integer getCrc()
    {
        return crc;
    }

    public Integer getPc()
    {
        return pc;
    }

    public Integer getIndex()
    {
        return index;
    }

    public Integer getRssi()
    {
        return rssi;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }
}
