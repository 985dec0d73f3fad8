/*
 * Copies the backend settings out of a ConfigFileParser once, at construction, into typed fields
 * that the getters then return, so later changes to the parser's map are not seen here. Strings
 * come back null when absent, and booleans false unless the parser supplied its defaults. Numeric
 * values go through Integer.parseInt, with fallbacks only for the two timeouts. The
 * comma-separated test user and password strings are split into lists on demand.
 */
package oracle.cloud.mobile.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the mobile backend settings read from the Config file through a ConfigFileParser.
 */
public class BaseConfig implements IConfig {
    private String mBackendName;
    
    private String mBackendVersion;
    
    private String mUrl;
    
    private boolean mLogEnabled;
    
    private boolean mHttpLogEnabled;
    
    private boolean mAnalyticsEnabled;
    
    private boolean mAnalyticsLocationEnabled;
    
    private boolean mOfflineAnalyticsEnabled;
    
    private String mAppKey;
    
    private String mAuthType;
    
    private boolean mOfflineAuthEnabled;
    
    private String mTestUsers;
    
    private String mTestPasswords;
    
    private int mSocketTimeOut;
    
    private int mConnectionTimeout;
    
    private int mNumberOfRetries ;
    
    private int mBatchSize;
    
    private ConfigFileParser mParser;
    
    public BaseConfig(ConfigFileParser parser) {
        // The parser is kept so callers can read properties that have no field here through
        // getParser.
        mParser = parser;
        
        mBackendName = parser.getString(ConfigConstants.BACKEND_NAME);
        mBackendVersion = parser.getString(ConfigConstants.BACKEND_VERSION);
        mUrl = parser.getString (ConfigConstants.BASE_URL);
        // The parser fills in true for enableLogger, enableAnalytics and logHTTP when they are
        // absent, so these read true unless set otherwise. The other flags read false when absent.
        mLogEnabled = parser.getBoolean(ConfigConstants.ENABLE_LOGGER);
        mAnalyticsEnabled = parser.getBoolean(ConfigConstants.ENABLE_ANALYTICS);
        mAnalyticsLocationEnabled = parser.getBoolean(ConfigConstants.ENABLE_ANALYTICS_LOCATION);
        mOfflineAnalyticsEnabled = parser.getBoolean(ConfigConstants.ENABLE_OFFLINE_ANALYTICS);
        mAppKey = parser.getString(ConfigConstants.APP_KEY) ;
        
        try
        {
        	// getInteger throws NumberFormatException for a missing or non-numeric value, e.g.
        	// "abc" or no tag, and the connection timeout then falls back to 60.
        	mConnectionTimeout = parser.getInteger(ConfigConstants.CONNECTION_TIMEOUT);
        }
        catch	(NumberFormatException nfe)
        {
            mConnectionTimeout = 60;
        }
        try {
        	mSocketTimeOut = parser.getInteger(ConfigConstants.SOCKET_TIMEOUT);
        } catch	(NumberFormatException nfe) {
            // A missing or non-numeric socket timeout falls back to 0.
            mSocketTimeOut = 0;
        }
        // Unlike the timeouts, allowedRetries and batchSize have no fallback, so a missing or
        // non-numeric value propagates NumberFormatException out of the constructor.
        mNumberOfRetries = parser.getInteger(ConfigConstants.NUMBER_OF_RETRIES) ;
        mBatchSize = parser.getInteger(ConfigConstants.BATCH_SIZE);
        // The parser puts "OAuth" here when the main config has no authenticationType tag.
        mAuthType = parser.getString(ConfigConstants.AUTH_TYPE);
        mOfflineAuthEnabled = parser.getBoolean(ConfigConstants.OFFLINE_AUTH_ENABLED);
        mTestUsers = parser.getString(ConfigConstants.TEST_USERNAME_LIST);
        mTestPasswords = parser.getString(ConfigConstants.TEST_USERNAME_PASSWORD_LIST);
        mHttpLogEnabled = parser.getBoolean(ConfigConstants.ENABLE_HTTP_LOG);
    }
    
    public String getTestUsers ()
    {
    	return mTestUsers;
    }
    
    public String getTestPasswords ()
    {
    	return mTestPasswords;
    }
    
    public List getTestUserList ()
    {
    	List userList = new ArrayList();
    	// Splits on commas without trimming, e.g. "alice, bob" gives ["alice", " bob"].
    	// Arrays.asList returns a fixed-size list, so adding to the result throws, while the empty
    	// case returns a growable ArrayList.
    	if(getTestUsers().length() > 0) {
            userList = Arrays.asList(getTestUsers().split(","));
        }
        return userList;
    }
    
    public List getTestUserPasswordList () {
        List userPasswordList = new ArrayList();
       	// The length check is on the user string, not the password string, so with no test users
       	// both lists come back empty.
       	if (getTestUsers().length() > 0) {
       		userPasswordList = Arrays.asList(getTestPasswords().split(","));
        }
        return userPasswordList;
    }
    
    /**
     * Gets the backend name defined in the Config file.
     * @return BackendName
     */
    public String getBackendName ()
    {
    	return mBackendName;
    }
    /**
     * Gets the backend version defined in the Config file.
     * @return BackendVersion
     */
    public String getBackendVersion ()
    {
    	return mBackendVersion;
    }
    
    public String getUrl ()
    {
    	return mUrl;
    }
    
    public boolean getLogEnabled ()
    {
    	return mLogEnabled;
    }
    
    /**
     * Gets the isEnabled flag for http logging from the Config file.
     */
    public boolean getHTTPLogEnabled ()
    {
    	return mHttpLogEnabled;
    }
    
    public boolean getAnalyticsEnabled ()
    {
    	return mAnalyticsEnabled;
    }
    
    public boolean getAnalyticsLocationEnabled ()
    {
    	return mAnalyticsLocationEnabled;
    }
    
    public boolean getOfflineAnalyticsEnabled ()
    {
    	return mOfflineAnalyticsEnabled;
    }
    
    public String getAppKey ()
    {
    	return mAppKey;
    }
    
    /**
     * Kept as an alias that returns the same app key as getAppKey.
     */
    @Deprecated
    public String getAppId ()
    {
        return mAppKey;
    }

    
    public int getConnectionTimeout ()
    {
    	return mConnectionTimeout;
    }
    
    public int getSocketTimeOut () {
    	return mSocketTimeOut;
    }


    /**
     * Sets the network socket timeout.
     * 
     * @param mSocketTimeOut
     */
    public void setSocketTimeOut(int mSocketTimeOut) {
        // The setters overwrite values read from the config for this instance only; the parser's
        // map keeps the original value.
        this.mSocketTimeOut = mSocketTimeOut;
    }
    
    /**
     * Sets the network connection timeout.
     * 
     * @param mConnectionTimeout
     */
    public void setConnectionTimeout(int mConnectionTimeout) {
        this.mConnectionTimeout = mConnectionTimeout;
    }

    public int getNumberOfRetries ()
    {
    	return mNumberOfRetries;
    }

    public int getBatchSize ()
    {
    	return mBatchSize;
    }
    
    public String getAuthType ()
    {
    	return mAuthType;
    }
    
    /**
     * Sets the Authentication Type of the backend.
     * @param authType
     */
    public void setAuthType(String authType) {
        mAuthType = authType;
    }

    public boolean getOfflineAuthEnabled ()
    {
    	return mOfflineAuthEnabled;
    }
    
    public ConfigFileParser getParser() {
        return mParser;
    }
    
    /**
     * Returns itself, so a BaseConfig can be passed wherever an IConfig is expected.
     */
    @Override
    public BaseConfig getBaseConfig (){
        return this;
    }
}
