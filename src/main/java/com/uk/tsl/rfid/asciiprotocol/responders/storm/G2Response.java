/*
 * Parses the G2 part of a bank transponder line into one object per slot. Each object carries the
 * slot number, a two-character operation type, access and backscatter response codes, and
 * optionally a words-written count or hex data bytes. instancesFrom scans with one pattern and
 * keeps every match in order. Codes the enumerations cannot parse become UNKNOWN, with the raw
 * text kept for display. A response counts as successful only when both codes are OK.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import android.util.Log;

import com.uk.tsl.rfid.asciiprotocol.enumerations.storm.AccessResponseCode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.storm.BackscatterResponseCode;
import com.uk.tsl.utils.HexEncoding;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class G2Response {

    private int slotNumber;
    private String type;

    public final AccessResponseCode getAccessResponseCode() {
        return accessResponseCode;
    }

    public final BackscatterResponseCode getBackscatterResponseCode() {
        return backscatterResponseCode;
    }

    public final byte[] getData() {
        return data;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public String getType() {
        return type;
    }

    public final int getWordsWritten() {
        return wordsWritten;
    }

    public boolean isSuccesful()
    {
        return  accessResponseCode == AccessResponseCode.OK &&
                backscatterResponseCode == BackscatterResponseCode.OK;
    }

    private AccessResponseCode accessResponseCode;

    private String unknownAccessCode;
    private BackscatterResponseCode backscatterResponseCode;
    private String unknownBackscatterCode;

    private int wordsWritten;
    private byte[] data;

    /**
     * These are sentinels: NOT_APPLICABLE marks wordsWritten when no WW field was present, and
     * NOT_SET marks a slot number not yet parsed.
     */
    public static final int NOT_APPLICABLE = -2;
    public static final int NOT_SET = -1;

    /**
     * Each match needs G2 and a slot number, a two-character operation in brackets, and decimal EA
     * and EB codes, followed by any number of WW or DA fields. When several fields of one kind
     * follow, the named group holds the last one.
     */
    private static Pattern responsePattern = Pattern.compile("\\| G2: (?<slot>[0-9]+) \\((?<op>..)\\) \\| EA: (?<ea>[0-9]+) \\| EB: (?<eb>[0-9]+)( \\| ((WW): (?<ww>[0-9]+)|((DA): (?<da>[0-9A-F]+))))* *");
    private G2Response() {
        slotNumber = NOT_SET;

        accessResponseCode = AccessResponseCode.NOT_SPECIFIED;
        unknownAccessCode = "";
        backscatterResponseCode = BackscatterResponseCode.NOT_SPECIFIED;
        unknownBackscatterCode = "";
        wordsWritten = NOT_APPLICABLE;
        data = null;
    }

    public static ArrayList<G2Response> instancesFrom(String input) {
        ArrayList<G2Response> responses = null;

        G2Response instance = null;
        try {
            Matcher matcher = responsePattern.matcher(input);
            responses = new ArrayList<>();
            while (matcher.find()) {
                instance = new G2Response();
                instance.slotNumber = Integer.parseInt(matcher.group("slot"));
                instance.type = matcher.group("op");

                // A code the enumeration rejects is kept as text, so toString can still show the
                // value that was received.
                try {
                    instance.accessResponseCode = AccessResponseCode.Parse(matcher.group("ea"));
                } catch (Exception ex) {
                    instance.accessResponseCode = AccessResponseCode.UNKNOWN;
                    instance.unknownAccessCode = matcher.group("ea");
                }

                try {
                    instance.backscatterResponseCode = BackscatterResponseCode.Parse(matcher.group("eb"));
                } catch (Exception ex) {
                    instance.backscatterResponseCode = BackscatterResponseCode.UNKNOWN;
                    instance.unknownBackscatterCode = matcher.group("eb");
                }

                String dataResult = matcher.group("da");
                // data stays null and wordsWritten stays NOT_APPLICABLE when their fields are
                // absent; toString shows both cases as N/A.
                if (dataResult != null)
                    instance.data = HexEncoding.stringToBytes(dataResult);

                String wordsWw = matcher.group("ww");
                if (wordsWw != null)
                    instance.wordsWritten = Integer.parseInt(wordsWw);
                responses.add(instance);
            }

        } catch (Exception ex) {
            Log.e("G2R", ex.getMessage());
            // Any exception inside the loop discards the responses already collected and returns
            // null. When nothing matches at all, the result is an empty list instead.
            return null;
        }

        return responses;
    }

    @Override
    public String toString() {

        // For UNKNOWN codes, the raw received text is printed in place of the enumeration's
        // argument.
        return String.format(Locale.US,
                "\n" +
                "  Slot: %d, Type: %s\n" +
                "    EA: (%s) %s\n" +
                "    EB: (%s) %s\n" +
                "    WW: %s\n" +
                "    DA: %s\n" +
                "  ",
                slotNumber, type,
                accessResponseCode.equals(AccessResponseCode.UNKNOWN) ? unknownAccessCode : accessResponseCode.getArgument(),
                accessResponseCode.getDescription(),
                backscatterResponseCode.equals(BackscatterResponseCode.UNKNOWN) ? unknownBackscatterCode : backscatterResponseCode.getArgument(),
                backscatterResponseCode.getDescription(),
                wordsWritten == NOT_APPLICABLE ? "N/A": wordsWritten,
                data != null ? HexEncoding.bytesToString(data).toUpperCase(): "N/A");
    }
}
