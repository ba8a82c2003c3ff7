// Stand-in for the sign-in library's client application type: its interactive token request and its creation listener.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {
    /** Interactive token request; in single-account mode for the signed-in account. */
    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    interface ISingleAccountApplicationCreatedListener {
        void onCreated(ISingleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
