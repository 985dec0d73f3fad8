package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;

/**
 * Subclass of OAuthConfig, providing configuration for {@link SSOAuthorization}.
 * 
 */
public class SSOConfig extends OAuthConfig {

    /**
     * Token end point read from the "ssoTokenEndPoint" key
     */
    private String tokenEndPoint;
    /**
     * Config key read in the constructor for the SSO token endpoint.
     */
    public static final String SSO_TOKEN_END_POINT = "ssoTokenEndPoint";

    /**
     * Constant representing the "oAuthClientId" key in the specified file
     */
    public static final String CLIENT_ID = "oAuthClientId";

    /**
     * Constructs SSOConfig from the given base configuration
     *
     */
    public SSOConfig(BaseConfig config) {
        super(config);
        // The SSO endpoint is read from its own key, and getTokenEndPoint returns it in place of
        // the parent's value.
        tokenEndPoint = config.getParser().getString(SSO_TOKEN_END_POINT);
    }

    @Override
    public String getTokenEndPoint() {
        return tokenEndPoint;
    }
}
