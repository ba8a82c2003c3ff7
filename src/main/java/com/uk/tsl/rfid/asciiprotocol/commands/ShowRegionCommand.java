/*
 * Asks the reader for its region and parses the reply lines into the region code and the
 * output-power range. Each received line goes first to the base command. Once the reply has
 * started, RG, PN and PX lines are stored and added to the response, and other lines are refused
 * so later responders can take them. clearLastResponse resets the values between runs, and
 * isSuccessful also requires that a region was read. Options go through CommandParameters, with
 * only read parameters declared as implemented.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * The show region command (.rg). Its reply gives the region code (RG); with read parameters (-p)
 * it also gives the minimum (PN) and maximum (PX) output power of the region.
 */
public class ShowRegionCommand extends AsciiSelfResponderCommandBase implements ICommandParameters
{
    private TriState readParameters;
    private TriState resetParameters;
    private TriState takeNoAction;

    private String region;
    private int minimumOutputPower = -1;
    private int maximumOutputPower = -1;

    public ShowRegionCommand()
    {
        super(".rg");
        // Applies the default option values to this command at construction.
        CommandParameters.setDefaultParametersFor(this);
    }

    public static ShowRegionCommand synchronousCommand()
    {
        ShowRegionCommand command = new ShowRegionCommand();
        command.setSynchronousCommandResponder(command);
        return command;
    }

    @Override
    protected void buildCommandLine(StringBuilder sb)
    {
        super.buildCommandLine(sb);
        // The options are appended after the base command text.
        CommandParameters.appendToCommandLine(this, sb);
    }

    /**
     * The region code, or null if none was read
     */
    public String getRegion()
    {
        return region;
    }

    /**
     * The minimum output power, or -1 if not reported
     */
    public int getMinimumOutputPower()
    {
        return minimumOutputPower;
    }

    /**
     * The maximum output power, or -1 if not reported
     */
    public int getMaximumOutputPower()
    {
        return maximumOutputPower;
    }

    /**
     * True only when the reply succeeded and gave the region
     */
    @Override
    public boolean isSuccessful()
    {
        return super.isSuccessful() && region != null;
    }

    @Override
    public void clearLastResponse()
    {
        super.clearLastResponse();
        region = null;
        // Reset to -1 so a reply without PN or PX reports -1 rather than a previous run's value.
        minimumOutputPower = -1;
        maximumOutputPower = -1;
    }

    @Override
    protected boolean processReceivedLine(String line, String tag, String value, boolean moreAvailable) throws Exception
    {
        if (super.processReceivedLine(line, tag, value, moreAvailable))
        {
            return true;
        }
        // Lines before the reply has started belong to something else and are left for other
        // responders.
        if (!getResponseStarted())
        {
            return false;
        }
        if ("RG".equals(tag))
        {
            region = value.trim();
        }
        else if ("PN".equals(tag))
        {
            // The value is trimmed before parsing, so " 29" gives 29; a non-numeric value throws
            // NumberFormatException out of this method.
            minimumOutputPower = Integer.parseInt(value.trim());
        }
        else if ("PX".equals(tag))
        {
            maximumOutputPower = Integer.parseInt(value.trim());
        }
        else
        {
            // Returning false passes the line on to the next responder in the chain.
            return false;
        }
        appendToResponse(line);
        return true;
    }

    @Override
    protected boolean responseDidReceiveParameter(String parameter)
    {
        // CommandParameters gets the first look at each reply parameter; the base class sees only
        // those it does not accept.
        return CommandParameters.parseParameterFor(this, parameter) || super.responseDidReceiveParameter(parameter);
    }

    @Override
    public final boolean implementsReadParameters()
    {
        return true;
    }

    @Override
    public final boolean implementsResetParameters()
    {
        return false;
    }

    @Override
    public final boolean implementsTakeNoAction()
    {
        return false;
    }

    @Override
    public final TriState getReadParameters()
    {
        return readParameters;
    }

    @Override
    public final void setReadParameters(TriState value)
    {
        readParameters = value;
    }

    @Override
    public final TriState getResetParameters()
    {
        return resetParameters;
    }

    @Override
    public final void setResetParameters(TriState value)
    {
        resetParameters = value;
    }

    @Override
    public final TriState getTakeNoAction()
    {
        return takeNoAction;
    }

    @Override
    public final void setTakeNoAction(TriState value)
    {
        takeNoAction = value;
    }
}
