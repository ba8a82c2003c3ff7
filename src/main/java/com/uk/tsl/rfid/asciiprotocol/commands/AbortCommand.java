/*
 * Builds the reader's abort command, optionally as its own synchronous responder.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * The abort command (.ab): stops the reader's current operation. Its reply is just OK or ER.
 */
public class AbortCommand extends AsciiSelfResponderCommandBase
{
    public AbortCommand()
    {
        super(".ab");
    }

    /**
     * Making the command its own synchronous responder means an executor waits for its OK or ER
     * reply.
     */
    public static AbortCommand synchronousCommand()
    {
        AbortCommand command = new AbortCommand();
        command.setSynchronousCommandResponder(command);
        return command;
    }
}
