/*
 * Reads basic-auth settings from the parsed configuration once, in the constructor. The login and
 * logout URLs are built by appending fixed platform paths to the configured base URL. The
 * anonymous key, backend id, identity domain and offline-auth flag are read as they stand. Every
 * value except the offline flag is final.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigConstants;

public class BasicAuthConfig extends BaseAuthConfig {

	final static String AUTH_LOGIN_URL ="/mobile/platform/users/login";
	final static String AUTH_LOGOUT_URL = "/mobile/platform/users/logout";
	
	final static String AUTH_ANONYMOUS_TOKEN = "anonymousKey";
	final static String AUTH_BACKEND_ID = "mobileBackendID";
	
	private final String loginURL;
	private final String logoutURL;
	private final String anonToken;
	private final String mMobileBackendID;
	private final String identityDomain;

	private boolean offlineAuthEnabled;
	

	public BasicAuthConfig(BaseConfig config) {
		super(config.getParser());		
 		// Plain concatenation: a base URL "B" gives "B/mobile/platform/users/login". The base URL
 		// is read separately for each of the two URLs.
 		loginURL = config.getParser().getString(ConfigConstants.BASE_URL)+AUTH_LOGIN_URL;
		logoutURL = config.getParser().getString(ConfigConstants.BASE_URL)+AUTH_LOGOUT_URL;
		anonToken = config.getParser().getString(AUTH_ANONYMOUS_TOKEN);
		mMobileBackendID = config.getParser().getString(AUTH_BACKEND_ID);
		offlineAuthEnabled = config.getParser().getBoolean(ConfigConstants.OFFLINE_AUTH_ENABLED);
		identityDomain = config.getParser().getString(ConfigConstants.IDENTITY_DOMAIN);
	}

	
	public String getAnonToken() {
		return anonToken;
	}
	
	public String getLogoutURL() {
		return logoutURL;
	}
	public String getLoginURL() {
		return loginURL;
	}
	public String getBackendId() {
		return mMobileBackendID;
	}


	/**
	 * Overrides the base config's flag with the value read in the constructor.
	 */
	@Override
	public boolean getOfflineAuthEnabled() {
		return offlineAuthEnabled;
	}


	public String getIdenityDomain() {
		return identityDomain;
	}	
}
