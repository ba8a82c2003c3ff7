// Stand-in for a signed-in account of the sign-in library together with its tokens. The ID token is an
// unsigned JWT of the account's claims; every sign-in makes a new object with fresh tokens.
package com.microsoft.identity.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

class SignedInAccount implements IAccount, IAuthenticationResult {
    private final String m_sUsername;
    private final String m_sTenantId;
    private final String m_sAuthority;
    private final Map<String, Object> m_pClaims = new HashMap<>();
    private final String m_sIdToken;
    private final String m_sAccessToken = UUID.randomUUID().toString();
    private volatile boolean m_bSessionExpired;

    SignedInAccount(String username, String tenantId, List<String> roles, String authority) {
        m_sUsername = username;
        m_sTenantId = tenantId;
        m_sAuthority = authority;
        m_pClaims.put("oid", getObjectId());
        m_pClaims.put("tid", tenantId);
        m_pClaims.put("preferred_username", username);
        if (null != roles) {
            m_pClaims.put("roles", roles);
        }
        JSONObject payload = new JSONObject(m_pClaims);
        try {
            payload.put("uti", UUID.randomUUID().toString());
            payload.put("iat", System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The token is unsigned, with alg none; an ID token from the identity platform is signed
        // by it, so a check of its signature would fail here.
        m_sIdToken = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** The user's stable id, the same for every sign-in of the username. */
    String getObjectId() {
        return UUID.nameUUIDFromBytes(m_sUsername.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Ends the session, as an expired refresh token does: silent requests then need the user. */
    void expireSession() { m_bSessionExpired = true; }

    boolean isSessionExpired() { return m_bSessionExpired; }

    @Override public String getAuthority() { return m_sAuthority; }
    @Override public String getIdToken() { return m_sIdToken; }
    @Override public Map<String, ?> getClaims() { return m_pClaims; }
    @Override public String getUsername() { return m_sUsername; }
    @Override public String getTenantId() { return m_sTenantId; }
    @Override public IAccount getAccount() { return this; }
    @Override public String getAccessToken() { return m_sAccessToken; }
}
