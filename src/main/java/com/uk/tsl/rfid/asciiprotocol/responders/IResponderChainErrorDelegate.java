package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Told of a failure while the responder chain handled a line
 */
public interface IResponderChainErrorDelegate
{
    /**
     * @param responder the responder that threw, or null for a failure outside a single responder
     * @param line the line being handled
     * @param e what was thrown
     */
    void onError(IAsciiCommandResponder responder, String line, Exception e);
}
