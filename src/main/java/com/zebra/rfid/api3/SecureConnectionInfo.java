package com.zebra.rfid.api3;

/**
 * Settings of a secure connection, handed to the library with each connect.
 */
public class SecureConnectionInfo {
}
