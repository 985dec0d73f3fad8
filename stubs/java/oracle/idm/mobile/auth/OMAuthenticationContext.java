/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile.auth;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.idm.mobile.callback.OMAuthenticationContextCallback;

/**
 * A signed-in session: the user, the tokens the server gave and their expiry, and how the
 * sign-in was made. The service renews it with the refresh token through renew().
 */
public abstract class OMAuthenticationContext {

    public enum TimeoutType { SESSION_TIMEOUT, IDLE_TIMEOUT }

    public enum AuthenticationMode { ONLINE, OFFLINE }

    private final String userName;
    private final String password;
    private final String offlineCredentialKey;
    private final AuthenticationMode mode;
    private final OMAuthenticationContextCallback timeoutCallback;
    private String accessToken;
    private Date expiry;
    protected String refreshToken;
    private boolean ended;

    protected OMAuthenticationContext(String userName, String password, String offlineCredentialKey,
            AuthenticationMode mode, OMAuthenticationContextCallback timeoutCallback) {
        this.userName = userName;
        this.password = password;
        this.offlineCredentialKey = offlineCredentialKey;
        this.mode = mode;
        this.timeoutCallback = timeoutCallback;
    }

    /** Keeps a token response's access token, its expiry from now and its refresh token. */
    protected void setTokens(String accessToken, long expiresInSeconds, String refreshToken) {
        this.accessToken = accessToken;
        this.expiry = expiresInSeconds > 0 ? new Date(System.currentTimeMillis() + expiresInSeconds * 1000) : null;
        if (refreshToken != null) {
            this.refreshToken = refreshToken;
        }
    }

    /** Ends the session at logout: its tokens are dropped and it is no longer valid. */
    protected void invalidate() {
        accessToken = null;
        refreshToken = null;
        ended = true;
    }

    /** Asks the server for new tokens with the refresh token; true when it gave them. */
    protected abstract boolean renew();

    public boolean isValid() {
        return isValid(null, false);
    }

    /** False once the session has ended or expired, unless refresh is asked and the server renews it. */
    public boolean isValid(Set<String> scopes, boolean refresh) {
        if (ended) {
            return false;
        }
        if (expiry == null || expiry.after(new Date())) {
            return true;
        }
        if (refresh && refreshToken != null && renew()) {
            return true;
        }
        if (timeoutCallback != null) {
            timeoutCallback.onTimeout(TimeoutType.SESSION_TIMEOUT, 0);
        }
        return false;
    }

    public List<OMToken> getTokens(Set<String> scopes) {
        List<OMToken> tokens = new ArrayList<OMToken>();
        if (accessToken != null) {
            tokens.add(new OMToken("oauth_access_token", accessToken));
        }
        return tokens;
    }

    /** Null when the session does not expire, as with HTTP Basic. */
    public Date getSessionExpiry() {
        return expiry;
    }

    public String getUserName() {
        return userName;
    }

    public String getOfflineCredentialKey() {
        return offlineCredentialKey;
    }

    public Map<String, Object> getCredentialInformation(String[] keys) {
        Map<String, Object> info = new HashMap<String, Object>();
        for (String key : keys) {
            if ("credentials".equals(key)) {
                info.put("javax.xml.ws.security.auth.username", userName);
                info.put("javax.xml.ws.security.auth.password", password);
            }
        }
        return info;
    }

    public AuthenticationMode getAuthenticatedMode() {
        return mode;
    }
}
