/*
 * Holds a bank number and a slot number, read from a line by their B and S tags. instanceFrom is
 * the only way to build one, and nothing changes the values afterwards.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import com.uk.tsl.utils.StringHelper;

import java.util.Locale;

public class BankSlot {

    private int bank;
    private int slot;

    private BankSlot() {}

    public static BankSlot instanceFrom(String input) {
        BankSlot instance = new BankSlot();
        input = input.trim();

        instance.bank = StringHelper.extractNonNegativeIntFrom(input, "B");
        instance.slot = StringHelper.extractNonNegativeIntFrom(input, "S");
        return instance;
    }

    public int getBank() {
        return bank;
    }


    public int getSlot() {
        return slot;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{B=%s, S=%s}", bank, slot);
    }

}
