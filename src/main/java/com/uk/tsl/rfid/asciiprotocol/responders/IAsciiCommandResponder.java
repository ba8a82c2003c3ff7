package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * A member of the responder chain: it is offered each received line in turn
 */
public interface IAsciiCommandResponder
{
    /**
     * @param line the received line
     * @param moreAvailable true when more lines follow at once
     * @return true if the line was consumed, which ends its dispatch
     */
    boolean processReceivedLine(String line, boolean moreAvailable) throws Exception;

    /**
     * True once the response is complete (its OK or ER line), until clearLastResponse
     */
    boolean isResponseFinished();

    /**
     * Forgets the last response, ready for the next one
     */
    void clearLastResponse();
}
