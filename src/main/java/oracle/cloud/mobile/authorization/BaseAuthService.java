/*
 * Base for authentication services built on the mobile security service. The inner MSSCallback
 * receives setup, challenge, authentication and logout events. For each one it records a
 * ServiceState, and on failure a ServiceProxyException, then calls the abstract actOnState so the
 * subclass can react. Credentials for username/password challenges come from whichever config
 * object is set. userRegistrationCallback forwards the result of a user-details fetch to
 * mAuthCallback, which must be assigned before that fetch completes.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.idm.mobile.OMExceptionEvent;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMAuthenticationChallenge;
import oracle.idm.mobile.auth.OMAuthenticationChallengeType;
import oracle.idm.mobile.auth.OMAuthenticationCompletionHandler;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.logout.OMLogoutCompletionHandler;
import oracle.idm.mobile.callback.OMMobileSecurityServiceCallback;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;
import oracle.idm.mobile.connection.InvalidCredentialEvent;

abstract class BaseAuthService {

	public static final String LOG_TAG = "OAuthService";
	
	protected static final String MCS_APP = "MCSApp";
	protected static final String MCS = "MCS";


	protected OMMobileSecurityService mss;

	protected OMAuthenticationContext authContext;

	/**
	 * Last failure, always set together with serviceState = EXCEPTION, so actOnState can report
	 * it.
	 */
	protected ServiceProxyException exception;
	protected boolean authorized = false;
	protected boolean requestActive = false;
	protected boolean isValid = false;
	/**
	 * Starts at PRE_SETUP. The callbacks move it to SETUP_DONE, AUTH_DONE, LOGOUT_DONE or
	 * EXCEPTION.
	 */
	protected ServiceState serviceState = ServiceState.PRE_SETUP;
	/**
	 * Basic-auth settings. When both this and oAuthConfig are set, this one supplies the challenge
	 * credentials.
	 */
	protected BaseAuthConfig mAuthConfig;
	protected OAuthConfig oAuthConfig;

	protected String username;

	protected AuthorizationCallback mAuthCallback;

	protected class MSSCallback implements OMMobileSecurityServiceCallback {

		@Override
		public void onSetupCompleted(OMMobileSecurityService service, OMMobileSecurityConfiguration config, OMMobileSecurityException exception) {

			Logger.debug(LOG_TAG,"OAuthService.MSSCallback.onSetupCompleted()");

			if (exception != null) {
				serviceState = ServiceState.EXCEPTION;
				// The SDK error code string goes through Integer.parseInt, so a non-numeric code
				// throws NumberFormatException here instead of being recorded.
				BaseAuthService.this.exception = new ServiceProxyException(Integer.parseInt(exception.getErrorCode()), exception.getMessage(),exception.getCause());
			} else {
				serviceState = ServiceState.SETUP_DONE;
			}
			// Every state change ends with actOnState, so subclasses see the result of each event.
			actOnState();
		}

		@Override
		public void onAuthenticationChallenge(OMMobileSecurityService service, OMAuthenticationChallenge challenge, OMAuthenticationCompletionHandler handler) {

			Logger.debug(LOG_TAG,"OAuthService.MSSCallback.onAuthenticationChallenge()");

			System.out.println("[BasicAuthActivity] onAuthenticationChallenge " + challenge.toString());
			System.out.println("[BasicAuthActivity] challengeType " + challenge);


			// Only username/password challenges are answered with credentials. If neither config
			// is set, null username and password are sent.
			if (challenge.getChallengeType() == OMAuthenticationChallengeType.USERNAME_PWD_REQUIRED) {

				Map<String, Object> outParams = new HashMap<String, Object>();
				// Credentials handed back to the challenge.
				
				String userName = null;
				String password = null;
				String identityDomain = null;

				if(mAuthConfig != null){

					userName = mAuthConfig.getUsername();
					password = mAuthConfig.getPassword();
					// Goes through getConfig, which casts mAuthConfig to BasicAuthConfig, so this
					// branch needs that subtype.
					identityDomain = getConfig().getIdenityDomain();

				}else if(oAuthConfig != null){

					userName = oAuthConfig.getUsername();
					password = oAuthConfig.getPassword();
					identityDomain = oAuthConfig.getIdentityDomain();

				}

				outParams.put("username_key", userName);
				outParams.put("password_key", password);
				// The identity domain is added only when an OAuth config exists. If both configs
				// are set, its value still comes from the basic config read above.
				if(oAuthConfig != null){
					outParams.put("iddomain_key", identityDomain);
				}

				Map<String, Object> map = challenge.getChallengeFields();

				// A challenge that carries an earlier exception, such as rejected credentials,
				// ends the flow as EXCEPTION instead of proceeding. The same stored credentials
				// are therefore not resubmitted.
				if (map.containsKey("mobileSecurityException")) {

					OMMobileSecurityException ome = (OMMobileSecurityException) map.get("mobileSecurityException");

					OMExceptionEvent ee = ome.getExceptionEvent();

					if (ee != null) {
						if ((ee instanceof InvalidCredentialEvent)) {
							InvalidCredentialEvent e = (InvalidCredentialEvent) ee;
							Logger.debug(LOG_TAG,"retry count is " + e.getRetryCount());
						}
					}

					Logger.debug(LOG_TAG,"Exception Message in challenge " + ome.getErrorMessage());

					serviceState = ServiceState.EXCEPTION;
					BaseAuthService.this.exception = new ServiceProxyException(Integer.parseInt(ome.getErrorCode()), ome.getMessage(),ome.getCause());
					actOnState();
				} else {
					handler.proceed(outParams);
				}
			}
			// An untrusted server certificate cancels authentication. No state change or
			// actOnState follows from this branch.
			if (challenge.getChallengeType() == OMAuthenticationChallengeType.UNTRUSTED_SERVER_CERTIFICATE) {
				Logger.debug(LOG_TAG,"Server certificate is not trusted, cancelling authentication");
				handler.cancel();
			}
		}

		@Override
		public void onAuthenticationCompleted(OMMobileSecurityService service, OMAuthenticationContext context, OMMobileSecurityException exception) {
			Logger.debug(LOG_TAG,"OAuthService.MSSCallback.onAuthenticationCompleted()");
			if (exception != null) {
				serviceState = ServiceState.EXCEPTION;
				BaseAuthService.this.exception = new ServiceProxyException(Integer.parseInt(exception.getErrorCode()), exception.getMessage(),exception.getCause());
			} else {
				serviceState = ServiceState.AUTH_DONE;
				// The authentication context is kept only on success; on failure the previous
				// authContext stays as it was.
				authContext = context;
			}
			actOnState();
		}

		@Override
		public Handler getHandler() {
			return null;
		}

		@Override
		public void onLogoutChallenge(OMMobileSecurityService service, OMAuthenticationChallenge challenge, OMLogoutCompletionHandler handler) {
			Logger.debug(LOG_TAG,"OAuthService.MSSCallback.onLogoutChallenge()");

		}

		@Override
		public void onLogoutCompleted(OMMobileSecurityService service, OMMobileSecurityException exception) {

			Logger.debug(LOG_TAG,"OAuthService.MSSCallback.onLogoutCompleted()");

			if(exception != null){
				Logger.debug(LOG_TAG,"OAuthService.MSSCallback.processLogoutResponse() error code is "+exception.getErrorCode());
			}

			// An exception whose code is "10001" is still treated as a completed logout. Any other
			// exception becomes EXCEPTION.
			if (exception != null && !"10001".equals(exception.getErrorCode())) {
				serviceState = ServiceState.EXCEPTION;	
				BaseAuthService.this.exception = new ServiceProxyException(Integer.parseInt(exception.getErrorCode()), exception.getMessage(),exception.getCause());
			} else {
				serviceState = ServiceState.LOGOUT_DONE;
			}

			actOnState();	

		}
	}


	protected MCSOAuthToken mcsoAuthToken;


	protected User mUser;
	protected User mUserExternal;

	OMMobileSecurityService getMSS() {
		return mss;
	}

	OMAuthenticationContext getAuthContext() {
		return authContext;
	}


	ServiceState getServiceState() {
		return serviceState;
	}

	void setServiceState(ServiceState mServiceState) {
		this.serviceState = mServiceState;
	}

	MCSOAuthToken getMCSOauthToken() {
		return mcsoAuthToken;
	}

	public String getUsername() {
		return username;
	}

	public abstract OMMobileSecurityService.AuthServerType getAuthType();

	public abstract void authorize(Context context, AuthorizationCallback authCallback) throws IllegalArgumentException;

	public abstract void authorize(AuthorizationCallback authCallback);
	
	protected abstract void actOnState();

	protected abstract void validate();
	
	public abstract void authorizeSSO(Activity ctx, boolean reLogin);
	
	/**
	 * Turns a user-details result into the pending authorization outcome. Success stores the user
	 * and reports null. If the message is exactly "User is offline", it reports success only when
	 * mUser is already cached; otherwise it reports a new exception with the same message. All
	 * other errors report the message wrapped in a new ServiceProxyException.
	 */
	UserRegistrationCallback userRegistrationCallback = new UserRegistrationCallback(){

		@Override
		public void onComplete(ServiceProxyException exception, User user) {
			if(exception == null){	
				Logger.debug(LOG_TAG," User Details Obtained successfully");
				mUserExternal = user;
				mAuthCallback.onCompletion(null);				
			}else if("User is offline".equals(exception.getMessage())){
				if(mUser != null){
					mUserExternal = user;
					mAuthCallback.onCompletion(null);	
				}else{
					mAuthCallback.onCompletion(new ServiceProxyException(exception.getMessage()));
				}
			}else{
				Logger.debug(LOG_TAG,"exception in getting user details: "+exception.getMessage());
				mAuthCallback.onCompletion(new ServiceProxyException(exception.getMessage()));
			}


		}	
	};

	public abstract void logout(AuthorizationCallback authCallback);
	
	/**
	 * Casts without checking. A null mAuthConfig returns null, and any other BaseAuthConfig
	 * subtype throws ClassCastException.
	 */
	public BasicAuthConfig getConfig(){
		return (BasicAuthConfig) this.mAuthConfig;
	}
	
}
