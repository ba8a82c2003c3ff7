// Stand-in for the sign-in library's token result: the account and its access token.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    IAccount getAccount();

    String getAccessToken();
}
