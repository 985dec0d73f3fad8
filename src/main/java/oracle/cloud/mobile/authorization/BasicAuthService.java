/*
 * Authorizes a user with HTTP Basic authentication by driving an OMMobileSecurityService through a
 * state machine in actOnState. authorize builds the security service from a config map and then
 * dispatches on serviceState: PRE_SETUP runs setup, SETUP_DONE authenticates, AUTH_DONE saves the
 * user, EXCEPTION reports the error, and LOGOUT_DONE clears the session. The requestActive flag
 * allows only one request at a time; it is set in authorize and cleared when a request finishes.
 * getOfflineAuthEnabled picks between online and offline mode in three places: the connectivity
 * settings, how credentials are saved and the flag passed on logout.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.configuration.OMConnectivityMode;
import oracle.idm.mobile.credentialstore.OMCredential;
import oracle.idm.mobile.credentialstore.OMCredentialStore;
import oracle.idm.mobile.crypto.CryptoScheme;

import org.apache.http.util.EntityUtils;

/**
 * Authorization service responsible for managing
 * user credentials in online, and offline modes
 *
 */
class BasicAuthService extends BaseAuthService {
    /**
     * Log tag for some messages only; many calls below log under the literal tags "OAuthService"
     * or "BasicAuthorization" instead.
     */
    private static final String TAG = "ConcreteBasicAuthService";

    /**
     * Header name under which the backend id is added to the custom headers that the security
     * service sends on logout.
     */
    private static final String BACKEND_ID = "Oracle-Mobile-Backend-Id";

    /**
     * This one callback instance is passed to every OMMobileSecurityService that authorize
     * creates.
     */
    private MSSCallback mssCallback = new MSSCallback();

    /**
     * Only a weak reference is kept, so holding the service does not keep an Activity alive. It
     * stays null until the first authorize call.
     */
    private WeakReference<Context> mContext = null;
    /**
     * If set, this view is hidden in the EXCEPTION state so the error shown to the user is not
     * covered.
     */
    private View authView = null;
    private MobileBackend mBackend;


    /**
     * Validation is deferred: a null config is only rejected by validate() on the first authorize
     * call.
     */
    public BasicAuthService(BasicAuthConfig config, MobileBackend backend) {
        mAuthConfig = config;
        mBackend = backend;
    }

    /**
     * The only check is that a config exists. isValid is set so that later authorize calls skip
     * this step.
     */
    protected void validate() {
        Logger.debug(TAG, ".validate()");
        String error = null;

        // Error Checking
        if (null == mAuthConfig) {
            error = "BasicAuth Request is null";
        }

        if (null != error) {
            throw new IllegalArgumentException(error);
        }

        isValid = true;
    }

    @Override
    public void authorize(Context context, AuthorizationCallback callback) throws IllegalArgumentException {
        Logger.debug(TAG, ".authorize()");

        // A second authorize while one is running gets an error through its own callback, and the
        // running request is left as it is.
        if (requestActive) {
            Logger.error(TAG, "A request is already active on this object");
            callback.onCompletion(new ServiceProxyException("Already an BasicAuth request is active"));
            return;
        }

        // For a null config this throws IllegalArgumentException out of authorize, before
        // requestActive is set, so the service is not left blocked.
        if (false == isValid) {
            validate();
        }

        // Only a weak reference to the context is kept, so the no-context authorize() overload
        // works only while that context is still reachable; otherwise, or before any context was
        // given, null is passed to the security service.
        mContext = new WeakReference<Context>(context);
        // requestActive and the callback are set before the service is built, so a construction
        // failure can still be reported through mAuthCallback in the EXCEPTION state.
        requestActive = true;
        mAuthCallback = callback;
        Map<String, Object> configMap = getConfigMap();
        try {
            // If construction throws, the EXCEPTION state reports the error through the callback.
            mss = new OMMobileSecurityService(context, configMap, mssCallback);
        } catch (OMMobileSecurityException e) {
            e.printStackTrace();
            exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
            serviceState = ServiceState.EXCEPTION;
        }
        // After a construction failure, this call lands in EXCEPTION. Otherwise it acts on
        // whatever serviceState currently holds.
        actOnState();
    }


    @Override
    public void authorize(AuthorizationCallback callback) {
        // Passes null if no context was ever given or if the earlier context has been garbage
        // collected.
        authorize(mContext == null ? null : mContext.get(), callback);
    }


    /**
     * Does nothing: this Basic-auth service has no SSO flow.
     */
    @Override
    public void authorizeSSO(Activity activity, boolean shouldResetCookie) {
    }

    @Override
    public OMMobileSecurityService.AuthServerType getAuthType() {
        return OMMobileSecurityService.AuthServerType.HTTPBasicAuth;
    }


    /**
     * Internal routine to act on internal state
     */
    @Override
    protected void actOnState() {
        /** OAuth requires the ability to transition, and go back and forth from UI and Non-UI (async)
         *  So, this is all encapsulated in this one method through a State Machine */
        switch (serviceState) {
            // Only starts setup. Moving on to SETUP_DONE is not done in this method.
            case PRE_SETUP:
                Logger.debug("OAuthService", "UnanonymousBasicAuthService.actOnState(): PRE_SETUP");
                mss.setup();
                break;
            case SETUP_DONE:
                Logger.debug("OAuthService", "UnanonymousBasicAuthService.actOnState(): SETUP_DONE");
                try {
                    // If authentication throws, the error is wrapped and actOnState is called
                    // again, which reports it through the EXCEPTION branch before this case
                    // breaks.
                    mss.authenticate();

                } catch (OMMobileSecurityException e) {
                    Logger.error("OAuthService", e.getLocalizedMessage(), e);
                    exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
                    serviceState = ServiceState.EXCEPTION;
                    actOnState();
                }
                break;
            case AUTH_DONE:
                Logger.debug("OAuthService", "UnanonymousBasicAuthService.actOnState(): AUTH_DONE");
                // Additional processing and saving of authorized state
                if (authContext != null) {

                    Logger.debug("OAuthService", "Basic Authentication completed Successfully.");
                    // Online mode copies the username and password from the config into mUser.
                    // Offline mode reads them from the credential store using authContext.
                    if (!getConfig().getOfflineAuthEnabled())
                        saveCredentials(mAuthConfig);
                    else
                        saveStoredCredentials();
                    // set password and user name fields in mAuthconfig to null
                    mAuthConfig.setPassword(null);
                    mAuthConfig.setUsername(null);
                    authorized = true;
                }
                requestActive = false;
                break;
            case EXCEPTION:
                Logger.error("OAuthService", "UnanonymousBasicAuthService.actOnState(): EXCEPTION", exception);
                // The callback is called before the view is hidden and before requestActive is
                // cleared.
                mAuthCallback.onCompletion(exception);

                // Make sure we hide the login UI so the user can see the error message that will
                // be published.
                if (authView != null) {
                    authView.setVisibility(View.GONE);
                }

                requestActive = false;
                break;
            case LOGOUT_DONE:
                Logger.debug("OAuthService", "UnanonymousBasicAuthService.actOnState(): LOGOUT_DONE");

                // Clears all session state so a new authorize can start, then reports success with
                // a null error.
                this.authorized = false;
                this.requestActive = false;
                this.authContext = null;
                this.mAuthCallback.onCompletion(null);
                break;

            default:
                break;
        }
    }

    @Override
    public void logout(AuthorizationCallback callback) {
        // Unlike authorize, a null callback is rejected at once, because the result can only be
        // delivered asynchronously.
        if (null == callback) {
            throw new IllegalArgumentException("Callback cannot be null for an Async Request");
        }

        // Without an authContext there is no session to end, so the call fails at once and mss is
        // never touched.
        if (authContext == null) {
            callback.onCompletion(new ServiceProxyException("User is not logged in"));
            return;
        }

        // The pending request keeps its callback; only this logout's callback gets the rejection.
        if (requestActive) {
            Logger.error("OAuthService", "A request is already active on this object");
            callback.onCompletion(new ServiceProxyException("Already a Basic Auth request is active"));
            return;
        }
        // Later completion or error reports for this logout go to this callback.
        mAuthCallback = callback;

        // The flag passed to mss.logout is true only in online mode. requestActive is not set
        // here.
        if (getConfig().getOfflineAuthEnabled())
            mss.logout(false);
        else
            mss.logout(true);
        // The local user is cleared at once, without waiting for the logout to finish.
        mUser = null;
        mUserExternal = null;
        authorized = false;
    }

    /**
     * Sends an asynchronous GET to the configured logout URL. Only a response below 300 clears
     * requestActive, the stored credentials and authContext.
     */
    private void doCustomLogout() {

        RestClient restClient = new RestClient();

        //
        // add additional headers which are need on for logout URL.
        //
        Map<String, String> diagnosticHeaderMap = mBackend.getDiagnostics().getHTTPHeaders();
        Map<String, String> authHeaderMap = mBackend.getAuthorization().getHTTPHeaders();

        // Headers are merged in a fixed order, so later entries overwrite earlier ones. Auth
        // headers beat diagnostic headers, and both beat Content-Type and the app key if a name is
        // the same.
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "Application/JSON");
        headerMap.put("Oracle-Mobile-Application-Key", mBackend.getConfig().getAppKey());

        for (String headerName : diagnosticHeaderMap.keySet()) {
            headerMap.put(headerName, diagnosticHeaderMap.get(headerName));
        }

        for (String headerName : authHeaderMap.keySet()) {
            headerMap.put(headerName, authHeaderMap.get(headerName));
        }

        RestRequest restRequest = new RestRequest(((BasicAuthConfig) mAuthConfig).getLogoutURL(), RestClient.HttpMethod.GET);
        restRequest.addHeaders(headerMap);
        restRequest.setAsync(true, new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse restResponse, Exception exception) {
                Logger.debug(TAG, "onRequest complete");
                if (Logger.isHTTTPLogEnabled()) {
                    Logger.info(TAG, restResponse.getResponseString());
                    Logger.info(TAG, restResponse.getHttpStatus() + "");
                }
                if (exception != null) {
                    Logger.error("BasicAuthorization", "Authentication logout error: " + exception.getMessage());
                    mAuthCallback.onCompletion(new ServiceProxyException(exception));
                } else {
                    int statusCode = restResponse.getHttpStatus();
                    // Any status of 300 or above counts as a failure. For example, 204 succeeds
                    // while a 302 redirect fails.
                    if (statusCode >= 300) {
                        Logger.error("BasicAuthorization", "Logout returned status code: " + statusCode);
                        mAuthCallback.onCompletion(new ServiceProxyException("Logout returned status code: " + statusCode));
                    } else {

                        // Logout Successful
                        Logger.debug("OAuthService", "UnanonymousBasicAuthService: LOGOUT_DONE");

                        requestActive = false;
                        // Stored credentials are deleted before authContext is cleared, because
                        // deleteStoredCredentials() needs authContext to look up the offline key.
                        deleteStoredCredentials();
                        authContext = null;
                        mAuthCallback.onCompletion(null);
                    }
                }
            }
        });

        // The request is logged before it is sent, and only when HTTP logging is on. Failure to
        // read the request body is ignored.
        if (Logger.isHTTTPLogEnabled()) {
            Logger.info(TAG, restRequest.getUri());
            Logger.info(TAG, restRequest.getMethod().toString());
            Logger.info(TAG, restRequest.getHeaderMap().toString());
            Logger.info(TAG, restRequest.getParamsMap().toString());
            if (null != restRequest.getEntity()) {
                try {
                    Logger.info(TAG, EntityUtils.toString(restRequest.getEntity()));
                } catch (IOException e) {
                    // There was a problem with the data in the request and it could not be parsed. This is just logging so
                    // it does not need to halt execution.
                    e.printStackTrace();
                }
            }
        }

        restClient.executeRequest(restRequest);
    }


    /**
     * Builds the same merged headers as doCustomLogout, but skips null header maps and null header
     * names.
     */
    private Map<String, String> getLogOutHeaders() {

        Map<String, String> diagnosticHeaderMap = mBackend.getDiagnostics().getHTTPHeaders();
        Map<String, String> authHeaderMap = mBackend.getAuthorization().getHTTPHeaders();

        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "Application/JSON");
        headerMap.put("Oracle-Mobile-Application-Key", mBackend.getConfig().getAppKey());
        if (null != diagnosticHeaderMap) {
            for (String headerName : diagnosticHeaderMap.keySet()) {
                if (headerName != null) {
                    headerMap.put(headerName, diagnosticHeaderMap.get(headerName));
                }
            }
        }

        if (null != authHeaderMap) {
            for (String headerName : authHeaderMap.keySet()) {
                if (headerName != null) {
                    headerMap.put(headerName, authHeaderMap.get(headerName));
                }
            }
        }
        return headerMap;
    }

    @Override
    public BasicAuthConfig getConfig() {
        return (BasicAuthConfig) mAuthConfig;
    }

    /**
     * Builds the settings map given to OMMobileSecurityService. The keys are names that library
     * reads.
     */
    private Map<String, Object> getConfigMap() {
        Map<String, Object> configMap = new HashMap<String, Object>();
        configMap.put("ApplicationName", "MCSApp");
        configMap.put("AuthKey", "MCS");
        configMap.put("AuthServerType", OMMobileSecurityService.AuthServerType.HTTPBasicAuth);
        configMap.put("LoginURL", getConfig().getLoginURL());
        configMap.put("LogoutURL", getConfig().getLogoutURL());
        configMap.put("SessionTimeOutValue", 0);
        // Offline mode adds OFFLINE connectivity, allows offline authentication and sends the
        // Authorization header on logout. Online mode sets only ONLINE connectivity.
        if (getConfig().getOfflineAuthEnabled()) {
            configMap.put("ConnectivityMode", OMConnectivityMode.OFFLINE);
            configMap.put("OfflineAuthAllowed", true);
            configMap.put("SendAuthorizationHeaderInLogout", true);
        } else {
            configMap.put("ConnectivityMode", OMConnectivityMode.ONLINE);
        }
        configMap.put("CryptoScheme", CryptoScheme.AES);
        configMap.put("SendCustomAuthHeadersInLogout", true);
        //adding mbe specific logout headers.
        Map<String, String> logoutHeaders = getLogOutHeaders();
        logoutHeaders.put(BACKEND_ID, getConfig().getBackendId());
        configMap.put("CustomAuthHeaders", logoutHeaders);
        return configMap;
    }

    public void saveCredentials(BaseAuthConfig config) {
        // This is true when mUser is null or is missing its username or password. A complete mUser
        // is kept; for example, one with a username but a null password is replaced.
        if ((mUser == null) || (mUser != null  && ((mUser.getUsername() == null || mUser.getPassword() == null)))) {
            // If config is null and mUser is incomplete, mUser is left as it is and the details
            // lookup below still runs with it.
            if(config != null){
                Logger.debug(TAG, "offline login is disabled. Populating mUser object from base config values.");
                mUser = new User(config.getUsername(), config.getPassword(), new HashMap<String, Object>());
            }
            else{
                Logger.debug(TAG, "offline login is enabled. Populated mUser object from offline credentials store.");
            }
        }
        // Runs on every call. It asks the users/~ endpoint under the config URL for the current
        // user's details, and the results go to userRegistrationCallback.
        new PopulateUserDetails(mUser, mAuthConfig.getUrl() + "/mobile/platform/users/~", getConfig().getBackendId(),
                userRegistrationCallback, getConfig().getAuthType(), null);
    }

    /**
     * Works only while authContext and mss exist. Otherwise it does nothing, and no details lookup
     * runs either.
     */
    public void saveStoredCredentials() {
        if (authContext != null && mss != null) {

            String credentialKey = authContext.getOfflineCredentialKey();

            // gets the offline credential object using the key

            OMCredentialStore oms = mss.getCredentialStoreService();

            // The offline credential key comes from the current authContext. If nothing is stored
            // under it, mUser keeps its old value.
            OMCredential omc = oms.getCredential(credentialKey);

            if (omc != null) {
                mss.getMobileSecurityConfig();
                String userName = omc.getUserName();

                // The username comes from the credential store, but the password comes from the
                // credential map in authContext.
                Map map = authContext.getCredentialInformation(new String[]{"credentials"});
                String password = (String) map.get("javax.xml.ws.security.auth.password");
                mUser = new User(userName, password, new HashMap<String, Object>());
            }
            // This lookup runs even when no stored credential was found. In that case it uses
            // whatever mUser already holds.
            new PopulateUserDetails(mUser, mAuthConfig.getUrl() + "/mobile/platform/users/~", getConfig().getBackendId(),
                    userRegistrationCallback, getConfig().getAuthType(), null);

        }
    }


    /**
     * Needs authContext to find the key, so callers must run it before clearing authContext. mUser
     * is cleared only when a stored entry existed.
     */
    public void deleteStoredCredentials() {
        if (authContext != null && mss != null) {

            String credentialKey = authContext.getOfflineCredentialKey();

            // gets the offline credential object using the key

            OMCredentialStore oms = mss.getCredentialStoreService();

            OMCredential omc = oms.getCredential(credentialKey);

            if (omc != null) {
                oms.deleteCredential(credentialKey);
                mUser = null;
            }
        }
    }

    /**
     * Returns false without mss or authContext. Otherwise, if mUser is incomplete, it reloads
     * mUser from the credential store once and checks again. That reload also starts a
     * user-details request.
     */
    public boolean isBasicAuthCredentialValid() {
        boolean isHaveValidUser = true;

        if (mss == null || authContext == null)
            isHaveValidUser = false;
        else {

            isHaveValidUser = mUser != null && mUser.getUsername() != null && mUser.getPassword() != null;
            if (!isHaveValidUser) {
                saveStoredCredentials();
                isHaveValidUser = mUser != null && mUser.getUsername() != null && mUser.getPassword() != null;
            }
        }

        if (isHaveValidUser)
            Logger.debug("OAuthService", "Basic Auth Credentials are valid");
        else
            Logger.debug("OAuthService", "Basic Auth Credentials are not valid, please re-authenticate");

        return isHaveValidUser;
    }
}
