// Stand-in for the sign-in library's account: the signed-in user with the claims of its ID token.
package com.microsoft.identity.client;

import java.util.Map;

public interface IAccount {
    String getAuthority();

    String getIdToken();

    Map<String, ?> getClaims();

    String getUsername();

    String getTenantId();
}
