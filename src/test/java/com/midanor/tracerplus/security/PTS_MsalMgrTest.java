/*
 * Tests the plug-in's sign-in and sign-out actions by calling PTS_DevicePlugin.execute directly
 * with a CallbackContext that queues every result. PublicClientApplication is told which account
 * the next interactive sign-in returns, or none for a cancelled sign-in. GraphStandIn answers the
 * profile request. login waits up to 30 seconds for the single result and checks its status. On OK
 * it parses the message into a reply holding profile fields, tokens, and an authorisation flag
 * decided by app role.
 */
package com.midanor.tracerplus.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.identity.client.GraphStandIn;
import com.microsoft.identity.client.PublicClientApplication;
import com.midanor.tracerplus.pluginlib.R;
import com.midanor.tracerplus.plugin.device.PTS_DevicePlugin;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in and sign-out through the plug-in's msalLogin and msalLogout actions, against the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PTS_MsalMgrTest {
    private PTS_DevicePlugin plugin;

    @Before
    public void setUp() throws Exception {
        // Started first in every test, so a login's profile request has a server to answer it.
        GraphStandIn.start();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        plugin = new PTS_DevicePlugin();
        // The web view is null, so results reach the test only through each call's Reply.
        plugin.privateInitialize("PTS_DevicePlugin", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
    }

    /** Records the results the plug-in sends for one call. */
    static class Reply extends CallbackContext {
        /**
         * A blocking queue lets the test wait for a result sent from another thread.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Reply() {
            // Every Reply uses the same callback id. sendPluginResult is overridden, so results go
            // only into the queue.
            super("PTS_DevicePlugin1", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }
    }

    private Reply exec(String action) throws Exception {
        Reply reply = new Reply();
        // execute must accept the action, but its result may arrive later on another thread.
        assertTrue(plugin.execute(action, new JSONArray(), reply));
        return reply;
    }

    /** The one result of a login, which may come from the profile request's thread. */
    private JSONObject login(int status) throws Exception {
        // poll returns null after 30 seconds without a result, and the next assertion reports
        // that.
        PluginResult result = exec("msalLogin").results.poll(30, TimeUnit.SECONDS);
        assertNotNull("a login is answered", result);
        assertEquals(status, result.getStatus());
        // Error replies return null, so callers do not parse them.
        return status == PluginResult.Status.OK.ordinal() ? new JSONObject(result.getMessage()) : null;
    }

    @Test
    public void loginWithUserRoleRepliesProfileAndTokens() throws Exception {
        // Role 3 is the role that authorises, as onlyTheUserRoleAuthorizes shows.
        PublicClientApplication.setSignInAccount("ann@example.com", "tenant-1", Arrays.asList("3"));

        JSONObject reply = login(PluginResult.Status.OK.ordinal());
        assertEquals("ann@example.com", reply.getString("userPrincipalName"));
        assertTrue(reply.has("id"));
        assertEquals("ann@example.com", reply.getString("username"));
        assertEquals("tenant-1", reply.getString("tenantid"));
        assertTrue(reply.getBoolean("isauthorized"));
        assertFalse(reply.has("message"));
        String idToken = reply.getString("token");
        // Decodes the middle, payload segment of the ID token as base64url JSON to read its
        // claims.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), "UTF-8"));
        assertEquals("ann@example.com", claims.getString("preferred_username"));
        // The Graph token is separate from the ID token.
        assertNotEquals(idToken, reply.getString("graph_token"));
    }

    @Test
    public void loginWithoutUserRoleOrCancelledAndSilentSecondLogin() throws Exception {
        PublicClientApplication.setSignInAccount(null, null, null);
        // With no account set, the interactive sign-in is cancelled and the login replies ERROR.
        login(PluginResult.Status.ERROR.ordinal());

        PublicClientApplication.setSignInAccount("bob@example.com", "tenant-1", Arrays.asList("2"));
        // Role 2 alone still signs in with OK status, but the user is unauthorised and the reply
        // carries the reason.
        JSONObject first = login(PluginResult.Status.OK.ordinal());
        assertFalse(first.getBoolean("isauthorized"));
        assertEquals("Valid app role of user not found.", first.getString("message"));
        assertEquals("bob@example.com", first.getString("userPrincipalName"));

        // Signed in: the second login takes the cached account's tokens; an interactive one would make new ones.
        PublicClientApplication.setSignInAccount("carl@example.com", "tenant-2", Arrays.asList("3"));
        JSONObject second = login(PluginResult.Status.OK.ordinal());
        // The newly set account is ignored; the cached first account answers.
        assertEquals("bob@example.com", second.getString("username"));
        assertEquals(first.getString("graph_token"), second.getString("graph_token"));
        assertEquals(first.getString("token"), second.getString("token"));
    }

    @Test
    public void expiredSessionAsksTheSignedInUserAgain() throws Exception {
        PublicClientApplication.setSignInAccount("ann@example.com", "tenant-1", Arrays.asList("3"));
        JSONObject first = login(PluginResult.Status.OK.ordinal());
        // Once sessions expire, the tokens cannot be reused silently; the signed-in user is asked
        // again and new tokens are issued.
        PublicClientApplication.expireSessions();
        JSONObject second = login(PluginResult.Status.OK.ordinal());
        assertEquals("ann@example.com", second.getString("username"));
        assertNotEquals(first.getString("graph_token"), second.getString("graph_token"));
    }

    @Test
    public void failedProfileRequestRepliesUnauthorizedWithTheError() throws Exception {
        PublicClientApplication.setSignInAccount("ann@example.com", "tenant-1", Arrays.asList("3"));
        // Pointing graph.url at the server root, without /v1.0/me/, makes the profile request fail
        // with a not-found error.
        System.setProperty("graph.url", GraphStandIn.start().replace("/v1.0/me/", "/"));
        try {
            JSONObject reply = login(PluginResult.Status.OK.ordinal());
            assertFalse(reply.getBoolean("isauthorized"));
            // The reply is still OK but unauthorised, with the exception name in the message; the
            // message also serves as the assertion text.
            assertTrue(reply.getString("message"), reply.getString("message").contains("FileNotFoundException"));
        } finally {
            // Runs even if an assertion fails, so GraphStandIn is started again for the tests that
            // follow.
            GraphStandIn.start();
        }
    }

    @Test
    public void logoutForgetsTheAccountAndBeforeLoginRepliesError() throws Exception {
        // With no one signed in, logout replies ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("msalLogout").results.poll(30, TimeUnit.SECONDS).getStatus());

        PublicClientApplication.setSignInAccount("ann@example.com", "tenant-1", Arrays.asList("3"));
        login(PluginResult.Status.OK.ordinal());
        assertEquals(PluginResult.Status.OK.ordinal(), exec("msalLogout").results.poll(30, TimeUnit.SECONDS).getStatus());

        // Signed out, the next login is interactive again: with no account set the user cancels.
        PublicClientApplication.setSignInAccount(null, null, null);
        login(PluginResult.Status.ERROR.ordinal());
    }

    @Test
    public void onlyTheUserRoleAuthorizes() throws Exception {
        // Null roles: the user signs in but has no app role, so is not authorised.
        PublicClientApplication.setSignInAccount("dan@example.com", "tenant-1", null);
        JSONObject noRoles = login(PluginResult.Status.OK.ordinal());
        assertFalse(noRoles.getBoolean("isauthorized"));
        assertEquals("Valid app role of user not found.", noRoles.getString("message"));

        // Logging out first makes the next login interactive, so it picks up the new account
        // instead of the cached one.
        exec("msalLogout");
        // Holding role 3 alongside role 2 is enough to authorise.
        PublicClientApplication.setSignInAccount("eve@example.com", "tenant-1", Arrays.asList("2", "3"));
        JSONObject adminAndUser = login(PluginResult.Status.OK.ordinal());
        assertTrue(adminAndUser.getBoolean("isauthorized"));
        assertFalse(adminAndUser.has("message"));
    }

    @Test
    public void configurationErrorRepliesUnauthorizedWithTheError() throws Exception {
        PublicClientApplication.setSignInAccount("ann@example.com", "tenant-1", Arrays.asList("3"));
        // The resource id is a mutable field here. It is saved, then pointed at a layout, which
        // cannot be read as the sign-in configuration.
        int configId = R.raw.auth_config_single_account;
        R.raw.auth_config_single_account = android.R.layout.simple_list_item_1;
        try {
            JSONObject reply = login(PluginResult.Status.OK.ordinal());
            assertFalse(reply.getBoolean("isauthorized"));
            assertTrue(reply.getString("message"), reply.getString("message").contains("MsalClientException"));
            // When configuration fails, no account fields or tokens are present.
            assertFalse(reply.has("username") || reply.has("token") || reply.has("graph_token"));
        } finally {
            // Restored in finally, so later tests get the real configuration.
            R.raw.auth_config_single_account = configId;
        }
    }
}
