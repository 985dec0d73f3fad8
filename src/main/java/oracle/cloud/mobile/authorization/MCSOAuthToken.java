package oracle.cloud.mobile.authorization;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.OMToken;
import oracle.idm.mobile.callback.OMAuthenticationContextCallback;

/**
 * This information is valid only till the access token is valid.
 */
class MCSOAuthToken implements Serializable {

	private OMAuthenticationContext authContext = null;
	private Set<String> scopes = null;

	/**
	 * The context is required because every method delegates to it; a null scope set is passed
	 * through unchanged to the context calls.
	 */
	MCSOAuthToken(OMAuthenticationContext authContext, Set<String> scopes) {
		if (authContext == null) {
			throw new IllegalArgumentException("OMAuthenticationContext object can not be null");
		}

		this.authContext = authContext;
		this.scopes = scopes;
	}

	/**
	 * This method attempt to refresh the access token.
	 * 
	 * @return true if the token is valid after the refresh.
	 */
	public boolean refreshToken() {
		// Passing true lets the context try a refresh; the plain check below passes false.
		return authContext.isValid(scopes, true);
	}

	/**
	 * @see #refreshToken()
	 */
	public void refreshTokenAsync(OMAuthenticationContextCallback callback) {
		 // The callback is not used; the call runs synchronously and its result is discarded.
		 authContext.isValid(scopes, true);
	}

	/**
	 * This API is used to check whether access-token or id token has expired or not.
	 * 
	 * @return true if session is still active.
	 */
	public boolean isValid() {
		return authContext.isValid(scopes, false);
	}

	/**
	 * 
	 * @return Date of expiry of refresh token or tokens.
	 */
	public Date getSessionExpiry() {
		return authContext.getSessionExpiry();
	}

	/**
	 * Get user name for which this token was issued
	 * 
	 * @return the user name
	 */
	public String getUserName() {
		return authContext.getUserName();
	}

	/**
	 * Returns the access token
	 * @return the access token, or null if none was found
	 */
	public String getAccessToken() {
		String accessToken = null;
		// If several tokens match either name, the last one in the list wins.
		List<OMToken> tokenList = authContext.getTokens(scopes);
		for (OMToken token : tokenList) {
			String name = token.getName();
			// Both names are matched without regard to case.
			if (name.equalsIgnoreCase("access_token") || name.equalsIgnoreCase("oauth_access_token")) {
				accessToken = token.getValue();
			}
		}
		return accessToken;
	}
	
	/**
	 * Returns the type of token
	 * @return Bearer
	 */
	public String getTokenType(){
		// Always Bearer, whatever the token holds; used to build the Authorization header value.
		return "Bearer";
	}
	
}
