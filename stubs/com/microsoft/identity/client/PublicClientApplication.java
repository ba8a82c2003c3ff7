// Stand-in for the sign-in library's application factory. A plain local sign-in service, no identity
// provider: it checks the configuration resource and hands out a SingleAccountApplication, whose
// interactive sign-in signs in the account the run has set with setSignInAccount.
package com.microsoft.identity.client;

import android.content.Context;

import com.microsoft.identity.client.exception.MsalClientException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

public class PublicClientApplication {
    private static String s_sSignInUsername;
    private static String s_sSignInTenantId;
    private static List<String> s_pSignInRoles;

    /**
     * The account the interactive sign-in signs in from now on. A null username makes the user cancel;
     * null roles leave the roles claim out.
     */
    public static synchronized void setSignInAccount(String username, String tenantId, List<String> roles) {
        s_sSignInUsername = username;
        s_sSignInTenantId = tenantId;
        s_pSignInRoles = roles;
    }

    /** Ends the session of every signed-in account, as when it expires. */
    public static void expireSessions() {
        SingleAccountApplication.expireSessions();
    }

    /** Answers onCreated, or onError with MsalClientException when the resource is not a single-account configuration. */
    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        String authority;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only account_mode is checked and authority read; the library also rejects a
            // configuration that lacks client_id or redirect_uri, which this stub never reads.
            if (!"SINGLE".equals(config.optString("account_mode"))) {
                throw new IllegalArgumentException("account_mode is not SINGLE");
            }
            authority = config.optString("authority", "https://login.microsoftonline.com/common");
        } catch (Exception e) {
            listener.onError(new MsalClientException("Not a single-account configuration: " + e.getMessage()));
            return;
        }
        listener.onCreated(new SingleAccountApplication(context.getApplicationContext(), authority));
    }

    /** A fresh sign-in of the account set by the run, or null when none is set. */
    static synchronized SignedInAccount signInSetAccount(String authority) {
        return null == s_sSignInUsername ? null : new SignedInAccount(s_sSignInUsername, s_sSignInTenantId, s_pSignInRoles, authority);
    }
}
