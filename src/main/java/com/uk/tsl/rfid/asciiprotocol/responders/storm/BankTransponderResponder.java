/*
 * Turns each TR response line into a new MutableBankTransponderData and hands it straight to the
 * registered delegate, keeping no state between lines. processReceivedLine cuts the line at the
 * first G2 marker and feeds each key/value field before it through processProperties. It then
 * passes the rest of the line to G2Response.instancesFrom. Lines with any other key are left alone
 * and reported as not handled.
 */
package com.uk.tsl.rfid.asciiprotocol.responders.storm;

import android.util.Log;
import android.util.Pair;

import com.uk.tsl.rfid.asciiprotocol.Constants;

/**
 * Parses the transponder data response lines to create MutableBankTransponderData
 */
public class BankTransponderResponder {

    public BankTransponderResponder() {
        clearLastResponse();
    }

    private IBankTransponderReceivedDelegate<MutableBankTransponderData> handler;

    /**
     * Gets the delegate that is called when new transponder data is received
     */
    public IBankTransponderReceivedDelegate<MutableBankTransponderData> getTransponderReceivedHandler() {
        return handler;
    }

    public final void clearLastResponse() {
    }

    /**
     * Sets one field from a key and its value, and returns false for an unknown key. TS, RI and CF
     * are decimal, while CR, PC and IX are hex. Only XP and PH catch number format errors, logging
     * them and leaving the field unset.
     */
    protected final boolean processProperties(MutableBankTransponderData transponder, String key, String value) {

        if ("EP".equals(key)) {
            transponder.setEpc(value);
        } else if ("TD".equals(key)) {
            transponder.setTidData(value);
        } else if ("TS".equals(key)) {
            transponder.setTimestamp(Integer.parseInt(value));
        } else if ("CR".equals(key)) {
            transponder.setCrc(Integer.parseInt(value, 16));
        } else if ("PC".equals(key)) {
            transponder.setPc(Integer.parseInt(value, 16));
        } else if ("XP".equals(key)) {
            try {
                // The first four hex digits form the first word and any remaining digits the
                // second. For example, 30001234 gives 0x3000 and 0x1234, while 3000 gives 0x3000
                // and null.
                Integer xpc1 = Integer.parseInt(value.substring(0, 4), 16);
                Integer xpc2 = value.length() > 4 ? Integer.parseInt(value.substring(4), 16) : null;
                transponder.setXpc(new Pair<>(xpc1, xpc2));
            } catch (NumberFormatException ex) {
                Log.e("BankTransResp", String.format(Constants.ERROR_LOCALE, "Unable to parse XPC value: %s", value));
            }
        } else if ("IX".equals(key)) {
            transponder.setIndex(Integer.parseInt(value, 16));
        } else if ("RI".equals(key)) {
            transponder.setRssi(Integer.parseInt(value));
        } else if ("PH".equals(key)) {
            try {
                String angleDigits = value.substring(0, 4);
                String phaseDigits = value.substring(4);
                int angleSpan = Integer.parseInt(angleDigits, 16);
                int phaseIndex = Integer.parseInt(phaseDigits, 16);

                // Each raw count is multiplied by 0.087. For example, 000A0014 gives 10 × 0.087 =
                // 0.87 and 20 × 0.087 = 1.74.
                Float angle = 0.087f * angleSpan;
                Float phase = 0.087f * phaseIndex;
                transponder.setPhase(new Pair<>(angle, phase));
            } catch (NumberFormatException ex) {
                Log.e("BankTransResp", String.format(Constants.ERROR_LOCALE, "Unable to parse Phase value: %s", value));
            }
        } else if ("CF".equals(key)) {
            transponder.setChannelFrequency(Integer.parseInt(value));
        } else {
            return false;
        }
        return true;
    }

    public boolean processReceivedLine(String key, String receivedLine) throws Exception {
        boolean haveEntity = false;

        if ("TR".equals(key)) {
            haveEntity = true;
            MutableBankTransponderData transponder = new MutableBankTransponderData();
            // Check if there is no G2 data
            int g2start = receivedLine.indexOf("| G2:");
            int g2end = g2start < 0 ? receivedLine.length() : g2start;

            // Splitting on a bar followed by a space puts the leading payload in element 0 and one
            // key: value field in each later element. For example, 'X | EP: 3000 | RI: -45' yields
            // X, 'EP: 3000' and 'RI: -45'.
            String[] fields = receivedLine.substring(0, g2end).split("\\| ");

            // Skip key and single payload
            for (int i = 1; i < fields.length; ++i) {
                // Only the first two colon-separated parts are used, so a value that contains a
                // colon is cut off at it.
                String[] keyValue = fields[i].split(":");
                String subkey = keyValue[0].trim();
                String val = keyValue[1].trim();

                processProperties(transponder, subkey, val);
            }

            // Now the G2 data
            if (g2start >= 0) {
                transponder.setG2Responses(G2Response.instancesFrom(receivedLine.substring(g2end)));
            }

            if (getTransponderReceivedHandler() != null) {
                getTransponderReceivedHandler().transponderReceived(transponder);
            }
        }

        return haveEntity;
    }

    /**
     * Sets the delegate that is called when new transponder data is received
     *
     * @param transponderHandler - the handler to use, or null to remove it
     */
    public void setTransponderReceivedHandler(IBankTransponderReceivedDelegate<MutableBankTransponderData> transponderHandler) {
        handler = transponderHandler;
    }
}
