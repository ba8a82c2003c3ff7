/*
 * Exception carrying the reader result; its message is the info text followed by the result's
 * string form, for example "GetReaderCaps : " and then the constant.
 */
package com.zebra.rfid.api3;

/**
 * Thrown when the reader reports a result other than success.
 */
public class OperationFailureException extends Exception {
    private final RFIDResults m_Results;

    public OperationFailureException(RFIDResults results, String info) {
        super(info + results);
        // Kept so callers can branch on getResults instead of parsing the message.
        m_Results = results;
    }

    public RFIDResults getResults() {
        return m_Results;
    }
}
