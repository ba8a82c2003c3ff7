// Stand-in for the sign-in library's error that asks for an interactive sign-in.
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {
    public MsalUiRequiredException(String message) {
        super(message);
    }
}
