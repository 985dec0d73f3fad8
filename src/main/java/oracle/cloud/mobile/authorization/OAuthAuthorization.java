/*
 * Authorizes a mobile backend client with OAuth, using either a resource-owner (username/password)
 * grant or an anonymous client-credentials grant, and then makes token-bearing REST calls for user
 * records and custom code. Each authenticate call builds a new grant service from the shared
 * OAuthConfig and keeps it in authService. Token checks, refresh, logout, header building and the
 * current-user queries all go through that service. Request methods build a RestRequest from
 * getHTTPHeaders plus a tracking header, replace the shared mClient and run the request
 * asynchronously. The constructor must run first, because it initialises the NetworkHelper
 * singleton that the reachability checks read.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import oracle.idm.mobile.auth.OMAuthenticationContext;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage Authorization for OAuth Authorization type.
 * <p>
 * The implementation supports below type of Oauth connection <br>
 * i. Resource owner Authorization<br>
 * ii. Anonymous User Authorization<br>
 * <p>
 * In addition to this, supports login, logging out, refresh token etc
 */
public class OAuthAuthorization implements AuthorizationAgent {

    /**
     * String to identify register user
     */
    private static final String REGISTER = "register";
    /**
     * Header key that getHTTPHeaders fills with the token; getAccessToken reads the same key back.
     */
    protected static final String AUTH_HEADER = "Authorization";
    private static final String TAG = "OAuthAuthorization";
    /**
     * Grant service from the most recent authenticate call; it stays null until one of them runs,
     * and every token or user query reads through it.
     */
    private BaseAuthService authService;
    /**
     * Shared configuration that holds credentials, timeouts, URL and auth type; grant services are
     * built from this same object.
     */
    private OAuthConfig oAuthConfig;
    private MobileBackend mobileBackend;
    /**
     * Replaced by a new RestClient in each request method, so it only refers to the client of the
     * most recent request.
     */
    private RestClient mClient;
    /**
     * Copy of the grant service's user that refreshToken takes before it re-runs the login.
     */
    private User mUser;

    /**
     * Initializes the Authorization Module
     *
     * @param mobileBackend The backend class
     */
    public OAuthAuthorization(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
        // The auth type comes from the backend's base config and is copied onto OAuthConfig, so
        // grant services built from it see that value.
        String authType = mobileBackend.getConfig().getAuthType();
        oAuthConfig = new OAuthConfig(mobileBackend.getConfig());
        oAuthConfig.setAuthType(authType);
        //initialise the network helper with the backend URL
        NetworkHelper.init(oAuthConfig.getUrl());
    }

    public void authenticate(Context context, AuthorizationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async call");
        }

        // Builds a resource-owner grant from whatever username and password oAuthConfig already
        // holds, and replaces any earlier authService.
        authService = new ResourceOwnerCredentialsGrantService(oAuthConfig);
        authService.authorize(context, callback);
    }

    /**
     * Authenticates the user with the resource owner credentials grant.
     *
     * @param context
     * @param username
     * @param password
     * @param callback
     */
    @Override
    public void authenticate(Context context, String username, String password, AuthorizationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async call");
        }
        if (oAuthConfig != null) {
            // Credentials are written onto the shared config before the service is built from it;
            // refreshToken later writes to the same fields again.
            oAuthConfig.setUsername(username);
            oAuthConfig.setPassword(password);
        }
        authService = new ResourceOwnerCredentialsGrantService(oAuthConfig);
        // Unlike the two-argument overload, this one passes the application context to the
        // service, not the caller's context.
        authService.authorize(context.getApplicationContext(), callback);
    }

    @Override
    public void authenticateSSO(Activity context, boolean clearCookies, AuthorizationCallback callback) {
        // SSO is not supported here, so the caller gets an exception through the callback; with a
        // null callback the call only leaves a log entry.
        String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null) {
            callback.onCompletion(new ServiceProxyException(errorMsg));
        }
    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String genericToken, AuthorizationCallback callback) {
        // Token exchange is not supported by this agent; the error is reported the same way as for
        // SSO.
        String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null) {
            callback.onCompletion(new ServiceProxyException(errorMsg));
        }
    }

    /**
     * Like the callback overloads, this reports the unsupported call as an exception.
     */
    @Override
    public ServiceProxyException authenticateSSO(Activity context, boolean clearCookies) {
        String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);
        return new ServiceProxyException(errorMsg);
    }

    @Override
    public void authenticateAnonymous(Context context, AuthorizationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async call");
        }
        // The client-credentials grant needs no user credentials. It replaces authService, so a
        // later refreshToken takes the anonymous branch.
        authService = new ClientCredentialsGrantService(oAuthConfig);
        authService.authorize(context, callback);
    }


    @Override
    public void logout(AuthorizationCallback callback) {
        // Before any authenticate method has set authService there is no session to end.
        if (authService == null) {
            callback.onCompletion(new ServiceProxyException("User is not logged in"));
            return;
        }
        // Ending the session is handed to the grant service that the last authenticate call
        // created.
        authService.logout(callback);
    }


    @Override
    public boolean validateToken(boolean autoRefresh) {

        boolean tokenValid = true;

        // Reachability is read once here and used both to choose the first check and to decide
        // whether a refresh is allowed.
        boolean hostReachable = NetworkHelper.getInstance().isHostReachable();
        if (autoRefresh) {
            Logger.debug(TAG, "auto refresh is true.");
        } else {
            Logger.debug(TAG, "auto refresh is false.");
        }

        // authService is only set by authenticate or authenticateAnonymous; before either of them
        // there is no auth context.
        OMAuthenticationContext authCtx = authService == null ? null : authService.getAuthContext();
        // With no auth context the result is false, and the network state plays no part.
        if (authCtx == null) {
            tokenValid = false;
            return tokenValid;
        }
        tokenValid = false;
        // When the host is reachable the context is checked with isValid(null, false); when it is
        // not, only the no-argument isValid() is used.
        if (hostReachable) {
            Logger.debug(TAG, "MCS base URL is reachable.");
            tokenValid = authCtx.isValid(null, false);
        } else {
            Logger.debug(TAG, "MCS base URL is not reachable.");
            tokenValid = authCtx.isValid();
        }
        // The third check runs only when the first one failed, the caller asked for a refresh and
        // the host is reachable. For example, an expired token with autoRefresh true and a
        // reachable host returns the result of isValid(null, true); with autoRefresh false the
        // result stays false.
        if (tokenValid == false && autoRefresh == true && hostReachable) {
            tokenValid = authCtx.isValid(null, true);
        }
        return tokenValid;
    }

    @Override
    public void refreshToken(final RefreshTokenCallback callback) {
        Logger.debug(TAG, "refreshToken(" + callback + "): called");
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an async request");
        }

        // Adapts the login callback to the refresh callback: a null error becomes (true, null) and
        // any error becomes (false, error).
        AuthorizationCallback mLoginCallback = new AuthorizationCallback() {

            @Override
            public void onCompletion(ServiceProxyException error) {
                Log.d(TAG, "OnCompletion Auth Callback");
                if (error != null) {
                    Logger.error(TAG, "Exception while receiving the OAuth Access Token during re-authentication:" + error.getMessage());
                    callback.onComplete(false, error);
                } else {
                    Logger.debug(TAG, "Authentication Successful");
                    callback.onComplete(true, null);
                }
            }
        };
        boolean credNotNull = false;

        boolean hostReachable = NetworkHelper.getInstance().isHostReachable();

        // An unreachable host ends the call at once with (false, exception), so hostReachable is
        // true in all the code below.
        if (hostReachable == false) {
            //cannot refresh token.
            Logger.debug(TAG, "MCS base URL is not reachable.Token/session can not be refreshed.");
            ServiceProxyException exception = new ServiceProxyException("MCS base URL is not reachable.");
            callback.onComplete(false, exception);
            return;
        }
        // hostReachable is true at this point, so validateToken runs with autoRefresh on and tries
        // a refresh first. The grant is re-run only when that check still fails.
        if (validateToken(hostReachable) == false) {
            // The two branches differ in one way: with offline auth on, missing in-memory
            // credentials lead to saveStoredCredentials and a second read of mUser.
            if (oAuthConfig.getOfflineAuthEnabled()) {
                Logger.debug(TAG, "offline login is enabled.");
                if (authService instanceof ResourceOwnerCredentialsGrantService) {
                    Logger.debug(TAG, "grant service is:" + ResourceOwnerCredentialsGrantService.class.getName());
                    Logger.debug(TAG, "resource owner login");
                    // Credentials are read from the resource-owner service's own mUser field, not
                    // from oAuthConfig.
                    mUser = ((ResourceOwnerCredentialsGrantService) authService).mUser;
                    credNotNull = mUser != null && mUser.getUsername() != null && mUser.getPassword() != null;
                    // Credentials are missing from memory, so saveStoredCredentials is called and
                    // mUser is read again. credNotNull is worked out a second time from the new
                    // value.
                    if (credNotNull == false) {
                        ((ResourceOwnerCredentialsGrantService) authService).saveStoredCredentials();
                        mUser = ((ResourceOwnerCredentialsGrantService) authService).mUser;
                        credNotNull = mUser != null && mUser.getUsername() != null && mUser.getPassword() != null;
                    }
                    if (mUser != null)
                        Logger.debug(TAG, "username is:" + mUser.getUsername());
                    if (credNotNull == true) {
                        Logger.debug(TAG, "credentials retrieved successfully. User will be re-authenticated");
                        // The service state is set back to PRE_SETUP, and the recovered username
                        // and password are written onto the shared oAuthConfig before authorize is
                        // called with the adapting callback.
                        authService.setServiceState(ServiceState.PRE_SETUP);
                        if (oAuthConfig != null) {
                            oAuthConfig.setPassword(mUser.getPassword());
                            oAuthConfig.setUsername(mUser.getUsername());
                        }
                        authService.authorize(mLoginCallback);
                    } else {
                        Logger.debug(TAG, "credentials could not be retrieved successfully. User could not be re-authenticated");
                        ServiceProxyException exception = new ServiceProxyException("credentials could not be retrieved successfully. User could not be re-authenticated");
                        // Without a complete username and password no login is tried, and the
                        // caller gets false with an exception.
                        callback.onComplete(false, exception);
                    }
                }
            } else {
                Logger.debug(TAG, "offline login is disabled");
                if (authService instanceof ResourceOwnerCredentialsGrantService) {
                    Logger.debug(TAG, "grant service is:" + ResourceOwnerCredentialsGrantService.class.getName());
                    mUser = ((ResourceOwnerCredentialsGrantService) authService).mUser;
                    credNotNull = (mUser != null && mUser.getUsername() != null && mUser.getPassword() != null);
                    if (mUser != null)
                        Logger.debug(TAG, "username is:" + mUser.getUsername());
                    if (credNotNull == true) {
                        Logger.debug(TAG, "credentials retrieved successfully. User will be authenticated");
                        // Same re-login steps as the offline branch, but with only the in-memory
                        // credentials.
                        authService.setServiceState(ServiceState.PRE_SETUP);
                        if (oAuthConfig != null) {
                            oAuthConfig.setPassword(mUser.getPassword());
                            oAuthConfig.setUsername(mUser.getUsername());
                        }
                        authService.authorize(mLoginCallback);
                    } else {
                        Logger.debug(TAG, "credentials could not be retrieved successfully. User could not be authenticated");
                        ServiceProxyException exception = new ServiceProxyException("credentials could not be retrieved successfully. User could not be re-authenticated");
                        callback.onComplete(false, exception);
                    }
                }
            }
            // Runs after the offline check whichever way it went. The anonymous grant needs no
            // stored credentials, only a state reset and a new authorize call.
            if (authService instanceof ClientCredentialsGrantService) {
                Logger.debug(TAG, "grant service is:" + ClientCredentialsGrantService.class.getName());
                Logger.debug(TAG, "anonymous login");
                authService.setServiceState(ServiceState.PRE_SETUP);
                authService.authorize(mLoginCallback);
            }
        } else {
            Logger.debug(TAG, "validateToken returned true.");
            // The token is valid, either as it was or after the refresh inside validateToken, so
            // no re-login is needed.
            callback.onComplete(true, null);
        }
    }

    @Override
    public void refreshTokenAsync(final RefreshTokenCallback callback) {
        Logger.debug(TAG, "refreshTokenAsync(" + callback + "): called");
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an async request");
        }

        // Asks the auth context to refresh and reports whether the token is valid afterwards.
        final OMAuthenticationContext authCtx = authService == null ? null : authService.getAuthContext();
        if (authCtx == null) {
            callback.onComplete(false, new ServiceProxyException("No User context found. Login to perform this operation"));
            return;
        }
        // No reachability check is made here. The result of isValid(null, true) goes straight to
        // the callback with a null error, so a failed refresh arrives as (false, null).
        callback.onComplete(authCtx.isValid(null, true), null);
    }


    /**
     * To provide the HTTP headers to be used in the request while connecting to the MCS Backend
     *
     * @return Map of HTTP headers
     */
    @Override
    public Map<String, String> getHTTPHeaders() {
        // Each call returns a new mutable map, which callers extend with their own headers.
        Map<String, String> map = new HashMap<String, String>();

        MCSOAuthToken mcsoAuthToken = authService == null ? null : authService.getMCSOauthToken();
        if (mcsoAuthToken == null) {
            Logger.error(TAG, "Authorization module is not yet initialized");
            // With no token the map is empty and has no Authorization entry; getAccessToken then
            // returns null.
            return map;
        }
        // The value is the token type, a space and the access token; type "Bearer" and token
        // "abc123" give "Bearer abc123".
        map.put(AUTH_HEADER, mcsoAuthToken.getTokenType() + " " + mcsoAuthToken.getAccessToken());
        // Tracking header under the ModuleList key; request methods overwrite it with their own
        // module's value.
        map.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(OAuthAuthorization.class.getSimpleName()));
        return map;
    }

    public String getUsername() {
        // Reads the username from the grant service that the last authenticate call created.
        return authService.getUsername();
    }

    /**
     * To register a user in the MCS backend
     *
     * @param username
     * @param password
     * @param firstName
     * @param lastName
     * @param email
     * @param properties
     * @param callback
     */
    private void registerUser(String username, String password, String firstName,
                              String lastName, String email, Map<String, String> properties, final UserRegistrationCallback callback) {

        // All five strings must be non-empty and the callback non-null; properties may be null.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email) || TextUtils.isEmpty(firstName) || callback == null) {
            throw new IllegalArgumentException(" Arguments not valid for this call. Please fill in all the details.");
        }

        mClient = new RestClient();

        JSONObject jsonObject = null;
        if (properties != null) {
            // Extra properties go in first and the fixed fields are put after them, so a
            // properties entry named "email" is replaced by the email argument.
            jsonObject = new JSONObject(properties);
        } else {
            jsonObject = new JSONObject();
        }

        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("email", email);
            jsonObject.put("firstName", firstName);
            jsonObject.put("lastName", lastName);

        } catch (JSONException e) {
            // A JSON failure is only printed, and the request is still sent with whatever fields
            // were added.
            e.printStackTrace();
        }
        Logger.debug(TAG, "Registering user: " + username);

        // Starts from the auth headers; the ModuleList key put below replaces the tracking value
        // that getHTTPHeaders set.
        Map<String, String> header = getHTTPHeaders();
        header.put("Content-Type", "Application/JSON");
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        StringEntity entity = null;
        try {
            // If UTF-8 is unsupported, the entity stays null and the request is sent without a
            // body.
            entity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG, e.getMessage());
        }
        // POSTs to the base URL followed by "/mobile/platform/users/register", using the
        // configured timeouts.
        RestRequest request = new RestRequest(getUrl() + "/mobile/platform/users/" + REGISTER, RestClient.HttpMethod.POST,
                header, entity, oAuthConfig.getConnectionTimeout(), oAuthConfig.getSocketTimeOut());
        // Runs asynchronously; getRestCallback turns the response body into a User for the caller.
        request.setAsync(true, getRestCallback(callback));
        // When HTTP logging is on, the URI, method, headers, params and any body are logged before
        // sending; the same block appears in the other request methods.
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
        mClient.executeRequest(request);
    }

    @Override
    public void fetchCurrentUser(final UserRegistrationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }
        // Being offline ends the call before any request, and the callback gets an exception with
        // a null user.
        if (!(NetworkHelper.getInstance().isNetworkReachable())) {
            Logger.debug(TAG, "User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }

        mClient = new RestClient();
        Map<String, String> header = getHTTPHeaders();

        // GET on the "~" user path; updateCurrentUser and updateUser send PUT requests to the same
        // path.
        RestRequest request = new RestRequest(getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.GET);
        request.addHeaders(header);
        request.setAsync(true, getRestCallback(callback));
        // Timeouts are read from oAuthConfig at call time, so values set through
        // setNetworkConnectionTimeout or setNetworkSocketTimeout beforehand take effect.
        request.setConnectionTimeout(oAuthConfig.getConnectionTimeout());
        request.setSocketTimeout(oAuthConfig.getSocketTimeOut());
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
        mClient.executeRequest(request);
    }

    public void updateCurrentUser(User user, final UserRegistrationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }
        // No reachability check is made here; the request is built and sent either way.
        Map<String, String> header = getHTTPHeaders();
        header.put("Content-Type", "Application/JSON");

        mClient = new RestClient();
        StringEntity entity = null;
        try {
            // The user is serialised twice, once for the body and once for the debug log. If a
            // JSONException occurs, the entity stays null and the PUT is still sent with no body.
            entity = new StringEntity(User.objectToJson(user).toString(), "UTF-8");
            Logger.debug(TAG, User.objectToJson(user).toString());
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG, e.getMessage());
        } catch (JSONException e) {
            Logger.warn(TAG, e.getMessage());
        }
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        RestRequest request = new RestRequest(getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.PUT, header,
                entity, oAuthConfig.getConnectionTimeout(), oAuthConfig.getSocketTimeOut());
        request.setAsync(true, getRestCallback(callback));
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
        mClient.executeRequest(request);
    }

    /**
     * Get User details(firstName, emailId etc.) of the authenticated user.
     *
     * @return the external user details, or {@code null} if no service is set up
     */
    @Override
    public User getCurrentUser() {
        // Returns the service's external user record; getCurrentUserInternal returns its mUser
        // instead.
        return authService == null ? null : authService.mUserExternal;
    }

    /**
     * Gets the internal User details of the authenticated user.
     *
     * @return the internal user details, or {@code null} if no service is set up
     */
    public User getCurrentUserInternal() {
        return (authService == null ? null : authService.mUser);
    }


    /**
     * Indicates whether the user has been authenticated by the service or not.
     *
     * @return {@code true} if the user is authenticated, {@code false} otherwise
     */
    @Override
    public boolean isAuthorized() {
        // False until an authenticate method has set authService; after that it reflects the
        // service's authorized flag.
        return authService == null ? false : authService.authorized;
    }

    /**
     * Returns the rest callback for the particular request
     *
     * @param callback The user defined callback
     * @return RestClientCallback
     */
    private RestClientCallback getRestCallback(final UserRegistrationCallback callback) {
        RestClientCallback restCallback = new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception e) {

                // The raw response body is logged at debug level before the result is checked.
                Logger.debug(TAG, response.getResponseString());

                if (Logger.isHTTTPLogEnabled()) {
                    Logger.info(TAG, response.getResponseString());
                    Logger.info(TAG, response.getHttpStatus() + "");
                }
                // On success the error is null and the user is parsed from the response body.
                if (e == null) {
                    callback.onComplete(null, User.jsonToObject(response.getResponseString()));

                } else {
                    // On failure, a JSON body is logged with the HTTP status and its "o:ecid"
                    // value; a body without that key ends in the catch, which logs the message.
                    if (User.isJSONCompatible(response.getResponseString())) {
                        try {
                            JSONObject json = new JSONObject(response.getResponseString());
                            Logger.error(TAG, "HTTP Response code: " + response.getHttpStatus());
                            Logger.error(TAG, json.toString());
                            Logger.error(TAG, "ECID: " + json.getString("o:ecid"));
                        } catch (JSONException e1) {
                            Logger.error(TAG, e1.getMessage());
                        }

                    }
                    // The callback still receives a user parsed from the error body, together with
                    // the wrapped exception.
                    callback.onComplete(new ServiceProxyException(e), User.jsonToObject(response.getResponseString()));
                }
            }
        };
        return restCallback;
    }

    /**
     * To get the MCS backend name and version
     *
     * @return the backend name and version, separated by "/"
     */
    private String getBackendName() {
        // Joins name and version with a slash; for example, name "app" and version "1.0" give
        // "app/1.0".
        return (oAuthConfig.getBaseConfig().getBackendName() + "/"
                + oAuthConfig.getBaseConfig().getBackendVersion());
    }

    private String getUrl() {
        // User endpoints are built on the base config's URL.
        return (oAuthConfig.getBaseConfig().getUrl());

    }

    @Override
    public void setAuthType(AuthType type) {
        // Stored as the enum's string form, the same kind of value the constructor copies from the
        // base config.
        oAuthConfig.setAuthType(type.toString());
    }

    @Override
    public void setNetworkConnectionTimeout(int timeout) {
        // configuring connection timeout
        oAuthConfig.setConnectionTimeout(timeout);
    }


    /**
     * Setting the Socket timeout.
     *
     * @param timeout
     */
    public void setNetworkSocketTimeout(int timeout) {
        // Used as the socket timeout by every request built later.
        oAuthConfig.setSocketTimeOut(timeout);
    }


    @Override
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack, JSONObject data, String functionName, RestClient.HttpMethod httpMethod) {

        //Custom code URI format - /mobile/custom/{resource-path}/{path-param}

        RestRequest request = getRestRequestObject(functionName, data, httpMethod);
        // The custom-code callback itself is passed to setAsync as the response handler.
        request.setAsync(true, genericCustomCodeClientCallBack);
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
        // This mClient is the one created inside getRestRequestObject, so that call has to come
        // before this line.
        mClient.executeRequest(request);
    }

    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack, JSONObject data, String functionName, RestClient.HttpMethod httpMethod, int connectionTimeout, int socketTimeout) {

        //Custom code URI format - /mobile/custom/{resource-path}/{path-param}

        RestRequest request = getRestRequestObject(functionName, data, httpMethod, connectionTimeout, socketTimeout);
        request.setAsync(true, genericCustomCodeClientCallBack);
        // This overload takes explicit timeouts and skips the HTTP logging.
        mClient.executeRequest(request);
    }


    private RestRequest getRestRequestObject(String functionName, JSONObject data, RestClient.HttpMethod httpMethod) {
        // -1 for both timeouts tells the full overload to use the configured values.
        return getRestRequestObject(functionName, data, httpMethod, -1, -1);
    }

    private RestRequest getRestRequestObject(String functionName, JSONObject data, RestClient.HttpMethod httpMethod, int connectTimeout, int socketTimeout) {
        // Creates the client that the calling invokeCustomCodeJSONRequest then uses to send the
        // request.
        mClient = new RestClient();

        StringEntity input = null;
        Map<String, String> header = getHTTPHeaders();
        // The tracking header from getHTTPHeaders is replaced with the custom-code value.
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(GenericCustomCodeClientCallBack.class.getSimpleName()));
        StringBuffer params = new StringBuffer();
        // The URI is oAuthConfig.getUrl() + "/mobile/custom/" + functionName; for example,
        // functionName "orders/42" yields ".../mobile/custom/orders/42".
        params.append(oAuthConfig.getUrl() + "/mobile/custom/");
        params.append(functionName);

        // Only non-GET requests get a JSON body; for GET, data is ignored.
        if (!httpMethod.name().equals(RestClient.HttpMethod.GET.name())) {
            try {
                input = new StringEntity(data.toString(), "UTF-8");
                input.setContentType(new BasicHeader("Content-Type", "application/json"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        RestRequest request = new RestRequest(params.toString(), httpMethod);
        request.addHeaders(header);
        if (input != null) {
            request.setEntity(input);
        }
        // -1 for both timeouts means the configured defaults are used
        if (socketTimeout == -1 && connectTimeout == -1) {
            request.setConnectionTimeout(oAuthConfig.getConnectionTimeout());
            request.setSocketTimeout(oAuthConfig.getSocketTimeOut());
        } else {
            // If only one timeout is -1, both given values are set as they are, the -1 included.
            request.setConnectionTimeout(connectTimeout);
            request.setSocketTimeout(socketTimeout);
        }
        return request;
    }

    @Override
    public List getTestUsers() {
        // Returns the config's test-user list as is; getTestUserPasswords does the same for the
        // passwords.
        return oAuthConfig.getTestUserList();
    }

    @Override
    public List getTestUserPasswords() {
        return oAuthConfig.getTestUserPasswordList();
    }

    @Override
    public void updateUser(UserRegistrationCallback callback, Map<String, Object> userInfo) {
        // Being offline ends the call before any request, with an exception and a null user.
        if (NetworkHelper.getInstance().isNetworkReachable() == false) {
            Logger.debug(TAG, "User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }
        mClient = new RestClient();

        StringEntity input = null;
        Map<String, String> header = getHTTPHeaders();
        // The tracking header is replaced with the user-details value, and the JSON content
        // headers are added below.
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));
        RestRequest request = new RestRequest(getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.PUT);
        header.put("Content-Type", "application/json");
        header.put("Accept", "application/json");

        request.addHeaders(header);

        JSONObject jsonObject = new JSONObject();
        try {
            // Values are copied one by one into a new JSONObject. A value JSON can't hold is
            // reported to the callback and nothing is sent.
            for (String key : userInfo.keySet()) {
                jsonObject.put(key, userInfo.get(key));
            }

        } catch (JSONException e) {
            // A JSON failure goes to the callback with a null user, and the early return means
            // nothing is sent.
            callback.onComplete(new ServiceProxyException(e), null);
            return;
        }
        try {
            input = new StringEntity(jsonObject.toString(), "UTF-8");
            input.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // input is null here only if UTF-8 encoding failed, in which case the PUT has no body.
        request.setEntity(input);
        request.setAsync(true, getRestCallback(callback));
        request.setConnectionTimeout(oAuthConfig.getConnectionTimeout());
        request.setSocketTimeout(oAuthConfig.getSocketTimeOut());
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
        mClient.executeRequest(request);
    }

    @Override
    public String getAccessToken() {
        // Returns the whole Authorization value with the type prefix, such as "Bearer abc123", and
        // null when no token exists.
        Map<String, String> headers = getHTTPHeaders();
        String accessToken = null;
        if (headers != null) {
            accessToken = headers.get(AUTH_HEADER);
        }
        return accessToken;
    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String genericToken, boolean saveToken, AuthorizationCallback callback) {
        // Unsupported here like the other token-exchange overload; the saveToken flag has no
        // effect.
        String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);
        if (callback != null) {
            callback.onCompletion(new ServiceProxyException(errorMsg));
        }

    }

    @Override
    public boolean loadSSOTokenExchange(Context context) {
        // Logs the unsupported call and returns false.
        String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);
        return false;
    }

    @Override
    public boolean clearSSOTokenExchange(Context context) {
        // Logs the unsupported call and returns false, as loadSSOTokenExchange does.
        String errorMsg = "This method cannot go with OAuth Authorization";
        Logger.error(TAG, errorMsg);
        return false;
    }

    @Override
    public void logout(Context context, AuthorizationCallback callback) {
        // The context is ignored; this behaves exactly like logout(callback).
        logout(callback);
    }
}
