/*
 * Adds a setter for each field of BankTransponderData so that a responder can fill a transponder
 * one field at a time, while consumers that take the base type see only getters. The setters store
 * the given references as they are, and none of them checks or converts values.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import android.util.Pair;

import java.util.ArrayList;

public class MutableBankTransponderData extends BankTransponderData {

    public void setBankHeader(BankHeader bankHeader) {
        protectedBankHeader = bankHeader;
    }

    public void setChannelFrequency(Integer channelFrequency) {
        protectedChannelFrequency = channelFrequency;
    }
    public void setCrc(Integer crc) {
        protectedCrc = crc;
    }
    public void setEpc(String epc) {
        protectedEpc = epc;
    }
    public void setG2Responses(ArrayList<G2Response> g2Responses) { protectedG2Responses = g2Responses; }
    public void setIndex(Integer index) {
        protectedIndex = index;
    }
    public void setPc(Integer pc) {
        protectedPc = pc;
    }
    public void setPhase(Pair<Float, Float> phase) {
        protectedPhase = phase;
    }
    public void setRssi(Integer rssi) {
        protectedRssi = rssi;
    }

    public void setTidData(String tidData) {
        protectedTidData = tidData;
    }
    /**
     * Takes a primitive int, so the timestamp cannot be set back to an absent (null) value.
     */
    public void setTimestamp(int timestamp) { protectedTimestamp = timestamp;}
    public void setXpc(Pair<Integer, Integer> xpc) { protectedXpc = xpc; }

}
