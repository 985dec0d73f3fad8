/*
 * Stand-in for the identity package oracle.idm.mobile (client side of sign-in), which cannot be
 * had here: only what the library calls, doing the work over HTTP. Not part of the library jar.
 */
package oracle.idm.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import oracle.idm.mobile.auth.OMAuthenticationChallenge;
import oracle.idm.mobile.auth.OMAuthenticationChallengeType;
import oracle.idm.mobile.auth.OMAuthenticationCompletionHandler;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.callback.OMAuthenticationContextCallback;
import oracle.idm.mobile.callback.OMMobileSecurityServiceCallback;
import oracle.idm.mobile.configuration.OAuthAuthorizationGrantType;
import oracle.idm.mobile.configuration.OMConnectivityMode;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;
import oracle.idm.mobile.connection.InvalidCredentialEvent;
import oracle.idm.mobile.credentialstore.OMCredentialStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in with HTTP Basic against LoginURL, or with an OAuth password or client-credentials
 * grant against the token endpoint. Network work runs on a background thread; events reach the
 * callback on its handler, or on the main thread.
 */
public class OMMobileSecurityService {

    public enum AuthServerType { HTTPBasicAuth, OAuth20 }

    static final String INVALID_CONFIG = "10010";
    static final String SERVER_UNREACHABLE = "10015";
    static final String SERVER_ERROR = "10016";
    static final String CANCELLED = "10029";
    static final String INVALID_CREDENTIALS = "10408";

    private final OMMobileSecurityServiceCallback callback;
    private final OMMobileSecurityConfiguration securityConfig;
    private final OMCredentialStore credentialStore;
    private final AuthServerType serverType;
    private final OAuthAuthorizationGrantType grantType;
    private final String serverUrl;
    private final String logoutUrl;
    private final String clientId;
    private final String clientSecret;
    private final boolean offlineAllowed;
    private final int maxLoginAttempts;
    private final Handler handler;
    private OMAuthenticationContextCallback contextCallback;
    private SessionContext authContext;
    private int attempts;

    @SuppressWarnings("unchecked")
    public OMMobileSecurityService(Context context, Map<String, Object> config, OMMobileSecurityServiceCallback callback)
            throws OMMobileSecurityException {
        this.callback = callback;
        Object type = config.get("AuthServerType");
        if (!(type instanceof AuthServerType) || context == null) {
            throw invalid("AuthServerType and a context are required");
        }
        serverType = (AuthServerType) type;
        grantType = (OAuthAuthorizationGrantType) config.get("OAuthAuthorizationGrantType");
        Object url = serverType == AuthServerType.HTTPBasicAuth ? config.get("LoginURL") : config.get("OAuthTokenEndpoint");
        serverUrl = url == null ? null : url.toString();
        logoutUrl = (String) config.get("LogoutURL");
        clientId = (String) config.get("OAuthClientID");
        clientSecret = (String) config.get("OAuthClientSecret");
        if (serverUrl == null || !serverUrl.startsWith("http")) {
            throw invalid("LoginURL or OAuthTokenEndpoint must be an http(s) URL");
        }
        if (serverType == AuthServerType.OAuth20 && (grantType == null || clientId == null)) {
            throw invalid("OAuthAuthorizationGrantType and OAuthClientID are required");
        }
        String identityDomain = (String) config.get("identityDomain");
        offlineAllowed = Boolean.TRUE.equals(config.get("OfflineAuthAllowed"))
                || config.get("ConnectivityMode") == OMConnectivityMode.OFFLINE;
        Object max = config.get("MaxLoginAttempts");
        maxLoginAttempts = max instanceof Integer ? (Integer) max : 3;
        Map<String, String> headers = new HashMap<String, String>();
        if (config.get("CustomAuthHeaders") instanceof Map) {
            headers.putAll((Map<String, String>) config.get("CustomAuthHeaders"));
        }
        securityConfig = new OMMobileSecurityConfiguration(headers);
        if (identityDomain != null && Boolean.TRUE.equals(config.get("IdentityDomainNameInHeader"))) {
            headers.put(securityConfig.getIdentityDomainHeaderName(), identityDomain);
        }
        credentialStore = new OMCredentialStore(context);
        handler = callback.getHandler() != null ? callback.getHandler() : new Handler(Looper.getMainLooper());
    }

    private static OMMobileSecurityException invalid(String message) {
        return new OMMobileSecurityException(INVALID_CONFIG, message, null, null);
    }

    public void setup() {
        callback.onSetupCompleted(this, securityConfig, null);
    }

    public void setAuthenticationContextCallback(OMAuthenticationContextCallback contextCallback) {
        this.contextCallback = contextCallback;
    }

    /** The client-credentials grant goes to the server at once; the others ask for credentials first. */
    public void authenticate() throws OMMobileSecurityException {
        attempts = 0;
        if (grantType == OAuthAuthorizationGrantType.CLIENT_CREDENTIALS) {
            inBackground(new Runnable() {
                @Override
                public void run() {
                    signIn(null, null);
                }
            });
        } else {
            challenge(null);
        }
    }

    private void challenge(OMMobileSecurityException refusal) {
        final Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("username_key", null);
        fields.put("password_key", null);
        if (refusal != null) {
            fields.put("mobileSecurityException", refusal);
        }
        final OMAuthenticationCompletionHandler answer = new OMAuthenticationCompletionHandler() {
            @Override
            public void proceed(final Map<String, Object> responseFields) {
                if (responseFields.get("iddomain_key") != null) {
                    securityConfig.getCustomAuthHeaders().put(securityConfig.getIdentityDomainHeaderName(),
                            (String) responseFields.get("iddomain_key"));
                }
                inBackground(new Runnable() {
                    @Override
                    public void run() {
                        signIn((String) responseFields.get("username_key"), (String) responseFields.get("password_key"));
                    }
                });
            }

            @Override
            public void cancel() {
                completed(null, new OMMobileSecurityException(CANCELLED, "Authentication was cancelled", null, null));
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticationChallenge(OMMobileSecurityService.this,
                        new OMAuthenticationChallenge(OMAuthenticationChallengeType.USERNAME_PWD_REQUIRED, fields), answer);
            }
        });
    }

    /** Runs on a background thread. */
    private void signIn(String userName, String password) {
        String key = serverUrl + "::" + userName;
        try {
            Response response;
            if (serverType == AuthServerType.HTTPBasicAuth) {
                response = send("GET", serverUrl, "Basic " + base64(userName + ":" + password), null);
            } else if (grantType == OAuthAuthorizationGrantType.CLIENT_CREDENTIALS) {
                response = send("POST", serverUrl, clientAuth(), "grant_type=client_credentials");
            } else {
                response = send("POST", serverUrl, clientAuth(), "grant_type=password&username=" + encode(userName)
                        + "&password=" + encode(password));
            }
            if (response.status >= 200 && response.status < 300) {
                SessionContext context = new SessionContext(userName, password, key, OMAuthenticationContext.AuthenticationMode.ONLINE);
                if (serverType == AuthServerType.OAuth20) {
                    context.keep(new JSONObject(response.body));
                }
                if (offlineAllowed && userName != null) {
                    credentialStore.addCredential(key, userName, password);
                }
                completed(context, null);
            } else if (response.status == 400 || response.status == 401 || response.status == 403) {
                attempts++;
                OMMobileSecurityException refusal = new OMMobileSecurityException(INVALID_CREDENTIALS,
                        "Invalid credentials: the server answered " + response.status, null, new InvalidCredentialEvent(attempts));
                if (attempts < maxLoginAttempts && grantType != OAuthAuthorizationGrantType.CLIENT_CREDENTIALS) {
                    challenge(refusal);
                } else {
                    completed(null, refusal);
                }
            } else {
                completed(null, new OMMobileSecurityException(SERVER_ERROR, "The server answered " + response.status, null, null));
            }
        } catch (IOException e) {
            if (offlineAllowed && credentialStore.verify(key, userName, password)) {
                completed(new SessionContext(userName, password, key, OMAuthenticationContext.AuthenticationMode.OFFLINE), null);
            } else {
                completed(null, new OMMobileSecurityException(SERVER_UNREACHABLE, "The server can't be reached: " + e.getMessage(), e, null));
            }
        } catch (JSONException e) {
            completed(null, new OMMobileSecurityException(SERVER_ERROR, "The token response is not JSON", e, null));
        }
    }

    /** A context that renews its tokens at this service's token endpoint. */
    private class SessionContext extends OMAuthenticationContext {

        SessionContext(String userName, String password, String key, AuthenticationMode mode) {
            super(userName, password, key, mode, contextCallback);
        }

        void keep(JSONObject json) throws JSONException {
            setTokens(json.getString("access_token"), json.optLong("expires_in", 0), json.optString("refresh_token", null));
        }

        void end() {
            invalidate();
        }

        @Override
        protected boolean renew() {
            try {
                Response response = send("POST", serverUrl, clientAuth(), "grant_type=refresh_token&refresh_token=" + encode(refreshToken));
                if (response.status == 200) {
                    keep(new JSONObject(response.body));
                    return true;
                }
            } catch (IOException | JSONException e) {
                // not renewed
            }
            return false;
        }
    }

    private void completed(final SessionContext context, final OMMobileSecurityException failure) {
        authContext = context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticationCompleted(OMMobileSecurityService.this, context, failure);
            }
        });
    }

    /**
     * Ends the session, which holds no tokens and is invalid afterwards; for HTTP Basic the
     * server's LogoutURL is called with the user's credentials. forgetCredentials also drops the
     * credential kept for offline sign-in.
     */
    public void logout(final boolean forgetCredentials) {
        final SessionContext context = authContext;
        authContext = null;
        if (context != null) {
            context.end();
        }
        inBackground(new Runnable() {
            @Override
            public void run() {
                OMMobileSecurityException failure = null;
                if (context != null && forgetCredentials) {
                    credentialStore.deleteCredential(context.getOfflineCredentialKey());
                }
                if (serverType == AuthServerType.HTTPBasicAuth && logoutUrl != null && context != null) {
                    String password = (String) context.getCredentialInformation(new String[]{"credentials"})
                            .get("javax.xml.ws.security.auth.password");
                    try {
                        int status = send("GET", logoutUrl, "Basic " + base64(context.getUserName() + ":" + password), null).status;
                        if (status >= 300) {
                            failure = new OMMobileSecurityException(SERVER_ERROR, "Logout answered " + status, null, null);
                        }
                    } catch (IOException e) {
                        failure = new OMMobileSecurityException(SERVER_UNREACHABLE, "The server can't be reached: " + e.getMessage(), e, null);
                    }
                }
                final OMMobileSecurityException result = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLogoutCompleted(OMMobileSecurityService.this, result);
                    }
                });
            }
        });
    }

    public OMCredentialStore getCredentialStoreService() {
        return credentialStore;
    }

    public OMMobileSecurityConfiguration getMobileSecurityConfig() {
        return securityConfig;
    }

    private static final class Response {
        int status;
        String body;
    }

    private Response send(String method, String url, String authorization, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        for (Map.Entry<String, String> header : securityConfig.getCustomAuthHeaders().entrySet()) {
            if (header.getKey() != null && header.getValue() != null) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.setRequestProperty("Authorization", authorization);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        response.body = body.toString("UTF-8");
        connection.disconnect();
        return response;
    }

    private String clientAuth() {
        return "Basic " + base64(clientId + ":" + clientSecret);
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static void inBackground(Runnable work) {
        new Thread(work, "OMMobileSecurityService").start();
    }
}
