package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.customcode.GenericCustomCodeClientCallBack;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.rest.RestClient;

import org.json.JSONObject;

/**
 * Authenticates and authorizes the application before accessing Mobile Backend APIs.
 *
 * @see AuthorizationCallback
 * @see RefreshTokenCallback
 */
 public interface AuthorizationAgent {

/**
 * This tag names basic authorization although every agent type shares the interface.
 */
public static final String TAG = "BasicAuthorization";
public static final String ENCODING = "utf-8";

/**
 * Header names sent with each Mobile Backend request; getHTTPHeaders is expected to fill them.
 */
public static final String AUTH_HEADER = "Authorization";
 public static final String BACKEND_ID = "Oracle-Mobile-Backend-Id";
 public static final String CONTENT_TYPE_HEADER = "Content-Type";
 public static final String APPLICATION_KEY_HEADER = "Oracle-Mobile-Application-Key";

	/**
	 * Authenticates the user's credentials against the mobile backend.
	 *
	 * @param context is the application's context
	 * @param username is the user's name
	 * @param password is the user's password
	 * @param authCallback is the callback to process the result
	 */
	void authenticate(Context context, String username, String password, AuthorizationCallback authCallback);
	
	/**
	 * Authenticates the user using SSO.
	 * @param force : force the user to re-enter the login information
	 */
	public void authenticateSSO(Activity activity, boolean force, AuthorizationCallback authCallback);
	
	
	/**
	 * Synchronous form of SSO login: returns the failure, or null on success, instead of calling
	 * back.
	 */
	public ServiceProxyException authenticateSSO(Activity activity,  boolean force);

	/**
	 * Logs in anonymously using the anonymousKey.
	 * @param context is the application's current context
     * @param authCallback is the callback to process the response object.
	 */
	void authenticateAnonymous(Context context, AuthorizationCallback authCallback);
	
	/**
	 * Logs out without a context.
	 * @deprecated use the logout() method with valid context.
	 */
	@Deprecated
	void logout(AuthorizationCallback authCallback);

 	/**
	 * Logs out the current user.
 	 */
	void logout(Context context, AuthorizationCallback authCallback);
	
	/**
	 * Validates current authToken with server
	 * @param deleteWhenInvalid : whether to delete the token when it appears to be invalid
	 * @return the result of validation
	 */
	public boolean validateToken(boolean deleteWhenInvalid);
	
	/**
	 * Requests the server to refresh the authToken
	 * @param callback where you will get status of the request.
	 */
	 void refreshTokenAsync(RefreshTokenCallback callback);
	
	/**
	 * @return Map of headers that must be present for a successful request to the Mobile Backend.
	 */
	 Map<String, String> getHTTPHeaders();

	 /**
	  * The user as currently held by the agent; may be null before login.
	  */
	 User getCurrentUser();
	 
	/**
	 * checks authorization data and returns true if authorized
	 * @return Returns true if authorized.
	 */
	 boolean isAuthorized();

	 /**
	 * Gets the currently logged-in user's information from the backend
	 * @param userRegistrationCallback callback to receive the operation result
	 */
	 void fetchCurrentUser(UserRegistrationCallback userRegistrationCallback);
		

	/**
	 * Reauthenticates the user using the stored refresh token
	 * @param callback callback to receive the operation result
	 */
	public void refreshToken(RefreshTokenCallback callback);
	
	/**
	 * Sets the network connection timeout
	 * @param timeout the timeout
	 */
	public void setNetworkConnectionTimeout (int timeout);
	
	/**
	 * Sets the authentication type for the Agent
	 * @param type type of the Agent
	 */
	public void setAuthType(AuthType type);
	
	/**
	 * Invokes a custom code endpoint with a JSON payload.
	 */
	public void invokeCustomCodeJSONRequest(GenericCustomCodeClientCallBack clientCallBack,  JSONObject requestPayload, String customCodeName, RestClient.HttpMethod httpMethod);

 	/**
	 * @return List of test users (for local testing).
 	 */
	List getTestUsers();
	
 	/**
	 * @return List of test user passwords (for local testing).
 	 */
	List getTestUserPasswords();

	/**
	 * update user registration information
	 * @param userRegistrationCallback callback to receive the operation result
	 * @param map map of updated profile information
	 */
	void updateUser(UserRegistrationCallback userRegistrationCallback, Map<String, Object> map);
	
	/**
	 * Authenticates the user using a one time token obtained from SSO login
	 * @param token oneTimeToken obtained from the SSO login
	 */
	public void authenticateUsingTokenExchange(Context context, String token, AuthorizationCallback authCallback);
	
	/**
	 * Returns accessToken obtained during User authentication (Login) 
	 * @return accessToken returns accessToken
	 */
	public String getAccessToken();

	/**
	 * Authenticates the user using a token obtained from SSO login
	 * @param token token obtained from the SSO login
	 */
	public void authenticateUsingTokenExchange(Context context,String token, boolean resetToken, AuthorizationCallback authCallback);
	
	/**
	 * Returns whether a stored SSO token exchange was found and loaded for this context.
	 */
	public boolean loadSSOTokenExchange(Context context);
	
	/**
	 * Returns whether the stored SSO token exchange was removed.
	 */
	public boolean clearSSOTokenExchange(Context context);

}
