/*
 * Implements the authorization agent for single sign-on against one mobile backend. The
 * constructor builds an SSOConfig from the backend's configuration and an SSOAuthService from it.
 * Sign-in, logout, token refresh and token checks go to that service. The username/password and
 * token-exchange entry points only log an error and report a ServiceProxyException. The service's
 * token supplies the Authorization header for the user fetch, user update and custom-code
 * requests, which are sent through RestClient to URLs built from the configured base URL and
 * timeouts. getCurrentUser blocks on the lock until the asynchronous user fetch reports back.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.network.NetworkHelper;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.ModuleList;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the {@code AuthorizationAgent} interface for SSO authentication. Authorization class in built to operate 
 * on the specified {@link MobileBackend}s.
 */
public class SSOAuthorization implements AuthorizationAgent {

    /**
     * {@code SSOAuthService} used by this class
     */
    private SSOAuthService service;

    /**
     * SSO configuration read from the mobile backend's configuration.
     */
    private SSOConfig ssoConfig;

    /**
     * Kept only so authenticateAnonymous can build an OAuthAuthorization for the same backend.
     */
    private MobileBackend mobileBackend;

    /**
     * Lock object
     */
    private final Object lock = new Object();

    /**
     * Reassigned by every getRestRequestObject call, so each invokeCustomCodeJSONRequest executes
     * on the client created while building its own request.
     */
    private RestClient mClient;

    private static final String TAG = SSOAuthorization.class.getSimpleName();

    /**
     * 
     * @param mobileBackend mobile backend whose configuration holds the SSO settings
     */
    public SSOAuthorization(MobileBackend mobileBackend) {
        // ssoConfig must be built before the service, because the service is constructed with it.
        // The same config object is handed to the service, so later setAuthType and timeout
        // setters change the object the service was given.
        this.mobileBackend = mobileBackend;
        ssoConfig = new SSOConfig(mobileBackend.getConfig());
        service = new SSOAuthService(ssoConfig,mobileBackend);
    }

    @Override
    public void authenticate(Context activity, String userName,
            String password, AuthorizationCallback callback) {
        // No sign-in is attempted; the failure goes only to the log when callback is null.
        String errorMsg = "This method cannot be called with SSO Authorization";
        Logger.error(TAG,errorMsg);
        if (callback != null) {
            callback.onCompletion(new ServiceProxyException(errorMsg));
        }

    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String token, AuthorizationCallback callback) {
        // Same rejection as authenticate, so token exchange is never tried with SSO.
        String errorMsg = "This method cannot go with SSO Authorization";
        Logger.error(TAG,errorMsg);
        if (callback != null) {
            callback.onCompletion(new ServiceProxyException(errorMsg));
        }        
    }

    @Override
    public void authenticateSSO(Activity activity, boolean clearCookies, AuthorizationCallback callback) {
        // Returns at once; the service reports the outcome through the callback.
        Logger.debug(TAG,".authorize() asynchronously");
        // Asynchronous authorization call
        service.authorizeSSO(activity, clearCookies, callback);
    }

    @Override
    public ServiceProxyException authenticateSSO(Activity activity, boolean clearCookies) {
        Logger.debug(TAG,".authorize() synchronously");
        // Returns whatever exception object the service produces for this sign-in attempt.
        return service.authorizeSSO(activity, clearCookies);
    }

    @Override
    public void authenticateAnonymous(Context context, AuthorizationCallback callback) {

        Logger.debug(TAG,".authorize() anonymously");
        // A new OAuthAuthorization is built on each call, so anonymous sign-in state lives there
        // and not in the SSO service. Later calls to getHTTPHeaders and validateToken on this
        // class read only the SSO service's token.
        OAuthAuthorization oAuthAuthorization = new OAuthAuthorization(mobileBackend);
        oAuthAuthorization.authenticateAnonymous(context, callback);

    }

    @Override
    public void logout(AuthorizationCallback callback) {
        service.logout(callback);
    }

    @Override
    public boolean validateToken(boolean autoRefresh) {
        // The result depends only on the service's current token; no token gives false and
        // autoRefresh plays no part.
        SSOAuthToken token = service.getToken();
        return (token == null) ? false : token.isValid();
    }

    @Override
    public void refreshTokenAsync(RefreshTokenCallback callback) {
        // Same service call as refreshToken below.
        service.refreshToken(callback);
    }


    @Override
    public void refreshToken(RefreshTokenCallback callback) {
        service.refreshToken(callback);
    }

    /**
     * Extracts the HTTP Authorization header from the SSO token for authorized users and a blank hashmap if user is not
     * yet authorized
     * 
     * @return Map containing the Authorization header if authority is valid, else a blank map
     */
    @Override
    public Map<String, String> getHTTPHeaders() {
        // A fresh map is built on every call, so callers such as updateUser and
        // getRestRequestObject can add their own headers without touching shared state.
        Map<String, String> map = new HashMap<String, String>();

        SSOAuthToken token = service.getToken();
        // With no token the empty map is returned, and requests built from it are sent without an
        // Authorization header.
        if (token == null) {
            Logger.error(TAG, "Authorization module is not yet initialized");
            return map;
        }
        map.put("Authorization", token.getAuthHeaderValue());
        // The tracking header names this class; custom-code and update requests later overwrite
        // this entry under the same key.
        map.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(SSOAuthorization.class.getSimpleName()));
        return map;
    }

    /**
     * Synchronously fetches current user details
     * 
     * @return {@link User} object representing the current user
     */
    @Override
    public User getCurrentUser() {
        // The atomic holders carry the result from the callback thread; currentUser stays null
        // when the fetch reports an exception.
        final AtomicReference<User> currentUser = new AtomicReference<User>();
        final AtomicBoolean done = new AtomicBoolean(false);
        fetchCurrentUser(new UserRegistrationCallback() {
            @Override
            public void onComplete(ServiceProxyException exception, User user) {
                if (exception == null) {
                    currentUser.set(user);
                }
                // done is set and notified while holding the lock, so a waiter that has not yet
                // reached wait() still sees done as true and does not block forever.
                synchronized (lock) {
                    done.set(true);
                    lock.notifyAll();
                }

            }
        });

        synchronized (lock) {
            try {
                // The callback may already have run, e.g. when offline
                while (!done.get()) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // After an interruption the method goes on to return whatever currentUser holds,
                // which may be null.
                e.printStackTrace();
                // Kept set, so the caller can tell the wait was interrupted.
                Thread.currentThread().interrupt();
            }
        }
        // Null when the fetch failed, the device was offline, or the wait was interrupted.
        return currentUser.get();
    }

    /**
     * Returns true if no service is set, otherwise whether the service is authorized
     */
    @Override
    public boolean isAuthorized() {

        // With no service the agent counts as authorized.
        return (service == null) ? true : service.isAuthorized();
    }

    /**
     * Asynchronously fetches current user details
     * 
     * @param callback
     *            {@link UserRegistrationCallback} to expose retrieved user-details
     */
    @Override
    public void fetchCurrentUser(final UserRegistrationCallback callback) {
        // A null callback is rejected before any network check or request.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }

        // The offline failure is delivered synchronously on the caller's thread, before any
        // request is made.
        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG,"User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }
        // A local client, so custom code requests do not reuse it.
        RestClient client = new RestClient();

        Map<String, String> header = getHTTPHeaders();


        RestRequest request = new RestRequest(ssoConfig.getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.GET);
        request.addHeaders(header);
        // The response is turned into a User, or an error, by getRestCallback.
        request.setAsync(true, getRestCallback(callback));
        request.setConnectionTimeout(ssoConfig.getConnectionTimeout());
        request.setSocketTimeout(ssoConfig.getSocketTimeOut());
        client.executeRequest(request);

    }

    /**
     * On success, parses the response body into a User. On failure, logs the status and body
     * details and still passes the parsed error body along with a wrapped exception.
     * fetchCurrentUser and updateUser share this callback.
     */
    private RestClientCallback getRestCallback(final UserRegistrationCallback callback) {

        RestClientCallback restCallback = new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception e) {
                Logger.debug(TAG,response.getResponseString());
                if (e == null) {
                    callback.onComplete(null, User.jsonToObject(response.getResponseString()));
                }
                else {
                    // The body is parsed only when it looks like JSON. getString throws
                    // JSONException when "o:ecid" is absent, and that exception is logged rather
                    // than raised.
                    if (User.isJSONCompatible(response.getResponseString())) {
                        try {
                            JSONObject json = new JSONObject(response.getResponseString());
                            Logger.error(TAG,"HTTP Response code: " + response.getHttpStatus());
                            Logger.error(TAG,json.toString());
                            Logger.error(TAG,"ECID: " + json.getString("o:ecid"));
                        } catch (JSONException ex) {
                            Logger.error(TAG,ex.getMessage());
                        }
                    }
                    callback.onComplete(new ServiceProxyException(e), User.jsonToObject(response.getResponseString()));
                }

            }
        };
        return restCallback;
    }

    /**
     * Sets the {@link AuthType} at runtime
     * 
     * @param type
     *            enum {@link AuthType}
     */
    @Override
    public void setAuthType(AuthType type) {
        // Stored as the enum's string form in the shared config.
        ssoConfig.setAuthType(type.toString());
    }

    /**
     * Sets the time out limit for network
     * 
     * @param millis
     */
    @Override
    public void setNetworkConnectionTimeout(int millis) {
        // Takes effect for requests built afterwards, since each request reads its timeouts from
        // ssoConfig when it is created.
        ssoConfig.setConnectionTimeout(millis);
    }

    /**
     * Sets the time out limit from socket
     * 
     * @param millis
     */
    public void setNetworkSocketTimeout(int millis) {
        // As with the connection timeout, only requests built after this call use the new value.
        ssoConfig.setSocketTimeOut(millis);
    }

    @Override
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
            JSONObject jsonObject, String functionName, RestClient.HttpMethod httpMethod) {

        // getRestRequestObject sets mClient, so it must run before executeRequest.
        RestRequest request = getRestRequestObject(functionName, jsonObject, httpMethod);
        request.setAsync(true, genericCustomCodeClientCallBack);
        mClient.executeRequest(request);
    }

    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
            JSONObject jsonObject, String functionName, RestClient.HttpMethod httpMethod, int connectionTimeOut, int socketTimeOut) {

        // Passes explicit timeouts instead of the config defaults.
        RestRequest request = getRestRequestObject(functionName, jsonObject, httpMethod, connectionTimeOut, socketTimeOut);
        request.setAsync(true, genericCustomCodeClientCallBack);
        mClient.executeRequest(request);
    }

    private RestRequest getRestRequestObject(String functionName, JSONObject jsonObject, RestClient.HttpMethod httpMethod) {

        // -1 for both timeouts tells the overload below to use the config values.
        return getRestRequestObject(functionName, jsonObject, httpMethod, -1, -1);

    }

    private RestRequest getRestRequestObject(String functionName, JSONObject jsonObject, RestClient.HttpMethod httpMethod,
            int connectionTimeOut, int socketTimeOut) {

        mClient = new RestClient();
        StringEntity input = null;
        Map<String, String> header = getHTTPHeaders();
        // Uses the key that getHTTPHeaders already filled, so this replaces that tracking value
        // with the custom-code one.
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(GenericCustomCodeClientCallBack.class.getSimpleName()));
        StringBuffer uri = new StringBuffer();
        uri.append(ssoConfig.getUrl() + "/mobile/custom/");
        uri.append(functionName);

        // GET requests carry no body. Other methods send jsonObject as a UTF-8 JSON entity, so
        // jsonObject must be non-null for them.
        if (!httpMethod.name().equals(RestClient.HttpMethod.GET.name())) {
            try {
                input = new StringEntity(jsonObject.toString(), "UTF-8");
                input.setContentType(new BasicHeader("Content-Type", "application/json"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        RestRequest request = new RestRequest(uri.toString(), httpMethod);
        request.addHeaders(header);

        if (input != null) {
            request.setEntity(input);
        }

        // Config defaults apply only when both timeouts are -1. With (5000, -1), the request gets
        // a connection timeout of 5000 and a socket timeout of -1, passed through as is.
        if (socketTimeOut == -1 && connectionTimeOut == -1) {
            request.setConnectionTimeout(ssoConfig.getConnectionTimeout());
            request.setSocketTimeout(ssoConfig.getSocketTimeOut());
        }
        else {
            request.setConnectionTimeout(connectionTimeOut);
            request.setSocketTimeout(socketTimeOut);
        }
        return request;

    }

    @Override
    public List getTestUsers() {
        // Both test-user lists come straight from the config.
        return ssoConfig.getTestUserList();
    }

    @Override
    public List getTestUserPasswords() {
        return ssoConfig.getTestUserPasswordList();

    }

    /**
     * @param updateProps
     *            map of fields to be updated
     */
    @Override
    public void updateUser(UserRegistrationCallback callback, Map<String, Object> updateProps) {
        // Unlike fetchCurrentUser, callback is not checked for null. The offline failure is
        // reported synchronously.
        if (!NetworkHelper.getInstance().isNetworkReachable()) {
            Logger.debug(TAG,"User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }
        RestClient client = new RestClient();

        Map<String, String> header = getHTTPHeaders();
        // Replaces the tracking value set by getHTTPHeaders with one naming PopulateUserDetails.
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));

        // The target user comes from the configured username, not from the fetched current user.
        RestRequest request = new RestRequest(ssoConfig.getUrl() + "/mobile/platform/users/" + ssoConfig.getUsername(),
                RestClient.HttpMethod.PUT);

        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");
        request.addHeaders(header);

        JSONObject obj = new JSONObject();
        try {


            // A value JSONObject rejects is reported to the callback and nothing is sent.
            for (String key : updateProps.keySet()) {
                // Each entry is copied as is; JSONObject.put throws JSONException for a non-finite
                // double, for example, which ends the update before sending.
                obj.put(key, updateProps.get(key));
            }
        } catch (JSONException e) {
            callback.onComplete(new ServiceProxyException(e), null);
            return;
        }

        StringEntity input = null;
        try {
            input = new StringEntity(obj.toString(), "UTF-8");
            input.setContentType(new BasicHeader("Content-Type", "application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setEntity(input);

        // Uses the same callback as fetchCurrentUser, so a successful response body is parsed into
        // a User.
        request.setAsync(true, getRestCallback(callback));
        request.setConnectionTimeout(ssoConfig.getConnectionTimeout());
        request.setSocketTimeout(ssoConfig.getSocketTimeOut());
        client.executeRequest(request);
    }

    /**
     * Invoked when token require to be accessed with explicit invocation
     * 
     * @return Access Token
     */
    @Override
    public String getAccessToken() {
        // Returns the token's header value, or null when there is no token, since the
        // Authorization key is then absent from the map.
        Map<String, String> headers = getHTTPHeaders();
        if (headers != null) {
            return headers.get("Authorization");
        }
        return null;
    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String token, boolean storeToken, AuthorizationCallback callback) {
        // Rejected like the other token-exchange overload.
        String errorMsg = "This method cannot be called with SSO Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null) {
            callback.onCompletion(new ServiceProxyException(errorMsg));
        }
    }

    @Override 
    public boolean loadSSOTokenExchange(Context context) {
        // Nothing is loaded; only the error is logged before false is returned.
        String errorMsg = "This method cannot be called with SSO Authorization";
        Logger.error(TAG, errorMsg);
        return false;
    }

    @Override
    public boolean clearSSOTokenExchange(Context context) {
        // Nothing is cleared; only the error is logged before false is returned.
        String errorMsg = "This method cannot be called with SSO Authorization";
        Logger.error(TAG, errorMsg);
        return false;
    }

    @Override
    public void logout(Context context, AuthorizationCallback callback) {
        // The context is not used; this is the same as logout(callback).
        logout(callback);
     
    }

}
