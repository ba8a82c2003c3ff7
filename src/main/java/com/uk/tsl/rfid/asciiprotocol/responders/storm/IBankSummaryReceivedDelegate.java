package com.uk.tsl.rfid.asciiprotocol.responders.storm;

/**
 * This interface is used by the library to notify implementors when a new BankSummary instance has been created
 * (during responder processing).
 */

public interface IBankSummaryReceivedDelegate {
    /**
     * Called when a new BankSummary instance has been fully processed by this library.
     *
     * @param summary - The new BankSummary instance
     */
    void summaryReceived(BankSummary summary);
}
