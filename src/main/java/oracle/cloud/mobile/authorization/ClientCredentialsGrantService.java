package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.network.NetworkHelper;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMToken;
import oracle.idm.mobile.configuration.OAuthAuthorizationGrantType;

/**
 * Service to handle the OAuth process Only the Client Credential Grant OAuth
 * type is supported by this service.
 */
class ClientCredentialsGrantService extends BaseAuthService {

    /**
     * Fixed to the client-credentials grant: only the app's client id and secret are sent, never a
     * user's credentials.
     */
    private static final OAuthAuthorizationGrantType grantType = OAuthAuthorizationGrantType.CLIENT_CREDENTIALS;

    private MSSCallback mssCallback = new MSSCallback();

    private Set<String> scopeSet = null;
    private Context mContext;
    private View authView = null;

    public ClientCredentialsGrantService(OAuthConfig config) {
        super();
        this.oAuthConfig = config;
    }

    @Override
    public void authorize(AuthorizationCallback authorizationCallback) {
        // This uses the context saved by an earlier authorize call. Before any such call it is
        // null, and the request fails with "Context passed is null".
        authorize(mContext, authorizationCallback);
    }

    @Override
    public void authorizeSSO(Activity context, boolean clearCookies) {

    }

    @Override
    public OMMobileSecurityService.AuthServerType getAuthType() {

        return OMMobileSecurityService.AuthServerType.OAuth20;
    }

    /**
     * Used internally to validate the OAuthRequest object to make sure all the
     * needed fields are provided.
     */
    protected void validate() {

        Logger.debug("OAuthService","ClientCredentialsGrantService.validate()");

        String errorStr = null;

        if (this.oAuthConfig == null) {
            errorStr = "OAuth Request is null";
        }
        // This is APP credentials check
        else if (oAuthConfig.getClientId() == null || oAuthConfig.getClientSecret() == null ||
                (!URLUtil.isValidUrl(oAuthConfig.getTokenEndPoint())))
            errorStr = "One or more fields are missing or invalid: Please check Client ID, Client Secret, Username, Password and Token End Point";

        if (errorStr != null)
            throw new IllegalArgumentException(errorStr);

        this.isValid = true;
    }

    /**
     * Authorize the user in an Asynchronous request, based on the oAuthCallback
     * object to accept or reject authentication.
     *
     * @param context
     * @param oauthCallback
     */
    @Override
    public void authorize(Context context, AuthorizationCallback oauthCallback) {
        Logger.debug("OAuthService","ClientCredentialsGrantService.authorize()");

        // This offline shortcut runs before the null-callback and context checks, so a null
        // callback here throws NullPointerException. It marks the service authorized without
        // obtaining any token. After logout there is no config, and validate reports that.
        if(oAuthConfig != null && oAuthConfig.getOfflineAuthEnabled() && !NetworkHelper.getInstance().isHostReachable()){
            Logger.debug("OAuthService","host is not reachable. allowing user to pass authorization for now. user will be authenticated later.");
            oauthCallback.onCompletion(null);
            mContext = context;
            authorized = true;
            return;
        }

        // Check if callback is not null for an Asynchronous request
        if (oauthCallback == null) {
            Logger.error("OAuthService"," Callback cannot be null for an Async Request");
            throw new IllegalArgumentException(
                    " Callback cannot be null for an Async Request");
        }
        // Check if callBack is already in use by other request
        if (requestActive) {
            Logger.error("OAuthService", "A request is already active on this object");
            oauthCallback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
            return;
        }

        // Context for MSS activity to happen, cannot be null
        if (context == null) {
            Logger.error("OAuthService", "Context passed is null");
            oauthCallback.onCompletion(new ServiceProxyException("Context passed is null"));
            return;
        }

        // Check if the request is properly instantiated
        if (!isValid)
            validate();

        // Save the context
        mContext = context;
        // The flag is set before the security service is created so that overlapping calls are
        // rejected from this point on.
        requestActive = true;
        mAuthCallback = oauthCallback;

        // Get the MobileSecurity configuration Map
        Map<String, Object> config = getConfigMap();
        // Each request sets up a new security service, so the state machine starts over. If
        // construction throws, the EXCEPTION state reports the error through the callback.
        serviceState = ServiceState.PRE_SETUP;
        try {
            mss = new OMMobileSecurityService(context, config, mssCallback);
            mss.getMobileSecurityConfig().getCustomAuthHeaders().put(mss.getMobileSecurityConfig().getIdentityDomainHeaderName(), oAuthConfig.getIdentityDomain());
        } catch (OMMobileSecurityException e) {
            e.printStackTrace();
            exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
            serviceState = ServiceState.EXCEPTION;
        }


        // Get the state and act on it
        actOnState();
    }

    @Override
    protected void actOnState() {
        // TOKEN_RECEIVED has no case: authorize starts each request again from PRE_SETUP.
        switch (serviceState) {
            case PRE_SETUP:
                Logger.debug("OAuthService", "ClientCredentialsGrantService.actOnState(): PRE_SETUP");
                mss.setup();
                break;
            case SETUP_DONE:
                Logger.debug("OAuthService", "ClientCredentialsGrantService.actOnState(): SETUP_DONE");
                try {
                    mss.authenticate();
                } catch (OMMobileSecurityException e) {
                    Logger.error("OAuthService",e.getLocalizedMessage(), e);
                    // Integer.parseInt throws NumberFormatException when the error code is not
                    // numeric, and that exception escapes this method.
                    exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
                    serviceState = ServiceState.EXCEPTION;
                    actOnState();
                }
                break;
            case AUTH_DONE:
                Logger.debug("OAuthService", "ClientCredentialsGrantService.actOnState(): AUTH_DONE");
                if(authContext!=null) {
                    List<OMToken> tokens = authContext.getTokens(null);
                    for(OMToken token: tokens) {
                        Logger.debug("OAuthService", "name: " + token.getName());
                    }
                }
                if(authView != null) {
                    authView.setVisibility(View.GONE);
                }
                authorized = true;
                // scopeSet is never assigned in this class, so the token is always built with null
                // scopes.
                mcsoAuthToken = new MCSOAuthToken(authContext, scopeSet);
                if (mcsoAuthToken.getAccessToken() != null) {
                    serviceState = ServiceState.TOKEN_RECEIVED;
                    requestActive = false;
                    mAuthCallback.onCompletion(null);
                } else {
                    exception = new ServiceProxyException("Authentication Successful, but could not get the access token.");
                    serviceState = ServiceState.EXCEPTION;
                    // authorized was set true just above and is reset here, so a missing access
                    // token never leaves the service authorized.
                    authorized = false;
                    actOnState();
                }
                break;
            case EXCEPTION:
                Logger.error("OAuthService","ClientCredentialsGrantService.actOnState(): EXCEPTION", exception);
                if(authView != null) {
                    authView.setVisibility(View.GONE);
                }
                requestActive = false;
                mAuthCallback.onCompletion(exception);
                break;
            case LOGOUT_DONE:
                Logger.debug("OAuthService","ClientCredentialsGrantService.actOnState(): LOGOUT_DONE");

                authorized = false;
                requestActive = false;
                mAuthCallback.onCompletion(null);
                break;

        }
    }

    /**
     * Build the configuration map to feed into MSS
     */
    private Map<String, Object> getConfigMap() {
        Map<String, Object> config = new HashMap<String, Object>();

        config.put("ApplicationName", this.getClass().getCanonicalName());
        config.put("AuthServerType", getAuthType());
        config.put("OAuthAuthorizationGrantType", grantType);
        config.put("OAuthClientID", oAuthConfig.getClientId());
        // Only one login attempt is allowed per authentication.
        config.put("MaxLoginAttempts", 1);
        config.put("OAuthClientSecret", oAuthConfig.getClientSecret());
        config.put("OAuthTokenEndpoint", oAuthConfig.getTokenEndPoint());

        if(oAuthConfig.getIdentityDomain() != null) {
            config.put("identityDomain", oAuthConfig.getIdentityDomain());
            // The identity domain is sent in a header only when one is configured; authorize also
            // puts it into the custom headers unconditionally.
            config.put("IdentityDomainNameInHeader", true);
        }

        return config;
    }

    /**
     * Logs out the user
     */
    @Override
    public void logout(AuthorizationCallback authorizationCallback) {
        //Check if callback is not null for an Asynchronous request
        if (authorizationCallback == null) {
            throw new IllegalArgumentException("Callback cannot be null for an Async Request");
        }

        //Check if callBack is already in use by other request
        if (requestActive) {
            Logger.error("OAuthService", "A request is already active on this object");
            authorizationCallback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
            return;
        }

        this.mAuthCallback = authorizationCallback;

        // When a security service exists, the callback is not called here; completion is left to
        // the LOGOUT_DONE branch of actOnState.
        if(mss != null)
            mss.logout(true);

        // After logout oAuthConfig is null, so a later authorize on this instance fails validation
        // with IllegalArgumentException.
        this.oAuthConfig = null;
        isValid = false;
        authorized = false;

        // Without a security service there is nothing to log out, so the callback completes right
        // away.
        if(mss == null)
            mAuthCallback.onCompletion(null);
    }

    private String getToken(){
        if(mcsoAuthToken != null){
            return mcsoAuthToken.getAccessToken();
        }
        return null;
    }
}
