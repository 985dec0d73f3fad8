/*
 * Implements the authorization agent for HTTP Basic credentials. The constructor builds a
 * BasicAuthConfig from the backend's config and points NetworkHelper at its URL. The authenticate
 * methods store a username and password in that config and hand it to a new BasicAuthService,
 * whose user, authorized flag and auth context the other methods read. getHTTPHeaders turns the
 * service's stored user into an Authorization header. fetchCurrentUser, updateUser and the
 * custom-code calls attach those headers to asynchronous RestClient requests, so they carry
 * credentials only after a successful authenticate. The SSO and token-exchange entry points only
 * report that they are not supported.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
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

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the Basic Authorization Implementation
 */
public class BasicAuthorization implements AuthorizationAgent {

    /**
     * Holds the URL, backend id, timeouts, auth type and current credentials; every request
     * builder and each new BasicAuthService reads from it.
     */
    private BasicAuthConfig mBasicConfig;
    /**
     * Null until authenticate or authenticateAnonymous runs, and replaced on each such call; it is
     * the only source of the user, authorized flag and auth context used below.
     */
    private BaseAuthService mAuthService;

    /**
     * Replaced with a new RestClient for every request; the custom-code paths rely on
     * getRestRequestObject having set it before executeRequest.
     */
    private RestClient mClient ;

    /**
     * Kept only so that it can be passed to each new BasicAuthService.
     */
    private MobileBackend mBackend ;

    //Cunstructor with the mobile backend object to initiate network service with base url.
    public BasicAuthorization(MobileBackend mbBackend) {
        // NetworkHelper is initialised with the config URL here, before any request; later methods
        // use NetworkHelper.getInstance() for their reachability checks.
        this.mBackend = mbBackend;
        String authTypeString = mbBackend.getConfig().getAuthType();
        this.mBasicConfig = new BasicAuthConfig(mbBackend.getConfig());
        // The auth type string from the backend config is copied onto the Basic config, and
        // setAuthType can overwrite it later.
        this.mBasicConfig.setAuthType(authTypeString);
        NetworkHelper.init(mBasicConfig.getUrl());
    }

    @Override
    public void authenticate(Context context, String username, String password, AuthorizationCallback callback) {

        // A null callback or context is a usage error and throws, while empty credentials are
        // reported through the callback and no service is created.
        if(callback == null || context == null)
            throw new IllegalArgumentException("Callback or context can not be null for an Async call");

        if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            callback.onCompletion(new ServiceProxyException("User name or password is empty"));
            return;
        }

        // The credentials go into the shared config, which the BasicAuthService built next reads
        // them from.
        if(mBasicConfig!= null){
            mBasicConfig.setUsername(username);
            mBasicConfig.setPassword(password);
        }


        // Each call replaces any earlier service, so this object no longer sees the user or
        // authorized state of a previous login.
        this.mAuthService = new BasicAuthService(this.mBasicConfig,mBackend);
        mAuthService.authorize(context, callback);
    }

    @Override
    public void authenticateSSO(Activity context, boolean clearCookies, AuthorizationCallback callback) {
        // Unsupported for Basic; the error is passed to the callback when there is one, and
        // nothing is thrown.
        String errorMsg = "This method cannot go with Basic Authorization";
        Logger.error("BasicAuthorization", errorMsg);
        if(callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String token, AuthorizationCallback callback) {
        String errorMsg = "This method cannot go with Basic Authorization";
        Logger.error("BasicAuthorization", errorMsg);
        if(callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    }

    @Override
    public ServiceProxyException authenticateSSO(Activity context, boolean clearCookies) {
        // The synchronous variant returns the error instead of passing it to a callback.
        String errorMsg = "This method cannot go with Basic Authorization";
        Logger.error("BasicAuthorization", errorMsg);
        return new ServiceProxyException(errorMsg);
    }

    @Override
    public void authenticateAnonymous(Context context, AuthorizationCallback callback)
    {

        // Same argument checks as authenticate, but the credentials come from the configured
        // anonymous token instead of the caller.
        if(callback == null || context == null)
            throw new IllegalArgumentException("Callback or context can not be null for an Async call");

        if(mBasicConfig!= null){
            String anonToken = mBasicConfig.getAnonToken();
            Logger.debug("BasicAuthorization", "Anonymous Token retrieved");
            try
            {
                // The anonymous token is read as Base64 of "user:password"; for example "YTpi"
                // decodes to "a:b", giving username "a" and password "b"; the password is all that
                // follows the first ':'. A decoded value with no ':' makes index [1] throw
                // ArrayIndexOutOfBoundsException, which is not caught here.
                byte[] val = Base64.decode(anonToken.getBytes("utf-8"), Base64.NO_WRAP);
                String details = new String(val);
                String username = details.split(":")[0];
                String password = details.split(":", 2)[1];
                mBasicConfig.setUsername(username);
                mBasicConfig.setPassword(password);
            }
            catch (UnsupportedEncodingException e)
            {
                // On this path the method returns without calling the callback and without
                // creating a service.
                Logger.error("BasicAuthorization", e.getMessage());
                return;
            }

        }

        // Same step as in authenticate: a new service reads the decoded anonymous credentials from
        // the config.
        this.mAuthService = new BasicAuthService(this.mBasicConfig,mBackend);
        mAuthService.authorize(context, callback);
    }

    /**
     * Provides Log out functionality
     * @param callback
     */
    @Override
    public void logout(AuthorizationCallback callback) {
        // Before any authenticate method has built mAuthService there is no session to end.
        if (mAuthService == null) {
            callback.onCompletion(new ServiceProxyException("User is not logged in"));
            return;
        }
        // mAuthService stays non-null after logout, so isAuthorized and getCurrentUser then
        // reflect whatever state the service keeps.
        mAuthService.logout(callback);
    }

    /**
     * Provides token validation operation
     * For Basic Authorization returns whether the stored credentials are valid.
     */
    @Override
    public boolean validateToken( boolean connectedToServer) {
        // The connectedToServer flag is ignored. The cast assumes mAuthService was built by this
        // class, which always uses BasicAuthService; before any login the result is false.
        return mAuthService != null && ((BasicAuthService) mAuthService).isBasicAuthCredentialValid();
    }

    @Override
    public void refreshToken(RefreshTokenCallback callback) {
        // Host reachability is checked first; when the host is unreachable the callback gets false
        // with an error and credentials are not checked.
        final boolean isHostOnline = NetworkHelper.getInstance().isHostReachable();
        ServiceProxyException exception=null;
        if(!isHostOnline) {
            Logger.debug("BasicAuthorization", "MCS base URL is not reachable.There is no need to validate credentials now.");
            exception = new ServiceProxyException("MCS base URL is not reachable.");
            callback.onComplete(false, exception);
            return;
        }

        // No request is sent; success means only that the service still holds valid Basic
        // credentials.
        if(validateToken(false)) {
            Logger.debug("BasicAuthorization", "user credentials retrieved successfully.Auth header will be added.");
            callback.onComplete(true, null);
        }else {
            Logger.debug("BasicAuthorization", "offline login disabled or user not logged in, please re-authenticate.");
            exception =  new ServiceProxyException("offline login disabled or user not logged in, please re-authenticate.");
            callback.onComplete(false, exception);
        }
    }

    @Override
    public void refreshTokenAsync(RefreshTokenCallback refreshTokenCallback) {
        // Only the existing auth context's validity is reported, with no network call; a null
        // callback throws instead.
        if(null != refreshTokenCallback) {
            // Before any login there is no service, and so no user context.
            if (mAuthService == null || mAuthService.getAuthContext() == null)
                refreshTokenCallback.onComplete(false, new ServiceProxyException("No User context found. Login to perform this operation"));
            else
                refreshTokenCallback.onComplete(mAuthService.getAuthContext().isValid(), null);
        }
        else{
            throw new IllegalArgumentException("Callback can not be null for an async request");
        }
    }

    /**
     * Returns the Http headers
     */
    @Override
    public Map<String, String> getHTTPHeaders() {
        // Without a logged-in user or with a blank username or password, the map is returned empty
        // rather than null. Callers then send requests with no Authorization header, and
        // getAccessToken returns null.
        Map<String, String> headers = new HashMap<String, String>();
        String outputBase64 = "";
        String userName = "";
        String password = "";
        // Each call re-reads mAuthService.mUser, the service's internal user, not the external
        // copy that getCurrentUser returns.
        if(this.getCurrentUserInternal() != null){
            userName = this.getCurrentUserInternal().getUsername();
            password = this.getCurrentUserInternal().getPassword();
        }

        if(this.getCurrentUserInternal() == null ||
                TextUtils.isEmpty(userName)
                || TextUtils.isEmpty(password)) {
            Logger.error("BasicAuthorization", "Credentials not found. Please make sure you are logged in");
            return headers;
        }

        // For example username "a" and password "b" give "a:b", which NO_WRAP encodes as "YTpi",
        // so the header value becomes "Basic YTpi".
        String inputBuffer = userName + ":" + password;
        try
        {
            outputBase64 = new String(Base64.encode(inputBuffer.getBytes("utf-8"), Base64.NO_WRAP));
            Logger.debug("BasicAuthorization", "Base 64 credentials encoded");

        }
        catch (UnsupportedEncodingException e)
        {
            Logger.error("BasicAuthorization", e.getMessage());
            return headers;
        }

        // Content-Type is set on every request, including GETs that have no body.
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Basic " + outputBase64);
        headers.put("Oracle-Mobile-Backend-Id", this.mBasicConfig.getBackendId());

        //Track http headers
        headers.put(ModuleList.getKey(),ModuleList.getTrackHeaderValue(BasicAuthorization.class.getSimpleName()));

        return headers;
    }

    @Override
    public void fetchCurrentUser(UserRegistrationCallback callback)
    {
        // A null callback throws, because this method reports all results asynchronously through
        // it.
        if(callback == null)
            throw new IllegalArgumentException("Callback cannot be null.");

        // This checks general network reachability, unlike refreshToken, which checks whether the
        // configured host is reachable.
        if(!NetworkHelper.getInstance().isNetworkReachable()){
            Logger.debug("BasicAuthorization","User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }


        this.mClient = new RestClient();
        // If nobody is logged in this map is empty, and the request is still sent without
        // credentials.
        Map<String, String> headers = getHTTPHeaders();
        RestRequest request = new RestRequest(mBasicConfig.getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.GET);
        request.addHeaders(headers);
        // The response is handled on the asynchronous path by the callback built in
        // getRestCallback.
        request.setAsync(true, getRestCallback(callback));
        // Only the connection timeout is applied here; the custom-code requests also apply the
        // socket timeout.
        request.setConnectionTimeout(this.mBasicConfig.getConnectionTimeout());

        // When HTTP logging is on, the URI, method, headers and params are logged; the entity is
        // null for this GET, so its body is skipped.
        if( Logger.isHTTTPLogEnabled() ) {
            Logger.info("BasicAuthorization", request.getUri());
            Logger.info("BasicAuthorization", request.getMethod().toString());
            Logger.info("BasicAuthorization", request.getHeaderMap().toString());
            Logger.info("BasicAuthorization", request.getParamsMap().toString());
            if(request.getEntity() != null) {
                try {
                    Logger.info("BasicAuthorization", EntityUtils.toString(request.getEntity()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mClient.executeRequest(request);
    }

    /**
     * Returns the current logged in user
     * @return current logged in user
     */
    protected User getCurrentUserInternal()
    {
        // Reads the service's package-visible field directly; getHTTPHeaders builds the
        // Authorization header from this user's credentials.
        return (mAuthService == null) ? null : mAuthService.mUser;
    }

    /**
     * Returns the current logged in user
     * @return current logged in user
     */
    @Override
    public User getCurrentUser()
    {
        // Returns mUserExternal, a different field from the mUser used to build headers.
        return (mAuthService == null) ? null : mAuthService.mUserExternal;
    }

    /**
     * Checks whether user has been authenticated or not.
     * @return true if authenticated, false otherwise
     */
    @Override
    public boolean isAuthorized()
    {
        // False before any authenticate call; afterwards the service's own authorized flag
        // decides.
        return (mAuthService == null) ? false : mAuthService.authorized;
    }

    /**
     * Returns the REST Client callback listener
     * @return the REST Client callback listener
     */
    private RestClientCallback getRestCallback(final UserRegistrationCallback callback)
    {
        // Adapts a REST response to the UserRegistrationCallback. On success the body is parsed
        // into a User. On failure the callback gets both the wrapped exception and whatever
        // User.jsonToObject makes of the error body.
        RestClientCallback restCallback = new RestClientCallback()
        {
            @Override
            public void requestCompleted(RestResponse response, Exception exception)
            {
                // The response is read before the exception is checked, so it is used on both the
                // success and the failure path.
                if( Logger.isHTTTPLogEnabled() ) {
                    Logger.info("BasicAuthorization", response.getResponseString());
                    Logger.info("BasicAuthorization", response.getHttpStatus() + "");
                }

                Logger.debug("BasicAuthorization", response.getResponseString());
                if (exception == null)
                {

                    callback.onComplete(null, User.jsonToObject(response.getResponseString()));
                }
                else
                {
                    if (User.isJSONCompatible(response.getResponseString()))
                    {
                        try {
                            JSONObject json = new JSONObject(response.getResponseString());
                            Logger.error("BasicAuthorization", "HTTP Response code: "
                                    + response.getHttpStatus());

                            Logger.error("BasicAuthorization", json.toString());
                            // A JSON error body without an "o:ecid" field throws JSONException
                            // here, which is caught below and only logged.
                            Logger.error("BasicAuthorization", "ECID: " + json.getString("o:ecid"));
                        } catch (JSONException e) {
                            Logger.error("BasicAuthorization", e.getMessage());
                        }
                    }
                    // The callback still runs after the logging above, whether or not the error
                    // body parsed as JSON.
                    callback.onComplete(new ServiceProxyException(exception), User.jsonToObject(response.getResponseString()));
                }
            }
        };

        return restCallback;
    }

    /**
     * Only logs the outcome of an authorization; nothing is passed on or stored.
     */
    AuthorizationCallback mLoginCallback = new AuthorizationCallback()
    {
        @Override
        public void onCompletion(ServiceProxyException exception)
        {
            Log.d("BasicAuthorization", "OnCompletion Auth Callback");
            if (exception != null)
                Logger.error("BasicAuthorization", "Exception while receiving the OAuth Access Token during re-authentication:"
                        + exception.getMessage());
            else
            {
                Logger.debug("BasicAuthorization", "Authentication Successful");
            }
        }
    } ;

    @Override
    public void setAuthType(AuthType type)
    {
        // The enum's string form is stored, matching the string the constructor copies from the
        // backend config.
        this.mBasicConfig.setAuthType(type.toString());
    }

    @Override
    public void setNetworkConnectionTimeout(int timeout)
    {
        // This affects only requests built after the call, since each builder reads the timeout
        // from the config at build time.
        mBasicConfig.setConnectionTimeout(timeout);
    }

    public void setNetworkSocketTimeout(int timeout)
    {
        mBasicConfig.setSocketTimeOut(timeout);
    }

    @Override
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
                                            JSONObject data, String API, RestClient.HttpMethod httpMethod) {

        // getRestRequestObject replaces mClient with a new RestClient, so it must run before
        // executeRequest below.
        RestRequest request = getRestRequestObject(API, data, httpMethod);
        // The custom-code callback receives the raw asynchronous response directly.
        request.setAsync(true, genericCustomCodeClientCallBack);

        if( Logger.isHTTTPLogEnabled() ) {
            Logger.info("BasicAuthorization", request.getUri());
            Logger.info("BasicAuthorization", request.getMethod().toString());
            Logger.info("BasicAuthorization", request.getHeaderMap().toString());
            Logger.info("BasicAuthorization", request.getParamsMap().toString());
            if(request.getEntity() != null) {
                try {
                    Logger.info("BasicAuthorization", EntityUtils.toString(request.getEntity()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.mClient.executeRequest(request);
    }

     /*
        invokeCustomCodeJSONRequest-two additional parameters
        connection timeout and socket timeout
        This API would support invoking custom code api with a
        custom connection timeout and socket timeout.
    */
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack,
                                            JSONObject data, String API, RestClient.HttpMethod httpMethod,
                                            int connectionTimeout, int socketTimeout) {

        // The caller's timeouts are passed on, and a pair of -1 values falls back to the config
        // defaults.
        RestRequest request = getRestRequestObject(API, data, httpMethod, connectionTimeout, socketTimeout);

        request.setAsync(true, genericCustomCodeClientCallBack);

        this.mClient.executeRequest(request);
    }



    private RestRequest getRestRequestObject(String api, JSONObject data, RestClient.HttpMethod httpMethod){
        // Passing -1 for both selects the config timeouts in the builder. For example, a call with
        // (5000, -1) takes the custom branch instead, setting a connection timeout of 5000 and a
        // socket timeout of -1.
        return getRestRequestObject( api,  data,  httpMethod, -1, -1);
    }

    private RestRequest getRestRequestObject(String api, JSONObject data, RestClient.HttpMethod httpMethod,
                                             int connectionTimeout, int socketTimeout){

        // Replacing mClient here is what gives both invokeCustomCodeJSONRequest overloads a client
        // to execute on.
        mClient = new RestClient();
        StringEntity input = null;
        // The tracking entry below reuses the key getHTTPHeaders already set, so it replaces that
        // value. If the map came back empty because nobody is logged in, the entry is simply
        // added.
        Map<String, String> headers = getHTTPHeaders();


        //Track custom code http headers
        headers.put(ModuleList.getKey(),ModuleList.getTrackHeaderValue(GenericCustomCodeClientCallBack.class.getSimpleName()));

        StringBuffer uri = new StringBuffer();
        // For example api "inc/items" yields the base URL followed by "/mobile/custom/inc/items";
        // the api string is appended as given, without encoding.
        uri.append(mBasicConfig.getUrl()+"/mobile/custom/");
        uri.append(api);


        // Only non-GET methods get a body, so data is ignored for GET and must be non-null for
        // every other method.
        if (!httpMethod.name().equals(RestClient.HttpMethod.GET.name())) {
            try {
                input = new StringEntity(data.toString(), "UTF-8");
                input.setContentType(new BasicHeader("Content-Type", "application/json"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        RestRequest request = new RestRequest(uri.toString(), httpMethod);
        request.addHeaders(headers);
        // If encoding fails, input stays null and the request goes out without a body.
        if (input != null) {
            request.setEntity(input);
        }

        //Use default connection and socket timeout
        if(socketTimeout == -1 && connectionTimeout == -1) {
            // Both timeouts come from the config when the caller passed -1 for both.
            request.setConnectionTimeout(mBasicConfig.getConnectionTimeout());
            request.setSocketTimeout(mBasicConfig.getSocketTimeOut());
        }
        else{
            //Use custom timeout settings for socket and connection timeouts
            request.setConnectionTimeout(connectionTimeout);
            request.setSocketTimeout(socketTimeout);
        }

        return request;
    }


    /**
     * Returns test users for testing in mobile complete with username and password
     */
    @Override
    public List getTestUsers()
    {
        // Returns the list kept in the config; the matching passwords come from
        // getTestUserPasswords.
        return mBasicConfig.getTestUserList();
    }

    /**
     * Returns test users password for testing in mobile complete with username and password
     */

    @Override
    public List getTestUserPasswords()
    {
        return mBasicConfig.getTestUserPasswordList();
    }

    @Override
    public void updateUser(final UserRegistrationCallback callback, Map<String, Object> profile)
    {

        // Offline is reported through the callback before any request or JSON body is built.
        if(!NetworkHelper.getInstance().isNetworkReachable()){
            Logger.debug("BasicAuthorization","User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
            return;
        }

        this.mClient = new RestClient() ;
        // As in fetchCurrentUser, this map is empty when nobody is logged in, and the PUT is still
        // sent.
        Map<String, String> headers = getHTTPHeaders();

        //Track update user http headers
        headers.put(ModuleList.getKey(),ModuleList.getTrackHeaderValue(PopulateUserDetails.class.getSimpleName()));

        // The same "/mobile/platform/users/~" path as fetchCurrentUser, but with PUT and a JSON
        // body.
        RestRequest request = new RestRequest(this.mBasicConfig.getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.PUT);
        // Content-Type is put again so that it is present even when getHTTPHeaders returned an
        // empty map.
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        request.addHeaders(headers);

        JSONObject jsonObj = new JSONObject();
        try
        {
            // Each profile entry becomes a top-level JSON field. A value JSON can't hold is
            // reported to the callback and nothing is sent.
            for(String key : profile.keySet())
            {
                jsonObj.put(key, profile.get(key));
            }
        }
        catch (JSONException e) {
            callback.onComplete(new ServiceProxyException(e), null);
            return;
        }

        StringEntity input = null;
        try
        {
            // The whole profile map is sent as one JSON object in UTF-8.
            input = new StringEntity(jsonObj.toString(), "UTF-8");
            input.setContentType(new BasicHeader("Content-Type", "application/json"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        request.setEntity(input);
        // The result reaches the caller through the same adapter as fetchCurrentUser, parsed as a
        // User.
        request.setAsync(true, getRestCallback(callback));
        // Like fetchCurrentUser, only the connection timeout is applied.
        request.setConnectionTimeout(this.mBasicConfig.getConnectionTimeout());
        if( Logger.isHTTTPLogEnabled() ) {
            Logger.info("BasicAuthorization", request.getUri());
            Logger.info("BasicAuthorization", request.getMethod().toString());
            Logger.info("BasicAuthorization", request.getHeaderMap().toString());
            Logger.info("BasicAuthorization", request.getParamsMap().toString());
            if(request.getEntity() != null) {
                try {
                    Logger.info("BasicAuthorization", EntityUtils.toString(request.getEntity()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mClient.executeRequest(request);
    }

    /**
     * Get OAuth AccessToken
     * Authorization Header in case of Basic Authentication.
     *
     * @return  AccessToken
     */
    @Override
    public String getAccessToken() {
        String accessToken = null;
        // The returned value is the full "Basic ..." header string built from the stored
        // credentials, not an OAuth token. It is null whenever getHTTPHeaders returned an empty
        // map.
        Map<String, String> header = getHTTPHeaders();
        if(header != null) {
            accessToken = header.get("Authorization");
        }

        return accessToken;
    }

    @Override
    public void authenticateUsingTokenExchange(Context context, String token, boolean storeToken, AuthorizationCallback callback) {
        // Unsupported for Basic; the storeToken flag is not used, and the error goes to the
        // callback when one is given.
        String errorMsg = "This method cannot go with Basic Authorization";
        Logger.error("BasicAuthorization", errorMsg);
        if(callback != null)
            callback.onCompletion(new ServiceProxyException(errorMsg));
    }

    @Override
    public boolean loadSSOTokenExchange(Context context) {
        // Always reports failure, because Basic authorization keeps no SSO exchange token.
        String errorMsg = "This method cannot go with Basic Authorization";
        Logger.error("BasicAuthorization", errorMsg);
        return false;
    }

    @Override
    public boolean clearSSOTokenExchange(Context context) {
        // Always reports failure for the same reason as loadSSOTokenExchange.
        String errorMsg = "This method cannot go with Basic Authorization";
        Logger.error("BasicAuthorization", errorMsg);
        return false;
    }

    @Override
    public void logout(Context context, AuthorizationCallback callback) {
        // The context is not used, and logout proceeds exactly as in the callback-only overload.
        logout(callback);
    }
}
