package oracle.cloud.mobile.authorization.basicauth;

import android.app.Activity;
import android.os.Handler;

import java.io.Serializable;

import oracle.cloud.mobile.authorization.AuthorizationCallback;
import oracle.cloud.mobile.authorization.BasicAuthConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.OMAuthenticationChallenge;
import oracle.idm.mobile.auth.OMAuthenticationCompletionHandler;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.logout.OMLogoutCompletionHandler;
import oracle.idm.mobile.callback.OMMobileSecurityServiceCallback;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;

/**
 * Base for the basic-auth flow, driven by a state machine: each MSS callback sets serviceState,
 * and for errors also exception, and then calls actOnState, which subclasses implement. Callback,
 * config and MSS handle are transient, so after deserialization they are null until set again.
 */
abstract class BasicAuthService implements Serializable 
{	
	public static final String LOG_TAG = "BasicAuthService";
	
	public enum GrantType {
		/** OAuth2 Authorization_code Grant - WEB**/
		AUTHERIZATION_CODE_GRANT, 
		
		/** OAuth2 Implicit Grant - WEB, MOBILE**/
		IMPLICIT_GRANT, 
		
		/** OAuth2 Resource Owner Password Credentials Grant - MOBILE**/
		RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT,
		
		/** OAuth2 Client Credentials Grant **/
		CLIENT_CREDENTIALS_GRANT		
	}
    
    /** OAuth 2.0 authentication server type **/    
    protected static final OMMobileSecurityService.AuthServerType authServerType = OMMobileSecurityService.AuthServerType.OAuth20;
        
    /** Notification listener **/
    protected transient AuthorizationCallback basicauthCallback;
    
    /** BasicAuth configuration parameters **/
    protected transient BasicAuthConfig mBasicAuthConfig;
        
    /** Mobile Security Service handle **/
    protected transient OMMobileSecurityService mss;
    
    /** Authentication context from MSS **/
    protected OMAuthenticationContext authContext;   
    
    /** Last exception logged **/
    protected ServiceProxyException exception;
    
    /** Processing a request **/
    protected boolean requestActive = false;

    /** OAuth Flag - Success/Failure **/
    protected boolean isValid = false;
    
    /**
     * States are only assigned here and in subclasses. PRE_SETUP is the initial value; the
     * callbacks move to SETUP_DONE, AUTH_DONE, LOGOUT_DONE or EXCEPTION.
     */
    enum ServiceState {
    	/** Initial state **/
    	PRE_SETUP, 
    	/** Post setup **/
    	SETUP_DONE, 
    	/** Post authorization **/
    	AUTH_DONE,
    	/** Post access token acquisition **/
    	TOKEN_RECEIVED,
    	/** An error was reported **/
    	EXCEPTION,
    	/** Logged out **/
    	LOGOUT_DONE,
    	/** Request intent - REST API */
    	REQUEST
    }
                
    /** Service state machine **/
    protected ServiceState serviceState = ServiceState.PRE_SETUP;

    /** username **/
    protected String username;
    
    /** password **/
    protected String password;
    
    OMMobileSecurityService getMSS ()
    {
        return mss;
    }
    
    OMAuthenticationContext getAuthContext ()
    {
        return authContext;
    }
    
    ServiceState getServiceState ()
    {
        return serviceState;
    }

    public String getUsername ()
    {
        return username;
    }

    public String getPassword ()
    {
        return password;
    }
    
    /**
     * Authorize basic auth access  
     * 
     * @param context The activity context to be used by mss
     * @param listener The listener for callback results
     */
    public abstract void authorize(Activity context, AuthorizationCallback listener) throws IllegalArgumentException;
    
    
    /** Reacts to the current service state **/
	protected abstract void actOnState ();

	/**
	 * Logout of the mobile backend for the given application
	 */    
    public abstract void logout(AuthorizationCallback listener);
    
    
    /** BasicAuth Service Wrapper for the App Specific MSS callback **/
    protected class MSSCallback implements OMMobileSecurityServiceCallback 
    {
        /**
         * Callback for MSS Service Setup
         * 
         * @param mss mobile security service instance
         * @param config security configuration used for service setup 
         * @param error if not null, the setup failed and the error is recorded
         */
        public void onSetupCompleted(OMMobileSecurityService mss, 
                                     OMMobileSecurityConfiguration config, 
                                     OMMobileSecurityException error ) 
        {
        	// Setup outcome: an error becomes EXCEPTION with the wrapped cause, otherwise
        	// SETUP_DONE. actOnState runs on both paths, so subclasses must handle EXCEPTION.
        	Logger.debug(LOG_TAG, "BasicAuthService.MSSCallback.onSetupCompleted()");
            if (error != null)
            {
            	serviceState = ServiceState.EXCEPTION;
                exception = new ServiceProxyException(error);
            }
            else
            {
            	serviceState = ServiceState.SETUP_DONE;
            }
            // service state  machine
            BasicAuthService.this.actOnState();
        }

        
        /**
         * Authentication challenge; only logged.
         * 
         * @param mss mobile security service instance
         * @param authChallenge authentication challenge with credentials
         * @param handler authentication handler for providing credentials
         */
        public void onAuthenticationChallenge(OMMobileSecurityService mss, 
									          OMAuthenticationChallenge authChallenge, 
									          OMAuthenticationCompletionHandler handler)
        {
        	Logger.debug(LOG_TAG, "BasicAuthService.MSSCallback.onAuthenticationChallenge()");
        }

        
        /**
         * Callback for Mobile Security Service authentication - returns the authorization context being managed by mss  
         * 
         * @param mss mobile security service instance
         * @param authContext authentication context on success
         * @param error if not null, the authentication failed and the error is recorded
         */
        public void onAuthenticationCompleted( OMMobileSecurityService mss, 
									           OMAuthenticationContext authContext, 
									           OMMobileSecurityException error )
        {
        	Logger.debug(LOG_TAG, "BasicAuthService.MSSCallback.onAuthenticationCompleted()");
            // authContext is stored only on success; on failure the previous context, if any, is
            // kept while the state says EXCEPTION.
            if (error != null)
            {
            	serviceState = ServiceState.EXCEPTION;
                exception = new ServiceProxyException(error);
            }
            else
            {
            	serviceState = ServiceState.AUTH_DONE;
            	// Assigned before actOnState runs below, so the AUTH_DONE handling can read
            	// getAuthContext.
            	BasicAuthService.this.authContext = authContext;
            }
            // service state machine
            BasicAuthService.this.actOnState();
        }

        
        /**
         * Logout challenge; only logged.
         * 
         * @param mss mobile security service instance
         * @param logoutChallenge logout challenge
         * @param handler logout handler
         */
        public void onLogoutChallenge(OMMobileSecurityService mss, 
	        						  OMAuthenticationChallenge logoutChallenge, 
	        						  OMLogoutCompletionHandler handler)
        {
        	Logger.debug(LOG_TAG, "BasicAuthService.MSSCallback.onLogoutChallenge()");      	
        }
        
        
        /**
         * Callback for logout for a given backend
         * 
         * @param mss mobile security service instance
         * @param error OMMobileSecurityException set to null if successful
         */
        public void onLogoutCompleted(OMMobileSecurityService mss, 
        							  OMMobileSecurityException error )
        {
        	Logger.debug(LOG_TAG, "BasicAuthService.MSSCallback.onLogoutCompleted()");
        	// A logout error also lands in EXCEPTION, the same state used for setup and
        	// authentication errors; subclasses tell them apart only through the stored exception.
        	if (error != null)
        	{
        		serviceState = ServiceState.EXCEPTION;
        		exception = new ServiceProxyException(error);
        	}
        	else
        	{
        		serviceState = ServiceState.LOGOUT_DONE;
        	}
            // service state machine
            BasicAuthService.this.actOnState();
        }

        
        /**
         * No handler is provided to MSS.
         */
        public Handler getHandler() 
        {
            // Returning null means no Handler is supplied to MSS for delivering these callbacks.
            return null;
        }
    }    
}
