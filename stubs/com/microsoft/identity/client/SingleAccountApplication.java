// Stand-in for the sign-in library's single-account application. The current account is kept per
// application context, like the library's on-device cache, and forgotten on sign-out. As in the library,
// signIn is refused while an account is signed in, and acquireToken asks the signed-in user again.
// Callbacks are answered on the calling thread.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

class SingleAccountApplication implements ISingleAccountPublicClientApplication {
    private static final Map<Context, SignedInAccount> s_pCurrentAccounts = Collections.synchronizedMap(new WeakHashMap<>());

    private final Context m_pAppContext;
    private final String m_sAuthority;

    SingleAccountApplication(Context appContext, String authority) {
        m_pAppContext = appContext;
        m_sAuthority = authority;
    }

    /** The signed-in account, of any application, whose access token this is; null if none. */
    static SignedInAccount findByAccessToken(String accessToken) {
        synchronized (s_pCurrentAccounts) {
            for (SignedInAccount account : s_pCurrentAccounts.values()) {
                if (account.getAccessToken().equals(accessToken)) {
                    return account;
                }
            }
        }
        return null;
    }

    static void expireSessions() {
        synchronized (s_pCurrentAccounts) {
            for (SignedInAccount account : s_pCurrentAccounts.values()) {
                account.expireSession();
            }
        }
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        // onAccountChanged is never called here; the library calls it when the cached account
        // differs from the one loaded before.
        callback.onAccountLoaded(s_pCurrentAccounts.get(m_pAppContext));
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
        SignedInAccount current = s_pCurrentAccounts.get(m_pAppContext);
        // The scopes are ignored, so every request returns the one access token made at sign-in;
        // the library issues tokens for the requested scopes and refreshes them when they expire.
        if (null == current || !current.getAuthority().equals(authority) || current.isSessionExpired()) {
            callback.onError(new MsalUiRequiredException("No signed-in session for " + authority));
            return;
        }
        callback.onSuccess(current);
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        if (null != s_pCurrentAccounts.get(m_pAppContext)) {
            callback.onError(new MsalClientException("An account is already signed in."));
            return;
        }
        SignedInAccount account = PublicClientApplication.signInSetAccount(m_sAuthority);
        if (null == account) {
            callback.onCancel();
            return;
        }
        s_pCurrentAccounts.put(m_pAppContext, account);
        callback.onSuccess(account);
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        SignedInAccount current = s_pCurrentAccounts.get(m_pAppContext);
        if (null == current) {
            callback.onError(new MsalClientException("No current account."));
            return;
        }
        SignedInAccount account = PublicClientApplication.signInSetAccount(m_sAuthority);
        if (null == account) {
            callback.onCancel();
            return;
        }
        s_pCurrentAccounts.put(m_pAppContext, account);
        callback.onSuccess(account);
    }

    @Override
    public void signOut(SignOutCallback callback) {
        s_pCurrentAccounts.remove(m_pAppContext);
        callback.onSignOut();
    }
}
