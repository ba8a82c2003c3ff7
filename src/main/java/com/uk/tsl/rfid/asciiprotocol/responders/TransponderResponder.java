/*
 * Gathers the key/value lines of one reply into TransponderData records and hands each record to
 * the delegate. processReceivedLine stores each transponder key, and a repeat of a key already
 * seen sends the pending record first. The caller must call transponderComplete(false) at the end
 * of the reply to send the last record. A DT line sets a timestamp that carries over to every
 * record until that final call.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * Parses the transponder lines of a reply (EP, TD, CR, PC, IX, RI and DT) into TransponderData.
 * A key that repeats starts the next transponder.
 */
public class TransponderResponder
{
    private String epc;
    private String tidData;
    private Integer crc;
    private Integer pc;
    private Integer index;
    private Integer rssi;
    private Date timestamp;

    /**
     * When this is null, completed records are dropped but the state is still reset.
     */
    private ITransponderReceivedDelegate transponderReceivedHandler;

    // Keys seen for the transponder being assembled. DT is not among them: one timestamp applies to
    // the transponders that follow it.
    private final HashSet<String> receivedKeys = new HashSet<String>();

    public TransponderResponder()
    {
        // The timestamp field starts as null by default and is not touched by clearLastResponse.
        clearLastResponse();
    }

    public void setTransponderReceivedHandler(ITransponderReceivedDelegate handler)
    {
        transponderReceivedHandler = handler;
    }

    public void clearLastResponse()
    {
        epc = null;
        tidData = null;
        crc = null;
        pc = null;
        index = null;
        rssi = null;
        // The timestamp is kept here on purpose; only transponderComplete(false) clears it.
        receivedKeys.clear();
    }

    /**
     * @param key the tag of the line
     * @param value the value of the line
     * @return true if the key is a transponder key
     */
    public boolean processReceivedLine(String key, String value)
    {
        if ("DT".equals(key))
        {
            try
            {
                // A value that does not parse to that pattern sets the timestamp to null instead
                // of throwing.
                timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Constants.COMMAND_LOCALE).parse(value.trim());
            }
            catch (ParseException e)
            {
                timestamp = null;
            }
            return true;
        }
        // Any other key returns false and leaves the pending record alone.
        if (!("EP".equals(key) || "TD".equals(key) || "CR".equals(key) || "PC".equals(key) || "IX".equals(key) || "RI".equals(key)))
        {
            return false;
        }
        // For EP, RI and then EP again, the second EP sends the first record before it is stored,
        // and it starts the next record.
        if (receivedKeys.contains(key))
        {
            transponderComplete(true);
        }
        String text = value.trim();
        if ("EP".equals(key))
        {
            epc = text;
        }
        else if ("TD".equals(key))
        {
            tidData = text;
        }
        else if ("CR".equals(key))
        {
            // CR, PC and IX are read as hex, so "1A2B" gives 6699. Bad text throws
            // NumberFormatException, which reaches the caller.
            crc = Integer.parseInt(text, 16);
        }
        else if ("PC".equals(key))
        {
            pc = Integer.parseInt(text, 16);
        }
        else if ("IX".equals(key))
        {
            index = Integer.parseInt(text, 16);
        }
        else
        {
            // RI is read as decimal, so "-65" gives -65.
            rssi = Integer.parseInt(text);
        }
        receivedKeys.add(key);
        return true;
    }

    /**
     * Sends the transponder assembled so far, if any, to the handler and starts afresh
     * @param transponderInProgress true when more of the reply follows; false at its end, which also
     *                              forgets the timestamp
     */
    public void transponderComplete(boolean transponderInProgress)
    {
        // A record is sent only if at least one key was stored, so a reply with no transponders
        // produces no callback.
        if (!receivedKeys.isEmpty() && transponderReceivedHandler != null)
        {
            transponderReceivedHandler.transponderReceived(new TransponderData(epc, tidData, crc, pc, index, rssi, timestamp), transponderInProgress);
        }
        clearLastResponse();
        if (!transponderInProgress)
        {
            timestamp = null;
        }
    }
}
