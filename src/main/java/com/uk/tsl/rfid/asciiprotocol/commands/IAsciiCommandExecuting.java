/*
 * Declares how commands are sent and how received lines are routed through an ordered chain of
 * responders.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;

/**
 * Something that executes commands and keeps the chain of responders that received lines pass
 * through
 */
public interface IAsciiCommandExecuting
{
    void addResponder(IAsciiCommandResponder responder);

    /**
     * Adds the responder that relays lines to the synchronous command being executed
     */
    void addSynchronousResponder();

    void clearResponders();

    /**
     * Sends the command; a command with a synchronous responder is waited for
     */
    void executeCommand(IAsciiCommand command);

    /**
     * The chain in its current order; adding and removing responders changes which of them see
     * each received line.
     */
    Iterable<IAsciiCommandResponder> getResponderChain();

    void removeResponder(IAsciiCommandResponder responder);

    void removeSynchronousResponder();
}
