/*
 * Carries one tag report from a bank inventory in protected fields, which are filled through the
 * MutableBankTransponderData subclass that BankTransponderResponder builds from a TR line. This
 * class itself offers only getters and a multi-line text dump. Boxed fields stay null when their
 * value was not reported, while the EPC starts as an empty string and the timestamp as 0.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Locale;

public class BankTransponderData {

    protected BankHeader protectedBankHeader;

    /**
     * Starts empty rather than null, so getEpc returns an empty string when no EP field was
     * parsed.
     */
    protected String protectedEpc = "";

    protected String protectedTidData;

    protected Integer protectedPc;

    /**
     * The second word is null when the reported XPC has only four hex digits.
     */
    protected Pair<Integer, Integer> protectedXpc;

    protected Integer protectedCrc;


    /**
     * This is a primitive, so an absent timestamp reads as 0 rather than null.
     */
    protected int protectedTimestamp;

    protected Integer protectedRssi;


    protected Pair<Float, Float> protectedPhase;

    protected Integer protectedChannelFrequency;

    protected Integer protectedIndex;
    protected ArrayList<G2Response> protectedG2Responses;

    public BankHeader getBankHeader() {
        return protectedBankHeader;
    }

    public final Integer getChannelFrequency() {
        return protectedChannelFrequency;
    }
    public final Integer getCrc() {
        return protectedCrc;
    }
    public final String getEpc() {
        return protectedEpc;
    }

    public ArrayList<G2Response> getG2Responses() {
        return protectedG2Responses;
    }

    public final Integer getIndex() {
        return protectedIndex;
    }
    public final Integer getPc() {
        return protectedPc;
    }
    public final Pair<Float, Float> getPhase() {
        return protectedPhase;
    }
    public final Integer getRssi() {
        return protectedRssi;
    }

    public final String getTidData() {
        return protectedTidData;
    }

    /**
     * Unlike the other getters this one is protected, so only subclasses and this package can read
     * the timestamp.
     */
    protected final int getTimestamp() { return protectedTimestamp; }

    public final Pair<Integer, Integer> getXpc() { return protectedXpc; }

    @Override
    public String toString() {

        // Null boxed fields print as the text null under %x, %d and %.3f instead of throwing, so a
        // partly filled transponder can still be logged.
        return String.format(Locale.US,
                "BankTransponderData\n" +
                "{\n" +
                "  BankHeader = %s\n" +
                "  Epc = %s\n" +
                "  TidData = %s\n" +
                "  Pc = x%04x\n" +
                "  Xpc = x%04x, x%04x\n" +
                "  Crc = x%04x\n" +
                "  Timestamp = %s\n" +
                "  Rssi = %s\n" +
                "  Phase = %.3f, %.3f\n" +
                "  ChannelFrequency = %d\n" +
                "  Index = %d\n" +
                "  G2Responses = %s\n" +
                "}",
                protectedBankHeader,
                protectedEpc,
                protectedTidData,
                protectedPc,
                protectedXpc == null? null : protectedXpc.first,
                        protectedXpc == null? null : protectedXpc.second,
                protectedCrc,
                protectedTimestamp,
                protectedRssi,
                protectedPhase == null ? null : protectedPhase.first,
                protectedPhase == null ? null : protectedPhase.second,
                protectedChannelFrequency,
                protectedIndex,
                protectedG2Responses);
    }

}
