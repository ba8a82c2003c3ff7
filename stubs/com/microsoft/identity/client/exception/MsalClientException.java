// Stand-in for the sign-in library's client-side error (bad configuration, no usable account).
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String message) {
        super(message);
    }
}
