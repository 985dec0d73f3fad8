package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.URLUtil;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.network.NetworkHelper;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.OMToken;
import oracle.idm.mobile.callback.OMAuthenticationContextCallback;
import oracle.idm.mobile.configuration.OAuthAuthorizationGrantType;
import oracle.idm.mobile.configuration.OMConnectivityMode;
import oracle.idm.mobile.credentialstore.OMCredential;
import oracle.idm.mobile.credentialstore.OMCredentialStore;
import oracle.idm.mobile.crypto.CryptoScheme;

/**
 * This class is the interface for apps to interface with the functions related to OAuth2 Authorization in ResourceOwnerGrant flow.
 * 
 * This class is not exposed outside of the implementation.
 * 
 */
class ResourceOwnerCredentialsGrantService extends BaseAuthService {

	/**
	 * This service always uses the resource owner grant, whatever the configured grant type value.
	 */
	private static final OAuthAuthorizationGrantType grantType = OAuthAuthorizationGrantType.RESOURCE_OWNER;

	private static final String TAG = "ResourceOwnerGrantService";

	/** Callback used by MSS internally */
	private MSSCallback mssCallback = new MSSCallback();

	private Set<String> mScopeSet = null;
	private WeakReference<Context> mContext = null;
	private View mAuthView = null;

	/** Callback notified by MSS about authentication context timeouts */
	private OMAuthenticationContextCallbackImpl mAuthContextCallback = new OMAuthenticationContextCallbackImpl();

	/**********************************************************************************************
	 * Constructor
	 **********************************************************************************************/

	public ResourceOwnerCredentialsGrantService(OAuthConfig oAuthConfig) {
		this.oAuthConfig = oAuthConfig;
	}

	/**********************************************************************************************
	 * Private Methods
	 **********************************************************************************************/

	/**
	 * Returns the config map to be passed to MSS depending upon the callback and grant type.
	 * 
	 * @return
	 */
	private Map<String, Object> getConfigMap() {

		Map<String, Object> configMap = new HashMap<String, Object>();
		configMap.put("AuthServerType", OMMobileSecurityService.AuthServerType.OAuth20);
		try {
			// A malformed endpoint is skipped silently and no token endpoint is put in the map;
			// validate checks the URL first.
			configMap.put("OAuthTokenEndpoint", new URL(oAuthConfig.getTokenEndPoint()));
		} catch (Exception e) {
		}
		configMap.put("OAuthAuthorizationGrantType", grantType);
		configMap.put("ApplicationName", "MCSApp");
		// Offline auth switches the connectivity mode to AUTO so stored credentials can be used
		// without a network.
		if (oAuthConfig.getOfflineAuthEnabled()) {
			configMap.put("OfflineAuthAllowed", true);
			configMap.put("ConnectivityMode", OMConnectivityMode.AUTO);
		} else {
			configMap.put("OfflineAuthAllowed", false);
			configMap.put("ConnectivityMode", OMConnectivityMode.ONLINE);
		}
		configMap.put("AuthKey", "MCSApp");
		// Allows only one login attempt per authenticate call.
		configMap.put("MaxLoginAttempts", 1);
		configMap.put("CryptoScheme", CryptoScheme.AES);
		// The domain is only sent, in the header, when one was configured.
		if (oAuthConfig.getIdentityDomain() != null) {
			configMap.put("identityDomain", oAuthConfig.getIdentityDomain());
			configMap.put("IdentityDomainNameInHeader", true);
		}

		configMap.put("OAuthClientID", oAuthConfig.getClientId());
		configMap.put("OAuthClientSecret", oAuthConfig.getClientSecret());

		return configMap;
	}

	/**********************************************************************************************
	 * Public API
	 **********************************************************************************************/
	/**
	 * Validates the properties and prepares any data needed before data
	 */
	@Override
	protected void validate() {

		Logger.debug(TAG, "ResourceOwnerGrantService.validate()");

		String validationMessage = null;
		if (oAuthConfig == null) {
			validationMessage = "OAuth Request is null";
		} else if (oAuthConfig.getClientId() == null || oAuthConfig.getClientSecret() == null
				|| !URLUtil.isValidUrl(oAuthConfig.getTokenEndPoint())) {
			validationMessage = "One or more fields are missing or invalid: Please check Client ID, Client Secret, Username, Password and Token End Point";
		}
		if (validationMessage != null) {
			throw new IllegalArgumentException(validationMessage);
		}
		isValid = true;
	}

	/**
	 * Authorize user using the scope pass in config
	 * 
	 * @param callback
	 */
	@Override
	public void authorize(AuthorizationCallback callback) {

		// Uses the context from the last authorize call; before any call, or once the referent has
		// been collected, the request fails with "Context passed is null".
		authorize(mContext == null ? null : mContext.get(), callback);
	}

	/**
	 * Not applicable in this case.
	 */
	@Override
	public void authorizeSSO(Activity activity, boolean clearCookies) {

		/** Not applicable in this case */
		return;
	}

	/**
	 * Authorize using scopes and other data passed in config
	 * 
	 * @param context
	 * @param callback
	 */
	@Override
	public void authorize(Context context, AuthorizationCallback callback) {

		Logger.debug(TAG, "isNetWorkReachable = " + NetworkHelper.getInstance().isNetworkReachable());
		Logger.debug(TAG, "isHostReachable =" + NetworkHelper.getInstance().isHostReachable());

		Logger.debug(TAG, "ResourceOwnerGrantService.authorize()");

		if (callback == null) {
			Logger.error(TAG, " Callback cannot be null for an Async Request");
			throw new IllegalArgumentException(" Callback cannot be null for an Async Request");
		}

		// Only one flow may run at a time; the flag is cleared in the AUTH_DONE, EXCEPTION and
		// LOGOUT_DONE states.
		if (requestActive) {
			Logger.error(TAG, "A request is already active on this object");
			callback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
			return;
		}

		if (context == null) {
			Logger.error(TAG, "Context passed is null");
			callback.onCompletion(new ServiceProxyException("Context passed is null"));
			return;
		}

		// validate throws IllegalArgumentException on bad config instead of reporting through the
		// callback.
		if (!isValid) {
			validate();
		}

		// Held weakly so this service does not keep an Activity alive.
		mContext = new WeakReference<Context>(context);
		requestActive = true;
		mAuthCallback = callback;

		Map<String, Object> configMap = getConfigMap();

		if (Logger.isHTTTPLogEnabled()) {
			Logger.info(TAG, configMap.keySet().toString());
		}

		// Each request sets up a new security service, so the state machine starts over. If
		// construction fails, the EXCEPTION state reports the error through the callback.
		serviceState = ServiceState.PRE_SETUP;
		try {
			mss = new OMMobileSecurityService(context, configMap, mssCallback);
			mss.setAuthenticationContextCallback(mAuthContextCallback);
		} catch (OMMobileSecurityException e) {
			exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
			serviceState = ServiceState.EXCEPTION;
		}
		actOnState();
	}

	class OMAuthenticationContextCallbackImpl implements OMAuthenticationContextCallback {

		public void onTimeout(OMAuthenticationContext.TimeoutType time_out_type, long time_left) {
			Logger.info(TAG, "OAuthActivity " + time_out_type.name() + " Timeout ");
		}
	}

	@Override
	public OMMobileSecurityService.AuthServerType getAuthType() {

		return null;
	}

	/**********************************************************************************************
	 * Protected Methods
	 **********************************************************************************************/

	/**
	 * This method is invoked whenever the callback is invoked for an update in the state of the authorization flow.
	 * 
	 * This method is used internally to act on what the code needs to do next based on the callback invoked with state
	 */
	@Override
	protected void actOnState() {

		// The state is advanced elsewhere by MSS callbacks, each of which calls back into this
		// method.
		switch (serviceState) {
		case PRE_SETUP:
			Logger.debug(TAG, "ResourceOwnerGrantService.actOnState(): PRE_SETUP");
			/** Do the MobileSecurityService Setup */
			mss.setup();
			break;

		case SETUP_DONE:
			Logger.debug(TAG, "ResourceOwnerGrantService.actOnState(): SETUP_DONE");
			try {

				mss.authenticate();
				// Without offline auth, config values fill in credentials the store cannot supply.
				if (!oAuthConfig.getOfflineAuthEnabled()) {
					saveCredentials(oAuthConfig);
				} else {
					saveStoredCredentials();
				}

			} catch (OMMobileSecurityException e) {
				Logger.error(TAG, e.getLocalizedMessage(), e);
				// Assumes the MSS error code is numeric; otherwise parseInt throws.
				exception = new ServiceProxyException(Integer.parseInt(e.getErrorCode()), e.getMessage(), e.getCause());
				serviceState = ServiceState.EXCEPTION;
				actOnState();
			}
			break;
		case AUTH_DONE:
			Logger.debug(TAG, "ResourceOwnerGrantService.actOnState(): AUTH_DONE");
			boolean isAuthenticationModeLocal = false;
			List<OMToken> tokenList = null;
			if (authContext != null) {

				Logger.info(TAG, "authentication mode is:" + authContext.getAuthenticatedMode());
				// Offline logins skip token creation below, since no fresh access token is issued.
				if ("OFFLINE".equals(authContext.getAuthenticatedMode().toString())) {
					isAuthenticationModeLocal = true;
				} else {
					isAuthenticationModeLocal = false;
				}

				tokenList = authContext.getTokens(null);
				if (tokenList != null) {
					for (OMToken token : tokenList) {
						Logger.debug(TAG, "name: " + token.getName());
					}
				}

				if (!oAuthConfig.getOfflineAuthEnabled()) {
					saveCredentials(oAuthConfig);
				} else {
					saveStoredCredentials();
				}

				// Plain credentials are dropped from the config once login succeeds.
				oAuthConfig.setPassword(null);
				oAuthConfig.setUsername(null);
				authorized = true;
			}

			if (mAuthView != null) {
				mAuthView.setVisibility(View.GONE);
			}

			if (!isAuthenticationModeLocal) {
				mcsoAuthToken = new MCSOAuthToken(authContext, mScopeSet);
				// A login that yields no access token is turned into an error and reported through
				// the callback.
				if (mcsoAuthToken.getAccessToken() == null) {
					exception = new ServiceProxyException("Authentication Successful, but could not get the access token.");
					serviceState = ServiceState.EXCEPTION;
					authorized = false;
					actOnState();
				} else {
					serviceState = ServiceState.TOKEN_RECEIVED;
				}
			}
			requestActive = false;
			// authContext is read here even when it was null above.
			username = authContext.getUserName();
			break;
		case EXCEPTION:
			Logger.error(TAG, "ResourceOwnerGrantService.actOnState(): EXCEPTION", exception);
			mAuthCallback.onCompletion(exception);

			if (mAuthView != null) {
				mAuthView.setVisibility(View.GONE);
			}
			requestActive = false;
			break;
		case LOGOUT_DONE:
			Logger.debug(TAG, "ResourceOwnerGrantService.actOnState(): LOGOUT_DONE");
			authorized = false;
			requestActive = false;
			mAuthCallback.onCompletion(null);
			break;
		default:
			break;
		}
	}

	/**
	 * Perform logout
	 * 
	 * @param callback
	 */
	@Override
	public void logout(AuthorizationCallback callback) {
		
		if (callback == null) {
			throw new IllegalArgumentException("Callback cannot be null for an Async Request");
		}
		// Without a security service or config, before any authorize or after a logout, there is
		// no session to end.
		if (mss == null || oAuthConfig == null) {
			callback.onCompletion(new ServiceProxyException("User is not logged in"));
			return;
		}
		if (requestActive) {
			Logger.error(TAG, "A request is already active on this object");
			callback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
			return;
		}
		mAuthCallback = callback;
		// Offline mode keeps stored credentials for the next login; online mode invalidates the
		// session fully.
		if (oAuthConfig.getOfflineAuthEnabled()) {
			mss.logout(false);
		} else {
			/**
			 * Free up the MSS resources by calling logout which will get the session invalidated.
			 */
			mss.logout(true);
		}

		mUser = null;
		// Clearing the config and isValid means a fresh config is needed before authorizing again.
		oAuthConfig = null;
		isValid = false;
		mUserExternal = null;
		authorized = false;
	}

	/**
	 * Loads the stored credentials into mUser and fetches the user details
	 */
	public void saveStoredCredentials() {

		if (authContext != null && mss != null) {
			String credentialKey = authContext.getOfflineCredentialKey();
			OMCredentialStore omCredentialStoreService = mss.getCredentialStoreService();
			OMCredential credential = omCredentialStoreService.getCredential(credentialKey);
			if (credential != null) {
				mss.getMobileSecurityConfig();
				String uname = credential.getUserName();
				Map<String, Object> map = authContext.getCredentialInformation(new String[] { "credentials" });
				// The password is read from the stored credential information under this key.
				String pass = (String) map.get("javax.xml.ws.security.auth.password");
				mUser = new User(uname, pass, new HashMap<String, Object>());
			}
			// Runs even when no stored credential was found, so mUser may be stale or null and the
			// details fetch reports offline.
			new PopulateUserDetails(mUser, oAuthConfig.getUrl() + "/mobile/platform/users/~",
					null, userRegistrationCallback, oAuthConfig.getAuthType(), new MCSOAuthToken(authContext, mScopeSet));
		}
	}

	/**
	 * Delete offline credentials
	 */
	public void deleteStoredCredentials() {

		if (authContext != null && mss != null) {
			String credentialKey = authContext.getOfflineCredentialKey();
			OMCredentialStore omCredentialStoreService = mss.getCredentialStoreService();
			OMCredential credential = omCredentialStoreService.getCredential(credentialKey);
			if (credential != null) {
				
				/** Delete the crecentials in case of OAuth Authentication */
				omCredentialStoreService.deleteCredential(credentialKey);
				mUser = null;
				
			}
		}

	}

	/**
	 * Save the credentials using the config passed to create the service
	 * 
	 * @param baseAuthConfig
	 *            The configuration used at the time of creation of the service
	 */
	public void saveCredentials(BaseAuthConfig baseAuthConfig) {

		// Stored credentials are tried first; config values are used only when the stored user is
		// incomplete.
		saveStoredCredentials();
		if (mUser == null || mUser.getUsername() == null || mUser.getPassword() == null) {
			if (baseAuthConfig != null) {
				Logger.debug(TAG, "offline login is disabled. Populating mUser object from base config values.");
				mUser = new User(baseAuthConfig.getUsername(), baseAuthConfig.getPassword(), new HashMap<String, Object>());
			} else {
				Logger.debug(TAG, "offline login is enabled. Populated mUser object from offline credentials store.");
			}
		}
	}
}
