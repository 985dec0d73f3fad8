/*
 * Reads OAuth settings once, at construction, from the parser held by a BaseConfig and keeps them
 * as plain fields for the auth services to read back. The user name and password go to the
 * inherited setters rather than to fields here. The grant type is stored as a number that
 * getGrantType turns into a GrantType value.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * This class parses the oAuth configuration information.
 * 
 * This class is not exposed outside of the implementation.
 * 
 */
class OAuthConfig extends BaseAuthConfig {

	public static final String TAG = "OAuthService";

	/**
	 * Property keys looked up in the parser; each read in the constructor uses one of them.
	 */
	public static final String OAUTH_TOKEN_END_POINT = "oAuthTokenEndPoint";
	public static final String OAUTH_CLIENT_ID = "oAuthClientId";
	public static final String OAUTH_CLIENT_SECRET = "oAuthClientSecret";
	public static final String OAUTH_GRANT_TYPE = "oAuthGrantType";
	public static final String OAUTH_AUTH_END_POINT = "oAuthorizationEndPointUrl";
	public static final String OAUTH_REDIRECT_END_POINT = "oAuthRedirectUri";
	public static final String OAUTH_USERNAME = "oAuthUserName";
	public static final String OAUTH_PASSWORD = "oAuthPassword";
	public static final String OAUTH_IDENTITY_DOMAIN = "identityDomain";

	/** Instance Fields **/

	private String tokenEndPoint;
	private String clientId;
	private String clientSecret;
	private String authEndPoint;
	private String redirectEndPoint;

	/** Grant Type is set to RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT by default **/
	private int grantType = 3;
	/**
	 * Stays null unless the identityDomain key is present; the resource owner service adds the
	 * identity-domain settings to its request only when this is non-null.
	 */
	private String identityDomain;

	/**
	 * Constructor
	 * 
	 * @param baseConfig
	 */
	public OAuthConfig(BaseConfig baseConfig) {
		// The parent is built from the same parser that the fields below read from.
		super(baseConfig.getParser());

		this.tokenEndPoint = baseConfig.getParser().getString(OAUTH_TOKEN_END_POINT);
		this.clientId = baseConfig.getParser().getString(OAUTH_CLIENT_ID);
		this.clientSecret = baseConfig.getParser().getString(OAUTH_CLIENT_SECRET);
		this.authEndPoint = baseConfig.getParser().getString(OAUTH_AUTH_END_POINT);
		this.redirectEndPoint = baseConfig.getParser().getString(OAUTH_REDIRECT_END_POINT);

		// Credentials go through the inherited setters, and the resource owner service clears them
		// with setUsername(null) and setPassword(null) after a successful sign-in.
		this.setUsername(baseConfig.getParser().getString(OAUTH_USERNAME));
		this.setPassword(baseConfig.getParser().getString(OAUTH_PASSWORD));
		// The raw properties are checked first, so a missing key keeps the default of 3 instead of
		// reading an absent integer.
		if (baseConfig.getParser().getProperties().get(OAUTH_GRANT_TYPE) != null) {
			this.grantType = baseConfig.getParser().getInteger(OAUTH_GRANT_TYPE);
		}
		if (baseConfig.getParser().getProperties().get(OAUTH_IDENTITY_DOMAIN) != null) {
			this.identityDomain = baseConfig.getParser().getString(OAUTH_IDENTITY_DOMAIN);
		}

	}

	/**
	 * Builds the Client ID for a given Backend for OAuth in the format backendName/backendVersion/ClientID, using the last
	 * part of the configured Client ID.
	 * 
	 * @return Formatted Client ID to be used for registration.
	 *         <p />
	 */
	@SuppressWarnings("unused")
	private String getFormattedClientId(BaseConfig baseConfig) {

		String clientID = baseConfig.getParser().getString(OAUTH_CLIENT_ID);

		String[] parts = clientID.split("/");
		return baseConfig.getBackendName() + "/" + baseConfig.getBackendVersion() + "/" + parts[parts.length - 1];

	}

	/***********************************************
	 * Getters for Instance Variables
	 ***********************************************/

	public String getTokenEndPoint() {
		return tokenEndPoint;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getAuthEndPoint() {
		return authEndPoint;
	}

	public String getRedirectEndPoint() {
		return redirectEndPoint;
	}

	public String getIdentityDomain() {
		return this.identityDomain;
	}

	public GrantType getGrantType() {

		// Starts from the password grant, so a number outside 1 to 4 falls through to default and
		// still yields it; a stored 7 returns RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT, as does
		// the default 3.
		GrantType type = GrantType.RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT;
		switch (grantType) {
		case 1:
			type = GrantType.AUTHERIZATION_CODE_GRANT;
			break;
		case 2:
			type = GrantType.IMPLICIT_GRANT;
			break;
		case 3:
			type = GrantType.RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT;
			break;
		case 4:
			type = GrantType.CLIENT_CREDENTIALS_GRANT;
			break;
		default:
			break;
		}
		return type;
	}

}
