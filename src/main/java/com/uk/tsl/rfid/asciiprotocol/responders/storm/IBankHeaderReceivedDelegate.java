package com.uk.tsl.rfid.asciiprotocol.responders.storm;

/**
 * This interface is used by the library to notify implementors when a new BankHeader instance has been created
 * (during responder processing).
 */

public interface IBankHeaderReceivedDelegate {
    /**
     * Called when a new BankHeader instance has been fully processed by this library.
     *
     * @param header - The new BankHeader instance
     */
    void headerReceived(BankHeader header);
}
