/*
 * Asks the reader for its version details and parses the serial number, firmware version and
 * Bluetooth address from the reply lines, clearing them before each run.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * The version information command (.vr). Its reply gives the serial number (SN), the firmware
 * version (FW, e.g. "4.2.0") and, for a Bluetooth reader, its Bluetooth address (BA).
 */
public class VersionInformationCommand extends AsciiSelfResponderCommandBase
{
    private String serialNumber;
    private String firmwareVersion;
    private String bluetoothAddress;

    public VersionInformationCommand()
    {
        super(".vr");
    }

    public static VersionInformationCommand synchronousCommand()
    {
        VersionInformationCommand command = new VersionInformationCommand();
        command.setSynchronousCommandResponder(command);
        return command;
    }

    /**
     * The serial number; the part before its first '-' is the model
     */
    public String getSerialNumber()
    {
        return serialNumber;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    /**
     * Null when the reader gives none
     */
    public String getBluetoothAddress()
    {
        return bluetoothAddress;
    }

    @Override
    public void clearLastResponse()
    {
        super.clearLastResponse();
        // Cleared so a later reply that lacks a field, such as BA from a reader without Bluetooth,
        // leaves it null instead of a stale value.
        serialNumber = null;
        firmwareVersion = null;
        bluetoothAddress = null;
    }

    @Override
    protected boolean processReceivedLine(String line, String tag, String value, boolean moreAvailable) throws Exception
    {
        if (super.processReceivedLine(line, tag, value, moreAvailable))
        {
            return true;
        }
        // Lines before the reply starts are left for other responders.
        if (!getResponseStarted())
        {
            return false;
        }
        if ("SN".equals(tag))
        {
            serialNumber = value.trim();
        }
        else if ("FW".equals(tag))
        {
            firmwareVersion = value.trim();
        }
        else if ("BA".equals(tag))
        {
            bluetoothAddress = value.trim();
        }
        else
        {
            // Unrecognised tags return false so the line continues down the responder chain.
            return false;
        }
        appendToResponse(line);
        return true;
    }
}
