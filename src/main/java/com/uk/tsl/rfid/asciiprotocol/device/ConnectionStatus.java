/*
 * Holds a transport's connection state and announces each new state to observers.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.utils.Observable;

/**
 * The current connection state of a transport. Every setValue notifies the observers, changed or not,
 * after the new value has been stored.
 */
public class ConnectionStatus extends Observable<ConnectionState> {

    /**
     * Volatile so a read on another thread sees the last value set; a new status starts as
     * DISCONNECTED.
     */
    private volatile ConnectionState value = ConnectionState.DISCONNECTED;

    public ConnectionState value() {
        return value;
    }

    public void setValue(ConnectionState value) {
        this.value = value;
        setChanged();
        notifyObservers(value);
    }
}
