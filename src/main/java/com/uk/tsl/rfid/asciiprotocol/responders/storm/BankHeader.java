/*
 * Holds the bank, antenna, RF mode and power numbers from a bank header line, each looked up in
 * the trimmed text by its one-letter tag when the static factory builds the object. There are no
 * setters, so an instance does not change once it is built.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import com.uk.tsl.utils.StringHelper;

import java.util.Locale;

public class BankHeader {

    private int bank;
    private int antennaNumber;
    private int rfMode;
    private int power;

    /**
     * The private constructor leaves instanceFrom as the only way to create an instance.
     */
    private BankHeader() {}

    public static BankHeader instanceFrom(String input) {
        BankHeader instance = new BankHeader();
        input = input.trim();

        instance.bank = StringHelper.extractNonNegativeIntFrom(input, "B");
        instance.antennaNumber = StringHelper.extractNonNegativeIntFrom(input, "A");
        instance.rfMode = StringHelper.extractNonNegativeIntFrom(input, "R");
        instance.power = StringHelper.extractNonNegativeIntFrom(input, "P");
       return instance;
    }

    public int getAntennaNumber() {
        return antennaNumber;
    }

    public int getBank() {
        return bank;
    }

    public int getPower() {
        return power;
    }

    public int getRFMode() {
        return rfMode;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{B=%s, A=%s, R=%s, P=%s}", bank, antennaNumber, rfMode, power);
    }

}
