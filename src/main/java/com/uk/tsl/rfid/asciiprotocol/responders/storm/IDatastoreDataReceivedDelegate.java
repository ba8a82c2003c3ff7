package com.uk.tsl.rfid.asciiprotocol.responders.storm;

/**
 * This interface is used by the library to notify implementors when a new DatastoreData instance has been created
 * (during responder processing).
 */
public interface IDatastoreDataReceivedDelegate {
    /**
     * Called when a new DatastoreData instance has been fully processed by this library.
     *
     * @param data - The new DatastoreData instance
     */
    void dataReceived(DatastoreData data);
}
