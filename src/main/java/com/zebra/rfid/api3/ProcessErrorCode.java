/*
 * Maps a result code either to a plain return or to a thrown exception, so callers can pass every
 * library result through one call.
 */
package com.zebra.rfid.api3;

/**
 * Turns a result code into the exception the caller sees.
 */
class ProcessErrorCode {
    /**
     * Returns for success. RFID_INVALID_SOCKET becomes InvalidUsageException, every other result
     * an OperationFailureException carrying it.
     */
    static void ThrowException(int handle, String methodName, RFIDResults result, boolean flag) throws InvalidUsageException, OperationFailureException {
        // handle and flag are not read; only the result decides the outcome.
        if (result == RFIDResults.RFID_API_SUCCESS) {
            return;
        }
        if (result == RFIDResults.RFID_INVALID_SOCKET) {
            // The message joins both parts, giving for example "connect : RFID_INVALID_SOCKET".
            throw new InvalidUsageException(methodName + " : ", result.name());
        }
        throw new OperationFailureException(result, methodName + " : ");
    }
}
