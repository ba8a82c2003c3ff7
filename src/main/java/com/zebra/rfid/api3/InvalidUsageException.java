/*
 * Exception whose message is the info text followed directly by the vendor message, with no
 * separator between them.
 */
package com.zebra.rfid.api3;

/**
 * Thrown when a call is not allowed in the reader's current state or with the given arguments.
 */
public class InvalidUsageException extends Exception {
    public InvalidUsageException(String info, String vendorMessage) {
        super(info + vendorMessage);
    }
}
