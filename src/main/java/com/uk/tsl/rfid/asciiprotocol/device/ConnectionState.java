/*
 * Lists the states a transport's connection can be in.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * The states of a transport's connection
 */
public enum ConnectionState {
    UNDEFINED,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    LOST
}
