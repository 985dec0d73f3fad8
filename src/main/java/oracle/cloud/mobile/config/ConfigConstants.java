package oracle.cloud.mobile.config;

/**
 * ConfigConstants class contains constants of all those configuration parameters
 * that are utilized by the mobile backend.
 */
public class ConfigConstants {
	/**
	 * File names of the app-supplied config and the SDK's internal defaults config.
	 */
	public static final String EXTERNAL_CONFIG = "oracle_mobile_cloud_config.xml";
	public static final String INTERNAL_CONFIG = "oracle_mobile_cloud_internal_config.xml";
	/** Indicates what kinds of authentication are permitted by this app**/
	public static final String AUTH_TYPE = "authenticationType";
    public static final String BACKEND_ID = "mobileBackendID";
	/** Used when identifying backend in a multi-backend app**/
    public static final String BACKEND_NAME = "mbeName";
	/** Backend version **/
    public static final String BACKEND_VERSION = "mbeVersion";
    public static final String IDENTITY_DOMAIN = "identityDomain";
    /** Tag used to identify the default backend**/
    public static final String DEFAULT_BACKEND = "default";
    /** Application key and Base Url **/
    public static final String APP_KEY = "appKey";
    public static final String BASE_URL = "baseUrl";
    /** MCSLogger specific properties **/
    public static final String ENABLE_LOGGER = "enableLogger";
    /** Mobile Analytics properties **/
    public static final String ENABLE_ANALYTICS = "enableAnalytics";
    public static final String ENABLE_OFFLINE_ANALYTICS = "enableOfflineAnalytics";
    public static final String ENABLE_ANALYTICS_LOCATION = "enableAnalyticsLocation";
    /** Network configuration specific properties **/
    public static final String CONNECTION_TIMEOUT = "networkConnectionTimeout";
    public static final String SOCKET_TIMEOUT = "networkSocketTimeOut";
    /**
     * Parsed as integers with no fallback; a missing value makes BaseConfig construction fail.
     */
    public static final String NUMBER_OF_RETRIES = "allowedRetries";
    public static final String BATCH_SIZE = "batchSize";
    /** OAuth specific properties **/
    public static final String OAUTH_TOKEN_END_POINT = "oAuthTokenEndPoint";
    public static final String OAUTH_CLIENT_ID = "oAuthClientId";
    public static final String OAUTH_CLIENT_SECRET = "oAuthClientSecret";
    public static final String OFFLINE_AUTH_ENABLED = "offlineAuthenticationEnabled";
    /** FacebookId for Social Auth specific properties**/
    public static final String FACEBOOK_APP_ID = "facebookAppId";
    public static final String FACEBOOK_SCOPES = "scopes";
    /** Test users **/
    public static final String TEST_USERNAME_LIST = "testUserNameList";
    public static final String TEST_USERNAME_PASSWORD_LIST = "testUserPasswordList";
    public static final String ENABLE_HTTP_LOG = "logHTTP";
	
}
