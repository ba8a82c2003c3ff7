/*
 * Defines int masks that each set one distinct bit, so they combine with | into one value. For
 * example, EPC | RSSI is 0x0041. NONE has no bits set, and ALL sets all sixteen low bits.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations.storm;

public class TagReports {
    public static final int ALL = 0xFFFF;
    public static final int BANK_HEADER = 0x0400;
    public static final int CHANNEL = 0x0100;
    public static final int CRC = 0x0010;
    public static final int EPC = 0x0001;
    public static final int INDEX = 0x0200;
    public static final int NONE = 0;
    public static final int PC = 0x0004;
    public static final int PHASE = 0x0080;
    public static final int RSSI = 0x0040;
    public static final int SUMMARY = 0x1000;
    public static final int TID = 0x0002;
    public static final int TIMESTAMP = 0x0020;
    public static final int XPC = 0x0008;
}
