/*
 * Declares the connection mode values; INVALID_MODE is the only one defined.
 */
package com.zebra.rfid.api3;

/**
 * Connection mode passed to connect.
 */
public enum ENUM_CONNECTION_MODE {
    INVALID_MODE
}
