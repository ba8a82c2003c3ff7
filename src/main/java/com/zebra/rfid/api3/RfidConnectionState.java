/*
 * Lists the four connection states: idle, connected, and the two ways a connection can end.
 */
package com.zebra.rfid.api3;

/**
 * Connection state of a reader, held by its Events object.
 */
public enum RfidConnectionState {
    CONNECTION_IDLE,
    CONNECTED,
    READER_INITIATED_DISCONNECTION,
    CONNECTION_LOST
}
