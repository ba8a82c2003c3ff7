/*
 * Signs a single Microsoft account in and out through MSAL for a Cordova plugin, then checks the
 * account's app role and reports the outcome as JSON. A login stores the callback context and
 * builds the single-account client from the raw config resource. Through loadAccount it tries a
 * silent token for a cached account, or falls back to interactive sign-in. Either success path
 * stores the access and ID tokens and starts m_runGraphRequest on a new thread; that runnable
 * calls Microsoft Graph and hands the reply to _handleAuthorizationComplete, which adds role,
 * account and token fields and sends it. Logout needs a client created by an earlier login.
 */
package com.midanor.tracerplus.security;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.midanor.tracerplus.pluginlib.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class PTS_MsalMgr {
    private static String STR_LOG_TAG = "PTS_MsalMgr";
    private static String URL_MS_GRAPH = "https://graph.microsoft.com/v1.0/me/";
    private static String MSAL_ROLES = "roles";
    /**
     * Only the value of AZURE_AD_TP_APP_ROLE_USER grants authorization in
     * _handleAuthorizationComplete; the other role value is not read there.
     */
    private static String AZURE_AD_TP_APP_ROLE_ADMIN = "2";
    private static String AZURE_AD_TP_APP_ROLE_USER = "3";

    /**
     * Keys of the reply object sent through the Cordova callback; _handleAuthorizationComplete
     * fills each one only when the object does not already have it.
     */
    private static String JSON_RESULT_USERNAME = "username";
    private static String JSON_RESULT_ISAUTHORIZED = "isauthorized";
    private static String JSON_RESULT_MESSAGE = "message";
    private static String JSON_RESULT_TENANTID = "tenantid";
    private static String JSON_RESULT_BEARER = "token";
    private static String JSON_RESULT_GRAPHTOKEN = "graph_token";

    /**
     * Activity used both to create the MSAL client and as the parent of interactive sign-in and
     * token screens.
     */
    private AppCompatActivity m_pContext;

    /**
     * Null until the first login's onCreated runs; loadAccount and logout both depend on it being
     * set.
     */
    private ISingleAccountPublicClientApplication m_pMSALClientApp;
    private IAccount m_pAccount;

    /**
     * Set by either success callback from the account's ID token, and sent under the token key.
     */
    private String m_sIdToken;                          // required for API Authentication
    private String m_sGraphAccessToken;                // required for calling GraphAPI

    /**
     * Context of the most recent login; every asynchronous reply for that login goes here, so a
     * second login started before the first finishes replaces it.
     */
    private CallbackContext m_pMsalCallbackContext;

    public PTS_MsalMgr(AppCompatActivity pContext) {
        m_pContext = pContext;
    }

    /**
     * Returns true once the flow has been started, because promptForMsalLogin catches its own
     * exceptions; the real outcome reaches pContext later.
     */
    public boolean login(CallbackContext pContext) {
        boolean isSuccess = false;
        try {
            promptForMsalLogin(pContext);
            isSuccess = true;
        }
        catch (Exception e) {

        }
        return isSuccess;
    }

    /**
     * _logoutFromMsal catches its own exceptions, so true means only that the sign-out was issued;
     * its result reaches pContext.
     */
    public boolean logout(CallbackContext pContext) {
        boolean isSuccess = false;
        try {
            _logoutFromMsal(pContext);
            isSuccess = true;
        }
        catch (Exception e) {

        }
        return isSuccess;
    }

    /**
     * Both the sign-in and token calls use these scopes: user.read permits the Graph /me call and
     * openid yields the ID token.
     */
    private String[] getScope() {
        return new String[]{
                "user.read"
                ,"openid"
        };
    }

    public void promptForMsalLogin(CallbackContext pContext) {
        try {
            // Stored before the client is created because every later reply for this login,
            // including a client creation error, is sent to this context.
            m_pMsalCallbackContext = pContext;

            // Each call builds a new client; the listener runs later, so this method returns
            // before any account is loaded.
            PublicClientApplication.createSingleAccountPublicClientApplication(
                    m_pContext,
                    R.raw.auth_config_single_account,
                    new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                        @Override
                        public void onCreated(ISingleAccountPublicClientApplication application) {
                            /**
                             * Only a single account is supported.
                             **/
                            m_pMSALClientApp = application;
                            // Runs only after the client exists, since loadAccount returns at once
                            // while m_pMSALClientApp is null.
                            loadAccount();
                        }

                        @Override
                        public void onError(MsalException exception) {
                            Log.d(STR_LOG_TAG, "Authentication failed: " + exception.toString());
                            // With no account loaded yet, the reply gets isauthorized false and
                            // keeps this exception text instead of the default "Invalid account."
                            // message.
                            JSONObject pResponse = new JSONObject();
                            try {
                                pResponse.put(JSON_RESULT_MESSAGE, exception.toString());
                                _handleAuthorizationComplete(pResponse);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        catch (Exception e) {
            // Only logged; the stored context gets no reply in this case.
            Log.d(STR_LOG_TAG, "Authentication failed: " + e.toString());
        }
    }

    private void loadAccount() {
        if (null == m_pMSALClientApp) {
            return;
        }

        // A cached account leads to a silent token request; no account or a lookup error leads to
        // interactive sign-in.
        m_pMSALClientApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount activeAccount) {
                m_pAccount = activeAccount;
                if(null != m_pAccount) {
                    // Uses the cached account's own authority so the silent request goes to the
                    // authority that account came from.
                    m_pMSALClientApp.acquireTokenSilentAsync(getScope()
                                                                ,m_pAccount.getAuthority()
                                                                ,getAuthSilentCallback());
                }
                else {
                    // A null login hint leaves the choice of account to the user in the sign-in
                    // screen.
                    m_pMSALClientApp.signIn(m_pContext
                                            ,null
                                            ,getScope()
                                            ,getAuthInteractiveCallback());
                }
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
            }

            @Override
            public void onError(MsalException exception) {
                m_pMSALClientApp.signIn(m_pContext
                        ,null
                        ,getScope()
                        ,getAuthInteractiveCallback());
            }
        });
    }

    /**
     * Callback used to handle result of silent token request.
     */
    private SilentAuthenticationCallback getAuthSilentCallback() {
        return new SilentAuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                // Replaces the account from loadAccount with the one in the result; its ID token
                // is what the reply later sends under the token key.
                m_pAccount = authenticationResult.getAccount();
                m_sGraphAccessToken = authenticationResult.getAccessToken();
                m_sIdToken = m_pAccount.getIdToken();

                // The Graph request blocks on network I/O, so it runs on its own thread rather
                // than in this callback.
                new Thread(m_runGraphRequest).start();
            }

            @Override
            public void onError(MsalException exception) {
                Log.d(STR_LOG_TAG, "Authentication failed: MsalException: " + exception.getMessage());

                // Any silent failure falls back to an interactive token request for the signed-in
                // account. Its callback then sends the single reply for this login.
                if(null != m_pMSALClientApp) {
                    m_pMSALClientApp.acquireToken(m_pContext
                            ,getScope()
                            ,getAuthInteractiveCallback());
                }

                if(exception instanceof MsalClientException) {
                    /* Exception inside MSAL */
                }
                else if(exception instanceof MsalServiceException) {
                    /* Exception when communicating with the STS */
                }
                else if (exception instanceof MsalUiRequiredException) {
                    /* Tokens expired or no session */
                }
            }
        };
    }

    /**
     * Callback used for interactive request.
     * If succeeds we use the access token to call the Microsoft Graph.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                // Same handling as the silent success path, so both routes end in
                // m_runGraphRequest.
                m_pAccount = authenticationResult.getAccount();
                m_sGraphAccessToken = authenticationResult.getAccessToken();
                m_sIdToken = m_pAccount.getIdToken();

                new Thread(m_runGraphRequest).start();
            }

            @Override
            public void onError(MsalException exception) {
                // An interactive failure replies OK with an empty string rather than a JSON
                // object, unlike cancellation, which replies ERROR.
                m_pMsalCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));

                /* Failed to acquireToken */
                Log.d(STR_LOG_TAG, "getAuthInteractiveCallback - Authentication failed: " + exception.getMessage());

                if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL */
                    Log.d(STR_LOG_TAG, "getAuthInteractiveCallback - MsalClientException: " + exception.getMessage());
                } else if (exception instanceof MsalServiceException) {
                    /* Exception when communicating with the STS */
                    Log.d(STR_LOG_TAG, "getAuthInteractiveCallback - MsalServiceException: " + exception.getMessage());
                }
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(STR_LOG_TAG, "getAuthInteractiveCallback - User cancelled login.");

                // Cancellation replies ERROR with an empty message, which lets the caller tell it
                // apart from the OK reply of an interactive error.
                if(m_pMsalCallbackContext != null) {
                    m_pMsalCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ""));
                }
            }
        };
    }

    /**
     * Ends in _handleAuthorizationComplete on both paths: with the parsed Graph JSON on success,
     * or with an unauthorized object holding the exception text on failure.
     */
    Runnable m_runGraphRequest = new Runnable() {
        @Override
        public void run() {

            try {

                // The graph.url system property, when set, replaces the default /me endpoint.
                URL url = new URL(System.getProperty("graph.url", URL_MS_GRAPH));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Sends the header as "Bearer <access token>", using the token stored by the
                // success callback that started this thread.
                conn.setRequestProperty("Authorization", String.format("%s %s", "Bearer", m_sGraphAccessToken));
                conn.setRequestMethod("GET");
                // Bounds only the connect phase, at 10000 ms; no read timeout is set here.
                conn.setConnectTimeout(10000);
                conn.connect();

                // getInputStream() throws for HTTP status 400 and above. A Graph error therefore
                // lands in the catch below, which replies unauthorized with the error.
                conn.getResponseMessage();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                // Lines are joined without separators, which JSON parsing does not need.
                while ((line = reader.readLine()) != null)
                {
                    stringBuilder.append(line);
                }

                String sResponse = stringBuilder.toString();
                Log.d(STR_LOG_TAG, "callGraphAPI: Result: " + sResponse);

                /* Successfully called graph, process data and send to UI */
                JSONObject json = new JSONObject(sResponse);
                // The Graph profile becomes the reply base, and fields are only added where
                // absent, so any matching key already in it is kept as is.
                _handleAuthorizationComplete(json);
            } catch (Exception e) {
                try {
                    Log.d(STR_LOG_TAG, "callGraphAPI: Exception: " + e.getMessage());
                    JSONObject pResponse = new JSONObject();
                    // Preset to false so that the role check in _handleAuthorizationComplete
                    // cannot turn a failed Graph call into an authorized reply.
                    pResponse.put(JSON_RESULT_ISAUTHORIZED, false);
                    pResponse.put(JSON_RESULT_MESSAGE, e.toString());
                    _handleAuthorizationComplete(pResponse);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Values already in pResponse, such as an error message or a preset isauthorized, take
     * precedence over what this method derives from the account and tokens; the result is sent as
     * OK to the stored login context.
     */
    private void _handleAuthorizationComplete(JSONObject pResponse) {
        try {
            boolean isAuthorized = false;

            if (null != m_pAccount) {

                if (null != m_pAccount.getClaims()) {
                    Map<String, ?> claims = m_pAccount.getClaims();

                    List<String> rolesList = null;

                    // For a roles claim containing "3", isAuthorized becomes true and no message
                    // is added; for one holding only "2", or no roles claim, it stays false and
                    // the default message below is added.
                    if (claims != null && claims.containsKey(MSAL_ROLES)) {
                        rolesList = (List<String>) claims.get(MSAL_ROLES);

                        if (rolesList.contains(AZURE_AD_TP_APP_ROLE_USER)) {
                            isAuthorized = true;
                        }
                    }
                }

                if (!pResponse.has(JSON_RESULT_ISAUTHORIZED)) {
                    pResponse.put(JSON_RESULT_ISAUTHORIZED, isAuthorized);
                }

                if (!isAuthorized) {
                    if (!pResponse.has(JSON_RESULT_MESSAGE)) {
                        pResponse.put(JSON_RESULT_MESSAGE, "Valid app role of user not found.");
                    }
                }
            }
            else {
                // With no account, the reply is unauthorized, and "Invalid account." is used only
                // when no earlier message exists.
                if (!pResponse.has(JSON_RESULT_ISAUTHORIZED)) {
                    pResponse.put(JSON_RESULT_ISAUTHORIZED, false);
                }
                if (!pResponse.has(JSON_RESULT_MESSAGE)) {
                    pResponse.put(JSON_RESULT_MESSAGE, "Invalid account.");
                }
            }

            if (!pResponse.has(JSON_RESULT_USERNAME) && m_pAccount != null) {
                pResponse.put(JSON_RESULT_USERNAME, m_pAccount.getUsername());
            }

            if (!pResponse.has(JSON_RESULT_TENANTID) && m_pAccount != null) {
                pResponse.put(JSON_RESULT_TENANTID, m_pAccount.getTenantId());
            }

            // Token fields hold whatever the last success callback stored; after a failed login
            // they may be null or come from an earlier login.
            if (!pResponse.has(JSON_RESULT_BEARER)) {
                pResponse.put(JSON_RESULT_BEARER, m_sIdToken);
            }

            if (!pResponse.has(JSON_RESULT_GRAPHTOKEN)) {
                pResponse.put(JSON_RESULT_GRAPHTOKEN, m_sGraphAccessToken);
            }

            m_pMsalCallbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK, pResponse));
        } catch (Exception e) {
            // A failure while building or sending, for example a roles claim that is not a List,
            // is only logged, and the login gets no reply.
            Log.d(STR_LOG_TAG, "_handleAuthorizationComplete: " + e.getMessage());
        }
    }

    /**
     * Replies go to the context passed to logout, not the stored login context.
     */
    private void _logoutFromMsal(CallbackContext pContext) {
        try {
            // If login never created the client, no account is signed in: this replies ERROR, as
            // a failed sign-out does.
            if (null == m_pMSALClientApp) {
                pContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                return;
            }

            m_pMSALClientApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                @Override
                public void onSignOut() {
                    // Clearing the account makes _handleAuthorizationComplete treat the session as
                    // having no account until a new login sets one; the stored tokens are left as
                    // they are.
                    m_pAccount = null;
                    pContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.OK));
                }

                @Override
                public void onError(MsalException exception) {
                    pContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR));
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the sign-out land here; they are logged and
            // pContext gets no reply.
            Log.d(STR_LOG_TAG, "_logoutFromMsal: " + e.getMessage());
        }
    }
}
