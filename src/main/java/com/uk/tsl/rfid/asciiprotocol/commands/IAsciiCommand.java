package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;

/**
 * Interface for commands
 */
public interface IAsciiCommand 
{
    /**
     * Get a name for this command
     */
    public String getCommandName();

    /**
     * Get the command identifier supported by this command type
     */
    public String getCommandIdentifier();

    /**
     * Get or Set whether strict parsing applies.
     */
    public boolean getStrictMode();
    /**
     * Sets whether strict parsing applies to this command.
     */
    public void setStrictMode(boolean value);

    /**
     * Get the line to be sent to the device
     */
    public String getCommandLine();

    /**
     * \brief Set the command responder for this command
     * \param responder - an object implementing IAsciiCommandResponder to be invoked for this command.
     */
    public void setSynchronousCommandResponder(IAsciiCommandResponder responder); 
    /**
     * Returns the responder set above. For FindTagCommand.synchronousCommand(), this is the
     * command itself.
     */
    public IAsciiCommandResponder getSynchronousCommandResponder();

    /**
     * The maximum time to wait synchronously for the response to finish.
     */
    public double getMaxSynchronousWaitTime();
    public void setMaxSynchronousWaitTime(double value);
}
