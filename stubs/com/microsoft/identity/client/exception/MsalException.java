// Stand-in for the sign-in library's base exception: carries a message only.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
