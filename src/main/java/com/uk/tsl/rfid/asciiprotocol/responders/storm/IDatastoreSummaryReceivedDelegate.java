package com.uk.tsl.rfid.asciiprotocol.responders.storm;

/**
 * This interface is used by the library to notify implementors when a new DatastoreSummary instance has been created
 * (during responder processing).
 */

public interface IDatastoreSummaryReceivedDelegate {
    /**
     * Called when a new DatastoreSummary instance has been fully processed by this library.
     *
     * @param summary - The new DatastoreSummary instance
     */
    void summaryReceived(DatastoreSummary summary);
}
