/*
 * An authorization agent that supports only token exchange. Username/password, anonymous and SSO
 * sign-in, one-argument logout and updateUser each log an error and pass back, or return, a
 * ServiceProxyException. Token exchange, logout with a context, refresh, and loading or clearing
 * the stored token go to a TokenExchangeService built in the constructor. The token held by that
 * service drives the Authorization header, validateToken, getAccessToken and isAuthorized.
 * fetchCurrentUser and the custom code calls build RestRequests with those headers and the
 * config's timeouts, then send them asynchronously through a RestClient held in mClient, which
 * each call replaces.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;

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

public class TokenExchangeAuthorization implements AuthorizationAgent {

    private static final String TAG = TokenExchangeAuthorization.class.getSimpleName();
    private final Object lock = new Object();
    private TokenExchangeConfig tokenExchangeConfig;
    private TokenExchangeService service;
    private MobileBackend mobileBackend;

    /**
     * Passed to the service on every exchange. Only the four-argument overload sets it, so later
     * three-argument calls reuse the last value given, or false if none was.
     */
    private boolean mStoreToken = false;
    /**
     * A new RestClient is placed here by fetchCurrentUser and getRestRequestObject before each
     * send, so the custom code methods always send through the client just created.
     */
    private RestClient mClient;

    public TokenExchangeAuthorization(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
        // The same config instance is handed to the service and is read here for URLs and
        // timeouts.
        this.tokenExchangeConfig=new TokenExchangeConfig(mobileBackend.getConfig());
        this.service = new TokenExchangeService(tokenExchangeConfig, mobileBackend);
    }

    /**
     * Unsupported by this agent: the error reaches the caller only through the callback, and with
     * a null callback it is only logged.
     */
    public void authenticate(Context context, String userName, String password, AuthorizationCallback callback){
        String msg = "This method cannot be called with TokenAuth Authorization";
        Logger.error(TAG, msg);
        if(callback != null){
            callback.onCompletion(new ServiceProxyException(msg));
        }
    }

    public void authenticateAnonymous(Context context, AuthorizationCallback callback) {
        String msg = "This method cannot be called with TokenAuth Authorization";
        Logger.error(TAG, msg);
        if(callback != null){
            callback.onCompletion(new ServiceProxyException(msg));
        }

    }

    public void authenticateUsingTokenExchange(Context context, String tokenExchange, AuthorizationCallback callback){
        // A null callback throws because it is the only way to report a result; a null context or
        // token is reported through it, and the service is never called.
        if(callback == null)throw new IllegalArgumentException("Callback can not be null for an Async call.");
        if(context == null){
            callback.onCompletion(new ServiceProxyException("Context is null."));
            return;
        }

        if(tokenExchange == null){
            callback.onCompletion(new ServiceProxyException("Token to be exchanged is null."));
            return;
        }

        service.authenticateUsingTokenExchange(context, tokenExchange, callback, mStoreToken);
    }

    @Override
    public void authenticateUsingTokenExchange(Context context,
                                               String ssoToken, boolean storeToken,
                                               AuthorizationCallback callback) {
        // Kept in the field so later three-argument calls on this agent reuse it.
        mStoreToken = storeToken;
        authenticateUsingTokenExchange(context, ssoToken, callback);
    }

    @Override
    public void authenticateSSO(Activity context, boolean clearCookies,
                                AuthorizationCallback callback) {
        String msg = "This method cannot go with TokenAuth Authorization";
        Logger.error(TAG, msg);
        if(callback != null){
            callback.onCompletion(new ServiceProxyException(msg));
        }
    }

    @Override
    public ServiceProxyException authenticateSSO(Activity context, boolean clearCookies) {
        String msg = "This method cannot go with TokenAuth Authorization";
        Logger.error(TAG, msg);
        return new ServiceProxyException(msg);
    }

    public void logout(AuthorizationCallback callback){
        String msg = "This method cannot be called with TokenAuth Authorization";
        Logger.error(TAG, msg);
        if(callback != null){
            callback.onCompletion(new ServiceProxyException(msg));
        }
    }

    /**
     * Unlike the one-argument logout, this form is supported and is handled by the service.
     */
    public void logout(Context context, AuthorizationCallback callback){
        service.logout(context, callback);
    }

    public boolean validateToken(boolean autoRefresh){
        // autoRefresh is ignored: the result is false when the service holds no token, otherwise
        // it is the token's own validity check.
        return service.getToken() == null ? false : service.getToken().isValid();
    }

    public void refreshTokenAsync(RefreshTokenCallback callback) {
        service.refreshToken(callback);
    }

    /**
     * Same delegation as refreshTokenAsync; both leave any threading to the service.
     */
    public void refreshToken(RefreshTokenCallback callback){
        service.refreshToken(callback);
    }

    /**{@inheritDoc}
     */
    public Map<String, String> getHTTPHeaders(){

        // A new map is built on each call, so callers may add entries to it, as
        // getRestRequestObject does.
        Map<String, String> headers = new HashMap<>();
        SSOAuthToken ssoToken = service.getToken();
        // With no token the map comes back empty, so the request is sent without an Authorization
        // header and only an error is logged.
        if(ssoToken != null)
        {
            headers.put("Authorization", ssoToken.getAuthHeaderValue());
            headers.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(TokenExchangeAuthorization.class.getSimpleName()));
        }
        else {
            Logger.error(TAG, "Authorization module is not yet initialized");
        }

        return headers;
    }

    public User getCurrentUser()
    {
        // Always null here; fetchCurrentUser obtains the user from the server instead.
        return null;
    }

    public boolean isAuthorized(){
        // A missing service counts as authorized; otherwise the service decides.
        return service == null ? true : service.isAuthorized();
    }

    public void fetchCurrentUser(final UserRegistrationCallback callback){
        if(callback == null) throw new IllegalArgumentException("Callback cannot be null.");

        // When offline, no request is made and the callback gets an error with a null user.
        if(NetworkHelper.getInstance().isNetworkReachable())
        {
            mClient = new RestClient();

            Map<String, String> header = getHTTPHeaders();
            RestRequest request = new RestRequest(getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.GET);
            request.addHeaders(header);
            request.setAsync(true, getRestCallback(callback));
            // Timeouts are read from the config at send time, so earlier setNetwork...Timeout
            // calls apply.
            request.setConnectionTimeout(tokenExchangeConfig.getConnectionTimeout());
            request.setSocketTimeout(tokenExchangeConfig.getSocketTimeOut());
            mClient.executeRequest(request);
        }
        else
        {
            Logger.debug(TAG, "User is offline");
            callback.onComplete(new ServiceProxyException("User is offline"), null);
        }

    }

    private String getUrl()
    {
        return tokenExchangeConfig.getBaseConfig().getUrl();
    }

    private RestClientCallback getRestCallback(final UserRegistrationCallback callback)
    {
        RestClientCallback restCallback = new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse response, Exception ex) {
                // The response is used before ex is checked, so this relies on a non-null response
                // in both outcomes.
                Logger.debug(TAG, response.getResponseString());

                if(ex == null)
                {
                    callback.onComplete(null, User.jsonToObject(response.getResponseString()));
                }
                else
                {
                    // On failure, a JSON error body is logged with its HTTP status and its
                    // "o:ecid" field. If that field is absent, getString throws a JSONException,
                    // which is caught and logged, so the callback is still reached.
                    if(User.isJSONCompatible(response.getResponseString()))
                    {
                        //If string is compatible with JSON object then extract the parameters from JSON and log for debug
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response.getResponseString());
                            Logger.error(TAG, "HTTP Response code: "+response.getHttpStatus());
                            Logger.error(TAG, jsonObject.toString());
                            Logger.error(TAG, "ECID: "+jsonObject.getString("o:ecid"));
                        }
                        catch (JSONException ee)
                        {
                            Logger.error(TAG, ee.getMessage());
                        }
                    }
                    // The failure path still passes along a User parsed from the error body, next
                    // to the wrapped exception.
                    callback.onComplete(new ServiceProxyException(ex), User.jsonToObject(response.getResponseString()));
                }
            }
        };
        return restCallback;
    }

    public void setAuthType(AuthType oAuthType)
    {
        // Stored as the enum's string form.
        tokenExchangeConfig.setAuthType(oAuthType.toString());
    }

    public void setNetworkConnectionTimeout(int networkConnectionTimeout) {
        tokenExchangeConfig.setConnectionTimeout(networkConnectionTimeout);
    }

    public void setNetworkSocketTimeout(int networkSocketTimeout) {
        tokenExchangeConfig.setSocketTimeOut(networkSocketTimeout);
    }

    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack, JSONObject data, String functionName, RestClient.HttpMethod httpMethod) {

        // -1 for both timeouts selects the config's defaults in getRestRequestObject.
        RestRequest request = getRestRequestObject(functionName, data, httpMethod, -1, -1);
        request.setAsync(true, genericCustomCodeClientCallBack);
        // With HTTP logging on, the URI, method, params and JSON body are logged before sending;
        // an IOException while reading the body is only printed and does not stop the send.
        if (Logger.isHTTTPLogEnabled()) {
            Logger.info(TAG, request.getUri());
            Logger.info(TAG, request.getMethod().toString());
            Logger.info(TAG, request.getParamsMap().toString());
            if (request.getEntity() != null)
                try {
                    Logger.info(TAG, EntityUtils.toString(request.getEntity()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        mClient.executeRequest(request);

    }

    /**
     * Both timeouts -1 fall back to the config; any other pair is used as given, e.g. 5000 and -1
     * sets connection 5000 and socket -1.
     */
    public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack genericCustomCodeClientCallBack, JSONObject data, String functionName, RestClient.HttpMethod httpMethod, int connectionTimeout, int socketTimeout) {

        RestRequest request = getRestRequestObject(functionName, data, httpMethod, connectionTimeout, socketTimeout);
        request.setAsync(true, genericCustomCodeClientCallBack);
        mClient.executeRequest(request);

    }

    private RestRequest getRestRequestObject(String functionName, JSONObject data, RestClient.HttpMethod httpMethod, int connectionTimeout, int socketTimeout) {

        // Replaced here so the caller's mClient.executeRequest uses this fresh client.
        mClient = new RestClient();

        StringEntity input = null;
        Map<String, String> header = getHTTPHeaders();
        // Uses the same key as the tracking header from getHTTPHeaders, so the custom code value
        // replaces it. It is added even when there is no token and no Authorization header.
        header.put(ModuleList.getKey(), ModuleList.getTrackHeaderValue(GenericCustomCodeClientCallBack.class.getSimpleName()));

        StringBuffer uri = new StringBuffer();
        // functionName is appended as-is, e.g. "orders" gives <config url>/mobile/custom/orders.
        uri.append(tokenExchangeConfig.getUrl() + "/mobile/custom/");
        uri.append(functionName);

        //Construct StringEntity only for non GET requests
        if (!httpMethod.name().equals(RestClient.HttpMethod.GET.name())) {
            try {
                input = new StringEntity(data.toString(), "UTF-8");
                input.setContentType(new BasicHeader("Content-Type", "application/json"));
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, input stays null and the request is sent with no body.
                e.printStackTrace();
            }
        }
        RestRequest request = new RestRequest(uri.toString(), httpMethod);
        request.addHeaders(header);
        if (input != null) {
            request.setEntity(input);
        }
        //if both the socket and connection timeout are not custom defined, go for default values.
        if (socketTimeout == -1 && connectionTimeout == -1) {
            request.setConnectionTimeout(tokenExchangeConfig.getConnectionTimeout());
            request.setSocketTimeout(tokenExchangeConfig.getSocketTimeOut());
        } else {
            request.setConnectionTimeout(connectionTimeout);
            request.setSocketTimeout(socketTimeout);
        }

        return request;
    }

    public List getTestUsers(){
        // Returned straight from the config as a raw List.
        return tokenExchangeConfig.getTestUserList();
    }

    public List getTestUserPasswords(){
        // Listed by the config alongside getTestUsers.
        return tokenExchangeConfig.getTestUserPasswordList();

    };

    @Override
    public void updateUser(UserRegistrationCallback callback, Map<String, Object> userInfo){
        // Unsupported by this agent: reported through the callback with a null user, or only
        // logged if the callback is null.
        String msg = "This method cannot go with TokenAuth Authorization";
        Logger.error(TAG, msg);
        if(callback != null){
            callback.onComplete(new ServiceProxyException(msg), null);
        }
    }

    /**
     * @return Access token as String, if available. Otherwise returns null
     */
    @Override
    public String getAccessToken() {
        // Null-safe: either a missing service or a missing token gives null rather than an
        // exception.
        if ((service == null) || (service.getToken() == null)) return null;
        return service.getToken().getToken();
    }

    @Override
    public boolean loadSSOTokenExchange(Context context){
        // The boolean comes straight from the service.
        return service.loadSSOTokenExchange(context);
    }

    @Override
    public boolean clearSSOTokenExchange(Context context){
        // The boolean comes straight from the service.
        return service.clearSSOTokenExchange(context);
    }
}
