/*
 * Names the link a reader is reached by; NOT_SPECIFIED means none given.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * The kinds of transport a reader can be reached through
 */
public enum TransportType {
    NOT_SPECIFIED,
    USB,
    BLUETOOTH,
    BLE
}
