package com.uk.tsl.rfid.asciiprotocol.responders.storm;

/**
 * This interface is used by the library to notify implementors when a new BankTransponderData instance has been created
 * (during responder processing).
 */
public interface IBankTransponderReceivedDelegate<T extends BankTransponderData> {
    /**
     * Called when a new BankTransponderData instance has been fully processed by this library.
     *
     * @param transponderData - The new BankTransponderData instance
     */
    void transponderReceived(T transponderData);
}
