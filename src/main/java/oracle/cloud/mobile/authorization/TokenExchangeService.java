/*
 * Exchanges an external token for a mobile backend access token over one of two REST endpoints,
 * and keeps the result in memory and, if asked, in the key store. authenticateUsingTokenExchange
 * looks at the token and routes it either to the old GET exchange or to the POST OAuth JWT-bearer
 * grant. Both register the same asynchronous handler from getRestCallback, which parses the reply
 * into an SSOAuthToken, sets authorized and, when the router asked for it, falls back from old to
 * new on a 401. The token, context and store flag kept from the last request let refreshToken
 * replay it, while loadSSOTokenExchange and clearSSOTokenExchange read and wipe the key-store
 * copy.
 */
package oracle.cloud.mobile.authorization;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.network.NetworkHelper;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.security.KeyStoreManager;
import oracle.cloud.mobile.utils.JWTUtils;

import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one token exchange at a time per instance; requestActive is set when a request starts and
 * cleared on every completion path, so a second call while one is in flight is refused through
 * its callback.
 */
public class TokenExchangeService {
    private final String TAG = TokenExchangeService.class.getSimpleName();
    /**
     * Held weakly so this object does not keep the context from being collected; every reader
     * calls get() and may receive null once it is gone.
     */
    private WeakReference<Context> mContext = null;
    /**
     * Built from the base config URL; in this class it is only written to the debug log, while
     * requests build their URLs from mConfig.getUrl().
     */
    private String tokenExchangeEndPoint = null;
    /**
     * Last token handed to either exchange method; refreshToken and the 401 fallback resend it.
     */
    private String mTokenToBeExchanged = null;
    private TokenExchangeConfig mConfig;
    /**
     * Result of the last successful exchange or key-store read; clearSSOTokenExchange sets it back
     * to null.
     */
    private SSOAuthToken token;
    /**
     * Set only by a successful exchange reply; loading from the key store does not set it, and
     * clearSSOTokenExchange resets it.
     */
    private boolean authorized = false;
    private ServiceProxyException mssoException;
    private boolean requestActive = false;
    /**
     * When true, a successful reply is written to the key store; refreshToken passes false, and
     * the exchange methods overwrite this field on each call.
     */
    private boolean mStoreToken = false;
    private MobileBackend mobileBackend;
    /**
     * Set by the router only when the audience matches none of the known paths; the next reply
     * callback reads it once and resets it.
     */
    private boolean tryOldThenNewApi = false;

    public TokenExchangeService(TokenExchangeConfig config, MobileBackend mobileBackend) {
        this.mConfig = config;
        this.mobileBackend = mobileBackend;
        tokenExchangeEndPoint = mConfig.getBaseConfig().getUrl() + "/mobile/platform/sso/exchange-token";

        Logger.debug(TAG, "Token Exchange endpoint is " + tokenExchangeEndPoint);
    }

    /**
     * Picks the endpoint from the token. A token with no "." is sent to the old GET endpoint.
     * Otherwise the JWT audience must equal the base URL plus one of four known paths; any other
     * audience tries the old endpoint first with tryOldThenNewApi set.
     */
    void authenticateUsingTokenExchange(Context context, String token, AuthorizationCallback callback, boolean storeToken) {
        boolean useOldApi = false;
        boolean useNewApi = false;

        // A token without a dot cannot be a compact JWT (header.payload.signature), so it goes to
        // the old endpoint without being parsed.
        if( token.indexOf(".") == -1) {
            useOldApi = true;
        } else {
            // Example: with base URL B, an aud of B + /mobile/platform/auth/token selects the new
            // endpoint, B + /mobile/platform/sso selects the old one, and B + /other matches
            // nothing and takes the fallback.
            String audienceValue = JWTUtils.getAudience(token);
            // A JWT without a readable audience fails right away; requestActive is untouched
            // because no request has started.
            if (null == audienceValue) {
                Logger.error(TAG, "Audience value is null.");
                callback.onCompletion(new ServiceProxyException("Audience value is null."));
                return;
            }
            if (audienceValue.equals(mConfig.getBaseConfig().getUrl() + "/mobile/platform/sso")) {
                useOldApi = true;
            } else if (audienceValue.equals(mConfig.getBaseConfig().getUrl() + "/mobile/platform/sso/exchange-token")) {
                useOldApi = true;
            }else if (audienceValue.equals(mConfig.getBaseConfig().getUrl() + "/mobile/platform/auth")) {
                useNewApi = true;
            } else if (audienceValue.equals(mConfig.getBaseConfig().getUrl() + "/mobile/platform/auth/token")) {
                useNewApi = true;
            }
        }

        // The checks above set at most one flag, so the last branch runs only when nothing
        // matched.
        if (useOldApi && !useNewApi) {
            authenticateUsingTokenExchangeOld(context,token, callback,storeToken);
        } else if (useNewApi && !useOldApi) {
            authenticateUsingTokenExchangeNew(context,token, callback,storeToken);
        } else {
            tryOldThenNewApi = true;
            Logger.debug(TAG, "calling old token exchange api first");
            authenticateUsingTokenExchangeOld(context,token, callback,storeToken);
        }
    }

    void authenticateUsingTokenExchangeOld(Context context, String token, AuthorizationCallback callback, boolean storeToken) {

        if (requestActive) {
            Logger.error(TAG, "A request is already active on this object");
            callback.onCompletion(new ServiceProxyException("Already a token exchange request is active"));
            return;
        }
        // Token, context and storeToken are kept so that a retry on the new endpoint or
        // refreshToken can replay the same exchange later.
        mContext = new WeakReference<>(context);
        requestActive = true;
        mTokenToBeExchanged = token;
        mStoreToken = storeToken;

        // requestActive is cleared before the callback, so a caller that retries from inside the
        // callback passes the guard.
        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG, "User is offline");
            requestActive = false;
            callback.onCompletion(new ServiceProxyException("User is offline."));
            return;
        }
        RestClient client = new RestClient();

        Map<String, String> headers = new HashMap<>();

        // The old endpoint takes the external token itself as a bearer credential and sends no
        // body.
        headers.put("Authorization", "Bearer " + token);

        // Adding the Mobile Backend Id to the header params
        headers.put("Oracle-Mobile-Backend-Id", mConfig.getBackendId());

        // The request URL comes from mConfig.getUrl(), not from the base config URL used in the
        // audience check.
        RestRequest request = new RestRequest(mConfig.getUrl() + "/mobile/platform/sso/exchange-token", RestClient.HttpMethod.GET);

        request.addHeaders(headers);

        // Asynchronous: executeRequest returns at once, and the outcome arrives through
        // getRestCallback, which is responsible for clearing requestActive.
        request.setAsync(true, getRestCallback(callback));
        request.setConnectionTimeout(mConfig.getConnectionTimeout());
        request.setSocketTimeout(mConfig.getSocketTimeOut());

        // Diagnostic dump of the request, run only when HTTP logging is enabled; if the body
        // cannot be read, the error is only printed and the request is still sent.
        if (Logger.isHTTTPLogEnabled()) {
            Logger.info(TAG, request.getUri());
            Logger.info(TAG, request.getMethod().toString());
            Logger.info(TAG, request.getHeaderMap().toString());
            Logger.info(TAG, request.getParamsMap().toString());
            if (request.getEntity() != null) {
                try {
                    Logger.info(TAG, EntityUtils.toString(request.getEntity()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        client.executeRequest(request);
    }

    void authenticateUsingTokenExchangeNew(Context context, String token, AuthorizationCallback callback, boolean storeToken) {

        if (requestActive) {
            Logger.error(TAG, "A request is already active on this object");
            callback.onCompletion(new ServiceProxyException("Already a token exchange request is active"));
            return;
        }
        // Same bookkeeping as the old endpoint, so the retry and refreshToken can replay whichever
        // endpoint ran last.
        mContext = new WeakReference<>(context);
        requestActive = true;
        mTokenToBeExchanged = token;
        mStoreToken = storeToken;

        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG, "User is offline");
            requestActive = false;
            callback.onCompletion(new ServiceProxyException("User is offline."));
            return;
        }
        RestClient client = new RestClient();

        Map<String, String> headers = new HashMap<>();
        // Client credentials come from an OAuthConfig built on the base config and are sent as
        // HTTP Basic. Example: clientId a and secret b give a:b, which is UTF-8 encoded and then
        // Base64 encoded to YTpi.
        OAuthConfig authConfig = new OAuthConfig(mConfig.getBaseConfig());
        String authToken = null;
        String textToEncode=authConfig.getClientId()+":"+authConfig.getClientSecret();
        RestRequest request = new RestRequest(mConfig.getUrl() + "/mobile/platform/auth/token", RestClient.HttpMethod.POST);

        request.setAsync(true, getRestCallback(callback));
        request.setConnectionTimeout(mConfig.getConnectionTimeout());
        request.setSocketTimeout(mConfig.getSocketTimeOut());

        // Form body of the OAuth JWT-bearer grant; the external token is placed in the assertion
        // field exactly as passed in.
        String grantType="urn:ietf:params:oauth:grant-type:jwt-bearer";
        final String content = "grant_type="+grantType+"&assertion="+token;

        StringEntity data;
        try {
            byte[] bytearray=textToEncode.getBytes("utf-8");
            // NO_WRAP keeps the Base64 output on one line, so the header value holds no newline.
            authToken = new String(Base64.encode(bytearray, Base64.NO_WRAP));

            headers.put("Authorization", "Basic "+authToken);
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            // The form content type is set both as a request header and on the entity itself.
            data = new StringEntity(content);
            data.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        }catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "UnsupportedEncodingException:" + e.getMessage());
            callback.onCompletion(new ServiceProxyException("UnsupportedEncodingException: " + e.getMessage()));
            return;
        }

        request.addHeaders(headers);
        request.setEntity(data);

        if (Logger.isHTTTPLogEnabled()) {
            Logger.info(TAG, request.getUri());
            Logger.info(TAG, request.getMethod().toString());
            Logger.info(TAG, request.getHeaderMap().toString());
            Logger.info(TAG, request.getParamsMap().toString());
            if (request.getEntity() != null) {
                try {
                    Logger.info(TAG, EntityUtils.toString(request.getEntity()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        client.executeRequest(request);
    }

    /**
     * Builds the shared completion handler for both endpoints. Every branch clears requestActive
     * before invoking the callback, except the retry on the new endpoint, which clears it so the
     * retry can start.
     */
    private RestClientCallback getRestCallback(final AuthorizationCallback callback) {
        RestClientCallback restCallback = new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception e) {
                // Only the exchange that set tryOldThenNewApi may retry, so the flag ends with its
                // reply.
                boolean retryOnNewApi = tryOldThenNewApi;
                tryOldThenNewApi = false;
                Logger.debug(TAG, response.getResponseString());
                if (e == null) {
                    // On success the body must be a JSON object; a reply without a usable
                    // access_token is treated as a server error, and its text is taken from the
                    // detail field.
                    JSONObject jsonObject = response.getJsonResponse();
                    try {
                        // isNull is true for both a missing key and a JSON null, so either case
                        // goes to the error branch.
                        if (!jsonObject.isNull("access_token")) {
                            token = new SSOAuthToken(jsonObject);
                            authorized = true;
                            // The store is written before requestActive is cleared and the
                            // callback runs; failures inside addAccessTokenToKeyStore are only
                            // logged, so the exchange still reports success.
                            if (mStoreToken) {
                                addAccessTokenToKeyStore();
                            }
                            Logger.debug(TAG, "sso auth completed");
                            requestActive = false;
                            callback.onCompletion(null);

                        } else {
                            // getString throws when detail is absent, which lands in the catch
                            // below, and the caller then receives that JSONException.
                            String errorMsg = jsonObject.getString("detail");

                            Logger.error(TAG, errorMsg);
                            requestActive = false;
                            callback.onCompletion(new ServiceProxyException(errorMsg));

                        }
                    } catch (Exception exception) {
                        // Covers a reply from which SSOAuthToken cannot be built and a reply
                        // without detail; the wrapped exception is passed to the caller.
                        requestActive = false;
                        callback.onCompletion(new ServiceProxyException(exception));
                    }
                } else {

                    // The error body is parsed only for logging; the caller still receives the
                    // transport exception e, not the server's detail text.
                    if (User.isJSONCompatible(response.getResponseString())) {

                        try {
                            JSONObject json = new JSONObject(response.getResponseString());
                            Logger.error(TAG, "HTTP Response code: " + response.getHttpStatus());
                            Logger.error(TAG, json.toString());
                            // A missing o:ecid throws here and skips logging of detail as well;
                            // the JSONException is only logged.
                            Logger.error(TAG, "ECID: " + json.getString("o:ecid"));
                            String errorMsg = json.getString("detail");
                            Logger.error(TAG, errorMsg);

                        } catch (JSONException ex) {
                            Logger.error(TAG, ex.getMessage());
                        }

                    }
                    // The old endpoint rejected the token, so retry once against the new one;
                    // tryOldThenNewApi is already reset, so a second 401 from the new endpoint ends
                    // in the error callback rather than looping.
                    if(retryOnNewApi && HttpStatus.SC_UNAUTHORIZED == response.getHttpStatus() ) {
                        requestActive = false;
                        Logger.debug(TAG, "old token exchange api was called and http status code returned is : " + response.getHttpStatus());
                        Logger.debug(TAG, "calling new token exchange api");
                        // Within a single exchange, mContext may hold a context that has been
                        // collected, in which case null is passed as the context.
                        authenticateUsingTokenExchangeNew(mContext.get(), mTokenToBeExchanged, callback, mStoreToken);
                    } else {
                        requestActive = false;
                        callback.onCompletion(new ServiceProxyException(e));
                    }
                }
            }


        };

        return restCallback;
    }

    /**
     * Clears the key store, then invokes the callback, both on a new thread.
     */
    void logout(final AuthorizationCallback callback) {
        Logger.info(TAG, "=========== log out");
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearSSOTokenExchange(mContext.get());
                callback.onCompletion(null);
            }
        }).start();

    }

    /**
     * Same as logout(callback) but with a context from the caller, so it does not depend on an
     * earlier exchange or load; the callback gets null even if clearing fails, because the boolean
     * result is not used.
     */
    void logout(final Context context, final AuthorizationCallback callback) {
        Logger.info(TAG, "=========== log out");
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearSSOTokenExchange(context);
                callback.onCompletion(null);
            }
        }).start();

    }

    /**
     * Replays the last exchanged token without storing the result; when no context or no token to
     * exchange is held, as after loadSSOTokenExchange alone, the callback gets false.
     */
    void refreshToken(final RefreshTokenCallback callback) {
        if(mContext == null || mContext.get() == null || mTokenToBeExchanged == null) {
            Logger.error(TAG, "Unable to refresh the token because it has not been fetched during this session.");
            callback.onComplete(false, new ServiceProxyException("Unable to refresh the token because it has not been fetched during this session."));
            return;
        }
        // Turns the exchange outcome into the boolean-plus-exception form that
        // RefreshTokenCallback expects.
        AuthorizationCallback authorizationCallback = new AuthorizationCallback() {
            @Override
            public void onCompletion(ServiceProxyException exception) {
                if(exception == null) {
                    callback.onComplete(true, null);
                } else {
                    callback.onComplete(false, exception);
                }

            }
        };
        // Goes through the router again, so a refresh makes the same endpoint choice, and passes
        // storeToken false, which leaves the key-store copy unchanged.
        authenticateUsingTokenExchange(mContext.get(), mTokenToBeExchanged, authorizationCallback, false);
    }

    SSOAuthToken getToken() {
        return token;
    }

    boolean isAuthorized() {
        return authorized;
    }


    /**
     * Deletes the existing files first, then calls addKey with each name just before encryptString
     * of its value; readCredentialsFromKeyStore decrypts under the same two names.
     */
    private void addAccessTokenToKeyStore() {
        try {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
            keyStoreManager.init(mContext.get());
            keyStoreManager.deleteFiles(mContext.get());
            // Add token
            keyStoreManager.addKey("accessToken");
            keyStoreManager.encryptString(token.getToken());
            // Add expires at
            keyStoreManager.addKey("expiresAt");
            // expiresAt is saved as the toString of getExpireAt and later passed back as a string
            // to the SSOAuthToken constructor.
            keyStoreManager.encryptString(token.getExpireAt().toString());
        } catch (Exception e) {
            Logger.error(TAG, "Error in adding token to secure key store. exception is: " + e.getMessage());
        }
    }

    /**
     * Rebuilds token from the two stored strings and returns true only when both are present; if
     * either is missing, token keeps whatever value it already had.
     */
    private boolean readCredentialsFromKeyStore(Context context) {
        try {
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
            keyStoreManager.init(context);
            // Read token from the credential manager
            String accessToken = keyStoreManager.decryptString("accessToken");
            String expiresAt = keyStoreManager.decryptString("expiresAt");

            // Initializing the token
            if (accessToken != null && expiresAt != null) {
                token = new SSOAuthToken("Bearer", accessToken, expiresAt);
            }

            return (accessToken != null && expiresAt != null && token != null);
        } catch (Exception e) {
            Logger.error(TAG, "Error in reading token from secure key store. exception is: " + e.getMessage());
            return false;
        }
    }

    /**
     * Keys and files are removed first; the in-memory token and authorized are cleared only if all
     * three store calls succeed, so after a failure getToken still returns the old token.
     */
    boolean clearSSOTokenExchange(Context context) {
        boolean clearedData = false;
        try {
            KeyStoreManager.getInstance().init(context);
            KeyStoreManager.getInstance().deleteKey();
            KeyStoreManager.getInstance().deleteFiles(context);
            clearedData = true;
            token = null;
            authorized = false;
        } catch (Exception e) {
            Logger.error(TAG, "Error in removing token from secure key store. exception is: " + e.getMessage());
        }
        return clearedData;
    }

    /**
     * Keeps the application context rather than the one passed in, so the weak reference stays
     * usable for the life of the process; the key-store read itself uses the passed context.
     */
    public boolean loadSSOTokenExchange(Context context) {
        mContext = new WeakReference<Context>(context.getApplicationContext());
        return readCredentialsFromKeyStore(context);
    }
}
