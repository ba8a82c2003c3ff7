/*
 * Joins a command and its reply parser in one object, so the same instance writes the command line
 * and consumes the echoed reply. getCommandLine builds the line through the overridable
 * buildCommandLine. The synchronous responder and the wait limit are simply held here for whatever
 * executes the command.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.commands.IAsciiCommand;

/**
 * Base of the commands that parse their own reply
 */
public abstract class AsciiSelfResponderCommandBase extends AsciiCommandResponderBase implements IAsciiCommand
{
    private IAsciiCommandResponder synchronousCommandResponder = null;
    // Seconds
    private double maxSynchronousWaitTime = 5.0;

    protected AsciiSelfResponderCommandBase(String commandIdentifier)
    {
        super(commandIdentifier);
    }

    /**
     * Writes the command identifier; subclasses append their switches after it
     */
    protected void buildCommandLine(StringBuilder sb)
    {
        // Subclasses should call this first, because switches appended before it would precede the
        // identifier.
        sb.append(getCommandIdentifier());
    }

    /**
     * The command line, without a line terminator
     */
    @Override
    public String getCommandLine()
    {
        StringBuilder sb = new StringBuilder();
        // A new builder is used on every call, so the line always reflects the current parameter
        // values.
        buildCommandLine(sb);
        return sb.toString();
    }

    @Override
    public IAsciiCommandResponder getSynchronousCommandResponder()
    {
        return synchronousCommandResponder;
    }

    @Override
    public void setSynchronousCommandResponder(IAsciiCommandResponder responder)
    {
        synchronousCommandResponder = responder;
    }

    @Override
    public double getMaxSynchronousWaitTime()
    {
        return maxSynchronousWaitTime;
    }

    @Override
    public void setMaxSynchronousWaitTime(double seconds)
    {
        maxSynchronousWaitTime = seconds;
    }
}
